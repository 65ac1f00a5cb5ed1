/*
 * Click handler that logs an "app_not_rated" analytics event and sets the "rating" user property
 * to "No" through the fragment's analytics object.
 */
package com.mivedor.quinceanera.planner.organizer.adapters;

import android.content.DialogInterface;
import android.os.Bundle;

class RatingNoListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    RatingNoListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle bundle = new Bundle();
        // The parameter is always the string "10", whichever button index arrives; dialog and
        // which are not read.
        bundle.putString("rating", String.valueOf(10));
        fragment.analytics.logEvent("app_not_rated", bundle);
        fragment.analytics.setUserProperty("rating", "No");
    }
}
