/*
 * After the favourite document is deleted, reports a "-favourite" action and removes the entry at
 * the captured index from both id lists. It then redraws every row through the adapter.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import com.google.android.gms.tasks.OnSuccessListener;

class DeleteSuccessListener implements OnSuccessListener<Void> {
    final DeleteConfirmListener confirm;

    DeleteSuccessListener(DeleteConfirmListener confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onSuccess(Void documentSnapshot) {
        ((Article)confirm.listener.adapter.context).sendItemAction(confirm.itemId, "-favourite");

        ((Article)confirm.listener.adapter.context).relatedInitialIds.remove(confirm.index);
        ((Article)confirm.listener.adapter.context).relatedEventIds.remove(confirm.index);
        // With the catalog id gone from relatedInitialIds, onBindViewHolder draws this row's heart
        // as the plain icon again.
        confirm.listener.adapter.notifyDataSetChanged();
    }
}
