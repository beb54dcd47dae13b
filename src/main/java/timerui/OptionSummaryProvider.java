/*
 * Builds settings summaries from shared instances, one per kind code. provideSummary switches on
 * kind and casts the preference to the type that kind expects, so each constant may only be
 * attached to a preference of that type. The texts come from the preference's own state: a
 * switch's checked flag, a seek bar value, a list entry, or a preset looked up by index.
 */
package timerui;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import net.tornevan.teatime.App;

// Prepares for some preference items the summaries depending on the preference states in TimerSettings
public final class OptionSummaryProvider implements Preference.SummaryProvider {
    /**
     * Chooses the switch branch; 0 to 4 have their own cases, and 5 or any other code uses the
     * seek bar default.
     */
    public final int kind;

    public OptionSummaryProvider(int value) {
        this.kind = value;
    }

    public static final OptionSummaryProvider INCREMENT = new OptionSummaryProvider(0);
    public static final OptionSummaryProvider NOTIFICATION = new OptionSummaryProvider(1);
    public static final OptionSummaryProvider BUTTONS = new OptionSummaryProvider(2);
    public static final OptionSummaryProvider LIST = new OptionSummaryProvider(3);
    public static final OptionSummaryProvider RESTART = new OptionSummaryProvider(4);
    public static final OptionSummaryProvider VOLUME = new OptionSummaryProvider(5);

    // just build a string applicable for the current preference
    @Override
    public final CharSequence provideSummary(Preference preference) {
        switch(this.kind) {
            case 0:
                SeekBarPreference incrementPreference = (SeekBarPreference) preference;
                // The seek bar value is used directly as an index into App.timerPresets, so its range
                // must stay within the array length or an ArrayIndexOutOfBoundsException is
                // thrown.
                int index = incrementPreference.getValue();
                // The summary is the second element of the selected preset, so a value of 2 reads
                // getTimerPresets()[2].getSecond().
                return App.Util.getTimerPresets()[index].getSecond();
            case 1:
                // The cast is to SwitchPreference, so another TwoStatePreference type such as a
                // checkbox would throw a ClassCastException here.
                TwoStatePreference notificationPreference = (SwitchPreference) preference;
                if (notificationPreference.isChecked()) {
                    return "Notification when timer rings";
                }
                return "No ring notification";
            case 2:
                TwoStatePreference switchPreference = (SwitchPreference) preference;
                if (switchPreference.isChecked()) {
                    return "Show - and + buttons";
                } else {
                    return "Hide - and + buttons";
                }
            case 3:
                ListPreference listPreference = (ListPreference) preference;
                // Shows the label for the stored value, which is null when no entry matches that
                // value.
                return listPreference.getEntry();
            case 4:
                TwoStatePreference restartPreference = (SwitchPreference) preference;
                if (restartPreference.isChecked()) {
                    return "Timer keeps restarting until stopped";
                }
                return "Timer runs once and stops";
            // Used by VOLUME and any unlisted code, and shows the raw number, so a value of 70
            // gives "70".
            default:
                SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
                return String.valueOf(seekBarPreference.getValue());
        }
    }
}
