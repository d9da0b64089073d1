/*
 * Sells the premium in-app product from a screen whose title and message come from intent extras.
 * A buy click builds a one-product INAPP query and runs it through executeBillingRequest, which
 * connects lazily and tracks the connection in mIsBillingServiceConnected. The billing flow is
 * then launched for the first returned product. The billing client reports the result to
 * onPurchasesUpdated, which passes each purchase to handlePurchase; that method stores the premium
 * flag in the in-app preferences file and acknowledges the purchase if needed. The client is built
 * in onCreate and ended on destroy.
 */
package com.belrorio.proximitysensor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.Globals;

import java.util.Collections;
import java.util.List;

/**
 * Shows PREMIUM_TITLE and PREMIUM_MESSAGE and buys the premium product: connect, product details,
 * billing flow; a PURCHASED answer sets the premium flag and is acknowledged.
 */
public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, View.OnClickListener {
    public static final String TAG = "PremiumActivity";

    private Activity activity;
    /**
     * Built in onCreate with this activity as its purchase listener; set to null once
     * endBillingConnection ends a ready connection.
     */
    private BillingClient mBillingClient;
    /**
     * True between a successful setup and a disconnect callback; starts false, so the first
     * request always opens a connection.
     */
    private boolean mIsBillingServiceConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        activity = this;
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        ((TextView) findViewById(R.id.tPremiumTitle)).setText(extras.getString("PREMIUM_TITLE"));
        ((TextView) findViewById(R.id.tPremiumMessage)).setText(extras.getString("PREMIUM_MESSAGE"));
        findViewById(R.id.bBuyPremium).setOnClickListener(this);
        findViewById(R.id.vClose).setOnClickListener(this);

        // setListener(this) routes the results of launchBillingFlow to onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    @Override
    public void onClick(View v) {
        // Buy always asks for the single premium product; everything after this call happens
        // asynchronously in billing callbacks.
        if (v.getId() == R.id.bBuyPremium)
            initiatePurchaseFlow(Constants.ITEM_SKU_PREMIUM);
        else if (v.getId() == R.id.vClose)
            finish();
    }

    /**
     * Runs the request at once while connected, else after a successful connection.
     */
    public void executeBillingRequest(final Runnable runnable) {
        // While the flag is false, each call starts its own connection; requests are not queued
        // behind a setup already in progress.
        if (mIsBillingServiceConnected) {
            runnable.run();
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                // On a non-OK setup the runnable is dropped, and the user only sees the failure
                // toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    runnable.run();
                } else
                    showPurchaseFailed();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next request reconnect before it runs.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(String productId) {
        // The list holds exactly one INAPP product, so at most one product detail is expected
        // back.
        queryProductDetailsAsync(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()));
    }

    /**
     * Launches the billing flow for the first product that comes back.
     */
    @Override
    public void queryProductDetailsAsync(final List<QueryProductDetailsParams.Product> productList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // A non-OK response, or a list that Globals.isValidValue rejects, ends the
                        // flow here with the failure toast.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || !Globals.isValidValue(productDetailsList)) {
                            showPurchaseFailed();
                            return;
                        }
                        // Only the first product detail is used, which matches the single product
                        // queried.
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetailsList.get(0))
                                        .build()))
                                .build();
                        mBillingClient.launchBillingFlow(activity, billingFlowParams);
                    }
                });
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancellation gets its own toast; every other code, and an OK result with a null list,
        // falls through to the failure toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases)
                handlePurchase(purchase);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            Globals.showToastMessage(Globals.getStringFromResources(R.string.purchase_cancelled, activity), activity);
        else
            showPurchaseFailed();
    }

    /**
     * Only a PURCHASED premium product sets the flag that Globals.isPremiumUser reads.
     */
    @Override
    public void handlePurchase(Purchase purchase) {
        // A purchase of another product, or one in a state other than PURCHASED such as PENDING,
        // leaves the flag untouched; AdsAndBillingTest expects a pending purchase to keep the user
        // unpaid.
        if (!purchase.getProducts().contains(Constants.ITEM_SKU_PREMIUM) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            showPurchaseFailed();
            return;
        }
        // The flag is saved before the acknowledgement is sent, so it stays set even if
        // acknowledgement never completes; the acknowledgement result is only logged.
        Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, true, Constants.INAPP_XML_FILENAME, activity);
        // A purchase that is already acknowledged skips the extra billing request.
        if (!purchase.isAcknowledged()) {
            acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.d(TAG, "Acknowledged. Response code: " + billingResult.getResponseCode());
                }
            });
        }
        Globals.showToastMessage(Globals.getStringFromResources(R.string.premium_thanks, activity), activity);
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        // Goes through executeBillingRequest, so it reconnects first if the connection was lost.
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build(), acknowledgePurchaseResponseListener);
            }
        });
    }

    @Override
    public void queryPurchases() {
    }

    @Override
    public void consumePurchase(String purchaseToken) {
    }

    private void showPurchaseFailed() {
        Globals.showToastMessage(Globals.getStringFromResources(R.string.purchase_failed, activity), activity);
    }

    @Override
    public void endBillingConnection() {
        // Only a ready client is ended and cleared; a client that never connected keeps its
        // reference.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void releaseResources() {
        endBillingConnection();
    }
}
