/*
 * Contract for a screen that sells through the billing client: it starts a purchase from a product
 * id, looks up product details, receives purchases to handle, acknowledges or consumes them, and
 * ends the client connection when done.
 */
package com.belrorio.proximitysensor;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

/**
 * The billing steps a screen that talks to the billing client takes.
 */
public interface BillingDynamics {

    void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList);

    void queryPurchases();

    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener);

    void consumePurchase(String purchaseToken);

    void handlePurchase(Purchase purchases);

    void initiatePurchaseFlow(String productId);

    void endBillingConnection();

}
