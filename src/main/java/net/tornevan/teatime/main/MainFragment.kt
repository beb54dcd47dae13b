/*
 * Shows the home screen: a timer list whose adapter wraps this fragment, buttons that ask the
 * launcher to pin a timer or stopwatch widget, and an overflow menu routed through navigation. The
 * pin buttons are hidden below API 26, when pinning is unsupported, and on Sony devices at API
 * level 30. A welcome dialog appears while the stored latest_version is 0, and that value is then
 * overwritten with the current version code. Each resume redraws the whole list.
 */
package net.tornevan.teatime.main

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI
import app.listeners.DialogButtonListener
import app.listeners.StopwatchWidgetPinListener
import app.listeners.TimerAdapter
import app.listeners.TimerWidgetPinListener
import net.tornevan.teatime.App
import net.tornevan.teatime.R
import net.tornevan.teatime.timer.TimerActivity

class MainFragment : Fragment() {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    lateinit var rootView: View
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =  inflater.inflate(R.layout.fragment_main, container, false)
        // onResume uses recyclerView, which is assigned here before any resume.
        recyclerView = rootView.findViewById<RecyclerView>(R.id.timer_list).apply {
            layoutManager = LinearLayoutManager(this@MainFragment.context)
            adapter = TimerAdapter(this@MainFragment)
        }

        val addTimerButton = rootView.findViewById<Button>(R.id.add_timer)
        val addStopwatchButton = rootView.findViewById<Button>(R.id.add_stopwatch)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            addTimerButton.visibility = View.GONE
            addStopwatchButton.visibility = View.GONE
        } else {

            // Add timer widget button
            val appWidgetManager = App.instance.getSystemService(AppWidgetManager::class.java)
            if (appWidgetManager.isRequestPinAppWidgetSupported) {
                if (Build.MANUFACTURER.lowercase() == "sony" && Build.VERSION.SDK_INT == 30) {
                    addTimerButton.visibility = View.GONE
                    addStopwatchButton.visibility = View.GONE
                } else {
                    // The callback PendingIntent targets TimerActivity with request code 0. From
                    // Android 12 (S) a mutability flag is required, and FLAG_MUTABLE lets the
                    // system add extras to the intent when it is sent.
                    val pinnedWidgetCallbackIntent = PendingIntent.getActivity(
                        context, 0, Intent(context, TimerActivity::class.java),
                        when {
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            else -> PendingIntent.FLAG_UPDATE_CURRENT
                        }
                    )

                    addTimerButton.setOnClickListener(TimerWidgetPinListener(appWidgetManager, pinnedWidgetCallbackIntent))

                    addStopwatchButton.setOnClickListener(StopwatchWidgetPinListener(appWidgetManager, pinnedWidgetCallbackIntent))
                }
            } else {
                addTimerButton.visibility = View.GONE
                addStopwatchButton.visibility = View.GONE
            }
        }

        // Without this call, onCreateOptionsMenu is never invoked and the overflow menu does not
        // appear.
        setHasOptionsMenu(true)

        // Show welcome popup on first use
        val input = ImageView(context)
        input.setImageResource(R.drawable.ic_launcher_foreground)
        // latest_version = 0 means seeing welcome page for first time
        if (App.instance.prefs.getInt("latest_version", DEFAULT_VALUE) == DEFAULT_VALUE) {
            // activity is nullable, so the dialog is built and shown only while the fragment is
            // attached; run returns the created dialog for show.
            activity?.let { fragmentActivity ->
                AlertDialog.Builder(fragmentActivity).run {
                    setTitle("Welcome to Tea Time")
                    setView(input)
                    setMessage(R.string.welcome_string)
                    setPositiveButton("Ok", DialogButtonListener.mainFragmentListener)
                    create()
                }
            }?.show()
        }

        val packageInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        // longVersionCode exists only from API 28 (P), so older devices widen the int versionCode
        // to Long.
        val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        // This runs after the check above, so later creations skip the dialog. commit = true
        // writes synchronously, and the Long is narrowed to Int.
        App.instance.prefs.edit(commit = true) {
            putInt("latest_version", currentVersion.toInt())
        }

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.overflow_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Navigates to the destination whose id matches the item id, returning false when there is
        // none.
        return NavigationUI.onNavDestinationSelected(item, Navigation.findNavController(requireView()))
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()
        // Rebinds every row on return, so timer changes made on other screens show up.
        recyclerView.adapter?.notifyDataSetChanged()
    }

}
