/*
 * Shows registry ideas as rows with a capitalized, localized title and a status button, and lets
 * the user switch an idea's reservation on or off. Each row is a map read by the keys "title",
 * "purchased", "reservation" and "id". Binding only reads the list. A tap writes the flipped
 * "reservation" value to Firestore under the event's registry and leaves the local map as it was,
 * so the row shows the new state only after setItems hands in a fresh list. The context must be a
 * Share activity, because the click handler casts it to reach the database and the event number.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.List;
import java.util.Map;

public class IdeasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    String tag = "IdeasAdapter";
    /**
     * May be null, in which case getItemCount reports zero rows; setItems replaces this reference
     * rather than copying the list.
     */
    private List<Map<String, Object>> items = null;
    CommonUtils helper = new CommonUtils();
    Context context;

    // data is passed into the constructor
    public IdeasAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * A null list yields 0 rows rather than throwing.
     */
    @Override
    public int getItemCount() {
        int itemsSize = 0;
        if(items != null) itemsSize = items.size();
        return itemsSize;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IdeaViewHolder ideaViewHolder = (IdeaViewHolder) holder;
        ideaViewHolder.titleView.setText(helper.capitalize(helper.getLocalizedText(items.get(position).get("title"), context)));

        // Purchased wins over reservation, so a row with both flags true shows Already_purchased
        // in pink. Boolean.parseBoolean on the value's text counts only "true" in any letter case:
        // a Boolean true or the string "TRUE" sets the flag, while "yes" or 1 do not.
        if (items.get(position).get("purchased") != null && Boolean.parseBoolean(items.get(position).get("purchased").toString())) {
            ideaViewHolder.statusButton.setText(R.string.Already_purchased);
            ideaViewHolder.statusButton.setTextColor(context.getResources().getColor(R.color.pinkColor));
        }
        else if (items.get(position).get("reservation") != null && Boolean.parseBoolean(items.get(position).get("reservation").toString())) {
            ideaViewHolder.statusButton.setText(R.string.Enabled);
            ideaViewHolder.statusButton.setTextColor(context.getResources().getColor(R.color.green));
        }
        else {
            ideaViewHolder.statusButton.setText(R.string.Disabled);
            ideaViewHolder.statusButton.setTextColor(context.getResources().getColor(R.color.lightGray));
        }

        //Style
        helper.setFont(ideaViewHolder.titleView, "regular", context);
        helper.setFont(ideaViewHolder.statusButton, "demi", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item, parent, false);
        return new IdeaViewHolder(view);
    }

    public class IdeaViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        Button statusButton;

        public IdeaViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.title);
            statusButton = itemView.findViewById(R.id.statusButton);
            // The listener is set once per holder and reads the position at tap time, so it stays
            // correct after the holder is recycled for another row.
            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Purchased items are locked, so taps on them write nothing.
                    if (items.get(getAdapterPosition()).get("purchased") == null || !Boolean.parseBoolean(items.get(getAdapterPosition()).get("purchased").toString())) {
                        // toggle the reservation flag
                        Boolean newValue = true;
                        // A missing or false reservation becomes true and a true one becomes
                        // false. The document path is events/event<eventNumber>/registry/<id>, so
                        // the item's "id" must be present.
                        if (items.get(getAdapterPosition()).get("reservation") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("reservation").toString()))
                             newValue = false;

                        ((Share)context).firestore.collection("events").document("event" + ((Share)context).eventNumber).collection("registry").document(items.get(getAdapterPosition()).get("id").toString())
                                .update("reservation", newValue)
                                .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                    }
                                })
                                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Only failures are handled, by logging under the tag;
                                        // there is no button text to revert, because the tap never
                                        // changed it.
                                        Logger.error(tag, "Error updating document", e);
                                    }
                                });
                    }
                }
            });
        }
    }

    // method for updating the data list
    public void setItems(List<Map<String, Object>> items) {
        // Swaps the whole list and rebinds every row, so callers must pass the full current data,
        // not only the changes.
        this.items = items;
        notifyDataSetChanged();
    }
}
