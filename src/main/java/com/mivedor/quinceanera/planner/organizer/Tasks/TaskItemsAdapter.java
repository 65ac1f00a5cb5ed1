/*
 * Shows the rows of a `Task` screen in a RecyclerView. Each row is a map whose "type" value picks
 * one of four layouts: category or vendor rows, an add-category button, app or website
 * suggestions, and a link to a related purchase. The `context` must be a `Task`: binding and
 * clicks cast it to read its `loadedImages`, write its `selectedItem` and `selectedFilters`, and
 * call its `resetFilters` and `reloadItems`. `updateItems` swaps in a new list and redraws every
 * row.
 */
package com.mivedor.quinceanera.planner.organizer.Tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.HashMap;
import java.util.List;

public class TaskItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null; the adapter then reports zero rows.
     */
    private List<HashMap<String, Object>> items = null;
    CommonUtils utils = new CommonUtils();

    /**
     * Cast to `Task` in binding and click handlers, so passing any other context fails at the
     * first such use.
     */
    Context context;

    public TaskItemsAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (this.items != null)
            return this.items.size();
        else
            return 0;
    }

    /**
     * Maps "category" and "vendor" to 1, "add" to 2, "app" and "website" to 3, and
     * "referencedShoppingItem" to 4. A missing or unknown type falls back to 2, the add button.
     * For example, "website" gives 3 and "note" gives 2. Only these four values are ever returned.
     */
    @Override
    public int getItemViewType(int position) {

        if (items.get(position).get("type") != null) {

            if (items.get(position).get("type").toString().equals("category") || items.get(position).get("type").toString().equals("vendor"))
                return 1;
            else if (items.get(position).get("type").toString().equals("add"))
                return 2;
            else if (items.get(position).get("type").toString().equals("app") || items.get(position).get("type").toString().equals("website"))
                return 3;
            else if (items.get(position).get("type").toString().equals("referencedShoppingItem"))
                return 4;

        }
        return 2;
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 1) {
            CategoryHolder itemHolder = (CategoryHolder) holder;

            // Vendor rows append their vendor title to the localized title. For example, a title
            // of "Music" with vendor title "DJ" shows "Music - DJ".
            if (items.get(position).get("type").toString().equals("category")) {
                itemHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context));
            } else if (items.get(position).get("type").toString().equals("vendor")) {
                itemHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"), context) + " - " + items.get(position).get("vendorTitle").toString());
            }
            // The stored color has no leading '#'. A value of "ff8800" becomes "#ff8800"; a
            // malformed value makes `parseColor` throw.
            itemHolder.categoryIcon.setBackgroundColor(Color.parseColor("#"+items.get(position).get("color")));
            itemHolder.forward.setVisibility(View.GONE);

            itemHolder.categoryIcon.setImageResource(utils.getDrawableId(items.get(position).get("icon").toString(), context));
            utils.setFont(itemHolder.title, "regular", context);
            // SRC_ATOP paints the icon's visible pixels white over the colored background.
            itemHolder.categoryIcon.setColorFilter(Color.parseColor("#ffffff"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else if (holder.getItemViewType() == 2) {
            AddItemHolder itemHolder = (AddItemHolder) holder;
            // Every add row shows the same label; its item data is not read.
            itemHolder.addButton.setText(R.string.Add_a_category);
            utils.setFont(itemHolder.addButton, "demi", context);
            utils.styleRoundedButton(itemHolder.addButton, 15);
        } else if (holder.getItemViewType() == 3) {
            SuggestionHolder itemHolder = (SuggestionHolder) holder;
            String iconName = items.get(position).get("icon").toString();
            // Passes the `Task`'s `loadedImages` along with the icon name, so the `Task` context
            // is required here too.
            utils.loadImageWithCallback(iconName, "null", itemHolder.icon, ((Task)context).loadedImages, true, context);

            itemHolder.title.setText(utils.getLocalizedText(items.get(position).get("title"),context));
            itemHolder.description.setText(utils.getLocalizedText(items.get(position).get("description"), context));

            utils.setFont(itemHolder.title, "regular", context);
            utils.setFont(itemHolder.description, "regular", context);
        }

        // This row uses no item data: fixed text and a black icon tint.
        if (holder.getItemViewType() == 4) {
            ReferencedItemHolder itemHolder = (ReferencedItemHolder) holder;
            itemHolder.title.setText(R.string.Open_the_related_purchase);
            utils.setFont(itemHolder.title, "demi", context);
            itemHolder.icon.setColorFilter(Color.parseColor("#000000"), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // A value other than 1 to 4 would fall back to the category layout. `getItemViewType`
        // never produces one, so the last branch is not reached through this adapter.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_item, parent, false);
            CategoryHolder cardViewHolder = new CategoryHolder(v);
            return cardViewHolder;
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_item, parent, false);
            AddItemHolder cardViewHolder = new AddItemHolder(v);
            return cardViewHolder;
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.suggestion_item, parent, false);
            SuggestionHolder cardViewHolder = new SuggestionHolder(v);
            return cardViewHolder;
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.referenced_shopping_item, parent, false);
            ReferencedItemHolder cardViewHolder = new ReferencedItemHolder(v);
            return cardViewHolder;
        }

        else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.category_item, parent, false);
            CategoryHolder cardViewHolder = new CategoryHolder(v);
            return cardViewHolder;
        }

    }

    public class CategoryHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView title;
        ImageButton categoryIcon;
        ImageButton forward;

        public CategoryHolder(View view) {
            super(view);

            container = view.findViewById(R.id.view);

            // `getAdapterPosition` is read at click time, so the row's current place in the list
            // is used. Category rows filter by their own id with vendor "none"; vendor rows use
            // their stored `categoryId` plus their own id as vendor. The filters are written
            // before the reset and reload calls so those calls see them. The change is then saved
            // as "categoryChanged" and the hint is hidden.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((Task)context).selectedItem = items.get(getAdapterPosition());

                    if(items.get(getAdapterPosition()).get("type").toString().equals("category")) {
                        ((Task)context).selectedFilters.put("categoryId", items.get(getAdapterPosition()).get("id"));
                        ((Task)context).selectedFilters.put("vendorId","none");

                    } else if (items.get(getAdapterPosition()).get("type").toString().equals("vendor")) {
                        ((Task)context).selectedFilters.put("categoryId", items.get(getAdapterPosition()).get("categoryId"));
                        ((Task)context).selectedFilters.put("vendorId", items.get(getAdapterPosition()).get("id"));
                    }

                    ((Task)context).resetFilters();

                    ((Task)context).reloadItems();
                    ((Task)context).preferences.edit().putInt("categoryChanged", 1).apply();
                    ((Task)context).categoryHint.setVisibility(View.GONE);

                }
            });
            categoryIcon = (ImageButton) view.findViewById(R.id.categoryButton);
            title = view.findViewById(R.id.title);
            forward = view.findViewById(R.id.forward);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }
    }
    public class AddItemHolder extends RecyclerView.ViewHolder {
        Button addButton;

        public AddItemHolder(View view) {
            super(view);

            addButton = (Button) view.findViewById(R.id.addButton);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the categories screen through the shared helper; the adapter's items
                    // are not changed here.
                    utils.presentActivity("Categories","Category", context);

                }
            });
        }
    }
    public class SuggestionHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView title;
        TextView description;
        ImageButton icon;
        ImageButton forward;

        public SuggestionHolder(View view) {
            super(view);
            container = view.findViewById(R.id.view);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // App rows try to launch the package named in "url-scheme-android".
                    // `getLaunchIntentForPackage` returns null when no launchable package matches.
                    // Any exception, such as a missing key, is swallowed and also leaves the
                    // intent null. Either way the Play Store page for the "googleplay" id opens
                    // instead. Website rows open their "url" with ACTION_VIEW.
                    if(items.get(getAdapterPosition()).get("type").toString().equals("app")) {
                        Intent intent = null;
                        PackageManager manager = context.getPackageManager();
                        try {
                            intent = manager.getLaunchIntentForPackage(items.get(getAdapterPosition()).get("url-scheme-android").toString());
                        } catch (Exception e) {

                        }
                        if (intent == null) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + items.get(getAdapterPosition()).get("googleplay"))));
                        } else {
                            context.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(items.get(getAdapterPosition()).get("url").toString()));
                        context.startActivity(intent);
                    }

                }
            });
            icon = (ImageButton) view.findViewById(R.id.iconButton);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            forward = view.findViewById(R.id.forward);
        }
    }
    public class ReferencedItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView title;
        ImageButton icon;
        ImageButton forward;

        public ReferencedItemHolder(View view) {
            super(view);
            container = view.findViewById(R.id.view);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            icon = (ImageButton) view.findViewById(R.id.iconButton);
            title = view.findViewById(R.id.title);
            forward = view.findViewById(R.id.forward);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Replaces the list reference and rebinds every row; passing null shows an empty list.
     */
    public void updateItems(List<HashMap<String, Object>> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
}
