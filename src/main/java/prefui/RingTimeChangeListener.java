package prefui;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

// Listener for a change of the ring time: accepts it and re-sets the summary provider so that the
// summary is rebuilt
public final class RingTimeChangeListener implements Preference.OnPreferenceChangeListener {
    public final SeekBarPreference preference;
    public final Preference.SummaryProvider summaryProvider;

    public RingTimeChangeListener(SeekBarPreference preference, Preference.SummaryProvider summaryProvider) {
        this.preference = preference;
        this.summaryProvider = summaryProvider;
    }

    @Override
    public final boolean onPreferenceChange(Preference changed, Object newValue) {
        preference.setSummaryProvider(summaryProvider);
        return true;
    }
}
