/*
 * Inflates the help screen and reparses its text view's preset text as HTML, so markup in the
 * layout string shows as styled text.
 */
package net.tornevan.teatime.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.tornevan.teatime.R
import androidx.core.text.HtmlCompat

class HelpFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_help, container, false)
        val helpText = view.findViewById<TextView>(R.id.help_text)

        // The text is turned into a plain String first, so any existing spans are dropped before
        // legacy-mode HTML parsing.
        helpText.text = HtmlCompat.fromHtml(helpText.text.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)

        return view
    }
}
