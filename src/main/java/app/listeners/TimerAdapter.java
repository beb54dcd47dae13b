/*
 * Fills a RecyclerView with one row per widget id that the app reports, naming each row after the
 * widget's type and its optional label, and giving every row a click listener. Both getItemCount()
 * and onBindViewHolder() read getAllWidgetIds() afresh on each call, so a position maps to the
 * right widget only while that array stays the same between the two calls.
 */
package app.listeners;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.tornevan.teatime.App;
import net.tornevan.teatime.R;
import net.tornevan.teatime.main.MainFragment;

/**
 * One row per placed widget, in the order of App.getAllWidgetIds(): timers, then stopwatches.
 * A row click opens that widget's settings.
 */
public final class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.ViewHolder> {
    public final MainFragment fragment;

    public TimerAdapter(MainFragment fragment) {
        this.fragment = fragment;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.timer_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timer_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        App app = App.Util.getInstance();
        int id = app.getAllWidgetIds()[position];
        String label = app.getSettings(id).getLabel();
        // Only the type "timer" gives "Timer"; any other type, null included, gives "Stopwatch".
        String name = "timer".equals(app.getWidgetType(id)) ? "Timer" : "Stopwatch";
        // A null or empty label shows the name alone; a label such as "Green" gives "Timer:
        // Green".
        holder.name.setText(label == null || label.isEmpty() ? name : name + ": " + label);
        // A fresh listener is set on every bind, so a recycled row view drops the listener of its
        // previous position.
        holder.itemView.setOnClickListener(new TimerSettingsOpenListener(this, holder.itemView, holder));
    }

    @Override
    public int getItemCount() {
        return App.Util.getInstance().getAllWidgetIds().length;
    }
}
