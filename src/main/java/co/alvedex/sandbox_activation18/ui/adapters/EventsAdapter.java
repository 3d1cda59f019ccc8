/*
 * Supplies Event items to a list or spinner view, showing each event's name instead of the item's
 * default text, both in the closed row and in the opened drop-down.
 */
package co.alvedex.sandbox_activation18.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.alvedex.sandbox_activation18.model.Event;

import java.util.ArrayList;

public class EventsAdapter extends ArrayAdapter<Event> {

    /**
     * This is the same list given to the constructor and handed to ArrayAdapter, and the row count
     * and labels are read from it.
     */
    private ArrayList<Event> events;

    public EventsAdapter(Context context, int textViewResourceId, ArrayList<Event> events) {
        super(context, textViewResourceId, events);

        this.events = events;
    }

    @Override
    public int getCount() {
        return this.events.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The cast requires textViewResourceId to name a layout whose root is a TextView. The base
        // class reuses convertView when it can, and then the text is replaced with the event name.
        final TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(events.get(position).getName());
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                @NonNull ViewGroup parent) {
        // This mirrors getView, so the drop-down rows also show the event name.
        final TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(events.get(position).getName());
        return label;
    }
}
