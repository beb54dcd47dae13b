/*
 * Builds summaries for the timer's switch, text and seek bar settings. It uses one shared instance
 * per kind code, and each instance must be attached only to the preference type its branch casts
 * to.
 */
package timerui;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

// Prepares for some preference items the summaries depending on the preference states in TimerSettings
public final class TimerSummaryProvider implements Preference.SummaryProvider {
    public static final TimerSummaryProvider VIBRATE = new TimerSummaryProvider(0);
    public static final TimerSummaryProvider TEXT = new TimerSummaryProvider(1);
    public static final TimerSummaryProvider RESET = new TimerSummaryProvider(2);
    public static final TimerSummaryProvider LOOP = new TimerSummaryProvider(3);
    public static final TimerSummaryProvider RING = new TimerSummaryProvider(4);

    /**
     * Kinds 0 to 3 have their own cases; 4 and any other code give the ring sound text.
     */
    public final int kind;
    public TimerSummaryProvider(int value) {
        this.kind = value;
    }

    @Override
    public final CharSequence provideSummary(Preference preference) {
        switch (this.kind) {
            case 0:
                // The cast is to SwitchPreference, so another TwoStatePreference type throws a
                // ClassCastException here.
                TwoStatePreference switchPreference = (SwitchPreference) preference;
                if (switchPreference.isChecked()) {
                    return "Vibrate";
                }
                return "Do not vibrate";
            case 1:
                EditTextPreference editPreference = (EditTextPreference) preference;
                // Empty and null text both end in "none". A null value passes this check because
                // "".equals(null) is false, and the null test below then catches it.
                if (!"".equals(editPreference.getText())) {
                    String str = editPreference.getText();
                    if (str != null) {
                        return str;
                    }
                }
                return "none";
            case 2:
                TwoStatePreference switchPreference2 = (SwitchPreference) preference;
                if (switchPreference2.isChecked()) {
                    return "Show reset button, tapping number pauses timer";
                } else {
                    return "Hide reset button, tapping number resets timer";
                }
            case 3:
                SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
                // A value of 0 means the sound plays once. A value of 15 gives "Loop sound and
                // vibrate for 15 seconds".
                if (seekBarPreference.getValue() == 0) {
                    return "Play sound and vibrate once";
                }
                return "Loop sound and vibrate for " + seekBarPreference.getValue() + " seconds";
            case 4:
            // The shared case and default mean that any kind outside 0 to 3 is treated as a
            // switch.
            default:
                TwoStatePreference switchPreference3 = (SwitchPreference) preference;
                if (switchPreference3.isChecked()) {
                    return "Play ring sound";
                }
                return "No ring sound";
        }
    }
}
