// Stand-in for the anjlab in-app billing library, which no registry serves. It answers unpaid: it
// offers no product and every purchase fails through onBillingError. Only a test's own call to
// markPurchasedForTest lets a purchase of that product go through.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final Set<String> boughtInTests = new HashSet<>();

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    private final IBillingHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
        main.post(handler::onBillingInitialized);
    }

    /** For tests only: the next purchase of this product succeeds. */
    public static void markPurchasedForTest(String productId) {
        boughtInTests.add(productId);
    }

    public void getPurchaseListingDetailsAsync(String productId, ISkuDetailsResponseListener listener) {
        main.post(() -> listener.onSkuDetailsError("No product is offered: " + productId));
    }

    public boolean purchase(Activity activity, String productId) {
        if (boughtInTests.contains(productId)) {
            main.post(() -> handler.onProductPurchased(productId, new PurchaseInfo(productId)));
            return true;
        }
        main.post(() -> handler.onBillingError(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, new IllegalStateException("The purchase of " + productId + " is not available")));
        return false;
    }

    public void consumePurchaseAsync(String productId, IPurchasesResponseListener listener) {
        boolean owned = boughtInTests.remove(productId);
        main.post(owned ? listener::onPurchasesSuccess : listener::onPurchasesError);
    }
}
