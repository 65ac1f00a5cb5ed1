/*
 * Handles the answer from the delete action sheet. When its first option is picked, it deletes the
 * favourite vendor's document from the current event's vendors collection in Firestore. Success is
 * passed to DeleteSuccessListener and failure to DeleteFailureListener, and both read back through
 * the fields held here.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

class DeleteConfirmListener implements com.khoiron.actionsheets.callback.ActionSheetCallBack {

    final FavouriteClickListener favouriteClickListener;
    /**
     * Index into the activity's favouriteDocumentIds. It was taken from the vendor's place in
     * favouriteVendorIds when the sheet was opened.
     */
    final int index;
    /**
     * Catalogue id of the vendor, passed on for tracking once the delete succeeds.
     */
    final String vendorId;

    DeleteConfirmListener(FavouriteClickListener listener, int index, String vendorId) {
        this.favouriteClickListener = listener;
        this.index = index;
        this.vendorId = vendorId;
    }

    @Override
    public void data(String option, int position) {
        // Only the first option ("Delete") removes the vendor
        if (position == 0) {
            ((VendorsSearch) this.favouriteClickListener.adapter.context).db.collection("events").document("event" + ((VendorsSearch) this.favouriteClickListener.adapter.context).eventId).collection("vendors").document(((VendorsSearch) this.favouriteClickListener.adapter.context).favouriteDocumentIds.get(this.index)).delete().addOnSuccessListener(new DeleteSuccessListener(this)).addOnFailureListener(new DeleteFailureListener(this));
        }
    }
}
