package timerui;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import net.tornevan.teatime.App;
import net.tornevan.teatime.timer.TimerPickerPreference;

// Listener for a change of the increment: the time wheels step by the new preset's seconds, and the
// increment's summary is rebuilt
public final class IncrementChangeListener implements Preference.OnPreferenceChangeListener {
    public final SeekBarPreference preference;
    public final Preference.SummaryProvider summaryProvider;
    public final TimerPickerPreference timePreference;

    public IncrementChangeListener(SeekBarPreference preference, Preference.SummaryProvider summaryProvider, TimerPickerPreference timePreference) {
        this.preference = preference;
        this.summaryProvider = summaryProvider;
        this.timePreference = timePreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference changed, Object newValue) {
        // The new value is a preset index; the time preference rounds its value to the new step.
        timePreference.setLimitSeconds(App.Util.getTimerPresets()[(Integer) newValue].getFirst());
        preference.setSummaryProvider(summaryProvider);
        return true;
    }
}
