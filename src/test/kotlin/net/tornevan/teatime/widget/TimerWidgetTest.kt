/*
 * Drives TimerWidget through Home broadcasts and checks its drawing, the alarm it schedules, the
 * ring it plays and the service behind it. tap resets App.instance.lastTick so each tap is single,
 * while a bare Home.send right after a tap makes a double tap. The @Before hook gives every media
 * source a length of 1500 ms, so Home.pass(1_500) after ring lets a play-once ring finish. ring
 * needs an alarm already scheduled and player needs a running service, so both are only called
 * after a tap has started the timer.
 */
package net.tornevan.teatime.widget

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.VibratorManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import java.io.IOException
import net.tornevan.teatime.App
import net.tornevan.teatime.Home
import net.tornevan.teatime.R
import net.tornevan.teatime.timer.TimerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TimerWidgetTest {
    private val app get() = Home.app
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val audio get() = app.getSystemService(AudioManager::class.java)

    @Before
    fun everySoundLastsOneAndAHalfSeconds() {
        // MediaInfo takes the duration and the preparation delay, so every source plays for 1500
        // ms and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
    }

    private fun timer(vararg settings: Pair<String, Any>) = Home.place(TimerWidget::class.java, *settings)

    /** A single tap (the last one was long ago), or a button. */
    private fun tap(id: Int, action: String = "text") {
        App.instance.lastTick = 0
        Home.send(TimerWidget::class.java, action, id)
    }

    private fun time(id: Int) = Home.text(id, R.id.timer_text)

    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Reads the first entry of the service's "timers" list and that entry's "player" field by
     * reflection, and returns null when the list is empty.
     */
    private fun player(): MediaPlayer? = ReflectionHelpers.getField<List<Any>>(Home.service(), "timers")
        .firstOrNull()?.let { ReflectionHelpers.getField(it, "player") }

    /** The alarm goes off once its time has come. */
    private fun ring(id: Int) {
        // The stored alarm time is moved 1 ms into the past before the alarm fires, so the
        // receiver sees it as due whatever the clock reads.
        val alarm = alarms.peekNextScheduledAlarm()!!
        App.instance.setAlarmTime(id, System.currentTimeMillis() - 1)
        alarms.fireAlarm(alarm)
        Home.idle()
    }

    /**
     * 10 s elapsed of the default 30 s leaves 0:20 on the display. Hiding the buttons removes the
     * increment layout, while show_reset_button keeps the reset layout visible. The stopped colour
     * is split in two: its RGB goes into the opaque filter and its alpha into imageAlpha. After a
     * tap the background takes the running default colour.
     */
    @Test
    fun drawsLabelTimeColoursAndButtonsPerSettings() {
        val id = timer("label" to "Sencha", "text_color" to "black", "show_buttons" to false, "show_reset_button" to true)
        App.instance.setElapsedTime(id, 10_000)
        Home.update(TimerWidget::class.java, id)
        val view = Home.view(id)
        assertEquals("Sencha", Home.text(id, R.id.label_text))
        assertEquals("0:20", time(id))
        assertEquals(app.getColor(R.color.text_dark), view.findViewById<TextView>(R.id.timer_text).currentTextColor)
        assertEquals(View.GONE, view.findViewById<View>(R.id.increment_button_layout).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.reset_button_layout).visibility)
        val stopped = app.getColor(R.color.stopped_background_def)
        val background = view.findViewById<ImageView>(R.id.background)
        assertEquals(stopped or Color.BLACK, (background.colorFilter as PorterDuffColorFilter).color)
        assertEquals(Color.alpha(stopped), background.imageAlpha)
        assertEquals(app.getColor(R.color.background_light),
            (view.findViewById<ImageView>(R.id.background_reset).colorFilter as PorterDuffColorFilter).color)

        App.instance.prefs.edit(commit = true) { putString(App.buildKey("label", id), "") }
        tap(id)
        assertEquals(View.GONE, Home.view(id).findViewById<View>(R.id.label_text).visibility)
        assertEquals(app.getColor(R.color.running_background_def) or Color.BLACK,
            (Home.view(id).findViewById<ImageView>(R.id.background).colorFilter as PorterDuffColorFilter).color)
    }

    /**
     * With the default 30 s delay, the alarm lands 30–32 s after the tap, with slack for real
     * time, and it is the alarm scheduled in AlarmManager. The running notification reads "Timers:
     * 0:30" followed by three spaces, and after 5 s the widget shows 0:25. Without the reset
     * button a second tap resets everything: alarm and elapsed time cleared, display back at 0:30
     * and nothing scheduled.
     */
    @Test
    fun aTapStartsAStoppedTimerThatTicksAndAnotherResetsIt() {
        val id = timer()
        val before = System.currentTimeMillis()
        tap(id)
        val alarm = App.instance.getAlarmTime(id)
        assertTrue(alarm - before in 30_000..32_000)
        assertEquals(alarm, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals("Timers: 0:30   ", notification(444444)!!.extras.getString(Notification.EXTRA_TEXT))

        Home.pass(5_000)
        assertEquals("0:25", time(id))
        tap(id)
        assertEquals(0L, App.instance.getAlarmTime(id))
        assertEquals(0L, App.instance.getElapsedTime(id))
        assertEquals("0:30", time(id))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    /**
     * With show_reset_button a second tap pauses instead. After 10 s the elapsed time is stored
     * and 30 − 10 = 0:20 shows. The reset action then clears it and ends the service.
     */
    @Test
    fun aTapPausesInsteadWhereTheResetButtonShowsAndResetClearsIt() {
        val id = timer("show_reset_button" to true)
        tap(id)
        Home.pass(10_000)
        tap(id)
        assertEquals(0L, App.instance.getAlarmTime(id))
        assertTrue(App.instance.getElapsedTime(id) in 10_000..12_000)
        assertEquals("0:20", time(id))

        tap(id)
        tap(id, "reset")
        assertEquals(0L, App.instance.getAlarmTime(id))
        assertEquals(0L, App.instance.getElapsedTime(id))
        assertEquals("0:30", time(id))
        assertNull(Home.service())
    }

    /**
     * The second send comes inside the double-tap window, so it stops the running timer and opens
     * TimerActivity for this id.
     */
    @Test
    fun aDoubleTapStopsTheTimerAndOpensItsSettings() {
        val id = timer()
        tap(id)
        Home.send(TimerWidget::class.java, "text", id)
        assertEquals(0L, App.instance.getAlarmTime(id))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(TimerActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    /**
     * From 30 s, plus gives 60 s, and three minus taps only bring it back to 30 s, so the delay
     * never drops below one step. On a paused timer, plus takes 30 s off the elapsed time, floored
     * at 0 (10 − 30 → 0). Minus adds 30 s, capped at the 30 s delay (10 + 30 → 30). On a running
     * timer, plus moves the alarm 30 s later and reschedules it.
     */
    @Test
    fun plusAndMinusChangeTheLengthThePauseOrTheRunningAlarm() {
        val id = timer()
        tap(id, "plus")
        assertEquals(60, App.instance.getSettings(id).delay)
        repeat(3) { tap(id, "minus") }
        assertEquals(30, App.instance.getSettings(id).delay)

        App.instance.setElapsedTime(id, 10_000)
        tap(id, "plus")
        assertEquals(0L, App.instance.getElapsedTime(id))
        App.instance.setElapsedTime(id, 10_000)
        tap(id, "minus")
        assertEquals(30_000L, App.instance.getElapsedTime(id))

        App.instance.setElapsedTime(id, 0)
        tap(id)
        val alarm = App.instance.getAlarmTime(id)
        tap(id, "plus")
        assertEquals(alarm + 30_000, App.instance.getAlarmTime(id))
        assertEquals(alarm + 30_000, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    /**
     * With the alarm stream at 6 and the widget's volume at 3, the stream is set to 3 while
     * ringing and put back to 6 afterwards. With no ring_sound set, the system notification sound
     * plays, and the finished notification offers Stop then Restart. After 1.5 s, the length of
     * the sound, the play-once ring ends: alarm cleared, notification gone and service stopped.
     */
    @Test
    fun ringingPlaysVibratesNotifiesThenStopsRestoresAndEndsTheService() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0)
        val id = timer("notify" to true, "volume" to 3)
        tap(id)
        ring(id)
        assertTrue(player()!!.isPlaying)
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
            shadowOf(player()).dataSource)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating)
        assertEquals(listOf("Stop", "Restart"), notification(id)!!.actions.map { it.title.toString() })

        Home.pass(1_500)
        assertEquals(0L, App.instance.getAlarmTime(id))
        assertNull(notification(id))
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertNull(Home.service())
    }

    /**
     * The shadow throws IOException when the chosen URI is set as the data source. The player then
     * falls back to the package's raw/notification resource and still plays.
     */
    @Test
    fun aSoundThatCannotBeOpenedFallsBackToTheBundledOne() {
        val chosen = Uri.parse("content://media/internal/audio/media/404")
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, chosen), IOException("gone"))
        val id = timer("ring_sound" to chosen.toString())
        tap(id)
        ring(id)
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/notification")),
            shadowOf(player()).dataSource)
        assertTrue(player()!!.isPlaying)
    }

    /**
     * Plus while ringing stops the timer instead of adding time.
     */
    @Test
    fun whileRingingPlusStopsIt() {
        val id = timer()
        tap(id)
        ring(id)
        tap(id, "plus")
        assertEquals(0L, App.instance.getAlarmTime(id))
        assertNull(Home.service())
    }

    /**
     * Restart, action 1, puts the alarm 28–30 s ahead, and Stop, action 0, clears it. With both a
     * timer and a stopwatch running, the first action on notification 444444 stops both.
     */
    @Test
    fun finishedNotificationStopsOrRestartsAndTheRunningOneStopsAll() {
        val id = timer("notify" to true)
        tap(id)
        ring(id)
        notification(id)!!.actions[1].actionIntent.send()
        Home.idle()
        assertTrue(App.instance.getAlarmTime(id) - System.currentTimeMillis() in 28_000..30_000)

        ring(id)
        notification(id)!!.actions[0].actionIntent.send()
        Home.idle()
        assertEquals(0L, App.instance.getAlarmTime(id))

        val stopwatch = Home.place(StopwatchWidget::class.java)
        tap(id)
        Home.send(StopwatchWidget::class.java, "text", stopwatch)
        notification(444444)!!.actions[0].actionIntent.send()
        Home.idle()
        assertEquals(0L, App.instance.getAlarmTime(id))
        assertEquals(0L, App.instance.getStartTime(stopwatch))
    }

    /**
     * With restart on, the end of the 1.5 s ring schedules the next run about 30 s ahead and the
     * service stays up.
     */
    @Test
    fun restartTimerStartsAgainOnceTheRingingEnds() {
        val id = timer("restart" to true)
        tap(id)
        ring(id)
        Home.pass(1_500)
        assertTrue(App.instance.getAlarmTime(id) - System.currentTimeMillis() in 28_000..30_000)
        assertTrue(Home.service() != null)
    }

    /**
     * Setup is a 1 s delay, a 3 s ring_time, no sound and restart on. The timer is stopped while
     * ringing, and 3 s later the old ring-time end must not restart it. Then, with restart off,
     * the timer rings, is stopped, gets a 20 s delay and starts again. The old ring end 3 s later
     * must not stop this new run, which shows 20 − 3 = 0:17.
     */
    @Test
    fun anOldRingTimeEndNeitherRestartsAStoppedTimerNorStopsItsNextRun() {
        val stopwatch = Home.place(StopwatchWidget::class.java)
        Home.send(StopwatchWidget::class.java, "text", stopwatch)
        val id = timer("delay" to 1, "ring_time" to 3, "sound" to false, "restart" to true)
        tap(id)
        ring(id)
        tap(id)
        Home.pass(3_000)
        assertEquals(0L, App.instance.getAlarmTime(id))

        App.instance.prefs.edit(commit = true) { putBoolean(App.buildKey("restart", id), false) }
        tap(id)
        ring(id)
        tap(id)
        App.instance.prefs.edit(commit = true) { putInt(App.buildKey("delay", id), 20) }
        tap(id)
        Home.pass(3_000)
        assertEquals("0:17", time(id))
    }

    /**
     * An alarm broadcast whose app_widget_id matches no timer leaves this timer's alarm as it was
     * and plays no sound.
     */
    @Test
    fun anAlarmForAnIdThatBelongsToNoTimerChangesNothing() {
        val id = timer()
        tap(id)
        val alarm = App.instance.getAlarmTime(id)
        app.sendBroadcast(Intent("receive_alarm").putExtra("app_widget_id", id + 100))
        Home.idle()
        assertEquals(alarm, App.instance.getAlarmTime(id))
        assertFalse(player()!!.isPlaying)
    }
}
