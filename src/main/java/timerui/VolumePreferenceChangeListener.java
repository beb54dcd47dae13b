package timerui;

import androidx.preference.Preference;

import net.tornevan.teatime.timer.TimerSettings;

// Listener for a preference change
// Accepts the change and re-sets the volume preference's summary provider so that its summary is rebuilt
public final class VolumePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final TimerSettings settings;

    /**
     * The passed summary provider is not stored; VOLUME is always used instead.
     */
    public VolumePreferenceChangeListener(TimerSettings settings, Preference.SummaryProvider optionSummaryProvider) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // Re-setting the provider and then notifying makes the preference rebuild its summary from
        // the current value.
        settings.volumePreference.setSummaryProvider(OptionSummaryProvider.VOLUME);
        // Returning true lets the new value be saved.
        return true;
    }
}
