/*
 * Click handler that calls the fragment helper's rateApp, stores askedForRating and appRated as 1
 * in the profile, then logs an "app_rated" event and sets the "rating" user property to "Yes".
 */
package com.mivedor.quinceanera.planner.organizer.adapters;

import android.content.DialogInterface;
import android.os.Bundle;

class RatingYesListener implements DialogInterface.OnClickListener {
    final HomeFragment fragment;

    RatingYesListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.helper.rateApp(fragment.getContext());

        // These writes run only after rateApp returns; if rateApp throws, neither flag is stored
        // and nothing is logged.
        fragment.helper.putProfileInt("askedForRating", 1, fragment.getContext());

        fragment.helper.putProfileInt("appRated", 1, fragment.getContext());

        Bundle bundle = new Bundle();
        bundle.putString("rating", String.valueOf(10));
        fragment.analytics.logEvent("app_rated", bundle);
        fragment.analytics.setUserProperty("rating", "Yes");
    }
}
