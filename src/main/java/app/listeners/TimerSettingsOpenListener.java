package app.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import net.tornevan.teatime.App;
import net.tornevan.teatime.R;

/**
 * Opens the settings screen for the timer whose row was clicked.
 */
public final class TimerSettingsOpenListener implements View.OnClickListener {
    public final TimerAdapter adapter;
    public final View view;
    public final TimerAdapter.ViewHolder viewHolder;

    public TimerSettingsOpenListener(TimerAdapter adapter, View view, TimerAdapter.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.view = view;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onClick(View clickedView) {
        // Position of the holder within its own adapter, or -1 when it is not bound
        int position = viewHolder.getBindingAdapterPosition();
        NavController navController = Navigation.findNavController(this.view);
        // Row order must match getAllWidgetIds(). A position of -1 makes this index throw
        // ArrayIndexOutOfBoundsException, so the holder must be bound.
        int id = App.Util.getInstance().getAllWidgetIds()[position];
        Bundle bundle = new Bundle();
        // The "id" key carries the timer id to the settings destination.
        bundle.putInt("id", id);
        navController.navigate(R.id.action_mainFragment_to_timerSettings, bundle, null);
    }
}
