/*
 * Shows the newest items of the shopping tab, plus two kinds of marker row chosen by "type":
 * "empty" shows a placeholder and "Nothing here yet", and "more" shows "See all". A tap on "more"
 * opens MyCollection for the current list, and a tap on an untyped item opens ItemView with a copy
 * of it. "empty" rows ignore taps. The list type comes from ShoppingFragment's selected tab each
 * time, so it follows tab changes without rebinding.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ItemAdapter.java - The newest items of the shopping tab's list. A row typed "empty" stands for an
 * empty list and one typed "more" opens the whole list; an item opens ItemView.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {
    ShoppingFragment fragment;
    Context context;
    List<Map<String, Object>> items;
    CommonUtils utils = new CommonUtils();

    public ItemAdapter(ShoppingFragment fragment, Context context, List<Map<String, Object>> items) {
        this.fragment = fragment;
        this.context = context;
        this.items = items;
    }

    /** The list of the selected tab: "shopping" for the shopping list, "registry" for the wishlist. */
    String listType() {
        // Read at tap time, so a tab switch needs no rebuild of the rows.
        return fragment.tabs.getSelectedTabPosition() == 1 ? "registry" : "shopping";
    }

    @Override
    public int getItemCount() {
        // A null list reports 0 rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        Object type = item.get("type");
        if ("empty".equals(type)) {
            holder.image.setImageResource(R.drawable.emptyphoto);
            holder.title.setText(R.string.Nothing_here_yet);
        } else if ("more".equals(type)) {
            holder.image.setImageResource(R.drawable.more);
            holder.title.setText(R.string.See_all);
        } else {
            // Prefers "imageSmall" when it is present and not empty, and otherwise falls back to
            // "image". For example, an item with imageSmall "" uses its full image.
            String image = item.get("imageSmall") != null && item.get("imageSmall").toString().length() > 0 ? item.get("imageSmall").toString() : (String) item.get("image");
            utils.loadImageWithCallback(image, "emptyphoto", holder.image, null, true, context);
            holder.title.setText(utils.capitalize(utils.getLocalizedText(item.get("title"), context)));
        }
        // The font is set in every branch, since recycled holders may have shown any kind of row.
        utils.setFont(holder.title, "regular", context);
    }

    public void updateItems(List<Map<String, Object>> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        public ItemHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imageView);
            title = view.findViewById(R.id.title);
            view.findViewById(R.id.cardView).setOnClickListener(v -> {
                // Guards against taps while the holder has no adapter position.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                Map<String, Object> item = items.get(getAdapterPosition());
                // "more" opens the whole list of the current type.
                if ("more".equals(item.get("type"))) {
                    context.startActivity(new Intent(context, MyCollection.class).putExtra("type", listType()));
                } else if (item.get("type") == null) {
                    HashMap<String, Object> itemMap = new HashMap<>(item);
                    // The copy drops "addedDate" and sets "type" without touching the adapter's
                    // map.
                    itemMap.remove("addedDate");
                    itemMap.put("type", listType());
                    // Every item opened from here is flagged as a favourite.
                    context.startActivity(new Intent(context, ItemView.class).putExtra("itemMap", itemMap).putExtra("isFavourite", true));
                }
            });
        }
    }
}
