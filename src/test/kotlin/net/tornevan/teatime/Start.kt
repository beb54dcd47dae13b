/*
 * Prints what a user would see: the first main screen, then for a timer and a stopwatch in turn
 * the configure activity's result and the drawn widget, then the main screen again. Each widget is
 * bound through Home, configured by the activity that its provider info names, updated so that its
 * provider draws it, and read back from the view Home holds for that id. The widgets' settings
 * stay in the app's state, so the second main screen lists the widgets placed in between.
 */
package net.tornevan.teatime

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.tornevan.teatime.main.MainActivity
import net.tornevan.teatime.timer.TimerActivity
import net.tornevan.teatime.widget.StopwatchWidget
import net.tornevan.teatime.widget.TimerWidget
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): runs the app as a phone does, with Robolectric as the host, and plays the
 * home screen's part: it places one timer and one stopwatch widget, then prints what the main
 * screen and both widgets show.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Robolectric reports every explicit broadcast on stderr; the start shows only the screens.
        System.setErr(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("== Main screen (first start) ==")
        printScreen(main)

        for (provider in listOf(TimerWidget::class.java, StopwatchWidget::class.java)) {
            val id = Home.bind(provider)
            // The configure component comes from the provider info that Home.bind read from the
            // provider's XML.
            val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(Home.manager.getAppWidgetInfo(id).configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            val settings = Robolectric.buildActivity(TimerActivity::class.java, configure).setup()
            // A shown dialog is printed and dismissed, so it does not block the done button or
            // turn up again in a later print.
            printDialog()
            settings.get().findViewById<View>(R.id.done_button).performClick()
            println("configure activity for widget $id returned " +
                if (shadowOf(settings.get()).resultCode == Activity.RESULT_OK) "OK" else "no result")
            // The activity is torn down before the provider draws, as it would be after
            // configuring on a device.
            settings.pause().stop().destroy()
            Home.update(provider, id)
            println("== ${provider.simpleName} $id ==")
            printWidget(Home.view(id))
        }

        // A fresh activity builds its list from the widget ids that now exist.
        val again = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("== Main screen (with the widgets) ==")
        printScreen(again)
    }

    private fun printScreen(activity: MainActivity) {
        Home.idle()
        println("title: ${activity.supportActionBar?.title}")
        val list = activity.findViewById<RecyclerView>(R.id.timer_list)
        // An exact width of 1080 and a height of at most 1920 let the list create its rows;
        // without measure and layout, childCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        for (i in 0 until list.childCount) {
            // Each row's root view is read as a TextView.
            println("row: ${(list.getChildAt(i) as TextView).text}")
        }
        for (id in listOf(R.id.add_timer, R.id.add_stopwatch)) {
            val button = activity.findViewById<TextView>(id)
            // Only buttons that are visible are printed.
            if (button.visibility == View.VISIBLE) println("button: ${button.text}")
        }
        printDialog()
    }

    private fun printDialog() {
        // The latest dialog may be one dismissed earlier, so it is printed only while it is still
        // showing.
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("dialog: ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
            dialog.dismiss()
        }
    }

    private fun printWidget(view: View) {
        for (id in listOf(R.id.label_text, R.id.timer_text, R.id.button_minus, R.id.button_plus, R.id.button_reset)) {
            // A widget layout lacking one of these ids simply skips that id.
            val text = view.findViewById<TextView>(id) ?: continue
            // shown() also checks every parent view, so text inside a hidden container is not
            // printed.
            if (Home.shown(text)) println("${view.resources.getResourceEntryName(id)}: ${text.text}")
        }
    }
}
