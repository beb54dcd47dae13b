/*
 * Opens the system ringtone picker for one widget, with the widget's stored ring sound
 * preselected. The picked result is handed to whatever callback is registered with the settings'
 * picker launcher.
 */
package ringtoneui;

import android.content.Intent;
import android.media.RingtoneManager;

import androidx.preference.Preference;

import net.tornevan.teatime.App;
import net.tornevan.teatime.timer.TimerSettings;

// Opens the system ringtone picker with the widget's current ring sound; RingtoneListener takes the result
public final class RingtoneClickListener implements Preference.OnPreferenceClickListener {
    public final TimerSettings settings;

    public RingtoneClickListener(TimerSettings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Notification sounds are listed, and a silent entry is offered as well.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        // The stored sound is read afresh from the app by widgetId, not cached in this listener.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                App.Util.getInstance().getSettings(settings.widgetId).getRingSound());
        settings.getRingtonePickerLauncher().launch(intent);
        // True tells the preference that the click was handled.
        return true;
    }
}
