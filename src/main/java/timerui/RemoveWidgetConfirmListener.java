package timerui;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import net.tornevan.teatime.main.MainActivity;
import net.tornevan.teatime.timer.TimerSettings;

/*
onClick listener for the App Widget removal.
Deletes the App Widget id; inside MainActivity it then acts on the Fragment's view, otherwise it finishes the Activity
*/
public final class RemoveWidgetConfirmListener implements DialogInterface.OnClickListener {

    public final AlertDialog.Builder builder;
    public final TimerSettings settings;

    public RemoveWidgetConfirmListener(AlertDialog.Builder alertDialog, TimerSettings settings) {
        builder = alertDialog;
        this.settings = settings;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Deleting the id frees the widget slot with the host; host id 0 is only used to reach the
        // delete call.
        new AppWidgetHost(builder.getContext(), 0).deleteAppWidgetId(settings.widgetId);
        // Inside MainActivity the settings screen is a fragment, so the activity stays open and
        // the fragment's view is used instead.
        if (settings.getActivity() instanceof MainActivity) {
            View view = settings.getView();
            // The view is null when the fragment has no view yet or has lost it, so nothing is
            // done then.
            if (view != null) {
                Navigation.findNavController(view).navigateUp();
            }
        } else {
            Activity activity = settings.getActivity();
            // The fragment may be detached, in which case there is no activity to finish.
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
