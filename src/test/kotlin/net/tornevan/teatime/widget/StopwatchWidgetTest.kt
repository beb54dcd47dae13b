/*
 * Drives StopwatchWidget through Home broadcasts and reads the drawn view and the App state back.
 * tap clears App.instance.lastTick first, so each tap counts as a single tap. A Home.send without
 * that reset comes right after the previous tap and is taken as a double tap. Time moves forward
 * with Home.pass, and Home.service is null once nothing is running.
 */
package net.tornevan.teatime.widget

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import net.tornevan.teatime.App
import net.tornevan.teatime.Home
import net.tornevan.teatime.R
import net.tornevan.teatime.timer.TimerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StopwatchWidgetTest {
    private val app get() = Home.app

    private fun tap(id: Int, action: String = "text") {
        App.instance.lastTick = 0
        Home.send(StopwatchWidget::class.java, action, id)
    }

    private fun time(id: Int) = Home.text(id, R.id.timer_text)

    /**
     * Reads the colour of an ImageView's filter, and the cast fails if the view has no PorterDuff
     * filter.
     */
    private fun filter(id: Int, view: Int) =
        (Home.view(id).findViewById<ImageView>(view).colorFilter as PorterDuffColorFilter).color

    /**
     * 75_000 ms is 75 s, drawn as 1:15, and a black text colour picks text_dark. The filter colour
     * always has full alpha, since "or Color.BLACK" sets the top byte. Once running with an opaque
     * white running_color, the background turns white and the reset background switches from
     * background_light to background_dark. An empty label hides the label view.
     */
    @Test
    fun drawsLabelElapsedTimeAndColours() {
        val id = Home.place(StopwatchWidget::class.java, "label" to "Laps", "text_color" to "black",
            "running_color" to 0xFFFFFFFF.toInt())
        App.instance.setElapsedTime(id, 75_000)
        Home.update(StopwatchWidget::class.java, id)
        assertEquals("Laps", Home.text(id, R.id.label_text))
        assertEquals("1:15", time(id))
        assertEquals(app.getColor(R.color.text_dark), Home.view(id).findViewById<TextView>(R.id.timer_text).currentTextColor)
        assertEquals(app.getColor(R.color.stopped_background_def) or Color.BLACK, filter(id, R.id.background))
        assertEquals(app.getColor(R.color.background_light), filter(id, R.id.background_reset))

        App.instance.prefs.edit(commit = true) { putString(App.buildKey("label", id), "") }
        tap(id)
        assertEquals(View.GONE, Home.view(id).findViewById<View>(R.id.label_text).visibility)
        assertEquals(Color.WHITE, filter(id, R.id.background))
        assertEquals(app.getColor(R.color.background_dark), filter(id, R.id.background_reset))
    }

    /**
     * A tap starts from the stored 12 s rather than from zero, and three more seconds make 0:15,
     * which notification 444444 also shows. Pausing stores the elapsed time, clears the start time
     * and leaves no service. The 15–17 s range allows for real time passing during the test.
     */
    @Test
    fun aTapResumesFromTheStoredTimeTicksAndAnotherPauses() {
        val id = Home.place(StopwatchWidget::class.java)
        App.instance.setElapsedTime(id, 12_000)
        tap(id)
        assertEquals("0:12", time(id))
        Home.pass(3_000)
        assertEquals("0:15", time(id))
        assertEquals("Stopwatches: 0:15", shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(444444).extras.getString(Notification.EXTRA_TEXT))

        tap(id)
        assertEquals(0L, App.instance.getStartTime(id))
        assertTrue(App.instance.getElapsedTime(id) in 15_000..17_000)
        assertNull(Home.service())
    }

    /**
     * The untimed second send falls inside the double-tap window, so it stops the stopwatch,
     * clears it to zero and opens TimerActivity for this id. The third send, still without a
     * reset, also counts as a double tap, so it opens the settings again instead of starting the
     * stopwatch.
     */
    @Test
    fun aDoubleTapStopsAndOpensSettingsAndAThirdQuickTapCountsAsDoubleToo() {
        val id = Home.place(StopwatchWidget::class.java)
        tap(id)
        Home.send(StopwatchWidget::class.java, "text", id)
        assertEquals(0L, App.instance.getStartTime(id))
        assertEquals(0L, App.instance.getElapsedTime(id))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(TimerActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        Home.send(StopwatchWidget::class.java, "text", id)
        assertEquals(0L, App.instance.getStartTime(id))
        assertEquals(TimerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /**
     * Reset zeroes a paused time and also stops a running stopwatch, and neither case leaves a
     * service behind.
     */
    @Test
    fun resetClearsTheTimeAndStopsARunningStopwatch() {
        val id = Home.place(StopwatchWidget::class.java)
        App.instance.setElapsedTime(id, 5_000)
        tap(id, "reset")
        assertEquals("0:00", time(id))
        assertNull(Home.service())

        tap(id)
        Home.pass(4_000)
        tap(id, "reset")
        assertEquals(0L, App.instance.getStartTime(id))
        assertEquals("0:00", time(id))
        assertNull(Home.service())
    }

    /**
     * With a stored time already at 24 hours, a tap does not start the stopwatch: the start time
     * stays 0 and the time is not reduced.
     */
    @Test
    fun aStopwatchPausesItselfAfter24Hours() {
        val id = Home.place(StopwatchWidget::class.java)
        App.instance.setElapsedTime(id, 24 * 3600 * 1000L)
        tap(id)
        assertEquals(0L, App.instance.getStartTime(id))
        assertTrue(App.instance.getElapsedTime(id) >= 24 * 3600 * 1000L)
        assertNull(Home.service())
    }

    /**
     * ACTION_MY_PACKAGE_REPLACED, sent to this package, redraws both widget kinds with labels that
     * were written after they were placed.
     */
    @Test
    fun anAppUpdateRedrawsEveryWidget() {
        val timer = Home.place(TimerWidget::class.java)
        val stopwatch = Home.place(StopwatchWidget::class.java)
        App.instance.prefs.edit(commit = true) {
            putString(App.buildKey("label", timer), "Oolong")
            putString(App.buildKey("label", stopwatch), "Run")
        }
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        Home.idle()
        assertEquals("Oolong", Home.text(timer, R.id.label_text))
        assertEquals("Run", Home.text(stopwatch, R.id.label_text))
    }

    /**
     * The old background_color and background_opacity keys become both the stopped and the running
     * colour when settings are read. White at opacity 20 gives alpha 51, which is 20 % of 255. The
     * old keys are then removed, so a later stopped_color write wins. If background_color is
     * written again, the conversion runs again and overrides stopped_color. An id with no keys at
     * all gets the default colours.
     */
    @Test
    fun oldBackgroundSettingsBecomeColoursOnceAndDefaultsFollowTheSettingsScreen() {
        val id = Home.bind(StopwatchWidget::class.java)
        App.instance.prefs.edit(commit = true) {
            putString(App.buildKey("background_color", id), "white")
            putInt(App.buildKey("background_opacity", id), 20)
        }
        val settings = App.instance.getSettings(id)
        assertEquals(Color.argb(51, 255, 255, 255), settings.stoppedColor)
        assertEquals(Color.argb(51, 255, 255, 255), settings.runningColor)
        assertFalse(App.instance.prefs.contains(App.buildKey("background_color", id)))
        assertFalse(App.instance.prefs.contains(App.buildKey("background_opacity", id)))
        App.instance.putIntPref(App.buildKey("stopped_color", id), Color.RED)
        assertEquals(Color.RED, App.instance.getSettings(id).stoppedColor)

        App.instance.prefs.edit(commit = true) { putString(App.buildKey("background_color", id), "green") }
        assertEquals(Color.argb(25, 0, 0, 0), App.instance.getSettings(id).stoppedColor)

        val fresh = App.instance.getSettings(id + 1)
        assertEquals(app.getColor(R.color.stopped_background_def), fresh.stoppedColor)
        assertEquals(app.getColor(R.color.running_background_def), fresh.runningColor)
    }
}
