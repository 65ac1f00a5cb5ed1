/*
 * Binds each group of ideas to a card with its image and its localized, capitalized title. The
 * list can be swapped through updateItems. A tap on a card asks ShoppingFragment to snap to that
 * position, copies the group's map, marks it "registry" or "shopping" by the fragment's selected
 * tab, and passes it to GroupCollection as the "groupMap" extra.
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
 * GroupAdapter.java - The groups of ideas of the shopping tab. A tap snaps the group into place and
 * opens GroupCollection with it.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupHolder> {
    /**
     * Needed for snapToPosition and for its tabs, which decide the list type.
     */
    ShoppingFragment fragment;
    Context context;
    /**
     * May be null; getItemCount then reports 0.
     */
    List<Map<String, Object>> items;
    CommonUtils utils = new CommonUtils();

    public GroupAdapter(ShoppingFragment fragment, Context context, List<Map<String, Object>> items) {
        this.fragment = fragment;
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        Map<String, Object> group = items.get(position);
        // "emptyphoto" is shown when the group has no image or loading fails.
        utils.loadImageWithCallback((String) group.get("image"), "emptyphoto", holder.image, null, true, context);
        holder.title.setText(utils.capitalize(utils.getLocalizedText(group.get("title"), context)));
        utils.setFont(holder.title, "demi", context);
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void updateItems(List<Map<String, Object>> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    public class GroupHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        public GroupHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imageView);
            title = view.findViewById(R.id.title);
            view.findViewById(R.id.cardView).setOnClickListener(v -> {
                // NO_POSITION during layout changes or removal would make items.get fail.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                fragment.snapToPosition(getAdapterPosition());
                // The copy keeps the added "type" key out of the adapter's own map.
                HashMap<String, Object> groupMap = new HashMap<>(items.get(getAdapterPosition()));
                // Tab 1 is the wishlist ("registry"); any other tab is "shopping".
                groupMap.put("type", fragment.tabs.getSelectedTabPosition() == 1 ? "registry" : "shopping");
                context.startActivity(new Intent(context, GroupCollection.class).putExtra("groupMap", groupMap));
            });
        }
    }
}
