/*
 * Tests the per-widget settings screen, TimerActivity with its TimerSettings fragment, both when a
 * launcher opens it for configuration and when MainActivity hosts it. configure builds an
 * ACTION_APPWIDGET_CONFIGURE intent with an optional widget id. Preferences are looked up under
 * App.buildKey(key, widgetId), so each widget keeps its own copy of every setting. The tests cover
 * the activity result, the sections each widget type gets, summaries, the duration wheels, the
 * ring-sound picker, the colour dialog, redrawing the widget when the screen is left, and widget
 * removal through the host service. Tests that read the drawn widget back use Home.place, and the
 * others use Home.bind.
 */
package net.tornevan.teatime.timer

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import com.android.internal.appwidget.IAppWidgetService
import colorui.ColorPickerDialogFragment
import java.lang.reflect.Proxy
import net.tornevan.teatime.App
import net.tornevan.teatime.Home
import net.tornevan.teatime.R
import net.tornevan.teatime.main.MainActivity
import net.tornevan.teatime.widget.StopwatchWidget
import net.tornevan.teatime.widget.TimerWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private fun configure(id: Int?): ActivityController<TimerActivity> {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Home.app, TimerActivity::class.java)
        id?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) }
        // Home.idle after setup lets queued work, such as the first-placed dialog, appear before
        // the test looks for it.
        return Robolectric.buildActivity(TimerActivity::class.java, intent).setup().also { Home.idle() }
    }

    /**
     * The settings fragment is the one in the timer_layout container, and the cast fails if a
     * different fragment sits there.
     */
    private fun settings(activity: TimerActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.timer_layout) as TimerSettings

    /**
     * Looks the preference up under this widget's own key, and throws at !! if the screen has no
     * such preference for this widget type.
     */
    private fun <T : Preference> TimerSettings.pref(key: String): T = findPreference(App.buildKey(key, widgetId))!!

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The host's side of the widget service, which records the ids that the app deletes. */
    private fun recordDeletedIds(): MutableList<Int> {
        // Replaces the static service that AppWidgetHost calls with a dynamic proxy over
        // IAppWidgetService, so deleteAppWidgetId lands in this list. The widget id is read from
        // the call's second argument.
        val deleted = mutableListOf<Int>()
        ReflectionHelpers.setStaticField(AppWidgetHost::class.java, "sService",
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAppWidgetService::class.java)) { _, method, args ->
                if (method.name == "deleteAppWidgetId") deleted += args[1] as Int
                // Every call on the proxy returns null, which only suits methods that return an
                // object or nothing.
                null
            })
        return deleted
    }

    private fun tapRemoveWidget(activity: FragmentActivity) {
        val popup = PopupMenu(activity, activity.window.decorView)
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, popup.menu)
        // The item is found by its visible title, and single throws if the menu holds no such item
        // or more than one.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == "Remove Widget" }
        popup.menu.performIdentifierAction(item.itemId, 0)
        Home.idle()
    }

    /**
     * The first configuration shows the first-placed dialog. Done sets RESULT_OK with the same id
     * in EXTRA_APPWIDGET_ID and finishes, which is the result a launcher reads from a configure
     * activity.
     */
    @Test
    fun configureActivityShowsTheWidgetsSettingsAndDoneReturnsItsId() {
        val id = Home.bind(TimerWidget::class.java)
        val activity = configure(id).get()
        assertEquals(id, settings(activity).widgetId)
        assertEquals(Home.app.getString(R.string.first_placed_string), message(latestDialog()))

        activity.findViewById<View>(R.id.done_button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    /**
     * After one configure for this id, a second one shows no dialog. Backing out sets
     * TimerActivity.noResultCode instead of RESULT_OK and finishes.
     */
    @Test
    fun backingOutLeavesNoResultAndTheFirstPlacedDialogShowsOnce() {
        val id = Home.bind(TimerWidget::class.java)
        configure(id)
        ShadowDialog.reset()
        val activity = configure(id).get()
        assertNull(ShadowDialog.getLatestDialog())
        activity.onBackPressed()
        assertEquals(TimerActivity.noResultCode, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    /**
     * Without EXTRA_APPWIDGET_ID there is no widget to edit, so the activity is already finishing
     * once setup returns.
     */
    @Test
    fun anIntentWithoutAWidgetIdFinishes() {
        assertTrue(configure(null).get().isFinishing)
    }

    /**
     * The fragment needs its id argument, and an empty Bundle makes onCreatePreferences throw
     * IllegalArgumentException.
     */
    @Test
    fun settingsWithoutTheIdArgumentThrow() {
        val settings = TimerSettings().apply { arguments = Bundle() }
        assertThrows(IllegalArgumentException::class.java) { settings.onCreatePreferences(null, null) }
    }

    /**
     * A timer gets three categories in this order, and every key in the list must exist under this
     * widget's buildKey form.
     */
    @Test
    fun timerSettingsHaveEverySectionUnderPerWidgetKeys() {
        val id = Home.bind(TimerWidget::class.java)
        val screen = settings(configure(id).get()).preferenceScreen
        assertEquals(listOf("Time", "Sound and Vibration", "Appearance"),
            (0 until screen.preferenceCount).map { screen.getPreference(it).title.toString() })
        for (key in listOf("delay", "increment", "restart", "ring_time", "sound", "volume", "vibrate", "notify",
                "label", "show_buttons", "show_reset_button", "text_color", "stopped_color", "running_color")) {
            assertTrue(key, screen.findPreference<Preference>(App.buildKey(key, id)) != null)
        }
    }

    /**
     * A stopwatch gets a single category, Appearance, which holds exactly these four keys in this
     * order. The button switches and all time and sound settings are absent.
     */
    @Test
    fun stopwatchSettingsHaveOnlyAppearanceWithoutTheButtonSwitches() {
        val id = Home.bind(StopwatchWidget::class.java)
        val screen = settings(configure(id).get()).preferenceScreen
        val appearance = screen.getPreference(0) as PreferenceCategory
        assertEquals(1, screen.preferenceCount)
        assertEquals(listOf("label", "text_color", "stopped_color", "running_color").map { App.buildKey(it, id) },
            (0 until appearance.preferenceCount).map { appearance.getPreference(it).key })
    }

    /**
     * With fresh settings each summary shows the default of its preference, for example "30
     * Seconds" for increment and the play-once text for ring_time. Setting ring_time to 15 through
     * the preference switches its summary to the looping text with that number.
     */
    @Test
    fun summariesComeFromTheProviderOfEachPreference() {
        val id = Home.bind(TimerWidget::class.java)
        val settings = settings(configure(id).get())
        val summaries = listOf("increment", "ring_time", "volume", "restart", "sound", "vibrate", "notify",
            "label", "show_buttons", "show_reset_button", "text_color").map { settings.pref<Preference>(it).summary.toString() }
        assertEquals(listOf("30 Seconds", "Play sound and vibrate once", "5", "Timer runs once and stops",
            "Play ring sound", "Vibrate", "No ring notification", "none", "Show - and + buttons",
            "Hide reset button, tapping number resets timer", "White"), summaries)
        settings.pref<SeekBarPreference>("ring_time").value = 15
        assertEquals("Loop sound and vibrate for 15 seconds", settings.pref<Preference>("ring_time").summary.toString())
    }

    @Test
    fun turningAWheelStoresTheDurationAndTheIncrementSetsTheStep() {
        val id = Home.bind(TimerWidget::class.java)
        val settings = settings(configure(id).get())
        // The wheels live in a custom preference row that exists only once the list has been
        // measured and laid out.
        settings.listView.measure(0, 0)
        settings.listView.layout(0, 0, 1080, 4000)
        val minutes = settings.listView.findViewById<NumberPicker>(R.id.picker_minute)
        val seconds = settings.listView.findViewById<NumberPicker>(R.id.picker_second)
        // With the default 30-second step the seconds wheel offers only "30". Minute 2 with that
        // seconds value therefore gives 2 × 60 + 30 = 150 s.
        assertEquals(listOf("30"), seconds.displayedValues.toList())
        minutes.value = 2
        // Setting value in code fires no listener on a NumberPicker, so the wheel's own listener
        // is fetched by reflection and called as a user scroll would call it.
        ReflectionHelpers.getField<NumberPicker.OnValueChangeListener>(minutes, "mOnValueChangeListener")
            .onValueChange(minutes, 0, 2)
        assertEquals(150, App.instance.prefs.getInt(App.buildKey("delay", id), 0))

        // 1 Minute: 150 s rounds to 180 s
        assertTrue(settings.pref<SeekBarPreference>("increment").callChangeListener(4))
        assertEquals(180, App.instance.prefs.getInt(App.buildKey("delay", id), 0))
        // The delay summary is written as m:ss, so 180 s reads 3:00.
        assertEquals("3:00", settings.pref<Preference>("delay").summary)
    }

    /**
     * The sound switch starts on, since the first click turns the ring sound and volume rows off
     * and the second turns them back on.
     */
    @Test
    fun playSoundSwitchEnablesRingSoundAndVolume() {
        val settings = settings(configure(Home.bind(TimerWidget::class.java)).get())
        settings.pref<TwoStatePreference>("sound").performClick()
        assertFalse(settings.ringSoundPreference.isEnabled)
        assertFalse(settings.volumePreference.isEnabled)
        settings.pref<TwoStatePreference>("sound").performClick()
        assertTrue(settings.ringSoundPreference.isEnabled)
        assertTrue(settings.volumePreference.isEnabled)
    }

    /**
     * The picker is started for a result with the current ring sound as its existing URI. A picked
     * URI is stored as the widget's ring sound. A result without a picked URI is stored as the
     * string "null" and summarised as "None".
     */
    @Test
    fun ringSoundOpensThePickerAndStoresThePickedSoundOrSilence() {
        val id = Home.bind(TimerWidget::class.java)
        val activity = configure(id).get()
        val settings = settings(activity)
        settings.ringSoundPreference.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        assertEquals(App.instance.getSettings(id).ringSound,
            picker.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))

        // Any content URI will do here, because it only travels back to the activity inside the
        // result intent.
        val picked = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        assertEquals(picked, App.instance.getSettings(id).ringSound)

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent())
        assertEquals("null", App.instance.prefs.getString(App.buildKey("ring_sound", id), ""))
        assertEquals("None", settings.ringSoundPreference.summary)
    }

    /**
     * The widget is placed and not only bound, so its view can be read back after the screen is
     * left.
     */
    @Test
    fun aColourSetInTheColourDialogIsStoredAndDrawnByTheWidget() {
        val id = Home.place(TimerWidget::class.java)
        val controller = configure(id)
        val settings = settings(controller.get())
        settings.pref<Preference>("stopped_color").performClick()
        Home.idle()
        // The colour dialog fragment is tagged with the preference's full per-widget key.
        val dialog = settings.parentFragmentManager.findFragmentByTag(App.buildKey("stopped_color", id))
            as ColorPickerDialogFragment
        val alert = dialog.dialog as AlertDialog
        // editText walks the dialog's view tree depth-first and returns the first EditText it
        // meets, which is the hex entry field.
        val text = editText(alert.window!!.decorView)!!
        text.setText("#FF336699")
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.idle()
        // The typed ARGB text is stored as the same int under the widget's stopped_color key.
        assertEquals(0xFF336699.toInt(), App.instance.prefs.getInt(App.buildKey("stopped_color", id), 0))

        // Leaving the screen with pause then stop redraws the widget, and the stopped background
        // uses the stored colour as its filter.
        controller.pause().stop()
        Home.idle()
        val background = Home.view(id).findViewById<ImageView>(R.id.background)
        assertEquals(0xFF336699.toInt(), (background.colorFilter as PorterDuffColorFilter).color)
    }

    private fun editText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * The label is written straight to the preferences, and only leaving the screen puts it on the
     * stopwatch view.
     */
    @Test
    fun leavingTheScreenRedrawsTheWidgetWithItsNewSettings() {
        val id = Home.place(StopwatchWidget::class.java)
        val controller = configure(id)
        App.instance.prefs.edit(commit = true) { putString(App.buildKey("label", id), "Laps") }
        controller.pause().stop()
        Home.idle()
        assertEquals("Laps", Home.view(id).findViewById<TextView>(R.id.label_text).text.toString())
    }

    /**
     * Cancel on the confirm dialog deletes nothing and keeps the activity open. OK deletes exactly
     * this id through the host service and finishes.
     */
    @Test
    fun removeWidgetAsksFirstThenDeletesTheIdAndFinishes() {
        val deleted = recordDeletedIds()
        val id = Home.bind(TimerWidget::class.java)
        val activity = configure(id).get()
        tapRemoveWidget(activity)
        val dialog = latestDialog()
        assertEquals(Home.app.getString(R.string.remove_widget_string), message(dialog))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Home.idle()
        assertEquals(emptyList<Int>(), deleted)
        assertFalse(activity.isFinishing)

        tapRemoveWidget(activity)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.idle()
        assertEquals(listOf(id), deleted)
        assertTrue(activity.isFinishing)
    }

    /**
     * Inside MainActivity the same OK deletes the id, but the activity then navigates back to the
     * list at mainFragment instead of finishing.
     */
    @Test
    fun removeWidgetInsideTheMainScreenGoesBackToTheList() {
        val deleted = recordDeletedIds()
        val id = Home.bind(TimerWidget::class.java)
        val intent = Intent(Home.app, MainActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Home.idle()
        tapRemoveWidget(activity)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Home.idle()
        assertEquals(listOf(id), deleted)
        assertEquals(R.id.mainFragment,
            Navigation.findNavController(activity, R.id.myNavHostFragment).currentDestination!!.id)
    }
}
