/*
 * Hosts the settings screen for one home-screen widget, opened with the widget's ID in the
 * launching intent. onCreate reads the ID, puts a TimerSettings fragment into the layout and
 * passes the ID to it under "id". On the first placement ever, it shows a one-time explanatory
 * dialog. The done button is handed to WidgetConfirmListener.
 */
package net.tornevan.teatime.timer

import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import net.tornevan.teatime.App
import net.tornevan.teatime.R
import timerui.WidgetConfirmListener

class TimerActivity : AppCompatActivity() {
    /**
     * Filled from the launch intent in onCreate and kept public for code outside the activity.
     */
    @JvmField var appWidgetId = 0

    companion object {
        const val noResultCode = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero is the platform's RESULT_CANCELED, so leaving the screen without confirming reports
        // the configuration as cancelled to the widget host.
        setResult(noResultCode)
        setContentView(R.layout.activity_timer)
        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )

        // The intent carried no widget ID, so there is no widget to configure.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }
        val settings = TimerSettings()
        val arguments = Bundle()
        // TimerSettings.onCreatePreferences throws if this "id" argument is missing.
        arguments.putInt("id", appWidgetId)
        settings.arguments = arguments
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.timer_layout, settings)
        transaction.commit()
        // The "widget_placed" flag is global rather than per widget, so this dialog appears only
        // once across all widgets.
        if (!App.instance.prefs.getBoolean("widget_placed", false)) {
            AlertDialog.Builder(this)
                .setTitle("Tea Time Settings")
                .setMessage(R.string.first_placed_string)
                .setPositiveButton("Ok") { _: DialogInterface?, _: Int -> }
                .show()
            val editor = App.instance.prefs.edit()
            editor.putBoolean("widget_placed", true)
            // commit writes the flag synchronously, so the dialog is not shown again even if the
            // activity is recreated at once.
            editor.commit()
        }
        val btSetTimer = findViewById<AppCompatButton>(R.id.done_button)
        btSetTimer.setOnClickListener(WidgetConfirmListener(this))
    }

}
