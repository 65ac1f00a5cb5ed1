/*
 * Handles a failed favourite deletion by showing a generic error toast and logging the exception
 * under the adapter tag. The id lists and the list view are not changed here.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;

class DeleteFailureListener implements OnFailureListener {
    final DeleteConfirmListener confirm;

    DeleteFailureListener(DeleteConfirmListener confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        GroupCollectionAdapter adapter = confirm.listener.adapter;
        adapter.helper.showErrorToast(adapter.context.getString(R.string.An_error_has_occurred), adapter.context);
        Logger.debug(adapter.tag, "Error deleting document", e);
    }
}
