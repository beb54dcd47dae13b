/*
 * Application singleton that holds shared helpers and per-widget state for the timer and stopwatch
 * widgets. Every widget's settings and clock values live in one SharedPreferences file, under keys
 * made by joining a base name to the widget id with buildKey. onCreate must run before the
 * companion's instance or the widget-id getters are used, because they read the lateinit instance.
 * getSettings first moves the old background keys into stopped and running colors, then builds a
 * Settings object. refreshWidgets sends a "refresh" broadcast to both widget providers.
 */
package net.tornevan.teatime

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.content.edit
import androidx.core.net.toUri
import kotlin.math.abs
import net.tornevan.teatime.widget.StopwatchWidget
import net.tornevan.teatime.widget.TimerWidget

class App : Application() {
    companion object Util {
        /**
         * Set in onCreate; reading it before then throws, because it is lateinit.
         */
        lateinit var instance: App

        /**
         * Pairs of seconds and a label. Settings.increment is an index into this array, so the
         * default increment of 3 selects 30 seconds.
         */
        val timerPresets = arrayOf(
            0 to "Auto",
            5 to "5 Seconds",
            10 to "10 Seconds",
            30 to "30 Seconds",
            60 to "1 Minute",
            120 to "2 Minutes",
            300 to "5 Minutes",
            600 to "10 Minutes",
            1800 to "30 Minutes",
            3600 to "1 Hour"
        )

        /**
         * Per-widget preference key, e.g. buildKey("delay", 7) gives "delay_7".
         */
        fun buildKey(key: String, widgetId: Int): String {
            return key + "_" + widgetId
        }

        /**
         * Hours appear only from 3600 seconds up, e.g. 3725 gives "1:02:05", 125 gives "2:05" and
         * -65 gives "-1:05". The sign is added once at the front, because the three getters below
         * all work on the absolute value.
         */
        fun formatTime(seconds: Int): String {
            val minutesStr = if (abs(seconds) >= 3600) {
                String.format("%d:%02d", getHours(seconds), getMinutes(seconds))
            } else {
                String.format("%d", getMinutes(seconds))
            }
            return String.format(
                "%s%s:%02d",
                if (seconds < 0) "-" else "",
                minutesStr,
                getSeconds(seconds)
            )
        }

        /**
         * Integer division truncates toward zero, so 1999 ms shows as "0:01" and -1500 ms as
         * "-0:01".
         */
        fun formatMillis(millis: Long): String {
            return formatTime((millis / 1000).toInt())
        }

        fun getHours(seconds: Int): Int {
            return abs(seconds) / 3600
        }

        fun getMinutes(seconds: Int): Int {
            return (abs(seconds) % 3600) / 60
        }

        fun getSeconds(seconds: Int): Int {
            return abs(seconds) % 60
        }
    }

    /**
     * Mutable holder for one widget's settings, filled by getSettings from the preferences.
     */
    class Settings {
        var delay: Int = 0
        /**
         * An index into timerPresets, not a number of seconds; see getPresetSeconds.
         */
        var increment: Int = 0
        var restart: Boolean = false
        var ringSound: Uri? = null
        var ringTime: Int = 0
        var volume: Int = 0
        var vibrate: Boolean = false
        var sound: Boolean = false
        var notify: Boolean = false
        var label: String? = null
        var showButtons: Boolean = false
        var showResetButton: Boolean = false
        var textColor: String? = null
        var runningColor: Int = 0
        var stoppedColor: Int = 0

        constructor(
            delay: Int,
            increment: Int,
            restart: Boolean,
            sound: Boolean,
            ringSound: Uri?,
            ringTime: Int,
            volume: Int,
            vibrate: Boolean,
            notify: Boolean,
            label: String,
            showButtons: Boolean,
            showResetButton: Boolean,
            textColor: String,
            stoppedColor: Int,
            runningColor: Int
        ) {
            this.delay = delay
            this.increment = increment
            this.restart = restart
            this.sound = sound
            this.ringSound = ringSound
            this.ringTime = ringTime
            this.volume = volume
            this.vibrate = vibrate
            this.notify = notify
            this.label = label
            this.showButtons = showButtons
            this.showResetButton = showResetButton
            this.textColor = textColor
            this.stoppedColor = stoppedColor
            this.runningColor = runningColor
        }

        /**
         * increment must be within 0..9, the ten preset slots; any other value makes the array
         * access throw.
         */
        fun getPresetSeconds(): Int {
            return timerPresets[increment].first
        }
    }

    var lastTick: Long = 0

    /**
     * Looked up on every access rather than cached; the name matches the default preferences file
     * name used by Android's PreferenceManager.
     */
    val prefs: SharedPreferences
        get() {
            return getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
        }

    /**
     * Timer ids come first, then stopwatch ids; each call queries AppWidgetManager twice.
     */
    val allWidgetIds: IntArray
        get() {
            return timerWidgetIds + stopwatchWidgetIds
        }

    val stopwatchWidgetIds: IntArray
        get() {
            return AppWidgetManager.getInstance(instance)
                .getAppWidgetIds(ComponentName(instance, StopwatchWidget::class.java))
        }

    val timerWidgetIds: IntArray
        get() {
            return AppWidgetManager.getInstance(instance)
                .getAppWidgetIds(ComponentName(instance, TimerWidget::class.java))
        }

    fun getAlarmTime(id: Int): Long {
        return prefs.getLong(buildKey("alarm_time", id), 0)
    }

    fun getElapsedTime(id: Int): Long {
        return prefs.getLong(buildKey("elapsed_time", id), 0)
    }

    /**
     * Negative once the alarm time has passed. With no stored alarm time the stored value is 0, so
     * the result is about minus the current epoch millis.
     */
    fun getRemainingTime(id: Int): Long {
        return getAlarmTime(id) - System.currentTimeMillis()
    }

    fun getStartTime(id: Int): Long {
        return prefs.getLong(buildKey("start_time", id), 0)
    }

    /**
     * Each call queries AppWidgetManager for both providers. An id that belongs to neither gives
     * an empty string, not null.
     */
    fun getWidgetType(id: Int): String? {
        return if (timerWidgetIds.contains(id)) {
            "timer"
        } else if (stopwatchWidgetIds.contains(id)) {
            "stopwatch"
        } else {
            ""
        }
    }

    /**
     * instance is assigned here, before anything can use the helpers that read it.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this

        // Notification channels exist only from API 26; on older versions no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                this@App.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Low-importance channel for the ongoing countdown.
            var channel = NotificationChannel(
                "teatime_channel_id",
                "Tea Time Running",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Displays countdown"
            // Both channels are created with no sound.
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
            // Second channel, high importance, for the finished notification; creating a channel
            // with an existing id does not make a duplicate.
            channel = NotificationChannel(
                "teatime_finished_channel_id",
                "Tea Time Finished",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Displayed when timer rings"
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Reads every setting for the id with its own default, so a new id gets the defaults: 30 s
     * delay, preset index 3, sound and vibrate on, volume 5.
     */
    fun getSettings(id: Int): Settings {
        // Turn the old background color and opacity settings into stopped and running colors
        if (prefs.getString(buildKey("background_color", id), "none") != "none") {
            // Runs at most once per widget, because the legacy keys are removed at the end of this
            // block.
            val bgcolor = prefs.getString(buildKey("background_color", id), "none")
            // Any value other than "white", including "black", maps to the dark background.
            val color = when (bgcolor) {
                "white" ->
                    getColor(R.color.background_light)

                "black" ->
                    getColor(R.color.background_dark)
                else -> getColor(R.color.background_dark)
            }
            // Opacities are stored as percentages and scaled to a 0..255 alpha with integer math,
            // e.g. the default 10 gives 25 and the running default 20 gives 51.
            val baseOpacity = prefs.getInt(buildKey("background_opacity", id), 10)
            val stoppedOpacity = baseOpacity * 255 / 100
            val runningOpacity = prefs.getInt(buildKey("running_opacity", id), 20) * 255 / 100
            // Both colors are committed before the legacy keys are removed, so the reads below see
            // the migrated values.
            putIntPref(
                buildKey("stopped_color", id),
                Color.argb(stoppedOpacity, Color.red(color), Color.green(color), Color.blue(color))
            )
            putIntPref(
                buildKey("running_color", id),
                Color.argb(runningOpacity, Color.red(color), Color.green(color), Color.blue(color))
            )
            prefs.edit {
                remove(buildKey("background_color", id))
                remove(buildKey("background_opacity", id))
                remove(buildKey("running_opacity", id))
            }
        }

        // The ring sound falls back to the system default notification sound, stored as a URI
        // string and parsed back into a Uri.
        val settings = Settings(
            delay = prefs.getInt(buildKey("delay", id), 30),
            increment = prefs.getInt(buildKey("increment", id), 3),
            restart = prefs.getBoolean(buildKey("restart", id), false),
            sound = prefs.getBoolean(buildKey("sound", id), true),
            ringSound = prefs.getString(
                buildKey("ring_sound", id),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()
            )!!.toUri(),
            ringTime = prefs.getInt(buildKey("ring_time", id), 0),
            volume = prefs.getInt(buildKey("volume", id), 5),
            vibrate = prefs.getBoolean(buildKey("vibrate", id), true),
            notify = prefs.getBoolean(buildKey("notify", id), false),
            label = prefs.getString(buildKey("label", id), "") ?: "",
            showButtons = prefs.getBoolean(buildKey("show_buttons", id), true),
            showResetButton = prefs.getBoolean(buildKey("show_reset_button", id), false),
            textColor = prefs.getString(buildKey("text_color", id), "white") ?: "white",
            stoppedColor = prefs.getInt(buildKey("stopped_color", id), getColor(R.color.stopped_background_def)),
            runningColor = prefs.getInt(buildKey("running_color", id), getColor(R.color.running_background_def))
        )

        return settings
    }

    /**
     * Explicit broadcasts with action "refresh", one to each widget provider class; what happens
     * next is decided by the providers.
     */
    fun refreshWidgets() {
        val intent = Intent(this, TimerWidget::class.java)
        intent.action = "refresh"
        sendBroadcast(intent)

        val intent2 = Intent(this, StopwatchWidget::class.java)
        intent2.action = "refresh"
        sendBroadcast(intent2)
    }

    /**
     * commit = true writes synchronously before returning, unlike the plain edit block in
     * getSettings, which applies its changes asynchronously.
     */
    fun putIntPref(key: String, value: Int) {
        prefs.edit(commit = true) {
            putInt(key, value)
        }
    }

    fun putLongPref(key: String, value: Long) {
        prefs.edit(commit = true) {
            putLong(key, value)
        }
    }

    /**
     * Stores the wall-clock millis at which the timer ends; getRemainingTime subtracts the current
     * time from this value.
     */
    fun setAlarmTime(id: Int, time: Long) {
        putLongPref(buildKey("alarm_time", id), time)
    }

    fun setElapsedTime(id: Int, time: Long) {
        putLongPref(buildKey("elapsed_time", id), time)
    }

    fun setStartTime(id: Int, time: Long) {
        putLongPref(buildKey("start_time", id), time)
    }
}
