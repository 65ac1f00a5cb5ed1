/*
 * Shows a list of article cards from maps; rows that carry a tagId become article cards, and all
 * others become a form for suggesting new topics. Each card loads imageSmall, or else image,
 * through Picasso into a Target that is kept in the Articles activity's pendingTargets list until
 * it loads or fails. A card shows a filled heart when its id is in the activity's initialIds, and
 * hides its unread label when its id is in readList. Tapping a card records a "view" action, opens
 * Article and marks the card read. The heart adds or deletes a document under
 * events/event{eventNumber}/articles, where initialIds and documentIds are read as parallel lists.
 * The form row posts its text to articles/ideas/list.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;

public class ArticlesAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<HashMap<String, Object>> items = null;
    /**
     * Log tag passed to every Logger call in this adapter.
     */
    String TAG = "ArticlesAdapter";

    Context context;
    CommonUtils helper = new CommonUtils();

    // data is passed into the constructor
    public ArticlesAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;

        // The view type comes from getItemViewType: 1 inflates an article card, and any other
        // value inflates the suggestion form.
        switch (viewType) {
            case 1:
                v = inflater.inflate(R.layout.articles_item, parent, false);
                viewHolder = new ArticleViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.articles_item_poll, parent, false);
                viewHolder = new PollViewHolder(v);
                break;
        }
        return viewHolder;
    }

    // binds the data to the Views in each cell
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Type 1 is an article card and type 2 is the suggestion form; no other types are bound.
        if (holder.getItemViewType() == 1) {
            final ArticleViewHolder articleholder = (ArticleViewHolder) holder;

            // Picasso keeps only a weak reference to a Target, so this one is also added to the
            // activity's pendingTargets list, which holds it until one of its callbacks removes
            // it.
            Target target = new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // The fallback image is looked up by resource name at runtime. An
                    // OutOfMemoryError while loading it is logged, and the image view keeps what
                    // it already showed.
                    int id = context.getResources().getIdentifier("emptymainimage", "drawable", context.getPackageName());
                    try {
                        Drawable drawable = context.getResources().getDrawable(id);
                        articleholder.image.setImageDrawable(drawable);
                    } catch (OutOfMemoryError ex) {
                        Logger.log(TAG, "bitmap failed e:" + ex);
                    }
                    //noinspection ConstantConditions
                    if (((Articles) context).pendingTargets != null) {
                        //noinspection ConstantConditions
                        ((Articles) context).pendingTargets.remove(this);
                    }
                }

                // No placeholder is set while the image loads.
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Wraps the bitmap with the app's resources so it is scaled for the screen
                    // density.
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    articleholder.image.setImageDrawable(drawable);
                    //noinspection ConstantConditions
                    if (((Articles) context).pendingTargets != null) {
                        //noinspection ConstantConditions
                        ((Articles) context).pendingTargets.remove(this);
                    }
                }
            };

            //noinspection ConstantConditions
            if (((Articles) context).pendingTargets != null) {
                //noinspection ConstantConditions
                ((Articles) context).pendingTargets.add(target);
            }

            // imageSmall is preferred over image, and an empty string counts as missing. For
            // example, when imageSmall is "" and image is non-empty, image is loaded.
            if (items.get(position).get("imageSmall") != null && items.get(position).get("imageSmall").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("imageSmall").toString())
                        .into(target);
            } else if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
                Picasso.get().load(items.get(position).get("image").toString())
                        .into(target);
            } else {
                // With no URL, no callback will ever remove the target, so it is dropped from
                // pendingTargets here.
                articleholder.image.setImageDrawable(null);
                ((Articles) context).pendingTargets.remove(target);
            }

            // The helper decides whether the heart shows for the current user. The icon is then
            // reset to the outline heart because recycled holders may still show a filled one.
            helper.setImageButtonVisibilityByUser(articleholder.favouriteButton, context);
            articleholder.favouriteButton.setImageResource(R.drawable.heart);

            //noinspection ConstantConditions
            if (((Articles) context).initialIds != null && items.get(position).get("id") != null && ((Articles) context).initialIds.contains(items.get(position).get("id").toString())) {
                // Filled only when this article's id appears in the activity's initialIds.
                articleholder.favouriteButton.setImageResource(R.drawable.heartfilled);
            }

            if (((Articles) context).readList.contains(items.get(position).get("id").toString())) {
                // INVISIBLE rather than GONE keeps the label's layout space, so the title does not
                // shift between read and unread cards.
                articleholder.unreadTitle.setVisibility(View.INVISIBLE);
            } else {
                articleholder.unreadTitle.setVisibility(View.VISIBLE);
            }

            articleholder.title.setText(helper.getLocalizedText(items.get(position).get("title"), context));
            articleholder.tag.setText(helper.getLocalizedText(items.get(position).get("tagTitle"), context));
            // tagColor is stored without '#', as with the tag chips.
            articleholder.tagBackground.setCardBackgroundColor(Color.parseColor("#" + items.get(position).get("tagColor")));

            helper.setFont(articleholder.unreadTitle, "regular", context);
            helper.setFont(articleholder.title, "recoleta-m", context);
            helper.setFont(articleholder.tag, "regular", context);
        } else if (holder.getItemViewType() == 2) {
            final PollViewHolder pollholder = (PollViewHolder) holder;

            // The form row shows fixed strings and reads nothing from its map.
            pollholder.title.setText(context.getString(R.string.That_s_all_we_have_for_you_now__));
            pollholder.description.setText(context.getString(R.string.Write_to_us__what_else_do_you_want_to_read_about_));
            pollholder.editText.setHint(context.getString(R.string.Topic));

            helper.setFont(pollholder.title, "regular", context);
            helper.setFont(pollholder.description, "regular", context);
            helper.setFont(pollholder.editText, "regular", context);
            helper.setFont(pollholder.sendButton, "demi", context);

            helper.styleRoundedButton(pollholder.sendButton, 15);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any row without a tagId is treated as the suggestion form, whatever other fields it has.
        if (items.get(position).get("tagId") != null) {
            return 1;
        }
        return 2;
    }

    // total number of cells
    @Override
    public int getItemCount() {
        // A null list yields an empty adapter rather than an exception.
        if (items != null) return items.size();
        else return 0;
    }

    public void setItems(List<HashMap<String, Object>> items) {
        this.items = items;
        // Replaces the whole list and rebinds every row.
        notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public class ArticleViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout root;
        ImageView image;
        TextView unreadTitle;
        TextView title;
        TextView tag;
        CardView tagBackground;
        CardView cardView;
        ImageButton favouriteButton;

        public ArticleViewHolder(View itemView) {
            super(itemView);

            // The click is dropped at RecyclerView.NO_POSITION. Otherwise the row
            // records a "view" action and opens Article with a map built from the row.
            root = itemView.findViewById(R.id.view);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        //noinspection ConstantConditions
                        ((Articles) context).recordArticleAction(items.get(getAdapterPosition()).get("id").toString(), "view");

                        // The extras map always carries url, and carries the row id as initialId.
                        // related and action are added only when present, and id only when the
                        // article is a favourite.
                        Intent intent = new Intent(context, Article.class);
                        HashMap<String, Object> articleMap = new HashMap<>();
                        articleMap.put("url", items.get(getAdapterPosition()).get("url"));
                        articleMap.put("initialId", items.get(getAdapterPosition()).get("id"));
                        if (items.get(getAdapterPosition()).get("related") != null) {
                            articleMap.put("related", items.get(getAdapterPosition()).get("related"));
                        }
                        if (items.get(getAdapterPosition()).get("action") != null) {
                            articleMap.put("action", items.get(getAdapterPosition()).get("action"));
                        }
                        //noinspection ConstantConditions
                        if (((Articles) context).initialIds != null && ((Articles) context).initialIds.contains(items.get(getAdapterPosition()).get("id").toString())) {
                            // initialIds and documentIds are read as parallel lists: the position
                            // of the article id in initialIds selects the Firestore document id at
                            // the same position.
                            int index = ((Articles) context).initialIds.indexOf(items.get(getAdapterPosition()).get("id").toString());
                            articleMap.put("id", ((Articles) context).documentIds.get(index));
                        }

                        // HashMap is Serializable, so the map travels as a Serializable extra.
                        intent.putExtra("articleMap", articleMap);
                        context.startActivity(intent);

                        //noinspection ConstantConditions
                        if (!((Articles) context).readList.contains(items.get(getAdapterPosition()).get("id").toString())) {
                            //noinspection ConstantConditions
                            ((Articles) context).readList.add(items.get(getAdapterPosition()).get("id").toString());
                            // The read list is persisted to the profile and only this row is
                            // rebound, which hides its unread label. This runs just once per
                            // article, because of the contains check.
                            helper.putProfileStringList("readList", ((Articles) context).readList, context);
                            notifyItemChanged(getAdapterPosition());
                        }
                    }
                }
            });

            cardView = itemView.findViewById(R.id.cardView);
            image = itemView.findViewById(R.id.imageView);
            unreadTitle = itemView.findViewById(R.id.unreadTitle);
            title = itemView.findViewById(R.id.title);
            tagBackground = itemView.findViewById(R.id.tagBackground);
            tag = itemView.findViewById(R.id.tag);

            favouriteButton = itemView.findViewById(R.id.favouriteButton);
            // If the article is already a favourite, its document is deleted only when userId is
            // 3. Otherwise, a document is added when userId is 2 or 3, and any other userId does
            // nothing. This handler does not itself touch initialIds or the heart icon.
            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                //noinspection ConstantConditions
                if (((Articles) context).initialIds != null && ((Articles) context).initialIds.contains(items.get(getAdapterPosition()).get("id").toString())) {
                        //noinspection ConstantConditions
                        if (((Articles) context).userId == 3) {
                            //noinspection ConstantConditions
                            final int index = ((Articles) context).initialIds.indexOf(items.get(getAdapterPosition()).get("id").toString());
                            // The id is captured now so the success callback, which runs later,
                            // does not depend on getAdapterPosition() after the list may have
                            // changed.
                            final String articleId = items.get(getAdapterPosition()).get("id").toString();
                            //noinspection ConstantConditions
                            ((Articles) context).firestore.collection("events")
                                    .document("event" + ((Articles) context).eventNumber)
                                    .collection("articles")
                                    .document(((Articles) context).documentIds.get(index))
                                    .delete()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        // The "-favourite" action is recorded only after the
                                        // delete has succeeded on the server.
                                        @Override
                                        public void onSuccess(Void result) {
                                            //noinspection ConstantConditions
                                            ((Articles) context).recordArticleAction(articleId, "-favourite");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        // On failure, an error toast is shown and the exception is
                                        // logged; no local state changes.
                                        @Override
                                        public void onFailure(Exception e) {
                                            helper.showErrorToast(context.getString(R.string.An_error_has_occurred), context);
                                            Logger.logException(TAG, "Error deleting document", e);
                                        }
                                    });
                        }
                    } else {
                        //noinspection ConstantConditions
                        if (((Articles) context).userId == 2 || ((Articles) context).userId == 3) {
                            // The new favourite document holds only initialId, and Firestore
                            // generates its document id through add().
                            final HashMap<String, Object> articleMap = new HashMap<>();
                            articleMap.put("initialId", items.get(getAdapterPosition()).get("id"));
                            // Captured before the async call for the same reason: the callback
                            // must not read getAdapterPosition() later.
                            final String articleId = articleMap.get("initialId").toString();
                            //noinspection ConstantConditions
                            ((Articles) context).firestore.collection("events")
                                    .document("event" + ((Articles) context).eventNumber)
                                    .collection("articles")
                                    .add(articleMap)
                                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                        // The "favourite" action is recorded only once the
                                        // document has been written.
                                        @Override
                                        public void onSuccess(DocumentReference result) {
                                            //noinspection ConstantConditions
                                            ((Articles) context).recordArticleAction(articleId, "favourite");
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            // Logs the exception and shows an error toast; nothing
                                            // local is rolled back because nothing was changed.
                                            Logger.logException(TAG, "Error updating document", e);
                                            helper.showErrorToast(context.getString(R.string.An_error_has_occurred), context);
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class PollViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView description;
        EditText editText;
        ProgressBar progressBar;
        Button sendButton;

        public PollViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            editText = itemView.findViewById(R.id.editText);

            sendButton = itemView.findViewById(R.id.sendButton);
            // The keyboard is hidden on every tap. Empty input stops here, with no request and no
            // loading state.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //noinspection ConstantConditions
                    helper.hideKeyboard((Articles) context);
                    if (editText.getText().toString().length() > 0) {
                        // Swaps the button for the progress indicator until one of the callbacks
                        // resets it.
                        helper.setLoading(sendButton, progressBar, 255, 255, 255);

                        // Each suggestion stores the typed subject, the current eventNumber, and a
                        // date field.
                        final HashMap<String, Object> map = new HashMap<>();
                        map.put("subject", editText.getText().toString());
                        //noinspection ConstantConditions
                        map.put("eventNumber", ((Articles) context).eventNumber);
                        // serverTimestamp is a sentinel that Firestore replaces with the server's
                        // time when the document is written.
                        map.put("date", FieldValue.serverTimestamp());

                        //noinspection ConstantConditions
                        ((Articles) context).firestore.collection("articles")
                                .document("ideas")
                                .collection("list")
                                .add(map)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference result) {
                                        // On success, the button is restored, the input is cleared
                                        // and a success toast is shown.
                                        helper.resetLoadingButton(sendButton, progressBar, 255, 255, 255);
                                        editText.setText("");
                                        helper.showSuccessToast(context.getString(R.string.Successfully), context);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // On failure, the button is restored but the typed text is
                                        // kept, so the user can send it again.
                                        Logger.logException(TAG, "Error updating document", e);
                                        helper.resetLoadingButton(sendButton, progressBar, 255, 255, 255);
                                        helper.showErrorToast(context.getString(R.string.An_error_has_occurred), context);
                                    }
                                });
                    }
                }
            });

            // Looked up after the click listener is installed; the listener reads it only when
            // tapped, by which time it is set.
            progressBar = itemView.findViewById(R.id.sendPB);
        }
    }
}
