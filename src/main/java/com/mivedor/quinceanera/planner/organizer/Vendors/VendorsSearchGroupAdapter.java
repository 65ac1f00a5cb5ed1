/*
 * Shows the vendor categories as RecyclerView cards, each with a Picasso-loaded image and a title.
 * The title is opaque for the activity's selectedCategoryId and dimmed for the others. Tapping a
 * card tells the VendorsSearch activity which group was picked, stores its categoryId as the
 * selection, redraws all cards so the highlight moves, and then asks the activity to refresh the
 * vendors. While loading, image targets are held in the activity's imageTargets. The context must
 * be a VendorsSearch.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class VendorsSearchGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<HashMap<String, Object>> items;
    Context context;
    String tag ="VendorsSearchGroupAdapter";
    CommonUtils utils = new CommonUtils();

    public VendorsSearchGroupAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context=context;
        this.items =list;
    }
    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }
    @Override
    public int getItemViewType(int position) {
        // All items share the single group layout, so onCreateViewHolder does not look at the
        // type.
        return 1;
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final GroupViewHolder holder = (GroupViewHolder) viewHolder;
        // Picasso keeps a Target only weakly. The add to imageTargets below keeps this one alive
        // until a callback removes it.
        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
            @Override
            @SuppressWarnings("deprecation")
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                holder.imageView.setImageDrawable(drawable);
                if (((VendorsSearch) context).imageTargets != null) {
                    (((VendorsSearch) context).imageTargets).remove(this);
                }
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable drawable) {
                // Falls back to the emptymainimage drawable looked up by name. An OutOfMemoryError
                // while loading it is logged, and the view keeps what it had.
                int identifier = context.getResources().getIdentifier("emptymainimage", "drawable", context.getPackageName());
                try {
                    @SuppressWarnings("deprecation") Drawable placeholder = context.getResources().getDrawable(identifier);
                    holder.imageView.setImageDrawable(placeholder);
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
        // With no image value, the target is removed at once, because Picasso is never asked to
        // call it.
        if (this.items.get(position).get("image") != null && this.items.get(position).get("image").toString().length() > 0) {
            Picasso.get().load(this.items.get(position).get("image").toString()).into(target);
        } else if (((VendorsSearch) context).imageTargets != null) {
            (((VendorsSearch) context).imageTargets).remove(target);
        }
        // The selected category is shown fully opaque, the others dimmed
        holder.titleView.setAlpha(0.5F);
        // equals is called on selectedCategoryId, so it must be non-null here. A map whose
        // categoryId is missing never matches and stays dimmed.
        if (((VendorsSearch) context).selectedCategoryId.equals(this.items.get(position).get("categoryId"))) {
            holder.titleView.setAlpha(1.0F);
        }
        // A title containing a space may wrap onto two lines, and a one-word title is held to one
        // line. For example, "Photo Booth" gets 2 and "Catering" gets 1.
        if (utils.getLocalizedText(this.items.get(position).get("title"), context).contains(" ")) {
            holder.titleView.setMaxLines(2);
        } else {
            holder.titleView.setMaxLines(1);
        }
        holder.titleView.setText(utils.getLocalizedText(this.items.get(position).get("title"), context));
        utils.setFont(holder.titleView, "demi", context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vendors_search_group_item, viewGroup, false);
        return new GroupViewHolder(inflate);
    }
    /**
     * Swaps in the new list and rebinds every card.
     */
    public void updateItems(List<HashMap<String, Object>> list)
    {
        this.items = list;
        notifyDataSetChanged();
    }

    /**
     * Holds one category card's views. Its click listener is set once and reads the position at
     * tap time.
     */
    @SuppressLint("NonConstantResourceId")
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView;
        TextView titleView;
        public GroupViewHolder(View view) {
            super(view);

            this.cardView = view.findViewById(R.id.cardView);
            this.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is skipped, so the list is never indexed with it.
                    int position = GroupViewHolder.this.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ((VendorsSearch) context).selectGroup(position);
                        ((VendorsSearch) context).selectedCategoryId = items.get(GroupViewHolder.this.getAdapterPosition()).get("categoryId").toString();
                        // Redraws every card, not just the two whose highlight changed.
                        notifyDataSetChanged();
                        ((VendorsSearch) context).refreshVendors();
                    }
                }
            });
            this.imageView = (ImageView) view.findViewById(R.id.imageView);
            this.titleView = (TextView) view.findViewById(R.id.title);
        }
    }
}
