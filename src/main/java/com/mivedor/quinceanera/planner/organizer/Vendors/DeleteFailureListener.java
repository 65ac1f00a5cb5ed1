/*
 * Reports a failed delete of a favourite vendor document by showing a localized error toast and
 * logging the exception under the adapter's tag. It reaches the context, the utilities and the tag
 * through the confirm listener's FavouriteClickListener and that listener's adapter.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;

class DeleteFailureListener implements OnFailureListener {

    /**
     * Chain back to the adapter: confirm listener, then its FavouriteClickListener, then the
     * adapter.
     */
    final DeleteConfirmListener confirmListener;

    DeleteFailureListener(DeleteConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        this.confirmListener.favouriteClickListener.adapter.utils.showErrorToast(this.confirmListener.favouriteClickListener.adapter.context.getString(R.string.An_error_has_occurred), this.confirmListener.favouriteClickListener.adapter.context);
        Logger.logException(this.confirmListener.favouriteClickListener.adapter.tag, "Error deleting document", exception);
    }
}
