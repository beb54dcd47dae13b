/*
 * Pushes a full hours, minutes and seconds triple into the timer preference whenever a picker
 * changes. Both switch branches pass the same three values, so the result does not depend on mode.
 */
package timerui;

import android.widget.NumberPicker;

import net.tornevan.teatime.timer.TimerPickerPreference;

// Listener for a change of a NumberPicker, takes the values of the three NumberPickers and sets the given preference to it
public final class PickerChangeListener implements NumberPicker.OnValueChangeListener {
    public final int mode;
    public final TimerPickerPreference preference;
    public final NumberPicker hoursPicker;
    public final NumberPicker minutesPicker;
    public final NumberPicker secondsPicker;

    public PickerChangeListener(TimerPickerPreference preference, NumberPicker hoursPicker, NumberPicker minutesPicker, NumberPicker secondsPicker, int mode) {
        this.mode = mode;
        this.preference = preference;
        this.hoursPicker = hoursPicker;
        this.minutesPicker = minutesPicker;
        this.secondsPicker = secondsPicker;
    }

    @Override
    public final void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        switch (mode) {
            case 0:
                preference.setValueFromParts(hoursPicker.getValue(), minutesPicker.getValue(), secondsPicker.getValue());
                break;
            default:
                preference.setValueFromParts(hoursPicker.getValue(), minutesPicker.getValue(), secondsPicker.getValue());
        }
    }
}
