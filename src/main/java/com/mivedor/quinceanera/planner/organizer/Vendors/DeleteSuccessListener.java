/*
 * After a favourite vendor's document is deleted, records a "-favourite" action for that vendor's
 * catalogue id through the VendorsSearch activity.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import com.google.android.gms.tasks.OnSuccessListener;

class DeleteSuccessListener implements OnSuccessListener<Void> {

    final DeleteConfirmListener confirmListener;

    DeleteSuccessListener(DeleteConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onSuccess(Void unused) {
        ((VendorsSearch) this.confirmListener.favouriteClickListener.adapter.context).trackVendorAction(this.confirmListener.vendorId, "-favourite");
    }
}
