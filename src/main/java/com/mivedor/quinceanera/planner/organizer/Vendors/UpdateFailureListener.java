/*
 * Reports a failed add of a vendor to the event's favourites. It logs the exception under the
 * adapter's tag first, then shows a localized error toast, reaching both through the
 * FavouriteClickListener's adapter.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;

class UpdateFailureListener implements OnFailureListener {

    final FavouriteClickListener favouriteClickListener;

    UpdateFailureListener(FavouriteClickListener listener) {
        this.favouriteClickListener = listener;
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        Logger.logException(favouriteClickListener.adapter.tag, "Error updating document", exception);
        favouriteClickListener.adapter.utils.showErrorToast(favouriteClickListener.adapter.context.getString(R.string.An_error_has_occurred), favouriteClickListener.adapter.context);
    }
}
