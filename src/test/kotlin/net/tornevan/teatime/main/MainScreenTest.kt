/*
 * Drives MainActivity under Robolectric and checks its navigation graph, drawer, widget list, add
 * buttons, welcome dialog and overflow menu. Each test starts the activity through launch, which
 * can carry a widget id, and then reads state back through the nav controller and the views.
 * Home.idle runs after every action so that queued main-looper work has finished before an
 * assertion. Widgets are created with Home.place before launch whenever the list must show them.
 * Preferences are written with commit so they are stored before the activity or a widget reads
 * them.
 */
package net.tornevan.teatime.main

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import net.tornevan.teatime.App
import net.tornevan.teatime.Home
import net.tornevan.teatime.R
import net.tornevan.teatime.widget.StopwatchWidget
import net.tornevan.teatime.widget.TimerWidget
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Uses the package's own launcher intent, so the activity starts as it would from the home
     * screen. A non-null extra adds EXTRA_APPWIDGET_ID, and the launch test shows that this sends
     * the activity straight to that widget's settings.
     */
    private fun launch(extra: Int? = null): ActivityController<MainActivity> {
        val intent = Home.app.packageManager.getLaunchIntentForPackage(Home.app.packageName)!!
        extra?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { Home.idle() }
    }

    /**
     * Throws at !! if the nav controller has no current destination, so call it only after launch
     * has idled.
     */
    private fun destination(activity: MainActivity) =
        Navigation.findNavController(activity, R.id.myNavHostFragment).currentDestination!!.id

    private fun rows(activity: MainActivity): List<TextView> {
        Home.idle()
        val list = activity.findViewById<RecyclerView>(R.id.timer_list)
        // A RecyclerView creates no child rows until it is measured and laid out, so the list gets
        // an exact 1080 width and at most 1920 height. Rows that fall beyond that height are left
        // out of the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 1920)
        // Each row must be a bare TextView, or the cast fails.
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /** The options menu as the action bar builds it, and a tap on one of its items. */
    private fun tapOverflow(activity: MainActivity, item: Int) {
        // The popup only supplies an empty Menu. onCreatePanelMenu fills it as the action bar
        // would, and the click listener passes the item to onMenuItemSelected, so the activity's
        // own menu handling runs without a real action bar.
        val popup = PopupMenu(activity, activity.window.decorView)
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, popup.menu)
        popup.setOnMenuItemClickListener { activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it) }
        popup.menu.performIdentifierAction(item, 0)
        Home.idle()
    }

    /**
     * The start screen keeps the drawer unlocked, while About and Help lock it closed. The Help
     * text must arrive as styled spans, not as literal HTML tags.
     */
    @Test
    fun drawerNavigatesToAboutAndHelpAndLocksOffTheStartScreen() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertEquals(R.id.mainFragment, destination(activity))
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START))

        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.aboutFragment, 0)
        Home.idle()
        assertEquals(R.id.aboutFragment, destination(activity))
        assertEquals("Version 1.0", activity.findViewById<TextView>(R.id.version_text).text.toString())
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START))

        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.helpFragment, 0)
        Home.idle()
        assertEquals(R.id.helpFragment, destination(activity))
        val help = activity.findViewById<TextView>(R.id.help_text).text
        assertFalse(help.toString().contains("<b>"))
        assertTrue((help as Spanned).getSpans(0, help.length, Any::class.java).isNotEmpty())
    }

    /**
     * On the start screen Up opens the drawer instead of navigating. Elsewhere it pops back to
     * mainFragment and leaves the drawer closed.
     */
    @Test
    fun upOpensTheDrawerOnTheStartScreenAndGoesBackElsewhere() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertTrue(activity.onSupportNavigateUp())
        // The drawer slides open over time, so the looper is moved two seconds ahead before the
        // frame is forced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        drawer.computeScroll() // a frame: the slide has run its time
        Home.idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        // Closed without animation so that the later isDrawerOpen check sees no leftover slide.
        drawer.closeDrawer(GravityCompat.START, false)
        Navigation.findNavController(activity, R.id.myNavHostFragment).navigate(R.id.helpFragment)
        Home.idle()
        assertTrue(activity.onSupportNavigateUp())
        Home.idle()
        assertEquals(R.id.mainFragment, destination(activity))
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    /**
     * The stopwatch is placed first, yet the timer row comes first, so the order follows the
     * widget type and not the id order. The timer row shows its label after the type name.
     */
    @Test
    fun listShowsTimersThenStopwatchesAndARowOpensThatWidgetsSettings() {
        val stopwatch = Home.place(StopwatchWidget::class.java)
        val timer = Home.place(TimerWidget::class.java)
        App.instance.prefs.edit(commit = true) { putString(App.buildKey("label", timer), "Green tea") }
        val activity = launch().get()
        assertEquals(listOf("Timer: Green tea", "Stopwatch"), rows(activity).map { it.text.toString() })

        // Index 1 is the stopwatch row. A stopwatch opens the same timerSettings destination, with
        // its widget id as the "id" argument.
        rows(activity)[1].performClick()
        Home.idle()
        val navController = Navigation.findNavController(activity, R.id.myNavHostFragment)
        assertEquals(R.id.timerSettings, navController.currentDestination!!.id)
        assertEquals(stopwatch, navController.currentBackStackEntry!!.arguments!!.getInt("id"))
    }

    /**
     * First, a launch that carries a timer's id lands on timerSettings. Second, a widget placed
     * while the activity runs shows up in the list only after pause and resume.
     */
    @Test
    fun launchWithAWidgetIdOpensItsSettingsAndTheListRedrawsOnResume() {
        val timer = Home.place(TimerWidget::class.java)
        assertEquals(R.id.timerSettings, destination(launch(timer).get()))

        val controller = launch()
        assertEquals(1, rows(controller.get()).size)
        Home.place(StopwatchWidget::class.java)
        controller.pause().resume()
        assertEquals(2, rows(controller.get()).size)
    }

    @Test
    fun addButtonsAskTheLauncherToPinEachWidget() {
        // Without this call the shadow reports pinning as unsupported, and the next test relies on
        // that case.
        shadowOf(Home.manager).setRequestPinAppWidgetSupported(true)
        val activity = launch().get()
        activity.findViewById<View>(R.id.add_timer).performClick()
        activity.findViewById<View>(R.id.add_stopwatch).performClick()
        // Each click adds one id to the app's list for that widget type, so one click per button
        // gives a count of one each.
        assertEquals(1, App.instance.timerWidgetIds.size)
        assertEquals(1, App.instance.stopwatchWidgetIds.size)
    }

    @Test
    fun addButtonsAreHiddenWhereTheLauncherCannotPin() {
        val activity = launch().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.add_timer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.add_stopwatch).visibility)
    }

    /**
     * The welcome flag must persist between launches within one test. After the shadow's dialog
     * record is cleared, the second launch must show no dialog.
     */
    @Test
    fun welcomeDialogShowsOnTheFirstStartOnly() {
        launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(Home.app.getString(R.string.welcome_string),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.idle()
        assertFalse(dialog.isShowing)

        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * The labels are written after launch, so only the Refresh item, not the launch, can have put
     * them on the widgets.
     */
    @Test
    fun overflowMenuOpensAboutAndHelpAndRefreshRedrawsEveryWidget() {
        val timer = Home.place(TimerWidget::class.java)
        val stopwatch = Home.place(StopwatchWidget::class.java)
        val activity = launch().get()
        App.instance.prefs.edit(commit = true) {
            putString(App.buildKey("label", timer), "Oolong")
            putString(App.buildKey("label", stopwatch), "Run")
        }
        tapOverflow(activity, R.id.refresh)
        assertEquals("Oolong", Home.view(timer).findViewById<TextView>(R.id.label_text).text.toString())
        assertEquals("Run", Home.view(stopwatch).findViewById<TextView>(R.id.label_text).text.toString())

        tapOverflow(activity, R.id.helpFragment)
        assertEquals(R.id.helpFragment, destination(activity))
        // Returns to the start screen first so that the About item is tapped from a known
        // destination.
        Navigation.findNavController(activity, R.id.myNavHostFragment).navigateUp()
        Home.idle()
        tapOverflow(activity, R.id.aboutFragment)
        assertEquals(R.id.aboutFragment, destination(activity))
    }
}
