/*
 * Builds the settings screen for one widget in code, keyed by the widget ID passed in the "id"
 * argument. Timer widgets get time, increment, ringing, volume and notification options plus
 * timer-only buttons. Every widget gets label, text color and two background colors. Preference
 * keys come from App.buildKey with the widget ID. The ringtone picker result, the sound switch and
 * the ring sound entry share this fragment through listener objects, which call back into
 * setPreferencesEnabled and getRingtoneTitle. When the screen stops, an "update" broadcast is sent
 * to the matching widget class so the widget can redraw with the new values.
 */
package net.tornevan.teatime.timer

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SeekBarPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import colorui.ColorPickerDialogFragment
import com.rarepebble.colorpicker.ColorPreference
import net.tornevan.teatime.App
import net.tornevan.teatime.R
import net.tornevan.teatime.widget.StopwatchWidget
import net.tornevan.teatime.widget.TimerWidget
import prefui.RingTimeChangeListener
import ringtoneui.RingtoneClickListener
import timerui.IncrementChangeListener
import timerui.OptionSummaryProvider
import timerui.RemoveWidgetMenuListener
import timerui.RingtoneListener
import timerui.TimerSummaryProvider
import timerui.VolumePreferenceChangeListener

class TimerSettings : PreferenceFragmentCompat() {

    /**
     * Set from the "id" argument in onCreatePreferences before any preference is built. All keys
     * and settings lookups use it.
     */
    @JvmField var widgetId = 0
    /**
     * ringSoundPreference and volumePreference are assigned only for timer widgets.
     * setPreferencesEnabled throws UninitializedPropertyAccessException if it is called for any
     * other type.
     */
    lateinit var ringSoundPreference: Preference
    lateinit var volumePreference: SeekBarPreference

    /**
     * The menu is only requested because onCreatePreferences calls setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val deleteItem = menu.add("Remove Widget")
        deleteItem.setOnMenuItemClickListener(RemoveWidgetMenuListener(this))
    }

    /**
     * Registered in a property initializer, because activity-result launchers must be registered
     * before the fragment reaches the STARTED state.
     */
    val ringtonePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            StartActivityForResult(),
            RingtoneListener(this)
        )

    override fun onStop() {
        super.onStop()
        // Any type other than "timer" is sent to StopwatchWidget.
        val widgetClass = if (App.instance.getWidgetType(widgetId) == "timer") TimerWidget::class.java else StopwatchWidget::class.java

        // The intent names the widget class explicitly, so only that receiver gets the "update"
        // action for this widget ID.
        val intent = Intent(context, widgetClass)
        intent.action = "update"
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        activity?.sendBroadcast(intent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.run {
            setScrollIndicators(View.SCROLL_INDICATOR_TOP or View.SCROLL_INDICATOR_BOTTOM)
            scrollBarFadeDuration = 3000
        }
    }

    /**
     * ColorPreference has no built-in dialog in this fragment, so it is shown as a
     * ColorPickerDialogFragment. The preference key is passed as an argument and used as the
     * dialog tag.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is ColorPreference) {
            val key = preference.key
            val colorDialog = ColorPickerDialogFragment()
            val args = Bundle(1)
            args.putString("key", key)
            colorDialog.arguments = args
            // The target fragment lets the dialog report its result back to this fragment.
            colorDialog.setTargetFragment(this, 0)
            val manager = fragmentManager
            // If the fragment is no longer attached to a manager, the dialog is silently not
            // shown.
            if (manager != null) {
                colorDialog.show(manager, key)
                // keep the soft keyboard hidden while the color picker is shown
                requireActivity().window.setSoftInputMode(SOFT_INPUT_STATE_HIDDEN)
            }
        } else super.onDisplayPreferenceDialog(preference);
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // requireArguments throws if the fragment was created without a Bundle. The check below
        // then demands the "id" entry in particular.
        val args = requireArguments()
        args.classLoader = TimerSettings::class.java.classLoader
        if (!args.containsKey("id")) {
            throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
        }
        widgetId = args.getInt("id")
        setHasOptionsMenu(true)
        val context = preferenceManager.context
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        // A stopwatch or any other type skips the whole timer block and gets only the appearance
        // options.
        val isTimer = App.instance.getWidgetType(widgetId) == "timer"
        val maxRingLength = 60

        if (isTimer) {
            val audio = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The volume slider's upper bound is the device's alarm stream maximum, so its range
            // depends on the device.
            val maxAlarmVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            val timerCategory = PreferenceCategory(context)
            timerCategory.title = "Time"
            timerCategory.isIconSpaceReserved = false
            preferenceScreen.addPreference(timerCategory)
            val timePreference = TimerPickerPreference(context)
            timePreference.key = App.buildKey("delay", widgetId)
            timePreference.title = "Timer"
            timePreference.isIconSpaceReserved = false
            // The limit is set before the preference is attached, and it decides the wheel step
            // sizes in TimerPickerPreference.
            timePreference.limitSeconds = App.instance.getSettings(widgetId).getPresetSeconds()
            timerCategory.addPreference(timePreference)
            val incrementPreference = SeekBarPreference(context)
            incrementPreference.key = App.buildKey("increment", widgetId)
            incrementPreference.title = "Timer Increment"
            incrementPreference.min = 1
            incrementPreference.max = 9
            incrementPreference.setDefaultValue(3)
            incrementPreference.isIconSpaceReserved = false
            // updatesContinuously sends changes to the listener and summary while the slider is
            // dragged, not only when it is released.
            incrementPreference.updatesContinuously = true
            val valueProvider =
                OptionSummaryProvider.INCREMENT
            incrementPreference.summaryProvider = valueProvider
            // The listener gets both the summary provider and the time preference, so increment
            // changes can reach the timer picker.
            incrementPreference.onPreferenceChangeListener =
                IncrementChangeListener(
                    incrementPreference,
                        valueProvider,
                    timePreference
                )
            timerCategory.addPreference(incrementPreference)

            val prefRestart = SwitchPreference(context)
            prefRestart.key = App.buildKey("restart", widgetId)
            prefRestart.title = "Restart Timer"
            prefRestart.setDefaultValue(false)
            prefRestart.isIconSpaceReserved = false
            prefRestart.summaryProvider =
                OptionSummaryProvider.RESTART
            timerCategory.addPreference(prefRestart)


            val ringCategory = PreferenceCategory(context)
            ringCategory.title = "Sound and Vibration"
            ringCategory.isIconSpaceReserved = false
            preferenceScreen.addPreference(ringCategory)
            val ringTimePreference = SeekBarPreference(context)
            ringTimePreference.key = App.buildKey("ring_time", widgetId)
            ringTimePreference.title = "Ring Time"
            // The ring time slider runs from 0 to maxRingLength (60), with a default of 0.
            ringTimePreference.max = maxRingLength
            ringTimePreference.setDefaultValue(0)
            ringTimePreference.isIconSpaceReserved = false
            ringTimePreference.updatesContinuously = true
            val ringTimeProvider =
                TimerSummaryProvider.LOOP
            ringTimePreference.summaryProvider = ringTimeProvider
            ringTimePreference.onPreferenceChangeListener =
                RingTimeChangeListener(
                    ringTimePreference,
                    ringTimeProvider
                )
            ringCategory.addPreference(ringTimePreference)

            val prefSound = SwitchPreference(context)
            prefSound.key = App.buildKey("sound", widgetId)
            prefSound.title = "Play Sound"
            prefSound.setDefaultValue(true)
            prefSound.isIconSpaceReserved = false
            prefSound.summaryProvider = TimerSummaryProvider.RING
            // RingtoneListener is the same type used for the picker launcher result. Here it
            // reacts to the sound switch.
            prefSound.onPreferenceChangeListener = RingtoneListener(this)
            ringCategory.addPreference(prefSound)

            // This entry has no key, so it stores nothing itself. Its summary shows the title of
            // the widget's saved ringtone, and clicks go to RingtoneClickListener. The !! throws
            // if the saved ringtone is null.
            ringSoundPreference = Preference(context, null)
            ringSoundPreference.title = "Ring Sound"
            ringSoundPreference.summary = getRingtoneTitle(App.instance.getSettings(widgetId).ringSound!!)
            ringSoundPreference.isIconSpaceReserved = false
            ringSoundPreference.onPreferenceClickListener = RingtoneClickListener(this)
            ringCategory.addPreference(ringSoundPreference)

            volumePreference = SeekBarPreference(context)
            volumePreference.key = App.buildKey("volume", widgetId)
            volumePreference.title = "Volume"
            // The range is 1..maxAlarmVolume, so zero volume cannot be chosen here.
            volumePreference.min = 1
            volumePreference.max = maxAlarmVolume

            volumePreference.setDefaultValue(5)
            volumePreference.isIconSpaceReserved = false
            volumePreference.updatesContinuously = true

            val volumeProvider =
                OptionSummaryProvider.VOLUME
            volumePreference.summaryProvider = volumeProvider
            volumePreference.onPreferenceChangeListener =
                VolumePreferenceChangeListener(this, volumeProvider)
            ringCategory.addPreference(volumePreference)

            val prefVibrate = SwitchPreference(context)
            prefVibrate.key = App.buildKey("vibrate", widgetId)
            prefVibrate.title = "Vibrate"
            prefVibrate.setDefaultValue(true)
            prefVibrate.isIconSpaceReserved = false
            prefVibrate.summaryProvider = TimerSummaryProvider.VIBRATE
            ringCategory.addPreference(prefVibrate)

            val prefNotify = SwitchPreference(context)
            prefNotify.key = App.buildKey("notify", widgetId)
            prefNotify.title = "Notification"
            prefNotify.setDefaultValue(false)
            prefNotify.isIconSpaceReserved = false
            prefNotify.summaryProvider = OptionSummaryProvider.NOTIFICATION
            ringCategory.addPreference(prefNotify)
            // Greys out ring sound and volume when sound starts switched off. Both fields are
            // assigned by this point.
            setPreferencesEnabled(prefSound.isChecked)
        }

        val appearanceCategory = PreferenceCategory(context)
        appearanceCategory.title = "Appearance"
        appearanceCategory.isIconSpaceReserved = false
        preferenceScreen.addPreference(appearanceCategory)

        val labelPreference = EditTextPreference(context)
        labelPreference.key = App.buildKey("label", widgetId)
        labelPreference.title = "Title / Label"
        labelPreference.isIconSpaceReserved = false
        labelPreference.summaryProvider = TimerSummaryProvider.TEXT
        appearanceCategory.addPreference(labelPreference)

        // The increment and reset button options apply only to timer widgets.
        if (App.instance.getWidgetType(widgetId) == "timer") {
            val showButtons = SwitchPreference(context)
            showButtons.key = App.buildKey("show_buttons", widgetId)
            showButtons.title = "Show Increment Buttons"
            showButtons.setDefaultValue(true)
            showButtons.isIconSpaceReserved = false
            showButtons.summaryProvider = OptionSummaryProvider.BUTTONS
            appearanceCategory.addPreference(showButtons)
        }
        if (App.instance.getWidgetType(widgetId) == "timer") {
            val showReset = SwitchPreference(context)
            showReset.key = App.buildKey("show_reset_button", widgetId)
            showReset.title = "Show Reset Button"
            showReset.setDefaultValue(false)
            showReset.isIconSpaceReserved = false
            showReset.summaryProvider = TimerSummaryProvider.RESET
            appearanceCategory.addPreference(showReset)
        }
        val textColorList = ListPreference(context)
        textColorList.key = App.buildKey("text_color", widgetId)
        textColorList.title = "Text Color"
        // Entries and entryValues are parallel arrays. The stored value is the lowercase word, and
        // the label is the capitalized one.
        textColorList.entries = arrayOf("White", "Black")
        textColorList.entryValues = arrayOf("white", "black")
        textColorList.setDefaultValue("white")
        textColorList.isIconSpaceReserved = false

        textColorList.summaryProvider = OptionSummaryProvider.LIST

        appearanceCategory.addPreference(textColorList)

        // Clicks on both color preferences are routed through onDisplayPreferenceDialog.
        val colorPrefDef = ColorPreference(context, null)
        colorPrefDef.key = App.buildKey("stopped_color", widgetId)
        colorPrefDef.title = "Background Color"
        colorPrefDef.setDefaultValue(context.getColor(R.color.stopped_background_def))
        colorPrefDef.isIconSpaceReserved = false
        appearanceCategory.addPreference(colorPrefDef)

        val colorPrefRunning = ColorPreference(context, null)
        colorPrefRunning.key = App.buildKey("running_color", widgetId)
        colorPrefRunning.title = "Background Color when Running"
        colorPrefRunning.setDefaultValue(context.getColor(R.color.running_background_def))
        colorPrefRunning.isIconSpaceReserved = false
        appearanceCategory.addPreference(colorPrefRunning)
        // The screen is installed only after every category and preference has been added.
        setPreferenceScreen(preferenceScreen)
    }
    /**
     * Called with the sound switch state. It requires the timer branch of onCreatePreferences to
     * have run.
     */
    fun setPreferencesEnabled(enabled: Boolean) {
        ringSoundPreference.isEnabled = enabled
        volumePreference.isEnabled = enabled
    }

    fun getRingtoneTitle(uri: Uri): String {
        val ringtone = RingtoneManager.getRingtone(context, uri)
        // A URI whose text is "null" gives "None". If RingtoneManager cannot resolve the URI, the
        // result is "Null". Otherwise the ringtone's own title is returned.
        return if (uri.toString() == "null") "None" else if (ringtone == null) "Null" else ringtone.getTitle(
            context
        )
    }

}
