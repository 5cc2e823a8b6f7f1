/*
 * Shows filter names in a RecyclerView, with one TextView from map_filter_item per name. The item
 * at position 0 is marked selected and takes the map action-bar colour; every other item is white.
 * The names array is read at bind time and when counting, so the list shows the array's current
 * contents whenever the adapter is refreshed.
 */
package fr.elnobex.naturapass.fragments.carte.livecamera;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * The map's row of filter names. MapFragment keeps the chosen filter first in the array it hands
 * over, so the first item is shown as the chosen one; the array is read again on each change.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.FilterHolder> {

    private Context context;
    /**
     * Positions index straight into this array, and getItemCount is its length.
     */
    private String[] names;

    public RecyclerViewAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterHolder(LayoutInflater.from(context).inflate(R.layout.map_filter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        holder.name.setText(names[position]);
        // Selection and colour are set from the position alone on every bind, so a recycled holder
        // never keeps its old state.
        holder.name.setSelected(position == 0);
        holder.name.setTextColor(ContextCompat.getColor(context, position == 0 ? R.color.map_actionbar : R.color.white));
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    static class FilterHolder extends RecyclerView.ViewHolder {
        final TextView name;

        FilterHolder(View item) {
            super(item);
            name = (TextView) item.findViewById(R.id.filter_name);
        }
    }
}
