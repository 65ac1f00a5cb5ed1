/*
 * Renders a row of tag chips from maps that carry tagId, title and color. Each chip is drawn at
 * half opacity, except the one whose tagId equals the hosting Articles activity's selectedTagId.
 * Tapping a chip scrolls the tag list to it, stores its tagId as the new selection, rebinds every
 * chip so the highlight moves, and then asks the activity to sync its requests. The context must
 * be an Articles instance, because binding and clicks both cast it.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import android.content.Context;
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

public class ArticleTagsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<HashMap<String, Object>> items = null;

    Context context;
    CommonUtils helper = new CommonUtils();

    // data is passed into the constructor
    public ArticleTagsAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        v = inflater.inflate(R.layout.articles_tag_item, parent, false);
        viewHolder = new TagViewHolder(v);

        return viewHolder;
    }

    // binds the data to the Views in each cell
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final TagViewHolder tagholder = (TagViewHolder) holder;

        // Both views are reset to half opacity on every bind, because holders are recycled and a
        // chip that was once selected would otherwise stay fully opaque.
        tagholder.background.setAlpha(0.5f);
        tagholder.title.setAlpha(0.5f);
        //noinspection ConstantConditions
        if (((Articles) context).selectedTagId.equals(items.get(position).get("tagId"))) {
            // Only the chip whose tagId matches the activity's selection is restored to full
            // opacity.
            tagholder.background.setAlpha(1);
            tagholder.title.setAlpha(1);
        }

        tagholder.title.setText(helper.getLocalizedText(items.get(position).get("title"), context));
        // The stored color has no leading '#', so "FF8800" becomes "#FF8800". Color.parseColor
        // throws IllegalArgumentException on a malformed value.
        tagholder.background.setCardBackgroundColor(Color.parseColor("#" + items.get(position).get("color")));

        helper.setFont(tagholder.title, "demi", context);
    }

    @Override
    public int getItemViewType(int position) {
        // Every chip shares one layout, so a single constant view type is enough.
        return 1;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        if (items != null) return items.size();
        else return 0;
    }

    public void setItems(List<HashMap<String, Object>> items) {
        this.items = items;
        // Replaces the whole list and redraws every chip.
        notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public class TagViewHolder extends RecyclerView.ViewHolder {
        CardView background;
        TextView title;

        public TagViewHolder(View itemView) {
            super(itemView);

            background = itemView.findViewById(R.id.background);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on a holder whose position is not yet known, such as during a layout
                    // change, is ignored.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        //noinspection ConstantConditions
                        ((Articles) context).scrollTagsTo(getAdapterPosition());
                        //noinspection ConstantConditions
                        ((Articles) context).selectedTagId = items.get(getAdapterPosition()).get("tagId").toString();
                        // The selection is stored before this call so that the rebind sees the new
                        // tagId. All rows must be redrawn because the previously selected chip,
                        // wherever it is, has to dim as well.
                        notifyDataSetChanged();
                        //noinspection ConstantConditions
                        ((Articles) context).syncRequests();
                    }
                }
            });

            title = itemView.findViewById(R.id.title);
        }
    }
}
