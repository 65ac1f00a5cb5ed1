/*
 * Binds a list of item maps into price cards for a RecyclerView. The context is cast to Article
 * for shared state: relatedInitialIds and relatedEventIds, ratio, popularChoice, colorParameters
 * and price formatting. Each card shows a popular or sale tag, an image, an optional price, up to
 * five colour swatches, a title, and a heart that is filled when the item's id is in
 * relatedInitialIds. Tapping a card opens ItemView with a copy of the item, and tapping the heart
 * goes to FavouriteClickListener. setItems swaps the list and redraws every row.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Shopping.ItemView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Can be null, and getItemCount then reports 0. Each map is read by keys such as id, title,
     * price, colors, image, imageSmall, offer and 0-favourites.
     */
    List<Map<String, Object>> items=null;
    /**
     * The favourite listeners use this tag when they log errors.
     */
    String tag="GroupCollectionAdapter";

    /**
     * Must be an Article; every Article cast here and in the listeners would otherwise throw
     * ClassCastException.
     */
    Context context;

    CommonUtils helper=new CommonUtils();

    /**
     * Listeners are attached once per holder, not per bind, so each one reads getAdapterPosition
     * when it fires.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        FrameLayout imageFrame;
        CardView tagCard;
        ImageButton tagButton;
        TextView fromLabel;
        TextView priceLabel;
        ImageView image;
        ImageButton favouriteButton;
        TextView titleLabel;
        LinearLayout colorsLayout;
        CardView color1Card;
        CardView color2Card;
        CardView color3Card;
        CardView color4Card;
        CardView color5Card;
        TextView colorCountLabel;

        public GroupViewHolder(View itemView) {
            super(itemView);

            container=itemView.findViewById(R.id.view);
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    helper.forceGarbageCollection();

                    Intent intent=new Intent(context, ItemView.class);
                    // Copying keeps the extras added below out of the adapter's own map. The cast
                    // requires a HashMap.
                    HashMap<String, Object> itemWrapperMap=new HashMap<String, Object>((HashMap<String, Object>) items.get(getAdapterPosition()));
                    ((Article)context).sendItemAction(itemWrapperMap.get("id").toString(), "view");
                    itemWrapperMap.put("type", ((Article)context).relatedData.get("type").toString());
                    itemWrapperMap.put("ratio", ((Article)context).ratio);
                    // Starts as false and is overwritten only when the item is already a
                    // favourite.
                    intent.putExtra("isFavourite", false);

                    if(((Article)context).relatedInitialIds!=null) {
                        if(((Article)context).relatedInitialIds.contains(items.get(getAdapterPosition()).get("id").toString())) {
                            // The event document id replaces "id" and the catalog id moves to
                            // initialId. For example, with relatedInitialIds ["x","abc"] and
                            // relatedEventIds ["e1","e2"], item "abc" is sent with id "e2" and
                            // initialId "abc".
                            int positionInArray = ((Article)context).relatedInitialIds.indexOf(items.get(getAdapterPosition()).get("id").toString());
                            itemWrapperMap.put("initialId",itemWrapperMap.get("id").toString());
                            itemWrapperMap.put("id",((Article)context).relatedEventIds.get(positionInArray));
                            intent.putExtra("isFavourite", true);
                        }
                    }
                    // A HashMap passes as a Serializable extra, so every value in it must also be
                    // serializable.
                    intent.putExtra("itemMap", itemWrapperMap);
                    context.startActivity(intent);
                    // The analytics event name is the type followed by "_view".
                    helper.logAnalyticsOpen(((Article)context).relatedData.get("type").toString()+"_view", ((Article)context).analytics, context);
                }
            });

            imageFrame=itemView.findViewById(R.id.frameLayout);
            tagCard=itemView.findViewById(R.id.tagCardView);
            tagButton=itemView.findViewById(R.id.tagImageButton);
            fromLabel=itemView.findViewById(R.id.fromTitle);
            priceLabel=itemView.findViewById(R.id.priceTitle);
            image=itemView.findViewById(R.id.imageView);
            favouriteButton=itemView.findViewById(R.id.favouriteButton);
            // The listener gets both this holder and the outer adapter, so it can read the click
            // position and the shared data.
            favouriteButton.setOnClickListener(new FavouriteClickListener(this, GroupCollectionAdapter.this));
            titleLabel=itemView.findViewById(R.id.title);
            colorsLayout=itemView.findViewById(R.id.colorsLayout);
            color1Card=itemView.findViewById(R.id.color1);
            color2Card=itemView.findViewById(R.id.color2);
            color3Card=itemView.findViewById(R.id.color3);
            color4Card=itemView.findViewById(R.id.color4);
            color5Card=itemView.findViewById(R.id.color5);
            colorCountLabel=itemView.findViewById(R.id.colorTitle);
        }
    }

    public GroupCollectionAdapter(Context context, List<Map<String, Object>> items)
    {
        this.context=context;
        this.items=items;
    }

    @Override
    public int getItemCount() {
        if(items!=null)
            return items.size();
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, which only creates GroupViewHolder, so this
        // cast matches.
        GroupViewHolder h=(GroupViewHolder) holder;

        // A recycled view may still have a pending load for an earlier item. Cancelling it stops
        // an old image from landing on this row.
        Picasso.get().cancelRequest(h.image);

        // Hidden first, so a recycled card shows a tag only if this item earns one.
        h.tagCard.setVisibility(View.INVISIBLE);

        if(items.get(position).get("0-favourites")!=null)
        {
            // The popular tag wins over sale. For example, with popularChoice 10, an item with 12
            // favourites and offer true shows only the popular tag. parseInt throws
            // NumberFormatException if the stored value is not integer text.
            if(Integer.parseInt(items.get(position).get("0-favourites").toString())>=((Article)context).popularChoice) {
                h.tagButton.setImageDrawable(context.getResources().getDrawable(R.drawable.popular));
                h.tagButton.setColorFilter(context.getResources().getColor(R.color.orangeColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
                h.tagCard.setVisibility(View.VISIBLE);
            }
            else
            {
                if(items.get(position).get("offer")!=null) {
                    // parseBoolean is true only for the text "true" in any case, so any other
                    // value shows no sale tag.
                    if (Boolean.parseBoolean(items.get(position).get("offer").toString()) == true) {
                        h.tagButton.setImageDrawable(context.getResources().getDrawable(R.drawable.sale));
                        h.tagButton.setColorFilter(context.getResources().getColor(R.color.redHeart), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        h.tagCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
        {
            // Without a favourites count, only the offer flag can show a tag.
            if(items.get(position).get("offer")!=null) {
                if (Boolean.parseBoolean(items.get(position).get("offer").toString()) == true) {
                    h.tagButton.setImageDrawable(context.getResources().getDrawable(R.drawable.sale));
                    h.tagButton.setColorFilter(context.getResources().getColor(R.color.redHeart), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    h.tagCard.setVisibility(View.VISIBLE);
                }
            }
        }

        // imageSmall is preferred and image is the fallback. An empty string counts as missing,
        // and when both are missing nothing is loaded.
        if(items.get(position).get("imageSmall")!=null&&items.get(position).get("imageSmall").toString().length()>0)
            Picasso.get().load(items.get(position).get("imageSmall").toString()).into(h.image);
        else if(items.get(position).get("image")!=null&&items.get(position).get("image").toString().length()>0)
            Picasso.get().load(items.get(position).get("image").toString()).into(h.image);

        if(((Article)context).ratio!=1)
        {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) h.imageFrame.getLayoutParams();
            // "H,1:<ratio>" makes the height follow the width. For example, ratio 1.5 and a width
            // of 200px give a height of 300px. A ratio of 1 keeps the layout's own constraint.
            params.dimensionRatio = "H," + "1:" + ((Article)context).ratio;
            h.imageFrame.setLayoutParams(params);
        }

        if(items.get(position).get("price")!=null)
        {
            h.fromLabel.setVisibility(View.VISIBLE);
            // The price field only decides visibility; the shown amount is calculatePrice(item),
            // formatted and prefixed with currencySymbol.
            h.priceLabel.setText(((Article)context).currencySymbol+((Article)context).numberFormat.format(((Article)context).calculatePrice(items.get(position))));
            h.priceLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            h.fromLabel.setVisibility(View.GONE);
            h.priceLabel.setVisibility(View.GONE);
        }

        if(items.get(position).get("colors")!=null)
        {
            List<String> colorsArray=new ArrayList<String>();
            colorsArray.addAll((List<String>) items.get(position).get("colors"));

            // A single colour is treated like none, and the whole row is hidden.
            if(colorsArray.size()>1) {
                h.colorsLayout.setVisibility(View.VISIBLE);

                final int maxColors = 5;
                // Every swatch and the count start hidden, so a recycled card shows only this
                // item's colours.
                h.color1Card.setVisibility(View.GONE);
                h.color2Card.setVisibility(View.GONE);
                h.color3Card.setVisibility(View.GONE);
                h.color4Card.setVisibility(View.GONE);
                h.color5Card.setVisibility(View.GONE);
                h.colorCountLabel.setVisibility(View.GONE);

                for(int c=0; c<colorsArray.size(); c++)
                {
                    // Past the fifth colour the loop stops and shows how many remain; for example,
                    // 8 colours give five swatches and "+3".
                    if(c>=maxColors)
                    {
                        h.colorCountLabel.setText("+"+(colorsArray.size()-maxColors));
                        h.colorCountLabel.setVisibility(View.VISIBLE);
                        break;
                    }

                    // Looks up color1 to color5 by resource name, the same views held in
                    // color1Card to color5Card.
                    int resourceId=((Article) context).resources.getIdentifier("color" + (c + 1), "id", context.getPackageName());
                    CardView colorCard=(CardView) h.itemView.findViewById(resourceId);

                    Map<String, String> color=((Article)context).colorParameters.get(colorsArray.get(c));
                    // A colour name missing from colorParameters leaves its swatch hidden. Fewer
                    // than five swatches can then show, while "+N" still counts from the list
                    // size.
                    if(color!=null) {
                        // The stored value is hex without '#'. parseColor throws
                        // IllegalArgumentException on text it cannot read.
                        colorCard.setCardBackgroundColor(Color.parseColor("#"+color.get("color").toString()));
                        colorCard.setVisibility(View.VISIBLE);
                        if(color.get("color").toString().equals("ffffff"))
                        {
                            // A white swatch gets a white rounded background with a 1dp light gray
                            // stroke so it stays visible on the card. The 15dp radius is scaled by
                            // density; for example, density 2 gives 30px.
                            GradientDrawable background=new GradientDrawable();
                            background.setColor(context.getResources().getColor(R.color.white));
                            float borderRadius=15;
                            final float scale=Resources.getSystem().getDisplayMetrics().density;
                            float borderRadiusPx=borderRadius*scale;
                            background.setCornerRadius(borderRadiusPx);
                            background.setStroke((int)(1*Resources.getSystem().getDisplayMetrics().density), context.getResources().getColor(R.color.lightGray));
                            // The card's own background is kept in its tag, to come back when the
                            // cell is recycled for another colour.
                            if(colorCard.getTag()==null) colorCard.setTag(colorCard.getBackground());
                            colorCard.setBackground(background);
                        }
                        else if(colorCard.getTag()!=null)
                            colorCard.setBackground((Drawable) colorCard.getTag());
                    }
                }
            }
            else
            {
                h.colorsLayout.setVisibility(View.GONE);
                h.colorCountLabel.setVisibility(View.GONE);
            }
        }
        else
        {
            h.colorsLayout.setVisibility(View.GONE);
            h.colorCountLabel.setVisibility(View.GONE);
        }

        h.titleLabel.setText(helper.capitalize(helper.getLocalizedText(items.get(position).get("title"), context)));

        // Alpha and text colour are set to fixed values on every bind, so a recycled card never
        // keeps values changed elsewhere.
        h.image.setAlpha(1f);

        h.titleLabel.setTextColor(context.getResources().getColor(R.color.darkText));

        // Visibility depends on the user through the helper. The icon is reset to the plain heart
        // before the favourite check, so recycled cards don't keep a filled heart.
        helper.setImageButtonVisibilityByUser(h.favouriteButton, context);
        h.favouriteButton.setImageResource(R.drawable.heart);
        if(((Article)context).relatedInitialIds!=null) {
            // A missing id leaves the plain heart and skips the toString call that would throw.
            if(items.get(position).get("id")!=null&&((Article)context).relatedInitialIds.contains(items.get(position).get("id").toString())) {
                h.favouriteButton.setImageResource(R.drawable.heartfilled);
            }
        }

        helper.setFont(h.fromLabel, "regular", context);
        helper.setFont(h.priceLabel, "regular", context);
        helper.setFont(h.titleLabel, "demi", context);
        helper.setFont(h.colorCountLabel, "regular", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item is inflated with the parent for layout params but not attached, since
        // RecyclerView attaches it itself.
        View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.group_collection_item_price, parent, false);
        return new GroupViewHolder(view);
    }

    public void setItems(List<Map<String, Object>> items)
    {
        // The new list replaces the old reference, and notifyDataSetChanged rebinds every row.
        // Passing null shows an empty list.
        this.items=items;
        notifyDataSetChanged();
    }
}
