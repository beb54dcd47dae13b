/*
 * Requests that the launcher pin a timer widget on click, building the provider name from the
 * application instance and TimerWidget. The constructor supplies the manager and the pending
 * intent, which the launcher fires once the widget is placed.
 */
package app.listeners;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;

import net.tornevan.teatime.App;
import net.tornevan.teatime.widget.TimerWidget;

public final class TimerWidgetPinListener implements View.OnClickListener {
    public final AppWidgetManager appWidgetManager;
    public final PendingIntent pendingIntent;

    public TimerWidgetPinListener(AppWidgetManager appWidgetManager, PendingIntent pendingIntent) {
        this.appWidgetManager = appWidgetManager;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void onClick(View view) {
        // Passes no extras; when pinning is unsupported the call simply returns false, which is
        // ignored.
        appWidgetManager.requestPinAppWidget(new ComponentName(App.Util.getInstance(), TimerWidget.class), null, pendingIntent);
    }
}
