/*
 * Handles taps on a card's heart button. When the item's id is already in relatedInitialIds and
 * userId is 3, it opens a confirmation action sheet whose choice goes to DeleteConfirmListener.
 * When the id is absent and userId is 2 or 3, it adds a copy of the item to the event's collection
 * for the current type, and AddSuccessListener or AddFailureListener handles the result. The
 * adapter position is read at click time, so a recycled holder always acts on the row it currently
 * shows.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FieldValue;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;

class FavouriteClickListener implements View.OnClickListener {

    final GroupCollectionAdapter.GroupViewHolder holder;
    final GroupCollectionAdapter adapter;

    FavouriteClickListener(GroupCollectionAdapter.GroupViewHolder holder, GroupCollectionAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // A row that is being removed or is not yet laid out reports NO_POSITION, and passing that
        // to items.get would throw.
        if(holder.getAdapterPosition()==RecyclerView.NO_POSITION) return;
        if(((Article)adapter.context).relatedInitialIds!=null&&((Article)adapter.context).relatedInitialIds.contains(adapter.items.get(holder.getAdapterPosition()).get("id").toString())&&holder.getAdapterPosition()!=RecyclerView.NO_POSITION) {
            if(((Article)adapter.context).userId==3) {
                // The index found in relatedInitialIds also selects, in relatedEventIds, the id of
                // the event document to delete.
                final int positionInArray = ((Article)adapter.context).relatedInitialIds.indexOf(adapter.items.get(holder.getAdapterPosition()).get("id").toString());
                ArrayList<String> deleteArray = new ArrayList<String>();
                deleteArray.add(adapter.context.getString(R.string.Delete));

                // The default warning says related tasks and payments go with the item.
                String message=adapter.context.getString(R.string.Delete)+"\n\n"+adapter.context.getString(R.string.When_you_delete_an_item_from_the_shopping_list__all_related_tasks_and_payments_will_be_deleted_)+"\n"+adapter.context.getString(R.string.Are_you_sure_you_want_to_delete_);
                // For the "registry" type, the wishlist question replaces that warning.
                if(((Article)adapter.context).relatedData.get("type").toString().equals("registry"))
                    message=adapter.context.getString(R.string.Delete)+"\n\n"+adapter.context.getString(R.string.Are_you_sure_you_want_to_delete_this_item_from_your_wishlist_);

                final String itemId=adapter.items.get(holder.getAdapterPosition()).get("id").toString();
                final String finalMessage=message;
                new com.khoiron.actionsheets.ActionSheet(adapter.context, deleteArray)
                        .setTitle(finalMessage)
                        .setCancelTitle(adapter.context.getString(R.string.Cancel))
                        .setColorTitle(Color.argb(255, 170, 170, 170))
                        .setColorTitleCancel(Color.argb(255, 21, 125, 249))
                        .setColorData(Color.argb(255, 251, 0, 73))
                        .setFontTitle(R.font.regular)
                        .setFontData(R.font.regular)
                        .setFontCancelTitle(R.font.demi)
                        .create(new DeleteConfirmListener(this, positionInArray, itemId));
            }
        }
        else
        {
            if(((Article)adapter.context).userId==2||((Article)adapter.context).userId==3) {
                // Copying leaves the adapter's map untouched. The cast requires each item to be a
                // HashMap, or it throws ClassCastException.
                HashMap<String, Object> item = new HashMap<String, Object>((HashMap<String, Object>) adapter.items.get(holder.getAdapterPosition()));
                // The catalog id moves to initialId and "id" is removed, so the new document gets
                // its id from Firestore; for example, id "abc" is stored as initialId "abc".
                item.put("initialId",item.get("id"));
                item.remove("id");
                // The server timestamp placeholder is filled by Firestore when the write is
                // applied, not by the device clock.
                item.put("addedDate", FieldValue.serverTimestamp());
                // Only shopping favourites get a purchased field, and it starts as "not".
                if(((Article)adapter.context).relatedData.get("type").toString().equals("shopping"))
                    item.put("purchased", "not");

                final String itemId=item.get("initialId").toString();
                ((Article)adapter.context).firestore.collection("events").document("event" + ((Article)adapter.context).eventNumber)
                        .collection(((Article)adapter.context).relatedData.get("type").toString())
                        .add(item)
                        .addOnSuccessListener(new AddSuccessListener(this, itemId))
                        .addOnFailureListener(new AddFailureListener(this));
            }
        }
    }
}
