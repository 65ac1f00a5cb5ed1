/*
 * Handles a failed Firestore add started by FavouriteClickListener by logging the exception under
 * the adapter's tag and showing a generic error toast built from the adapter's context.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;

class AddFailureListener implements OnFailureListener {

    /**
     * The click listener is kept only to reach its adapter, which supplies the tag, the helper and
     * the context.
     */
    final FavouriteClickListener listener;

    AddFailureListener(FavouriteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Logger.debug(listener.adapter.tag, "Error updating document", e);
        listener.adapter.helper.showErrorToast(listener.adapter.context.getString(R.string.An_error_has_occurred), listener.adapter.context);
    }
}
