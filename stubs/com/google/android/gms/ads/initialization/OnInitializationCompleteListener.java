// Stand-in for the Google Mobile Ads SDK (see AdRequest).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
