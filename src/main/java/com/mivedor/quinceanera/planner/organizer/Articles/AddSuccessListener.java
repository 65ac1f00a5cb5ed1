/*
 * Runs after a favourite document is added to the event's collection. It shows a success toast
 * only the first time for each related type, using a flag in the Article's preferences. It then
 * reports a "favourite" action for the catalog item id.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.mivedor.quinceanera.planner.organizer.R;

class AddSuccessListener implements OnSuccessListener<DocumentReference> {

    final FavouriteClickListener listener;

    final String itemId;

    AddSuccessListener(FavouriteClickListener listener, String itemId) {
        this.listener = listener;
        this.itemId = itemId;
    }

    @Override
    public void onSuccess(DocumentReference documentReference) {
        // The preference key is the type followed by "AddedToFavourite", for example
        // "registryAddedToFavourite"; once it holds 1, later adds skip the toast but still report
        // the action.
        if(((Article)listener.adapter.context).prefs.getInt(((Article)listener.adapter.context).relatedData.get("type").toString()+"AddedToFavourite", 0)!=1) {
            ((Article)listener.adapter.context).prefs.edit().putInt(((Article)listener.adapter.context).relatedData.get("type").toString()+"AddedToFavourite", 1).apply();
            listener.adapter.helper.showSuccessToast(listener.adapter.context.getString(R.string.Successfully), listener.adapter.context);
        }

        ((Article)listener.adapter.context).sendItemAction(itemId, "favourite");
    }
}
