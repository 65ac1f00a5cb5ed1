// Stand-in for the Google Mobile Ads SDK (see AdRequest): what a full-screen ad reports; each
// callback does nothing unless the app overrides it.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
