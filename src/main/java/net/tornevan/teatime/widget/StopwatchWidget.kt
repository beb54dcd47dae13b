/*
 * Draws home-screen stopwatch widgets from the state kept in util and turns taps on them into
 * commands for TeaTimeService. updateWidget builds each widget's RemoteViews: colours, label,
 * shown time and a background tinted with the running or stopped colour. It also attaches click
 * broadcasts that come back to this provider's onReceive. There a single tap on the body toggles
 * the stopwatch, a second tap within 500 ms stops it and opens TimerActivity, and reset clears the
 * time. While a stopwatch runs, the service keeps sending "update" broadcasts so the widget is
 * redrawn about once a second.
 */
package net.tornevan.teatime.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import net.tornevan.teatime.App
import net.tornevan.teatime.App.Util.instance as util
import net.tornevan.teatime.R
import net.tornevan.teatime.timer.TimerActivity

class StopwatchWidget : AppWidgetProvider() {

    /**
     * Sends the command to TeaTimeService, tagged "stopwatch" so the service handles it as a
     * stopwatch command.
     */
    private fun sendServiceIntent(context: Context, widgetId: Int, action: String) {
        val intent = Intent(context, TeaTimeService::class.java)
        intent.action = action
        intent.putExtra("widget_type", "stopwatch")
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // From Android O on, the service is started as a foreground service, which requires it to
        // call startForeground soon after; the service does this in its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context,intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Redraws each widget id the system passes in; the "refresh" action reuses this with all
     * stopwatch ids known to util.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    private fun updateWidget(context: Context, widgetId: Int) {
        val settings = util.getSettings(widgetId)

        val remoteViews = RemoteViews(context.packageName, R.layout.stopwatch_widget)
        // Only the setting "white" selects the light text colour; any other value, including
        // empty, gives dark text.
        remoteViews.setTextColor(R.id.label_text, if (settings.textColor == "white") context.getColor(R.color.text_light) else context.getColor(R.color.text_dark))
        remoteViews.setTextColor(R.id.timer_text, if (settings.textColor == "white") context.getColor(R.color.text_light) else context.getColor(R.color.text_dark))
        remoteViews.setTextColor(R.id.button_reset, if (settings.textColor == "white") context.getColor(R.color.text_light) else context.getColor(R.color.text_dark))

        val label = settings.label
        remoteViews.setTextViewText(R.id.label_text, label)
        // An empty label hides the label view entirely instead of leaving a blank line.
        remoteViews.setViewVisibility(R.id.label_text, if (label == "") View.GONE else View.VISIBLE)

        val startTime = util.getStartTime(widgetId)
        val millis: Long
        val color: Int
        // A nonzero start time means the stopwatch is running, so the shown time is now minus
        // start time; when stopped, start time is 0 and the stored elapsed time is shown instead.
        if (startTime != 0L) {
            millis = System.currentTimeMillis() - startTime
            color = util.getSettings(widgetId).runningColor
        } else {
            millis = util.getElapsedTime(widgetId)
            color = util.getSettings(widgetId).stoppedColor
        }
        remoteViews.setTextViewText(R.id.timer_text, App.formatMillis(millis))

        // The tint takes only the RGB part of the colour, and the alpha goes separately into the
        // image alpha on the next line.
        remoteViews.setInt(R.id.background, "setColorFilter", Color.rgb(Color.red(color), Color.green(color), Color.blue(color)))
        remoteViews.setInt(R.id.background, "setImageAlpha", Color.alpha(color))
        remoteViews.setInt(R.id.background_reset, "setImageAlpha", 24)
        val isBright = ColorUtils.calculateLuminance(color) > 0.5
        // Chooses the reset button backing so it contrasts with the tinted background. For
        // example, opaque white (bright, alpha 255) gets background_dark, white with alpha 100
        // gets background_light, and opaque black gets background_light.
        remoteViews.setInt(R.id.background_reset, "setColorFilter", if (isBright.and(Color.alpha(color) < 127).or(isBright.not().and(Color.alpha(color) >= 127))) context.getColor(R.color.background_light) else context.getColor(R.color.background_dark))

        val textIntent = Intent(context, StopwatchWidget::class.java)
        textIntent.action = "text"
        textIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // Both pending intents use the widget id as request code; the different actions "text" and
        // "reset" keep them distinct, and FLAG_UPDATE_CURRENT refreshes their extras.
        val textPendingIntent: PendingIntent = PendingIntent.getBroadcast(context, widgetId, textIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.background, textPendingIntent)

        val resetIntent = Intent(context, StopwatchWidget::class.java)
        resetIntent.action = "reset"
        resetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val resetPendingIntent: PendingIntent = PendingIntent.getBroadcast(context, widgetId, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.button_reset, resetPendingIntent)

        // Instruct the widget manager to update the widget

        val appWidgetManager = AppWidgetManager.getInstance(context)
        appWidgetManager.updateAppWidget(widgetId, remoteViews)
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // The base class dispatches the standard widget broadcasts, such as the system update, to
        // onUpdate; custom actions fall through to the when below.
        super.onReceive(context, intent)

        if (context == null)
            return

        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        when (intent.action) {
            "refresh" -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Uses util's list of stopwatch ids, not ids from the intent, so every stopwatch
                // widget is redrawn.
                val widgetIds = util.stopwatchWidgetIds
                onUpdate(context, appWidgetManager, widgetIds)
            }
            "text" -> {
                val currentTime = System.currentTimeMillis()
                // Taps at 1000 and 1400 ms are 400 ms apart and count as a double click. The first
                // tap has already toggled, so the second sends "stop", which zeroes the time, and
                // then opens the activity.
                val doubleClick = currentTime - util.lastTick <= 500
                if (!doubleClick) {
                    sendServiceIntent(context, widgetId, "toggle")
                } else {
                    sendServiceIntent(context, widgetId, "stop")
                    val intent = Intent(context, TimerActivity::class.java)
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    ContextCompat.startActivity(context, intent, null)
                }
                // lastTick is kept in util across all widgets, so two taps on different stopwatch
                // widgets within 500 ms also count as a double click.
                util.lastTick = currentTime
            }
            "reset" -> {
                // When stopped, only the stored time needs clearing and a redraw. When running,
                // the start time is cleared too and the service's "stop" ends its task and zeroes
                // elapsed time.
                util.setElapsedTime(widgetId, 0)
                val time = util.getStartTime(widgetId)
                if (time == 0L) {
                    updateWidget(context, widgetId)
                } else {
                    util.setStartTime(widgetId, 0)
                    sendServiceIntent(context, widgetId, "stop")
                }
            }
            "update" -> {
                updateWidget(context, widgetId)
            }
        }
    }

    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
