package timerui;

import android.widget.NumberPicker;

import net.tornevan.teatime.timer.TimerPickerPreference;

// Listener for a change of a NumberPicker, takes the values of the three NumberPickers and sets the given preference to it
public final class TimerPickerChangeListener implements NumberPicker.OnValueChangeListener {
    public final TimerPickerPreference preference;
    public final NumberPicker hoursPicker;
    public final NumberPicker minutesPicker;
    public final NumberPicker secondsPicker;

    public TimerPickerChangeListener(TimerPickerPreference preference, NumberPicker hoursPicker, NumberPicker minutesPicker, NumberPicker secondsPicker) {
        this.preference = preference;
        this.hoursPicker = hoursPicker;
        this.minutesPicker = minutesPicker;
        this.secondsPicker = secondsPicker;
    }

    @Override
    public final void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // Setting from all parts keeps the stored duration consistent even when a single picker
        // changes, e.g. 1, 30, 0 after the minutes picker moves.
        preference.setValueFromParts(hoursPicker.getValue(), minutesPicker.getValue(), secondsPicker.getValue());
    }
}
