/*
 * Runs after a vendor document has been added to the event's vendors. It sets a flag in
 * preferences and shows a success toast the first time, then tracks a "favourite" action for the
 * catalogue vendor id on every success.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.mivedor.quinceanera.planner.organizer.R;

class FavouriteSuccessListener implements OnSuccessListener<DocumentReference> {

    final FavouriteClickListener favouriteClickListener;
    final String vendorId;

    FavouriteSuccessListener(FavouriteClickListener listener, String vendorId) {
        this.favouriteClickListener = listener;
        this.vendorId = vendorId;
    }

    @Override
    public void onSuccess(DocumentReference result) {
        // The success message is shown only the first time a vendor is added to favourites
        if (((VendorsSearch) this.favouriteClickListener.adapter.context).preferences.getInt("vendorAddedToFavourite", 0) != 1) {
            ((VendorsSearch) this.favouriteClickListener.adapter.context).preferences.edit().putInt("vendorAddedToFavourite", 1).apply();
            this.favouriteClickListener.adapter.utils.showSuccessToast(this.favouriteClickListener.adapter.context.getString(R.string.Successfully), this.favouriteClickListener.adapter.context);
        }
        ((VendorsSearch) this.favouriteClickListener.adapter.context).trackVendorAction(this.vendorId, "favourite");
    }
}
