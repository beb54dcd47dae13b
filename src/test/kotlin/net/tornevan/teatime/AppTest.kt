/*
 * Starts the application under Robolectric and checks that it registers its two notification
 * channels and that the launcher intent opens a main screen with the timer list and the app's
 * title.
 */
package net.tornevan.teatime

import android.app.NotificationManager
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import net.tornevan.teatime.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartsAndMainActivityShowsTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both sides are sets, so channel order does not matter, but any extra or missing channel
        // fails.
        assertEquals(
            setOf("teatime_channel_id", "teatime_finished_channel_id"),
            notifications.notificationChannels.map { it.id }.toSet()
        )
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() takes the activity through create, start and resume, so its views and action bar
        // exist.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertNotNull(activity.findViewById<RecyclerView>(R.id.timer_list))
        assertEquals("Tea Time", activity.supportActionBar!!.title.toString())
    }
}
