package timerui;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.preference.Preference;

import net.tornevan.teatime.App;
import net.tornevan.teatime.timer.TimerSettings;

/*
Result of the system ringtone picker: stores the picked sound ("null" for silence) and shows its title.
As change listener of the Play Sound switch it enables or disables Ring Sound and Volume.
*/
public final class RingtoneListener implements ActivityResultCallback<ActivityResult>, Preference.OnPreferenceChangeListener {
    public final TimerSettings settings;

    public RingtoneListener(TimerSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        String ringSound = String.valueOf(uri);
        App.Util.getInstance().getPrefs().edit()
                .putString(App.Util.buildKey("ring_sound", settings.widgetId), ringSound)
                .commit();
        settings.ringSoundPreference.setSummary(settings.getRingtoneTitle(Uri.parse(ringSound)));
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        settings.setPreferencesEnabled((Boolean) newValue);
        return true;
    }
}
