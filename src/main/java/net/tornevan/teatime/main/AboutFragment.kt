/*
 * Inflates the about screen and writes "Version " plus the installed package's versionName, read
 * through the package manager, into its version label.
 */
package net.tornevan.teatime.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.tornevan.teatime.R

class AboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        // Flags 0 requests no extra package details, since only versionName is needed.
        val packageInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        val versionText = "Version ${packageInfo.versionName}"
        val textView = view.findViewById<TextView>(R.id.version_text)
        textView.text = versionText
        return view
    }
}
