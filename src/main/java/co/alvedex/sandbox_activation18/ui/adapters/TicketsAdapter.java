/*
 * Shows a RecyclerView list of tickets, one name per row inflated from item_ticket. Tapping a row
 * opens the scanner screen's ticket dialog for that ticket. The adapter owns its list: rows are
 * added one at a time by insert and removed all at once by clear. Each of these reports the exact
 * change to the RecyclerView instead of asking for a full rebind.
 */
package co.alvedex.sandbox_activation18.ui.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.alvedex.sandbox_activation18.R;
import co.alvedex.sandbox_activation18.model.Ticket;
import co.alvedex.sandbox_activation18.ui.activities.EventQRCodeScannerActivity;

import java.util.ArrayList;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

    private final ArrayList<Ticket> list;
    private Activity context;

    public TicketsAdapter(Activity context) {
        this.context = context;
        list = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(R.layout.item_ticket, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The ticket is captured as final, so the click listener opens the dialog for the ticket
        // bound here. It uses the holder's current adapter position, which equals position during
        // a normal bind.
        final Ticket ticket = list.get(holder.getAdapterPosition());
        holder.textView.setText(ticket.name);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventQRCodeScannerActivity.showTicketDialog(context, ticket);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void insert(Ticket ticket) {
        list.add(ticket);
        // The new ticket always lands at the last index, for example index 2 after the third
        // insert into an empty list.
        notifyItemInserted(list.size() - 1);
    }

    public void clear() {
        // The size is read before clearing because the removal range needs the old count. An empty
        // list notifies a range of zero.
        int size = list.size();
        list.clear();
        notifyItemRangeRemoved(0, size);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }
    }

}
