/*
 * Runs countdown timers and stopwatches for the widgets as a foreground service. Commands arrive
 * through onStartCommand as an action plus a "widget_type" extra, or as "receive_alarm" and
 * "stop_all" broadcasts. Each running timer or stopwatch is a Runnable task in an in-memory list,
 * posted on a main-thread handler and reposting itself about once a second. Each tick broadcasts
 * "update" to its widget and rewrites the shared ongoing notification. Lasting state (alarm time,
 * start time, elapsed time, settings) lives in util and is reread on each tick. Timers also set an
 * AlarmManager alarm clock whose broadcast runs their task, and the service stops itself once both
 * lists are empty.
 */
package net.tornevan.teatime.widget

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import net.tornevan.teatime.App
import net.tornevan.teatime.App.Util.instance as util
import net.tornevan.teatime.R
import net.tornevan.teatime.main.MainActivity
import java.util.Calendar

class TeaTimeService : Service() {
    /**
     * Lets inner classes and object expressions refer to the service, where `this` would mean the
     * inner object.
     */
    private val self = this
    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var contentIntent: PendingIntent
    /**
     * Runs all tasks and ring-time stop runnables on the main thread, so the task lists are
     * changed from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timers = mutableListOf<CountdownTask>()

    /**
     * Returns the first task with the given widget id; a null id matches nothing.
     */
    private fun findTimer(timers: MutableList<CountdownTask>, appWidgetId: Int?) : CountdownTask? {
        return timers.find { timer -> appWidgetId != null && timer.timerId == appWidgetId }
    }
    private val stopwatches = mutableListOf<StopwatchTask>()
    private fun findStopwatch(stopwatches: MutableList<StopwatchTask>, appWidgetId: Int?) : StopwatchTask? {
        return stopwatches.find { stopwatch -> appWidgetId != null && stopwatch.stopwatchId == appWidgetId }
    }

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {
        super.onCreate()
        // Tapping either notification opens MainActivity.
        contentIntent = PendingIntent.getActivity(self, 0, Intent(self, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)

        // Sends the implicit "stop_all" broadcast, which commandReceiver registered below handles.
        val stopAllIntent = PendingIntent.getBroadcast(self, 0, Intent("stop_all"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        notificationBuilder = NotificationCompat.Builder(self, "teatime_channel_id")
            .setSmallIcon(R.drawable.ic_tea_time_icon_black)
            .setContentTitle("Tea Timer Running")
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, "Stop", stopAllIntent)
            .setOnlyAlertOnce(true)

        // Called in onCreate so that every start through startForegroundService is promptly
        // followed by startForeground. The id 444444 is shared with updateNotification and
        // stopIfIdle.
        startForeground(444444, notificationBuilder.build())

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intentFilter = IntentFilter()
        intentFilter.addAction("receive_alarm")
        intentFilter.addAction("stop_all")
        registerReceiver(commandReceiver, intentFilter)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(commandReceiver)
        super.onDestroy()
    }

    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "receive_alarm") {
                // If the intent has no extras, this is null and findTimer finds no task.
                val appWidgetId = intent.extras?.getInt("app_widget_id")

                val timer = findTimer(timers, appWidgetId)
                // Running the task at once when the alarm fires means the finish is handled even
                // if the handler loop is late.
                timer?.run()
            } else if (intent.action == "stop_all") {
                // Every timer id is reset, which zeroes its elapsed time and cancels its alarm
                // whether or not a task exists. Stopwatches are only paused, keeping their time,
                // and only those with a task here.
                for (timerWidgetId in util.timerWidgetIds)  {
                    val timer = findTimer(timers, timerWidgetId)
                    if (timer != null) {
                        util.setElapsedTime(timerWidgetId, 0)
                    }
                    resetTimer(timerWidgetId)
                }
                for (stopwatchWidgetId in util.stopwatchWidgetIds)  {
                    val stopwatch = findStopwatch(stopwatches, stopwatchWidgetId)
                    if (stopwatch != null) {
                        pauseStopwatch(stopwatchWidgetId)
                    }
                }
            }
        }
    }

    companion object {
        private const val REQUEST_CODE = 0
        /**
         * Builds text such as "Timers: a, b   Stopwatches: c", leaving out an empty part. It takes
         * the service as a parameter so this companion function can reach its private members.
         */
        fun updateNotification(context: TeaTimeService) {
            context.notificationBuilder.setContentTitle("Tea Time Running")
            val timerSummary = context.timerSummary()
            val timerText = if (timerSummary == "") "" else "Timers: ${context.timerSummary()}   "
            val stopwatchSummary = context.stopwatchSummary()
            val stopwatchText = if (stopwatchSummary == "") "" else "Stopwatches: ${context.stopwatchSummary()}"
            context.notificationBuilder.setContentText(timerText + stopwatchText)
            context.notificationManager.notify(444444, context.notificationBuilder.build())
        }
        /**
         * Clears the alarm time first, so scheduleAlarm sees 0, which is not in the future, and
         * cancels the alarm. It also cancels the finished notification posted under the widget id.
         * With stop_service false the service stays alive for an immediate new start.
         */
        fun stopTimer(context: TeaTimeService, appWidgetId: Int, stop_service: Boolean = true) {
            util.setAlarmTime(appWidgetId, 0)
            context.notificationManager.cancel(appWidgetId)
            context.scheduleAlarm(appWidgetId)


            when (val timer = context.findTimer(context.timers, appWidgetId)) {
                null -> {
                }
                else -> {
                    timer.sendUpdate()

                    // savedVolume is only set when a sound was played. The alarm stream is
                    // restored clamped to [1, max]; for example, a saved 3 with max 7 gives 3.
                    if (timer.savedVolume > 0) {
                        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, minOf(maxVolume, maxOf(timer.savedVolume, 1)), 0)
                    }

                    if (timer.player.isPlaying) {
                        timer.player.stop()
                    }
                    // After release the player cannot be reused, so the task is dropped and the
                    // next start builds a new CountdownTask.
                    timer.player.reset()
                    timer.player.release()

                    // Ends this timer's per-second loop; a pending ring-time stop runnable does
                    // nothing once its task is gone from the list.
                    context.handler.removeCallbacks(timer)
                    context.timers.remove(timer)
                }
            }

            if (stop_service)
                context.stopIfIdle()
        }
    }

    /**
     * Lists only running stopwatches (nonzero start time), with their time since start, joined by
     * ", ".
     */
    private fun stopwatchSummary() : String {
        var result = ""
        var timerCount = 0
        for (appWidgetId in util.stopwatchWidgetIds)  {
            val startTime = util.getStartTime(appWidgetId)
            val millis = System.currentTimeMillis() - startTime
            if (startTime != 0L) {
                if (timerCount > 0) {
                    result += ", "
                }
                result += App.formatMillis(millis)
                timerCount += 1
            }
        }
        return result
    }
    /**
     * Lists timers whose remaining time is above minus ringTime seconds, that is, still counting
     * or within their ring period. With ringTime 5, remaining −4000 ms is listed and −6000 is not.
     */
    private fun timerSummary() : String {
        var result = ""
        var timerCount = 0
        for (appWidgetId in util.timerWidgetIds)  {
            val millis = util.getRemainingTime(appWidgetId)
            if (millis > -util.getSettings(appWidgetId).ringTime.toLong() * 1000) {
                if (timerCount > 0) {
                    result += ", "
                }
                // One second is added before formatting, so for example 4300 ms remaining is
                // passed as 5300.
                result += App.formatMillis(millis + 1000)
                timerCount += 1
            }
        }
        return result
    }
    /**
     * Clearing all handler callbacks also drops pending ring-time stop runnables, and cancelling
     * 444444 removes the ongoing notification before the service stops.
     */
    private fun stopIfIdle() {
        if (timers.size == 0 && stopwatches.size == 0) {
            handler.removeCallbacksAndMessages(null)
            notificationManager.cancel(444444)
            self.stopSelf()
        }
    }

    /**
     * One per running timer. durationMillis is the ring time, and finished makes the sound,
     * notification and stop scheduling happen only on the first run at or after zero.
     */
    private inner class CountdownTask(val timerId: Int) : Runnable {
        private val durationMillis = util.getSettings(timerId).ringTime.toLong() * 1000
        val player = MediaPlayer()
        private val notificationBuilder: NotificationCompat.Builder
        private var finished = false
        var savedVolume = 0

        init {
            // Stop and Restart go back to this service as timer commands. They share the timer id
            // as request code, and their different actions keep the two pending intents distinct.
            val stopIntent = Intent(self, TeaTimeService::class.java)
            stopIntent.action = "stop"
            stopIntent.putExtra("widget_type", "timer")
            stopIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, timerId)
            val stopPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                PendingIntent.getForegroundService(self, timerId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            else
                PendingIntent.getService(self, timerId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val restartIntent = Intent(self, TeaTimeService::class.java)
            restartIntent.action = "restart"
            restartIntent.putExtra("widget_type", "timer")
            restartIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, timerId)
            val restartPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                PendingIntent.getForegroundService(self, timerId, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            else
                PendingIntent.getService(self, timerId, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // The finished title shows the timer's configured delay.
            val timeSpec = App.formatTime(util.getSettings(timerId).delay)
            notificationBuilder = NotificationCompat.Builder(self, "teatime_finished_channel_id")
                .setSmallIcon(R.drawable.ic_tea_time_icon_black)
                .setContentTitle("$timeSpec Tea Timer Finished")
                .setContentIntent(contentIntent)
                .setVibrate(longArrayOf(0))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(0, "Stop", stopPendingIntent)
                .addAction(0, "Restart", restartPendingIntent)
        }
        /**
         * Redraws this timer's widget through TimerWidget's "update" action and refreshes the
         * ongoing notification text.
         */
        fun sendUpdate() {
            val intent = Intent(self, TimerWidget::class.java)
            intent.action = "update"
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, timerId)
            self.sendBroadcast(intent)

            updateNotification(self)
        }
        fun vibrate() {
                if (util.getSettings(timerId).vibrate) {
                    val vibrator: Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vibratorManager = self.getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                        vibrator = vibratorManager.defaultVibrator
                    } else {
                        vibrator = self.getSystemService(VIBRATOR_SERVICE) as Vibrator
                    }
                    // With ring time 0 this runs once at finish with the longer pattern. Otherwise
                    // each call gives one 500 ms pulse, and run calls it on every tick while
                    // ringing.
                    val pattern = if (util.getSettings(timerId).ringTime == 0) {
                        longArrayOf(0, 500, 500, 500, 500, 500) // off, on, off, on pattern
                    } else {
                        longArrayOf(0, 500)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(pattern, -1)
                    }
                }
        }

        /**
         * While time remains, the next tick lands on the next whole second. For example, 4300 ms
         * remaining waits 300 ms to reach 4000.
         */
        override fun run() {
            val millis = util.getRemainingTime(timerId)
            if (millis > 0) {
                sendUpdate()
                handler.postDelayed(this, millis % 1000)
            } else {
                // Drops any other pending post of this task, such as when the alarm broadcast ran
                // it while a handler tick was also queued.
                handler.removeCallbacks(this)
                if (!finished) {
                    if (durationMillis == 0L) {
                        vibrate()
                    }
                    var duration = 0L
                    val sound = util.getSettings(timerId).sound
                    val soundFile = util.getSettings(timerId).ringSound

                    // Skips playback when the ring sound prints as "null", which covers a null
                    // value.
                    if (sound && soundFile.toString() != "null") {
                        val audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioManager.STREAM_ALARM)
                            .build()

                        val volume = util.getSettings(timerId).volume
                        val audioManager = self.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // Saves the current alarm volume before overriding it, so stopTimer can
                        // put it back; the set volume is clamped to the stream maximum.
                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, minOf(volume, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)), 0)

                        if (player.isPlaying) {
                            player.stop()
                        }
                        player.reset()
                        // If the chosen sound cannot be set, a toast reports it and the app's raw
                        // "notification" resource plays instead.
                        try {
                            player.setDataSource(self, soundFile)
                        } catch (e:Exception) {
                            Log.i("TeaTime", "Ring sound could not be played: $soundFile")
                            Toast.makeText(applicationContext, "Tea Time: Ring sound could not be played: $soundFile", Toast.LENGTH_LONG).show()
                            val soundUri = Uri.parse(
                                "android.resource://" + util.packageName + "/raw/notification"
                            )
                            player.setDataSource(self, soundUri)
                        }
                        player.setAudioAttributes(audioAttributes)
                        // The sound loops until stopTimer stops the player; duration is the length
                        // of one pass, used when ring time is 0.
                        player.isLooping = true
                        player.prepare()
                        player.start()
                        duration = player.duration.toLong()
                    }

                    if (util.getSettings(timerId).notify) {
                        // Posted under the timer's widget id, which stopTimer later cancels.
                        notificationManager.notify(timerId, notificationBuilder.build())
                    }

                    var stopRunnable: Runnable = object : Runnable {
                        override fun run() {
                            // Once this run was stopped, its ring-time end does nothing.
                            if (findTimer(timers, timerId) !== this@CountdownTask) return
                            // With "restart" on, the timer starts again from its full length, as
                            // the Restart action does.
                            if (util.getSettings(timerId).restart) {
                                restartTimer(timerId)
                            } else {
                                stopTimer(self, timerId)
                            }
                        }
                    }
                    // With ring time 0, the timer stops after one pass of the sound, or at once
                    // when no sound played (duration 0). Otherwise it stops after ringTime
                    // seconds, and the service stops once nothing runs.
                    handler.postDelayed(stopRunnable, if (durationMillis == 0L) duration else durationMillis)
                }
                finished = true
                if (durationMillis != 0L) {
                    vibrate()
                }
                sendUpdate()
                // After finishing, ticks continue each second so the widget and notification track
                // the overrun. For example, millis −2300 gives −300, so the delay is 700 ms,
                // landing at −3000.
                handler.postDelayed(this, 1000 + millis % 1000)
            }
        }
    }

    /**
     * Captures the start time when built; onStartCommand builds it right after storing a new start
     * time, so the two match.
     */
    private inner class StopwatchTask(val stopwatchId: Int) : Runnable {
        private val startTime = util.getStartTime(stopwatchId)
        fun sendUpdate() {
            val intent = Intent(self, StopwatchWidget::class.java)
            intent.action = "update"
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, stopwatchId)
            self.sendBroadcast(intent)

            updateNotification(self)
        }

        override fun run() {
            val millis = System.currentTimeMillis() - startTime
            // Runs up to 24 hours, then pauses itself. For example, millis 5300 waits 700 ms to
            // land at 6000.
            if (millis < 24 * 60 * 60 * 1000) {
                sendUpdate()
                handler.postDelayed(this, 1000 - (millis % 1000))
            } else {
                sendUpdate()
                pauseStopwatch(stopwatchId)
            }
        }
    }

    /**
     * Stores the time run so far as elapsed time; resuming then sets start = now − elapsed.
     * Callers only call this while the start time is nonzero.
     */
    private fun pauseStopwatch(stopwatchId: Int) {
        // pause
        val startTime = util.getStartTime(stopwatchId)
        val currentTime = System.currentTimeMillis()
        val millis = currentTime - startTime
        util.setElapsedTime(stopwatchId, millis)

        stopStopwatch(stopwatchId)
    }

    /**
     * The alarm is set or cancelled through a pending intent with the same action and request code
     * (the widget id), so a later cancel matches an earlier set.
     */
    private fun scheduleAlarm(appWidgetId: Int) {
        val alarmTime = util.getAlarmTime(appWidgetId)

        val alarmIntent = Intent("receive_alarm")
        alarmIntent.putExtra("app_widget_id", appWidgetId)
        val pendingIntent = PendingIntent.getBroadcast(self, appWidgetId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmClockInfo = AlarmManager.AlarmClockInfo(alarmTime, pendingIntent)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (alarmTime > System.currentTimeMillis()) {
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        } else {
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * The alarm is set at now + delay − elapsed. For example, delay 180 s with 60000 ms elapsed
     * rings in 120000 ms. The new task is posted at once so the widget updates immediately.
     */
    private fun startTimer(appWidgetId: Int) {
        val calendar = Calendar.getInstance()
        val elapsedTime = util.getElapsedTime(appWidgetId)
        calendar.add(Calendar.MILLISECOND, (util.getSettings(appWidgetId).delay * 1000) - elapsedTime.toInt())

        val alarmTime = calendar.timeInMillis
        util.setAlarmTime(appWidgetId, alarmTime)
        scheduleAlarm(appWidgetId)
        val timer = CountdownTask(appWidgetId)
        timers.add(timer)
        handler.post(timer)
    }

    /**
     * Clears the start time, sends a last update, and removes the task, which may let the service
     * stop.
     */
    private fun stopStopwatch(appWidgetId: Int) {
        util.setStartTime(appWidgetId, 0)
        val stopwatch = findStopwatch(stopwatches, appWidgetId)
        if (stopwatch != null) {
            stopwatch.sendUpdate()
            handler.removeCallbacks(stopwatch)
            stopwatches.remove(stopwatch)
        }
        stopIfIdle()
    }

    /**
     * Resets and starts again without stopping the service, which the new start needs.
     */
    private fun restartTimer(appWidgetId: Int) {
        util.setElapsedTime(appWidgetId, 0)
        // Elapsed time is zeroed first so that startTimer counts the full delay.
        stopTimer(self, appWidgetId, false)
        startTimer(appWidgetId)
    }

    private fun resetTimer(appWidgetId: Int) {
        util.setElapsedTime(appWidgetId, 0)
        stopTimer(self, appWidgetId)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is passed straight to the base class.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId)
        }
        val action = intent.action
        val widgetType = intent.getStringExtra("widget_type")
        // A missing widget id reads as 0.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        // Perform actions
        if (widgetType == "timer") {
            // Re-arms or cancels the alarm from the stored alarm time without touching any task.
            if (action == "update_alarm") {
                scheduleAlarm(appWidgetId)
            } else {
                val alarmTime = util.getAlarmTime(appWidgetId)
                // An alarm time of 0 means the timer is not running, so toggle starts it.
                if (alarmTime == 0L && action == "toggle") {
                    startTimer(appWidgetId)
                } else if (action == "restart") {
                    restartTimer(appWidgetId)
                } else if (util.getSettings(appWidgetId).showResetButton && action == "toggle" && util.getRemainingTime(appWidgetId) > 0) {
                    // pause
                    Log.i("TeaTime", "onStartCommand pause")
                    val alarmDelayTime = util.prefs.getInt(App.buildKey("delay", appWidgetId), 30) * 1000L
                    // Elapsed time is delay minus time left. For example, with the default delay
                    // of 30 s and an alarm 12 s away, 18000 ms is stored, so the next start rings
                    // in 12 s.
                    val millis = alarmDelayTime - (alarmTime - System.currentTimeMillis())
                    util.setElapsedTime(appWidgetId, millis)

                    stopTimer(self, appWidgetId)
                } else {
                    resetTimer(appWidgetId)
                }
            }
        } else if (widgetType == "stopwatch") {
            if (action == "toggle") {
                val startTime = util.getStartTime(appWidgetId)
                // A zero start time means stopped. Starting sets start = now − elapsed, so the
                // shown time continues from where it paused.
                if (startTime == 0L) {
                    // start
                    val currentTime = System.currentTimeMillis()
                    val millis = util.getElapsedTime(appWidgetId)
                    util.setStartTime(appWidgetId, currentTime - millis)
                    val stopwatch = StopwatchTask(appWidgetId)
                    stopwatches.add(stopwatch)
                    handler.post(stopwatch)
                } else {
                    pauseStopwatch(appWidgetId)
                }
            } else if (action == "stop") {
                // Elapsed time is zeroed before stopping, so the widget's final redraw shows zero.
                util.setElapsedTime(appWidgetId, 0)
                stopStopwatch(appWidgetId)
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }
}
