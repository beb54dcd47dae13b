package timerui;

import android.app.Dialog;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import dialog.DialogClickListener;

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
        TimerSettings settings = this.settings;
        int noResultCodeUnused = TimerSettings.noResultCodeUnused;
        Log.i("TeaTime", "Remove Widget: " + settings.widgetId);
        // Stays null when the fragment has no activity, so no dialog is shown in that case.
        Dialog alert = null;
        FragmentActivity activity = settings.i();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertController.AlertParams params = builder.a;
            params.d = "Remove Widget";
            builder.b(R.string.remove_widget_string);
            // The confirm listener keeps the builder so it can later reach the builder's context
            // when deleting the widget id.
            RemoveWidgetConfirmListener listener = new RemoveWidgetConfirmListener(builder, settings);
            AlertController.AlertParams params2 = builder.a; // remove button
            params2.g = "Remove";
            params2.h = listener;
            DialogClickListener cancelListener = DialogClickListener.CANCEL; // cancel button
            AlertController.AlertParams params3 = builder.a;
            params3.i = "Cancel";
            params3.j = cancelListener;
            // The dialog is built only here; it shows nothing until show is called below.
            alert = builder.a();
        }
        if (alert != null) {
            alert.show();
        }
        // Returns true even when no dialog could be shown, so the menu click is always consumed.
        return true;
    }
}
