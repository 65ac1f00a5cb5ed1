/*
 * Receives the choice from the delete action sheet. On position 0 it deletes the event's favourite
 * document, and DeleteSuccessListener or DeleteFailureListener handles the result.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

class DeleteConfirmListener implements com.khoiron.actionsheets.callback.ActionSheetCallBack {

    final FavouriteClickListener listener;
    /**
     * This is an index into relatedEventIds and relatedInitialIds, which are read as parallel
     * lists. It is captured when the sheet is opened.
     */
    final int index;
    final String itemId;

    DeleteConfirmListener(FavouriteClickListener listener, int index, String itemId) {
        this.listener = listener;
        this.index = index;
        this.itemId = itemId;
    }

    @Override
    public void data(String title, int pos) {
        // The sheet has a single entry, so position 0 is Delete. The path is
        // events/event<eventNumber>/<type>/<relatedEventIds[index]>, the same collection that
        // FavouriteClickListener adds to.
        if(pos==0) {
            ((Article)listener.adapter.context).firestore.collection("events").document("event" + ((Article)listener.adapter.context).eventNumber)
                    .collection(((Article)listener.adapter.context).relatedData.get("type").toString())
                    .document(((Article)listener.adapter.context).relatedEventIds.get(index)).delete()
                    .addOnSuccessListener(new DeleteSuccessListener(this))
                    .addOnFailureListener(new DeleteFailureListener(this));
        }
    }
}
