/*
 * Handles taps on a vendor card's heart button. If the vendor's id is already in the activity's
 * favouriteVendorIds, access level 3 opens a confirmation action sheet whose answer goes to
 * DeleteConfirmListener, and any other level does nothing. Otherwise, at access level 2 or 3, a
 * copy of the vendor map is added as a new document in the event's vendors collection, and
 * FavouriteSuccessListener or UpdateFailureListener handles the result. The row is found from the
 * holder's adapter position at tap time, so the listener follows whatever item the holder
 * currently shows.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import android.graphics.Color;
import android.view.View;

import com.mivedor.quinceanera.planner.organizer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class FavouriteClickListener implements View.OnClickListener {

    final VendorsSearchAdapter.ItemViewHolder holder;
    final VendorsSearchAdapter adapter;

    FavouriteClickListener(VendorsSearchAdapter.ItemViewHolder holder, VendorsSearchAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // Already a favourite: offer removal; otherwise add the vendor to the event's vendors
        if (((VendorsSearch) this.adapter.context).favouriteVendorIds != null && ((VendorsSearch) this.adapter.context).favouriteVendorIds.contains(this.adapter.items.get(this.holder.getAdapterPosition()).get("id").toString())) {
            if (((VendorsSearch) this.adapter.context).accessLevel == 3) {
                // This index lines up with favouriteDocumentIds, which DeleteConfirmListener uses
                // to find the document to delete. The contains check above means it is not -1.
                final int indexOf = ((VendorsSearch) this.adapter.context).favouriteVendorIds.indexOf(this.adapter.items.get(this.holder.getAdapterPosition()).get("id").toString());
                List<String> options = new ArrayList<>();
                options.add(this.adapter.context.getString(R.string.Delete));
                String message = this.adapter.context.getString(R.string.Delete) + "\n\n" + this.adapter.context.getString(R.string.When_you_delete_the_vendor__all_related_tasks_and_payments_will_be_deleted_) + "\n" + this.adapter.context.getString(R.string.Are_you_sure_you_want_to_delete_);
                final String vendorId = this.adapter.items.get(this.holder.getAdapterPosition()).get("id").toString();
                // The colours are opaque ARGB: a grey title, a blue cancel button and a red
                // option. The single option sits at position 0, the only position
                // DeleteConfirmListener acts on.
                new com.khoiron.actionsheets.ActionSheet(this.adapter.context, options).setTitle(message).setCancelTitle(this.adapter.context.getString(R.string.Cancel)).setColorTitle(Color.argb(255, 170, 170, 170)).setColorTitleCancel(Color.argb(255, 21, 125, 249)).setColorData(Color.argb(255, 251, 0, 73)).setFontTitle(R.font.regular).setFontData(R.font.regular).setFontCancelTitle(R.font.demi).create(new DeleteConfirmListener(this, indexOf, vendorId));
                return;
            }
            // A favourite tapped at any access level other than 3 is left as it is and no message
            // is shown.
            return;
        }
        if (((VendorsSearch) this.adapter.context).accessLevel == 2 || ((VendorsSearch) this.adapter.context).accessLevel == 3) {
            // The copy leaves the catalogue map in items untouched. For example,
            // {"id":"v1","title":...} is stored as {"initialId":"v1","title":...,"notes":""}.
            HashMap<String, Object> hashMap = new HashMap<>(this.adapter.items.get(this.holder.getAdapterPosition()));
            hashMap.put("initialId", hashMap.get("id"));
            hashMap.remove("id");
            hashMap.put("notes", "");
            // Read before the asynchronous add, so the success callback can track the vendor by
            // its catalogue id.
            final String vendorId = hashMap.get("initialId").toString();
            ((VendorsSearch) this.adapter.context).db.collection("events").document("event" + ((VendorsSearch) this.adapter.context).eventId).collection("vendors").add(hashMap).addOnSuccessListener(new FavouriteSuccessListener(this, vendorId)).addOnFailureListener(new UpdateFailureListener(this));
        }
    }
}
