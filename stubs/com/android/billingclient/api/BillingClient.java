// Stand-in for Play Billing (not served here): plays an unpaid store; see README.md.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no purchase unless a test gives it one with {@link #grantPurchase(Purchase)}; a launched
 * purchase flow then returns that purchase, else it comes back as USER_CANCELED. Every callback
 * is posted to the main thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> heldPurchases = new ArrayList<>();

    /** For tests only: the store now holds this purchase. */
    public static void grantPurchase(Purchase purchase) {
        heldPurchases.add(purchase);
    }

    /** For tests only: back to an unpaid store. */
    public static void clearPurchases() {
        heldPurchases.clear();
    }

    /**
     * The context is ignored here; Play Billing uses it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and always reports OK, never calling onBillingServiceDisconnected; Play
     * Billing connects asynchronously and can fail.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult check() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Returns details for every requested ID, unlike Play Billing, which omits products the store
     * does not know.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = check();
        final List<ProductDetails> details = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId));
            }
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = check();
        final List<Purchase> purchases = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) purchases.addAll(heldPurchases);
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    /**
     * Shows no purchase screen: the result comes only from granted purchases, where Play Billing
     * opens the store's purchase UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = check();
        if (result.getResponseCode() != BillingResponseCode.OK) return result;
        final List<Purchase> bought = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
            for (Purchase purchase : heldPurchases) {
                if (purchase.getProducts().contains(item.productDetails.getProductId())) bought.add(purchase);
            }
        }
        final BillingResult flowResult = new BillingResult(bought.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        mainHandler.post(new Runnable() {
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(flowResult, bought.isEmpty() ? null : bought);
            }
        });
        return result;
    }

    /**
     * Marks a granted purchase with that token as acknowledged in memory, where Play Billing sends
     * the acknowledgement to the store.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult result = check();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
            for (Purchase purchase : heldPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    result = new BillingResult(BillingResponseCode.OK);
                }
            }
        }
        final BillingResult answer = result;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onAcknowledgePurchaseResponse(answer);
            }
        });
    }
}
