/*
 * Binds a list of vendor maps to a RecyclerView. An item with a categoryId becomes a vendor card,
 * and any other item becomes an apology card. A vendor card loads its image with Picasso into a
 * Target kept in the activity's imageTargets until it loads or fails, shows a filled heart when
 * the vendor id is in favouriteVendorIds, and opens VendorView on tap. The context must be a
 * VendorsSearch, because the binding and click code casts it to reach favourites, analytics and
 * tracking. Heart taps go to FavouriteClickListener, which reads items, context, utils and tag
 * from this adapter.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;

public class VendorsSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemCount returns 0 for a null list, so no row is bound while items is null.
     */
    List<HashMap<String, Object>> items = null;
    Context context;
    String tag ="VendorsSearchAdapter";
    CommonUtils utils = new CommonUtils();

    public VendorsSearchAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context=context;
        this.items=items;
    }
    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }
    // 1: vendor item, 2: message shown when the category has no vendors
    @Override
    public int getItemViewType(int position) {
        // A map that lacks categoryId, or holds null there, becomes the empty-category card.
        if (this.items.get(position).get("categoryId") != null) {
            return 1;
        }
        return 2;
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // A new Target is made on each bind. Picasso keeps only a weak reference to a Target,
            // so the activity's imageTargets list keeps it reachable until a callback removes it.
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
                @Override
                @SuppressWarnings("deprecation")
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    itemHolder.imageView.setImageDrawable(drawable);
                    // Removing itself once done lets the target be collected.
                    if (((VendorsSearch) context).imageTargets != null) {
                        (((VendorsSearch) context).imageTargets).remove(this);
                    }
                }
                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    // Looks up the emptymainimage drawable by name. If loading it raises an
                    // OutOfMemoryError, the error is logged and the view keeps its previous image.
                    int identifier = context.getResources().getIdentifier("emptymainimage", "drawable", context.getPackageName());
                    try {
                        @SuppressWarnings("deprecation") Drawable placeholder = context.getResources().getDrawable(identifier);
                        itemHolder.imageView.setImageDrawable(placeholder);
                    } catch (OutOfMemoryError error) {
                        Logger.logError(tag, "bitmap failed e:" + error);
                    }
                    if (((VendorsSearch) context).imageTargets != null) {
                        (((VendorsSearch) context).imageTargets).remove(this);
                    }
                }
            };
            // Track the pending target until the image has loaded or failed
            if (((VendorsSearch) context).imageTargets != null) {
                (((VendorsSearch) context).imageTargets).add(target);
            }
            // With a null or empty image value, the view is cleared and the target is dropped at
            // once, because Picasso is never asked to call it.
            if (this.items.get(position).get("image") != null && this.items.get(position).get("image").toString().length() > 0) {
                Picasso.get().load(this.items.get(position).get("image").toString()).into(target);
            } else {
                itemHolder.imageView.setImageDrawable(null);
                if (((VendorsSearch) context).imageTargets != null) {
                    (((VendorsSearch) context).imageTargets).remove(target);
                }
            }
            // The heart is reset to empty before the check because holders are reused. Without the
            // reset, a recycled row could keep a filled heart.
            utils.setImageButtonVisibilityByUser(itemHolder.favouriteButton, context);
            itemHolder.favouriteButton.setImageResource(R.drawable.heart);
            // A null id or a null favouriteVendorIds leaves the heart empty.
            if (((VendorsSearch) context).favouriteVendorIds != null && this.items.get(position).get("id") != null && ((VendorsSearch) context).favouriteVendorIds.contains(this.items.get(position).get("id").toString())) {
                itemHolder.favouriteButton.setImageResource(R.drawable.heartfilled);
            }
            itemHolder.titleView.setText(utils.getLocalizedText(this.items.get(position).get("title"), context));
            // Descriptions mark line breaks with the token " <n> ". For example, "Catering <n>
            // Cakes" is shown on two lines.
            itemHolder.descriptionView.setText(utils.getLocalizedText(this.items.get(position).get("description"), context).replace(" <n> ", "\n"));
            utils.setFont(itemHolder.titleView, "regular", context);
            utils.setFont(itemHolder.descriptionView, "regular", context);
        } else if (holder.getItemViewType() == 2) {
            // Both texts come from string resources, so the item's map is not read for this card.
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            emptyHolder.titleView.setText(context.getString(R.string.We_are_very_sorry__));
            emptyHolder.descriptionView.setText(context.getString(R.string.Unfortunately__we_need_more_time_to_add_vendors_from_this_category_for_your_city__Share_the_app_with_your_friends__because_the_more_requests_we_get_from_your_city__the_sooner_we_will_add_vendors_));
            utils.setFont(emptyHolder.emojiView, "regular", context);
            utils.setFont(emptyHolder.titleView, "regular", context);
            utils.setFont(emptyHolder.descriptionView, "regular", context);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View inflate;
        // Any type other than 1 gets the empty layout, which matches getItemViewType returning
        // only 1 or 2.
        if (i != 1) {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vendors_search_item_empty, viewGroup, false);
            return new EmptyViewHolder(inflate);
        }
        inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vendors_search_item, viewGroup, false);
        return new ItemViewHolder(inflate);
    }
    /**
     * Swaps in the new list and rebinds every row. No diff is computed.
     */
    public void updateItems(List<HashMap<String, Object>> list)
    {
        this.items = list;
        notifyDataSetChanged();
    }
    /**
     * Holds one vendor card's views. Listeners are set once per holder and read the row through
     * getAdapterPosition when tapped.
     */
    @SuppressLint("NonConstantResourceId")
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        ImageButton favouriteButton;
        TextView titleView;
        TextView descriptionView;
        public ItemViewHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.cardView);
            this.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((VendorsSearch) context).trackVendorAction(items.get(ItemViewHolder.this.getAdapterPosition()).get("id").toString(), "view");
                    Intent intent = new Intent(context, VendorView.class);
                    // The map is copied, so the id rewrite below does not change the entry in
                    // items.
                    HashMap hashMap = new HashMap(items.get(ItemViewHolder.this.getAdapterPosition()));
                    // Defaults to false and is flipped only for a vendor found in
                    // favouriteVendorIds.
                    intent.putExtra("isFavourite", false);
                    // A favourite vendor is opened with its stored document id; the original id is kept as "initialId"
                    if (((VendorsSearch) context).favouriteVendorIds != null && ((VendorsSearch) context).favouriteVendorIds.contains(items.get(ItemViewHolder.this.getAdapterPosition()).get("id").toString())) {
                        intent.putExtra("isFavourite", true);
                        // Both lists share positions. For example, a favourite id "v7" at index 2
                        // opens with favouriteDocumentIds.get(2) as its id and "v7" as initialId.
                        int indexOf = ((VendorsSearch) context).favouriteVendorIds.indexOf(items.get(ItemViewHolder.this.getAdapterPosition()).get("id").toString());
                        hashMap.put("initialId", hashMap.get("id").toString());
                        hashMap.put("id", ((VendorsSearch) context).favouriteDocumentIds.get(indexOf));
                    }
                    // HashMap is Serializable, so the copied map can travel as an intent extra.
                    intent.putExtra("vendorMap", hashMap);
                    context.startActivity(intent);
                    ((VendorsSearch) context).analytics.logEvent("vendors_profile", null);
                    // A second event is logged through the utilities under a different name, after
                    // the direct vendors_profile event.
                    utils.logAnalyticsEvent("vendors_profiles", ((VendorsSearch) context).analytics, context);
                }
            });
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.descriptionView = (TextView) view.findViewById(R.id.description);
            this.favouriteButton = view.findViewById(R.id.favouriteButton);
            // One FavouriteClickListener per holder. It is given this holder and this adapter so
            // it can resolve the tapped row later.
            this.favouriteButton.setOnClickListener(new FavouriteClickListener(ItemViewHolder.this, VendorsSearchAdapter.this));
        }
    }
    /**
     * Views of the empty-category card. No click listener is attached here.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView emojiView;
        TextView titleView;
        TextView descriptionView;
        public EmptyViewHolder(View view) {
            super(view);
            this.emojiView = (TextView) view.findViewById(R.id.emojii);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.descriptionView = (TextView) view.findViewById(R.id.description);
        }
    }
}
