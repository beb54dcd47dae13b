package app.listeners;

import a1.h_2;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import i3.q_2;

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
        RecyclerView.ViewHolder holder = viewHolder;
        // Position of the holder within its own adapter, or -1 when it is not bound
        RecyclerView.Adapter bindingAdapter = holder.mBindingAdapter;
        int position = -1;
        if (bindingAdapter != null) {
            RecyclerView recyclerView = holder.mOwnerRecyclerView;
            if (recyclerView != null) {
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    int adapterPosition = holder.mOwnerRecyclerView.H(holder);
                    // A position is kept only when the holder is bound to the RecyclerView's own
                    // adapter. Otherwise it stays -1.
                    if (adapterPosition != -1 && holder.mBindingAdapter == rvAdapter) {
                        position = adapterPosition;
                    }
                }
            }
        }
        h_2 navController = q_2.m(this.view);
        // Row order must match getTimerIds(). A position of -1 makes this index throw
        // ArrayIndexOutOfBoundsException, so the holder must be bound.
        int id = App.Companion.getApp().getTimerIds()[position];
        Bundle bundle = new Bundle();
        // The "id" key carries the timer id to the settings destination.
        bundle.putInt("id", id);
        navController.l(R.id.action_mainFragment_to_timerSettings, bundle, null);
    }
}
