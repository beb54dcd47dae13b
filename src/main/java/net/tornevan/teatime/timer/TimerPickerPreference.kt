/*
 * Provides a preference whose value is a timer duration in seconds, edited with three NumberPicker
 * wheels for hours, minutes and seconds. The value is always clamped between limitSeconds and
 * 86400 seconds (24 hours). Each wheel steps in units derived from limitSeconds. The wheel
 * listeners turn picker positions back into seconds through setValueFromParts. Setting
 * limitSeconds rounds the current value to a multiple of the new limit, persists it and refreshes
 * the bound wheels.
 */
package net.tornevan.teatime.timer

import android.content.Context
import android.widget.NumberPicker
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import kotlin.math.max
import kotlin.math.min
import net.tornevan.teatime.App
import net.tornevan.teatime.R
import timerui.PickerChangeListener
import timerui.TimerPickerChangeListener

// Custom preference that picks the timer duration with hour, minute and second wheels
// The value is kept at or above limitSeconds
class TimerPickerPreference(context: Context) :
    Preference(context, null) {
    /**
     * Starts at 1 only until onSetInitialValue loads the persisted value. It is later changed
     * through setValueSeconds, which clamps it.
     */
    var valueSeconds: Int = 1
    var limitSeconds: Int = 600
        set(seconds) {
            if (limitSeconds != seconds) {
            field = seconds
            // Rounds to the nearest multiple of the new limit but never below one unit: a value of
            // 100 with a limit of 60 gives (100+30)/60*60 = 120.
            setValueSeconds(max((valueSeconds + seconds / 2) / seconds * seconds, seconds), true)
            notifyChanged()
            }
        }

    init {
        layoutResource = R.layout.timer_picker_preference
    }

    fun setValueSeconds(seconds: Int, shouldNotify: Boolean) {
        // Clamps into [limitSeconds, 86400]. With a limit of 600, a request of 30 becomes 600 and
        // a request of 90000 becomes 86400.
        val newValueSeconds = min(max(seconds, limitSeconds), 86400)
        // Persisting, the summary update and notification happen only on a real change, so
        // repeated equal values cost nothing.
        if (newValueSeconds != valueSeconds) {
            valueSeconds = newValueSeconds
            persistInt(valueSeconds)
            setSummary(App.formatTime(valueSeconds))
            // notifyChanged makes the list rebind this preference and rebuild the wheels. The
            // wheel listeners pass false so the pickers are not reset while the user is scrolling
            // them.
            if (shouldNotify) notifyChanged()
        }
    }

    /**
     * The parts are wheel positions, not clock units. Each position is scaled by the wheel's step.
     * With limitSeconds 600, minutes has a step of 10, so position 2 gives 2*60*10 = 1200 seconds.
     */
    fun setValueFromParts(hours: Int, minutes: Int, seconds: Int) {
        val limitHours = min(max(limitSeconds / 3600, 1), 25)
        val limitMinutes = min(max(limitSeconds / 60, 1), 60)
        val limitSecondsPart = min(max(limitSeconds, 1), 60)
        val total = hours * 3600 * limitHours + minutes * 60 * limitMinutes + seconds * limitSecondsPart
        setValueSeconds(total, false)
    }

    public override fun onSetInitialValue(defaultValue: Any?) {
        // The stored default of 30 is used instead of defaultValue, and setValueSeconds then
        // raises it to limitSeconds if it is lower.
        setValueSeconds(getPersistedInt(30), true)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val root = holder.itemView
        // These step sizes must match setValueFromParts so that wheel positions and seconds
        // convert back and forth consistently.
        val limitHours = min(max(limitSeconds / 3600, 1), 25)
        val limitMinutes = min(max(limitSeconds / 60, 1), 60)
        val limitSecondsPart = min(max(limitSeconds, 1), 60)
        // With limitSeconds 600, the steps are 1 hour, 10 minutes and 60 seconds. That yields
        // hours "0".."24", minutes "0","10",…,"50", and a single seconds entry "0".
        val hoursValues = Array((25 / limitHours)) { (it * limitHours).toString() }
        val minutesValues = Array((60 / limitMinutes)) { (it * limitMinutes).toString() }
        val secondsValues = Array((60 / limitSecondsPart)) { (it * limitSecondsPart).toString() }
        val pickerHours = root.findViewById<NumberPicker>(R.id.picker_hour)
        val pickerMinutes = root.findViewById<NumberPicker>(R.id.picker_minute)
        val pickerSeconds = root.findViewById<NumberPicker>(R.id.picker_second)
        pickerHours.wrapSelectorWheel = false
        pickerHours.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // displayedValues is cleared before min and max change because NumberPicker rejects a
        // displayed array shorter than its current range.
        pickerHours.displayedValues = null
        pickerHours.setValue(0)
        // With a limit of at least an hour, position 0 is cut off so zero hours cannot be chosen.
        // The displayed array drops its first entry to match the range 1..size-1.
        if (limitSeconds >= 3600) {
            pickerHours.minValue = 1
            pickerHours.maxValue = hoursValues.size - 1
            pickerHours.setValue(App.getHours(valueSeconds)/limitHours) // hours
            pickerHours.displayedValues = hoursValues.copyOfRange(1, hoursValues.size)
        } else {
            pickerHours.minValue = 0
            pickerHours.maxValue = hoursValues.size - 1
            pickerHours.setValue(App.getHours(valueSeconds)/limitHours) // hours
            pickerHours.displayedValues = hoursValues
        }
        pickerHours.setOnValueChangedListener(PickerChangeListener(this, pickerHours, pickerMinutes, pickerSeconds, 0))
        pickerMinutes.wrapSelectorWheel = false
        pickerMinutes.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        pickerMinutes.displayedValues = null
        pickerMinutes.setValue(0)
        // Under an hour with a minute-sized limit, zero minutes is hidden so the total cannot fall
        // to zero on this wheel.
        if (valueSeconds < 3600 && limitSeconds >= 60) {
            pickerMinutes.minValue = 1
            pickerMinutes.maxValue = minutesValues.size - 1
            pickerMinutes.setValue(App.getMinutes(valueSeconds)/limitMinutes) // minutes
            pickerMinutes.displayedValues = minutesValues.copyOfRange(1, minutesValues.size)
        } else if (valueSeconds >= 24*60*60) { // hours reached max time limit
            pickerMinutes.minValue = 0
            pickerMinutes.maxValue = 0
            pickerMinutes.setValue(0)
            pickerMinutes.displayedValues = arrayOf("0")
    } else {
            pickerMinutes.minValue = 0
            pickerMinutes.maxValue = minutesValues.size - 1
            pickerMinutes.setValue(App.getMinutes(valueSeconds)/limitMinutes) // minutes
            pickerMinutes.displayedValues = minutesValues
        }
        pickerMinutes.setOnValueChangedListener(TimerPickerChangeListener(this, pickerHours, pickerMinutes, pickerSeconds))
        pickerSeconds.wrapSelectorWheel = false
        pickerSeconds.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        pickerSeconds.displayedValues = null
        pickerSeconds.setValue(0)
        // Below one minute the seconds wheel is the only nonzero part, so its zero entry is
        // hidden.
        if (valueSeconds < 60) {
            pickerSeconds.minValue = 1
            pickerSeconds.maxValue = secondsValues.size - 1
            pickerSeconds.setValue(App.getSeconds(valueSeconds)/limitSecondsPart) // seconds
            pickerSeconds.displayedValues = secondsValues.copyOfRange(1, secondsValues.size)
        } else if (valueSeconds >= 24*60*60) { // hours reached max time limit
            pickerSeconds.minValue = 0
            pickerSeconds.maxValue = 0
            pickerSeconds.setValue(0)
            pickerSeconds.displayedValues = arrayOf("0")
        } else {
            pickerSeconds.minValue = 0
            pickerSeconds.maxValue = secondsValues.size - 1
            pickerSeconds.setValue(App.getSeconds(valueSeconds)/limitSecondsPart) // seconds
            pickerSeconds.displayedValues = secondsValues
        }
        pickerSeconds.setOnValueChangedListener(PickerChangeListener(this, pickerHours, pickerMinutes, pickerSeconds, 1))
    }

}
