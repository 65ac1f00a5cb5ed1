// Stand-in for the anjlab in-app billing library (see BillingProcessor): a purchase made.
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public final String productId;

    PurchaseInfo(String productId) {
        this.productId = productId;
    }
}
