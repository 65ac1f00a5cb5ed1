// Stand-in for the Google Mobile Ads SDK's AdMob adapter, which no registry serves: the key under
// which AdMob's extras (such as npa) are passed with a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
