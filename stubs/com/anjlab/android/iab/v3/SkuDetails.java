// Stand-in for the anjlab in-app billing library (see BillingProcessor): a product on offer. The
// stand-in offers none, so none is ever made.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String priceText;

    SkuDetails(String priceText) {
        this.priceText = priceText;
    }
}
