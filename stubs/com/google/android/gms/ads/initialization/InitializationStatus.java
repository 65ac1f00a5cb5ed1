// Stand-in for the Google Mobile Ads SDK (see AdRequest): the state after initialisation.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
