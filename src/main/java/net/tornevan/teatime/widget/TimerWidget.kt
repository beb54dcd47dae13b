/*
 * Draws a countdown-timer home-screen widget and turns taps on it into broadcasts that come back
 * to this same provider. refreshWidget reads each widget's settings, alarm time and elapsed time
 * from App.instance and replaces the whole widget layout. onReceive sends each tap action to
 * adjustTimer, a redraw, or TeaTimeService. Starting, stopping and alarm changes go to the service
 * through sendServiceCommand. The widget writes stored times itself only when adjusting or
 * resetting. A stored alarm time of 0 marks a timer that is not running.
 */
package net.tornevan.teatime.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import kotlin.math.max
import kotlin.math.min

import net.tornevan.teatime.App
import net.tornevan.teatime.R
import net.tornevan.teatime.timer.TimerActivity

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

class TimerWidget : AppWidgetProvider() {
    /**
     * The request code is widgetId, so each widget's PendingIntent for an action stays distinct.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    fun buildActionIntent(context: Context, action: String, widgetId: Int): PendingIntent {
        val intent = Intent(context, TimerWidget::class.java)
        intent.action = action
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * On Android O and later the service is started through startForegroundService; older versions
     * use plain startService.
     */
    fun sendServiceCommand(context: Context, widgetId: Int, action: String) {
        val intent = Intent(context, TeaTimeService::class.java)
        intent.action = action
        intent.putExtra("widget_type", "timer")
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * inc is in seconds and comes from onReceive as plus or minus the preset step. The case is
     * chosen from how the stored alarm end compares to now.
     */
    fun adjustTimer(context: Context, widgetId: Int, inc: Int) {
        val timerInfo = App.instance.getSettings(widgetId)
        val timerEnd = App.instance.getAlarmTime(widgetId)
        val delay = timerInfo.delay * 1000L
        val now = System.currentTimeMillis()
        if (timerEnd - now > 0) { // timer is running
            // The new end is clamped between now and 24 h ahead. Example: end = now + 60 s and inc
            // = -120 gives now - 60 s, which is clamped to now.
            App.instance.setAlarmTime(widgetId, min(max(timerEnd + inc * 1000L, now), now + 86400000L))
            refreshWidget(context, widgetId)
            sendServiceCommand(context, widgetId, "update_alarm")
        } else if (timerEnd - now > -delay) { // timer is in delay
            sendServiceCommand(context, widgetId, "stop")
        } else { // timer is paused
            if (App.instance.getElapsedTime(widgetId) != 0L) { // timer is paused mid-period
                // Adding time means less elapsed, so inc is subtracted, clamped to [0, delay ms].
                // Example: elapsed 50000 with inc 30 gives 20000.
                App.instance.setElapsedTime(widgetId, min(max(App.instance.getElapsedTime(widgetId) - inc * 1000L, 0L), timerInfo.delay * 1000L))
                refreshWidget(context, widgetId)
            } else { // timer is paused at full period
                // The period itself changes, clamped between one preset step and 86400 s. Example:
                // delay 120, preset 60, inc -60 gives 60; a second -60 stays at 60.
                App.instance.putIntPref(App.buildKey("delay", widgetId), min(max(timerInfo.delay + inc, timerInfo.getPresetSeconds()), 86400))
                refreshWidget(context, widgetId)
            }
        }
    }

    /**
     * Builds a fresh RemoteViews each time, so every property and click handler must be set here
     * before updateAppWidget replaces the old one.
     */
    fun refreshWidget(context: Context, widgetId: Int) {
        val manager = AppWidgetManager.getInstance(context)
        val info = App.instance.getSettings(widgetId)
        val views = RemoteViews(context.packageName, R.layout.timer_widget)
        // Only the exact value "white" picks the light text; any other value gets the dark text.
        val textColor = if (info.textColor == "white") {
            context.getColor(R.color.text_light)
        } else {
            context.getColor(R.color.text_dark)
        }
        views.setTextColor(R.id.label_text, textColor)
        views.setTextColor(R.id.timer_text, textColor)
        views.setTextColor(R.id.button_minus, textColor)
        views.setTextColor(R.id.button_plus, textColor)
        views.setTextColor(R.id.button_reset, textColor)

        views.setTextViewText(R.id.label_text, info.label)
        views.setViewVisibility(R.id.label_text, if (info.label == "") { View.GONE } else { View.VISIBLE })
        views.setViewVisibility(R.id.increment_button_layout, if (info.showButtons) { View.VISIBLE } else { View.GONE })
        views.setViewVisibility(R.id.reset_button_layout, if (info.showResetButton) { View.VISIBLE } else { View.GONE })

        var timeLeft: Long
        val color: Int
        // When running, timeLeft is the ms until the alarm, plus one second while positive. It can
        // be negative once the alarm time has passed, and that value goes to formatMillis
        // unchanged.
        if (App.instance.getAlarmTime(widgetId) != 0L) {
            timeLeft = App.instance.getAlarmTime(widgetId) - System.currentTimeMillis()
            if (timeLeft > 0) {
                timeLeft += 1000L
            }
            color = App.instance.getSettings(widgetId).runningColor
        } else {
            // When stopped, the remaining part of the period is shown with 999 ms added. Example:
            // delay 60 and elapsed 0 give 60999.
            timeLeft = (info.delay * 1000) - App.instance.getElapsedTime(widgetId) + 999L
            color = App.instance.getSettings(widgetId).stoppedColor
        }
        val text = App.formatMillis(timeLeft)
        views.setTextViewText(R.id.timer_text, text)
        // The color is split in two: its RGB tints the background image and its alpha becomes the
        // image alpha. The button backgrounds get a fixed alpha of 24 out of 255.
        views.setInt(R.id.background, "setColorFilter", Color.rgb(Color.red(color), Color.green(color), Color.blue(color)))
        views.setInt(R.id.background, "setImageAlpha", Color.alpha(color))
        views.setInt(R.id.background_minus, "setImageAlpha", 24)
        views.setInt(R.id.background_plus, "setImageAlpha", 24)
        views.setInt(R.id.background_reset, "setImageAlpha", 24)
        // button backgrounds contrast with the visible widget background
        val tintColor = if ((ColorUtils.calculateLuminance(color) > 0.5 && Color.alpha(color) < 127) or (ColorUtils.calculateLuminance(color) <= 0.5 && Color.alpha(color) >= 127)) {
            context.getColor(R.color.background_light)
        } else {
            context.getColor(R.color.background_dark)
        }
        views.setInt(R.id.background_minus, "setColorFilter", tintColor)
        views.setInt(R.id.background_plus, "setColorFilter", tintColor)
        views.setInt(R.id.background_reset, "setColorFilter", tintColor)
        // Before Android O the timer text shrinks to 16dp once the formatted text is longer than
        // five characters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            views.setTextViewTextSize(R.id.timer_text, TypedValue.COMPLEX_UNIT_DIP, if (text.length > 5) 16f else 22f)
        }
        // Each clickable area broadcasts its action string with the widget id back to onReceive.
        views.setOnClickPendingIntent(R.id.background, buildActionIntent(context, "text", widgetId))
        views.setOnClickPendingIntent(R.id.button_plus, buildActionIntent(context, "plus", widgetId))
        views.setOnClickPendingIntent(R.id.button_minus, buildActionIntent(context, "minus", widgetId))
        views.setOnClickPendingIntent(R.id.button_reset, buildActionIntent(context, "reset", widgetId))

        manager.updateAppWidget(widgetId, views)
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }

    /**
     * super runs first so standard widget broadcasts still reach onUpdate. An intent without an id
     * yields INVALID_APPWIDGET_ID, which "refresh" ignores because it redraws every id in
     * timerWidgetIds.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        super.onReceive(context, intent)
        context ?: return
        val manager = AppWidgetManager.getInstance(context)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (intent.action) {
            "plus" -> adjustTimer(context, widgetId, App.instance.getSettings(widgetId).getPresetSeconds())
            "minus" -> adjustTimer(context, widgetId, -App.instance.getSettings(widgetId).getPresetSeconds())
            "refresh" -> onUpdate(context, manager, App.instance.timerWidgetIds)
            "text" -> {
                val time = System.currentTimeMillis()
                // Two taps within 500 ms count as a double tap; lastTick is shared across all
                // widgets.
                if (time - App.instance.lastTick > 500L) { // single tap, toggle timer
                    sendServiceCommand(context, widgetId, "toggle")
                } else { // double tap, open timer activity
                    // NEW_TASK is needed because the context here is not an activity; CLEAR_TASK
                    // starts TimerActivity in a fresh task.
                    sendServiceCommand(context, widgetId, "stop")
                    val activityIntent = Intent(context, TimerActivity::class.java)
                    activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    ContextCompat.startActivity(context, activityIntent, null)
                }
                // lastTick is updated after both branches. With taps at 0, 300 and 600 ms, both
                // the second and the third tap count as double taps.
                App.instance.lastTick = time
            }
            "reset" -> {
                // Elapsed time is always cleared. A stopped timer only needs a redraw; a running
                // one has its alarm cleared and the service is told to stop.
                App.instance.setElapsedTime(widgetId, 0L)
                if (App.instance.getAlarmTime(widgetId) == 0L) {
                    refreshWidget(context, widgetId)
                } else {
                    App.instance.setAlarmTime(widgetId, 0L)
                    sendServiceCommand(context, widgetId, "stop")
                }
            }
            "update" -> refreshWidget(context, widgetId)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each given id is redrawn from its stored state.
        for (id in appWidgetIds) {
            refreshWidget(context, id)
        }
    }
}
