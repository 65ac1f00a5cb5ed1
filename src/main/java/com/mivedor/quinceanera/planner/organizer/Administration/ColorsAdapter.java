/*
 * Lists the event's design colours as swatches with titles and lets the user pick which one to
 * edit. The adapter and Design share state through design.selectedIndex: a tap stores the tapped
 * row there, moves Design's colour picker to that row's colour, and redraws every row. Binding
 * then reads the same index to draw the selected row bold and fully opaque and the rest faded.
 * Design can swap the whole list through updateColors.
 */
package com.mivedor.quinceanera.planner.organizer.Administration;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.HashMap;
import java.util.List;

/**
 * ColorsAdapter.java - The event's design colours, each a swatch with its title. A tap makes the
 * row the one Design's colour button changes and sets the picker to its colour.
 */
public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ColorHolder> {
    /**
     * Owning screen; supplies selectedIndex, colorPicker and the Context for fonts and localized
     * text, so it must outlive the adapter.
     */
    Design design;
    /**
     * Each map holds "color" as hex without '#' (for example "ED819E") and "title" as plain text
     * or a map of language codes.
     */
    List<HashMap<String, Object>> colors;
    CommonUtils utils = new CommonUtils();

    public ColorsAdapter(Design design, List<HashMap<String, Object>> colors) {
        this.design = design;
        this.colors = colors;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter may be created before the colours have
        // loaded.
        return colors == null ? 0 : colors.size();
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.colors_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {
        // The '#' is added here because the stored value leaves it out.
        holder.swatch.setCardBackgroundColor(Color.parseColor("#" + colors.get(position).get("color")));
        holder.title.setText(utils.getLocalizedText(colors.get(position).get("title"), design));
        // Only the selected row uses the demi font; for example with selectedIndex 2, row 2 is
        // demi and every other row is regular.
        utils.setFont(holder.title, position == design.selectedIndex ? "demi" : "regular", design);
        // Unselected rows are drawn at 60% opacity so the chosen colour stands out.
        holder.itemView.setAlpha(position == design.selectedIndex ? 1f : 0.6f);
    }

    /**
     * Replaces the list reference itself, so later changes to the old list no longer show, and
     * redraws all rows.
     */
    public void updateColors(List<HashMap<String, Object>> newColors) {
        colors = newColors;
        notifyDataSetChanged();
    }

    public class ColorHolder extends RecyclerView.ViewHolder {
        CardView swatch;
        TextView title;

        public ColorHolder(View view) {
            super(view);
            swatch = view.findViewById(R.id.colorCard);
            title = view.findViewById(R.id.title);
            view.setOnClickListener(v -> {
                // During a layout change the holder may have no adapter position, and indexing the
                // list with it would fail.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The index is set before the picker and the redraw because both read it.
                design.selectedIndex = getAdapterPosition();
                design.colorPicker.setColor(Color.parseColor("#" + colors.get(design.selectedIndex).get("color")), false);
                // Every row is redrawn because both the previously selected row and the new one
                // change font and opacity.
                notifyDataSetChanged();
            });
        }
    }
}
