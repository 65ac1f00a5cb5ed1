/*
 * Lists the user's saved shopping or registry items as cards, followed by rows without an "id"
 * that show only a share button. getItemViewType sorts each map by whether it has an "id",
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills cards with image,
 * title, description, price and purchase state. The context must be a MyCollection activity:
 * binding and the click handlers cast it to read its type ("shopping" or "registry"), its price
 * formatting and its analytics. Tapping a card opens its detail screen, the purchase button opens
 * the store link, and the share button either opens the Share screen or offers invites or a plain
 * text list of links.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.planner.organizer.Administration.Passwords;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag passed to Logger.
     */
    String tag = "MyCollectionAdapter";
    /**
     * Null means zero rows. getItemViewType and binding index into it directly, so it must hold
     * every position RecyclerView asks for.
     */
    private List<Map<String, Object>> items = null;
    CommonUtils helper = new CommonUtils();
    Context context;

    // data is passed into the constructor
    public MyCollectionAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        int itemsSize = 0;
        if(items != null) itemsSize = items.size();
        return itemsSize;
    }

    /**
     * Type 1 is an item card and type 2 a share row. onCreateViewHolder and onBindViewHolder rely
     * on these same two numbers, so adding a type means updating all three methods. Example: a map
     * whose "id" is "x" gives 1, and a map with no "id" key or a null value gives 2.
     */
    @Override
    public int getItemViewType(int position) {
        //Items with an id use the item layout, all others the share layout
        int viewType;
        if(items.get(position).get("id") != null) {
            viewType = 1;
        }
        else {
            viewType = 2;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type decides the cast, so it must match what onCreateViewHolder built for
        // that type.
        if (holder.getItemViewType() == 1) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            //Picasso
            Picasso.get().cancelRequest(itemViewHolder.image);
            // A recycled card may still have a load pending for its previous item, and cancelling
            // it first stops that image from landing on this card. The small image is preferred
            // and the full image is the fallback. With neither, the old picture is cleared so the
            // card does not show another item's image.
            if (items.get(position).get("imageSmall") != null && items.get(position).get("imageSmall").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("imageSmall").toString()).into(itemViewHolder.image);
            }
            else if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("image").toString()).into(itemViewHolder.image);
            }
            else {
                itemViewHolder.image.setImageDrawable(null);
            }

            itemViewHolder.titleView.setText(helper.capitalize(helper.getLocalizedText(items.get(position).get("title"), context)));
            // The stored text marks line breaks with " <n> ", spaces included, and each one
            // becomes a real newline.
            itemViewHolder.descriptionView.setText(helper.getLocalizedText(items.get(position).get("description"), context).replace(" <n> ", "\n"));
            // These defaults undo the greyed purchased look and the visible buttons that a
            // recycled card may carry from an earlier item; the branches below then apply this
            // item's state.
            itemViewHolder.image.setAlpha(1f);
            itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.darkText));
            itemViewHolder.purchasedButton.setVisibility(View.GONE);
            itemViewHolder.purchaseButton.setVisibility(View.GONE);

            // Any non-null price shows the price block. The amount comes from the activity's
            // getPrice applied to the whole map, formatted with its priceFormat and prefixed by
            // its currency symbol.
            if (items.get(position).get("price") != null) {
                itemViewHolder.fromView.setVisibility(View.VISIBLE);
                itemViewHolder.priceView.setText(((MyCollection) context).currencySymbol + ((MyCollection) context).priceFormat.format(((MyCollection) context).getPrice(items.get(position))));
                itemViewHolder.priceView.setVisibility(View.VISIBLE);
                itemViewHolder.priceLayout.setVisibility(View.VISIBLE);
            }
            else {
                itemViewHolder.priceLayout.setVisibility(View.GONE);
            }

            // Only shopping lists get a purchase button; registry cards keep both buttons hidden.
            if (((MyCollection)context).type.equals("shopping")) itemViewHolder.purchaseButton.setVisibility(View.VISIBLE);
            // Here purchased means the exact text "purchased", not a boolean. A purchased shopping
            // card shows the purchased badge instead of the purchase button, with the image at 70%
            // opacity and a light grey title.
            if (((MyCollection)context).type.equals("shopping") && items.get(position).get("purchased") != null && items.get(position).get("purchased").toString().equals("purchased")) {
                itemViewHolder.purchasedButton.setVisibility(View.VISIBLE);
                itemViewHolder.image.setAlpha(0.7f);
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.lightGray));
                itemViewHolder.purchaseButton.setVisibility(View.GONE);
            }

            //Style
            helper.setFont(itemViewHolder.titleView, "regular", context);
            helper.setFont(itemViewHolder.fromView, "regular", context);
            helper.setFont(itemViewHolder.priceView, "regular", context);
            helper.setFont(itemViewHolder.descriptionView, "regular", context);
            helper.setFont(itemViewHolder.purchaseButton, "demi", context);
            helper.styleRoundedButton(itemViewHolder.purchaseButton, 15);
        }
        else {
            // Share rows carry no data, so binding only styles the button.
            ShareViewHolder shareViewHolder = (ShareViewHolder) holder;
            helper.styleRoundedButton(shareViewHolder.shareButton, 15);
            helper.setFont(shareViewHolder.shareButton, "demi", context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Any type other than 1 gets the share layout, matching the fallback of 2 in
        // getItemViewType.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item_my_collection, parent, false);
            holder = new MyCollectionAdapter.ItemViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_item_my_collection_share, parent, false);
            holder = new MyCollectionAdapter.ShareViewHolder(view);
        }
        return holder;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout cardLayout;
        ImageView image;
        ImageButton purchasedButton;
        TextView titleView;
        RelativeLayout priceLayout;
        TextView fromView;
        TextView priceView;
        TextView descriptionView;
        Button purchaseButton;

        public ItemViewHolder(View itemView) {
            super(itemView);

            //Setting up OnClickListener
            cardLayout = itemView.findViewById(R.id.view);
            // A tap is ignored while the row has no adapter position, for example during removal.
            // The map is copied before "type" is added, so the list entry itself stays unchanged,
            // and the copy goes to ItemView as "itemMap" with isFavourite true. The cast requires
            // each stored map to be a HashMap.
            cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(context, ItemView.class);
                    HashMap<String, Object> itemHashmap = new HashMap<String, Object>((HashMap<String, Object>)items.get(getAdapterPosition()));
                    itemHashmap.put("type", ((MyCollection)context).type);
                    intent.putExtra("itemMap", itemHashmap);
                    intent.putExtra("isFavourite", true);
                    context.startActivity(intent);
                }
            });
            image = itemView.findViewById(R.id.imageView);
            purchasedButton = itemView.findViewById(R.id.purchasedButton);
            titleView = itemView.findViewById(R.id.title);
            priceLayout = itemView.findViewById(R.id.priceLayout);
            fromView = itemView.findViewById(R.id.fromTitle);
            priceView = itemView.findViewById(R.id.priceTitle);
            descriptionView = itemView.findViewById(R.id.description);
            purchaseButton = itemView.findViewById(R.id.purchaseButton);

            //Setting up onClickListener
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped item must have a non-null "url", because its text is read without
                    // a null check. A link containing "amazon." or "amzn." that also has a
                    // non-empty "shortUrl" gets a two-option sheet; any other link opens straight
                    // in a viewer.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        if ((items.get(getAdapterPosition()).get("url").toString().contains("amazon.") || items.get(getAdapterPosition()).get("url").toString().contains("amzn.")) && items.get(getAdapterPosition()).get("shortUrl") != null && items.get(getAdapterPosition()).get("shortUrl").toString().length() > 0) {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(context.getResources().getString(R.string.Amazon_app));
                            list.add(context.getResources().getString(R.string.Website));

                            final com.khoiron.actionsheets.ActionSheet dialog = new com.khoiron.actionsheets.ActionSheet((MyCollection)context, list);
                            dialog.setTitle(context.getResources().getString(R.string.Go_to_store) + "\n\n" + context.getResources().getString(R.string.Choose_where_to_open_the_item))
                                    .setCancelTitle(context.getResources().getString(R.string.Cancel))
                                    .setColorTitle(Color.argb(255, 170, 170, 170))
                                    .setColorTitleCancel(Color.argb(255, 21, 125, 249))
                                    .setColorData(Color.argb(255, 21, 125, 249))
                                    .setFontTitle(R.font.regular)
                                    .setFontData(R.font.regular)
                                    .setFontCancelTitle(R.font.demi)
                                    .create(new com.khoiron.actionsheets.callback.ActionSheetCallBack() {
                                        @Override
                                        public void data(String label, int position) {
                                            // Option 0 (Amazon_app) opens "url" and option 1
                                            // (Website) opens "shortUrl". The position is read
                                            // again when the option is chosen, not when the sheet
                                            // was built.
                                            Logger.debug(tag, "position:" + position);
                                            switch (position) {
                                                case 0:
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(items.get(getAdapterPosition()).get("url").toString()));
                                                    context.startActivity(intent);
                                                    break;
                                                case 1:
                                                    intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(items.get(getAdapterPosition()).get("shortUrl").toString()));
                                                    context.startActivity(intent);
                                                    break;
                                            }
                                        }
                                    });
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(items.get(getAdapterPosition()).get("url").toString()));
                            context.startActivity(intent);
                        }
                        // The event name is built from the list type, for example
                        // "shopping_shop_my_collection". It is logged once per tap, either when
                        // the sheet appears or when the link opens, not when a sheet option is
                        // chosen.
                        helper.logAnalyticsEvent(((MyCollection)context).type + "_shop_my_collection", ((MyCollection)context).analytics, context);
                    }
                }
            });
        }
    }

    public class ShareViewHolder extends RecyclerView.ViewHolder {
        Button shareButton;

        public ShareViewHolder(View itemView) {
            super(itemView);
            shareButton = itemView.findViewById(R.id.shareButton);
            // Registry lists go straight to the Share screen. Shopping lists get a sheet whose
            // Invite option opens Passwords and whose second option shares the links as text.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Share
                    if (((MyCollection)context).type.equals("registry")) {
                        Intent intent = new Intent(context, Share.class);
                        context.startActivity(intent);
                    }
                    else {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(context.getString(R.string.Invite));
                        list.add(context.getResources().getString(R.string.Share_the_links));

                        final com.khoiron.actionsheets.ActionSheet dialog = new com.khoiron.actionsheets.ActionSheet(context, list);
                        dialog.setTitle(context.getString(R.string.Share) + "\n\n" + context.getResources().getString(R.string.Choose_how_you_want_to_share_the_shopping_list__You_can_invite_other_users_to_your_profile_or_share_the_links_))
                                .setCancelTitle(context.getString(R.string.Cancel))
                                .setColorTitle(Color.argb(255, 170, 170, 170))
                                .setColorTitleCancel(Color.argb(255, 21, 125, 249))
                                .setColorData(Color.argb(255, 21, 125, 249))
                                .setFontTitle(R.font.regular)
                                .setFontData(R.font.regular)
                                .setFontCancelTitle(R.font.demi)
                                .create(new com.khoiron.actionsheets.callback.ActionSheetCallBack() {
                                    @Override
                                    public void data(String label, int position) {
                                        switch (position) {
                                            case 0:
                                                Intent intent = new Intent(context, Passwords.class);
                                                context.startActivity(intent);
                                                break;
                                            case 1:
                                                // The text starts with the upper-cased Shopping_list
                                                // heading. For each item with an "id" it adds a
                                                // blank line, the localized title and ": url" when a
                                                // url exists, and share rows are skipped. Example:
                                                // item A with url u, item B without a url, then a
                                                // share row, give the heading + "\n\nA: u\n\nB".
                                                String body = context.getString(R.string.Shopping_list).toUpperCase();
                                                for (int i = 0; i < items.size(); i++) {
                                                    if (items.get(i).get("id") != null) {
                                                        body = body + "\n\n" + helper.getLocalizedText((items.get(i)).get("title"), context);
                                                        if (items.get(i).get("url") != null) {
                                                            body = body + ": " + items.get(i).get("url").toString();
                                                        }
                                                    }
                                                }
                                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                                sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
                                                sharingIntent.setType("text/plain");
                                                // The chooser has an empty title. The analytics
                                                // calls that follow record that this user has shared
                                                // the list.
                                                context.startActivity(Intent.createChooser(sharingIntent, ""));

                                                ((MyCollection)context).analytics.logEvent("Shopping_shared", null);
                                                ((MyCollection)context).analytics.setUserProperty("shopping_shared", "Yes");

                                                break;
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }

    // method for updating the data list
    public void setItems(List<Map<String, Object>> items) {
        // Replaces the list and rebinds every row; getItemViewType sorts the new data into cards
        // and share rows again.
        this.items = items;
        notifyDataSetChanged();
    }
}
