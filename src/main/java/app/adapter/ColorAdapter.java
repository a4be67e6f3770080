/*
 * Keeps the selection as a set of colour ids, which three paths share: toggleColor flips one id
 * and rebinds that row, onBindViewHolder paints each swatch and sets its background from the set,
 * and getSelectedColorIds walks the colour list to build the filter string. Because that string
 * follows the list and not the set, its order is the list order, not the order of taps.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.hdlivewallpaper.R;

import app.remote.items.ColorTag;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Colour swatches for the colour filter. Taps come through the caller, which calls toggleColor;
 * a selected swatch gets an accent border.
 */
public class ColorAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<ColorTag> colors;
    /**
     * Selection is kept by id, not by position, and the set holds each id at most once.
     */
    private HashSet<String> selectedIds = new HashSet<>();

    public ColorAdapter(Context context, ArrayList<ColorTag> colors) {
        this.context = context;
        this.colors = colors;
    }

    public void toggleColor(int position) {
        String id = colors.get(position).getId();
        // remove returns true only when the id was present, so a single call both unselects and
        // decides; otherwise the id is added. Two taps on one swatch leave it unselected.
        if (!selectedIds.remove(id))
            selectedIds.add(id);
        // Only the tapped row is rebound, which repaints its background.
        notifyItemChanged(position);
    }

    /**
     * Comma-joined ids of the selected colours in list order, "" when none is selected.
     */
    public String getSelectedColorIds() {
        StringBuilder ids = new StringBuilder();
        for (ColorTag color : colors) {
            if (selectedIds.contains(color.getId())) {
                // The comma goes only between ids, so selecting ids "3" and "7" gives "3,7" with
                // no leading or trailing comma.
                if (ids.length() > 0)
                    ids.append(",");
                ids.append(color.getId());
            }
        }
        return ids.toString();
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_color, parent, false);
        return new ColorHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ColorHolder colorHolder = (ColorHolder) holder;
        ColorTag color = colors.get(position);
        // Color.parseColor throws IllegalArgumentException for a code it cannot parse, such as one
        // without the leading "#".
        colorHolder.swatch.setBackgroundColor(Color.parseColor(color.getCode()));
        // Both outcomes are set on every bind, so a recycled holder never keeps another row's
        // highlight.
        colorHolder.itemView.setBackgroundColor(selectedIds.contains(color.getId())
                ? ContextCompat.getColor(context, R.color.colorAccent) : Color.TRANSPARENT);
    }

    private class ColorHolder extends RecyclerView.ViewHolder {
        private View swatch;

        private ColorHolder(View view) {
            super(view);
            this.swatch = view.findViewById(R.id.view_color);
        }
    }
}
