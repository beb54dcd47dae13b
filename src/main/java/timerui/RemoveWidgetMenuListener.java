/*
 * Menu click handler that asks before removing the App Widget. The positive button hands off to
 * RemoveWidgetConfirmListener, and the negative button uses the shared timerSettingsListener.
 */
package timerui;

import android.app.Dialog;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.listeners.DialogButtonListener;

import net.tornevan.teatime.R;
import net.tornevan.teatime.timer.TimerSettings;

// Starts alert to ask if the App Widget should be removed. If confirmed, RemoveWidgetConfirmListener removes it
public final class RemoveWidgetMenuListener implements MenuItem.OnMenuItemClickListener {
    public final TimerSettings settings;

    public RemoveWidgetMenuListener(TimerSettings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Log.i("TeaTime", "Remove Widget: " + settings.widgetId);
        // Stays null when the settings are not attached to an activity, so no dialog is built or
        // shown.
        Dialog alert = null;
        FragmentActivity activity = settings.getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Remove Widget");
            builder.setMessage(R.string.remove_widget_string);
            // Gets the builder so it can take its context when deleting the widget id.
            RemoveWidgetConfirmListener listener = new RemoveWidgetConfirmListener(builder, settings);
            builder.setPositiveButton("Remove", listener); // remove button
            DialogButtonListener cancelListener = DialogButtonListener.timerSettingsListener; // cancel button
            builder.setNegativeButton("Cancel", cancelListener);
            alert = builder.create();
        }
        if (alert != null) {
            alert.show();
        }
        // The click counts as handled even when no dialog could be shown.
        return true;
    }
}
