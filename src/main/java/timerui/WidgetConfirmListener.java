package timerui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import net.tornevan.teatime.timer.TimerActivity;

/*
onClick listener for the App Widget addition.
Sends back a result that contains the App Widget id and then finishes the Activity
*/
public final class WidgetConfirmListener implements View.OnClickListener {

    public final TimerActivity activity;

    public WidgetConfirmListener(TimerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The widget host reads the id back from this extra to know which widget the configuration
        // confirmed.
        Intent resultValue = new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId
        );
        // RESULT_OK must be set before finish, or the host receives the default result instead.
        activity.setResult(Activity.RESULT_OK, resultValue);
        activity.finish();
    }
}
