/*
 * Main settings screen of the proximity-sensor app: it loads saved preferences into fields, binds
 * the switches and mode radios to them, and starts or stops the sensor service through Processor.
 * A billing client checks whether the premium item is owned, and ad loading starts only when that
 * purchase query returns; non-premium users then go through a consent check that picks
 * personalized or non-personalized banners. Choosing the screen-lock mode requires device-admin
 * rights, which are requested through an activity-result launcher and can be removed again. The
 * activeAdminRemoved flag is combined with isAdminActive so the removal controls hide at once.
 * Lifecycle callbacks keep the overlay permission, admin state and banner in step, and
 * releaseResources undoes the receiver, service, billing and ad when the activity is destroyed.
 */
package com.belrorio.proximitysensor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.belrorio.proximitysensor.util.AdsHelper;
import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.Globals;
import com.belrorio.proximitysensor.util.Processor;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is its own purchase-update listener, the implementer of the billing and activity
 * contracts, and the click listener for every control that initViews binds.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics, View.OnClickListener {
    public static final String TAG = "MainActivity";
    public static final int ENABLE_ADMIN_CODE = 10;

    private Activity activity;
    private Resources res;
    private BillingClient mBillingClient;
    /**
     * Set true only by a successful setup callback and false on disconnect; executeBillingRequest
     * reads it to decide between running a request now and reconnecting first.
     */
    private boolean mIsBillingServiceConnected;
    private BroadcastReceiver notificationReceiver;
    private ConsentForm consentForm;
    private ProgressDialog pDialog;
    private AdView mAdView;
    private FrameLayout adContainerView;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName componentName;
    /**
     * Resolved once in onCreate. When it is true and overlay drawing is not granted, onCreate
     * stops early and onStart redirects to the permission screen; when it is false, the permission
     * is never checked.
     */
    private boolean canSettingsManageOverlayPermissionIntentBeHandled = false;
    private boolean serviceEnabled = false;
    /**
     * Starts from a constant and is changed only in memory by its switch, so each new activity
     * begins at the default; releaseResources reads it to decide whether the service outlives the
     * screen.
     */
    private boolean servicePersistent = true;
    /**
     * Holds one of the three mode constants. setProximitySensorMode keeps it and the saved
     * preference equal; startTest overwrites only the preference for a while and leaves this field
     * alone.
     */
    private int proximitySensorMode = 0;
    private boolean landscapeOrientationDisabled = false;
    /**
     * Set when the admin is removed here or the admin request is declined. refreshViews and
     * onCreateOptionsMenu require it to be false as well as isAdminActive, so the removal controls
     * hide as soon as removal is requested, whatever isAdminActive then reports.
     */
    private boolean activeAdminRemoved = false;
    private Toolbar tTopBar;
    private Switch sServiceEnabled;
    private Switch sPersistentService;
    private View vPSMode;
    private RadioButton rPSScreenOff;
    private RadioButton rPSScreenLock;
    private RadioButton rPSScreenOn;
    private View vAdvanced;
    private Switch sLandscapeOrientationDisabled;
    private View vRemoveActiveAdmin;
    private View vTest;
    private Button bRemoveActiveAdmin;
    private Button bTest;
    /**
     * Both colors are resolved in onCreate before initViews, because refreshPSModeView (called
     * from initViews) paints the mode radios with them.
     */
    int colorAccent;
    int colorDefault;
    /**
     * Receives the sensor-changed broadcasts that onCreate registers it for, for as long as the
     * activity lives.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A null action makes the String switch throw; the catch below absorbs that, as it
                // does a missing extras bundle.
                switch (action) {
                    case Constants.BROADCAST_ACTION_ON_SENSOR_CHANGED:
                        // The defaults of -1 and false apply when the broadcast lacks the DISTANCE
                        // or IS_NEAR key.
                        float distance = intent.getExtras().getFloat("DISTANCE", -1);
                        boolean isNear = intent.getExtras().getBoolean("IS_NEAR", false);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the activity-result API requires. Both the lock radio and onResume launch it, and its result
     * settles the mode.
     */
    ActivityResultLauncher<Intent> requestEnableAdminStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The lock radio is already checked here, either by the user's click or
                        // because the saved mode was already lock when onResume launched the
                        // request, so only the field, preference and styling need updating.
                        setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE);
                        activeAdminRemoved = false;
                        Toast.makeText(MainActivity.this, res.getString(R.string.screen_lock_enabled), Toast.LENGTH_SHORT).show();
                    } else {
                        // On refusal the mode falls back to screen-off, and setPSModeConfiguration
                        // re-checks the radios because the lock radio the user tapped is still
                        // checked.
                        setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
                        setPSModeConfiguration();
                        activeAdminRemoved = true;
                        Toast.makeText(MainActivity.this, res.getString(R.string.screen_lock_not_enabled), Toast.LENGTH_SHORT).show();
                    }

                    // Rebuilding the menu re-evaluates the remove-admin item and, through
                    // onCreateOptionsMenu, the remove-admin panel.
                    invalidateOptionsMenu();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register our receiver for the sensor changed action.
        notificationReceiver = new Receiver();
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_ACTION_ON_SENSOR_CHANGED);
        // The receiver is registered before the early return below, so releaseResources has a
        // registration to undo on every path.
        registerReceiver(notificationReceiver, intentFilter);

        setContentView(R.layout.activity_main);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        activity = this;
        res = getResources();
        // Preferences are read before initViews, since initViews sets every control's state from
        // these fields.
        serviceEnabled = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.SERVICE_ENABLED_DEFAULT);
        servicePersistent = Constants.SERVICE_PERSISTENT_DEFAULT;
        proximitySensorMode = Globals.loadIntPreferences(Constants.PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT);
        landscapeOrientationDisabled = Globals.loadBooleanPreferences(Constants.LANDSCAPE_ORIENTATION_DISABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, Constants.LANDSCAPE_ORIENTATION_DISABLED_DEFAULT);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Names this app's admin receiver; every isAdminActive check, admin request and removal in
        // this class uses it.
        componentName = new ComponentName(this, EnforcerDeviceAdminReceiver.class);

        colorAccent = res.getColor(R.color.colorAccent);
        colorDefault = res.getColor(R.color.black);

        initViews();

        // The intent is built only to ask whether any activity can handle the overlay settings
        // action for this package; it is not started here.
        Intent manageOverlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        canSettingsManageOverlayPermissionIntentBeHandled = manageOverlayPermissionIntent.resolveActivity(getPackageManager()) != null;
        // Returning here skips the first-run screen, the service start and billing, so no ads are
        // loaded either; onStart then moves the user to the permission screen and finishes this
        // activity.
        if(canSettingsManageOverlayPermissionIntentBeHandled && !Globals.canDrawOverlays(activity))
            return;

        // The first-access flag is saved right after the troubleshooting screen opens, so that
        // screen is shown automatically on the first complete launch only.
        if(!Globals.loadBooleanPreferences(Constants.FIRST_ACCESS_MADE_XML_KEY, Constants.GENERAL_XML_FILENAME, activity, false)) {
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, TroubleshootingActivity.class);
            Globals.savePreferences(Constants.FIRST_ACCESS_MADE_XML_KEY, true, Constants.GENERAL_XML_FILENAME, activity);
        }

        // A service saved as enabled is restarted on every launch, without the disclaimer dialog
        // that enabling it by switch shows.
        if (serviceEnabled)
            Processor.startPSService(this);

        // Billing starts last; its success chain ends in initAds, which is how the banner gets
        // started.
        initBillingClient();
    }

    /**
     * Builds the client with this activity as purchase listener and, once connected, runs
     * getBillingProducts, which leads through queryProductDetailsAsync and queryPurchases to
     * initAds.
     */
    public void initBillingClient() {
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        startBillingConnection(new Runnable(){
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    /**
     * A setup that returns any code other than OK neither sets the connected flag nor runs
     * executeOnSuccess, and nothing here retries, so the queued request is dropped.
     */
    public void startBillingConnection(Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if(executeOnSuccess!= null) {
                        executeOnSuccess.run();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before running
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    /**
     * When connected the runnable runs at once on the caller's thread; otherwise it runs from the
     * setup callback, and only if that setup returns OK.
     */
    public void executeBillingRequest(Runnable runnable) {
        if(mIsBillingServiceConnected)
            runnable.run();
        else
            startBillingConnection(runnable);
    }

    /**
     * Asks for details of the single premium product, an in-app item, as the first step of the
     * billing chain.
     */
    public void getBillingProducts() {
        // The list is filled by an instance initializer of an anonymous ArrayList subclass and
        // then wrapped read-only before it is passed on.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>() {
            {
                add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Constants.ITEM_SKU_PREMIUM)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
        };

        queryProductDetailsAsync(Collections.unmodifiableList(productList));
    }

    @Override
    public void queryProductDetailsAsync(List<QueryProductDetailsParams.Product> productList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    queryPurchases();
                                }
                            }
                        }
                );
            }
        });


    }

    @Override
    public void queryPurchases() {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                // The premium flag is cleared before the query. So a purchase that is missing, not
                // yet PURCHASED, or not returned because the query failed leaves the user
                // non-premium. The flag lives in the INAPP_XML_FILENAME preferences file, not in
                // GENERAL_XML_FILENAME.
                Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, false, Constants.INAPP_XML_FILENAME, activity);

                // Only in-app purchases are queried, matching the product type used for the
                // premium item.
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                mBillingClient.queryPurchasesAsync(
                        queryPurchasesParams,
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Each purchase listing the premium id overwrites the flag
                                    // with whether it is PURCHASED; a single PENDING purchase
                                    // saves false, and if two purchases list the id, the last one
                                    // decides.
                                    for (Purchase purchase : list) {
                                        List<String> products = purchase.getProducts();
                                        int purchaseState = purchase.getPurchaseState();
                                        if (products.contains(Constants.ITEM_SKU_PREMIUM)) {
                                            Globals.savePreferences(Constants.ITEM_SKU_PREMIUM, (purchaseState == Purchase.PurchaseState.PURCHASED), Constants.INAPP_XML_FILENAME, activity);
                                        }
                                    }
                                }

                                // The menu is rebuilt so its premium title follows the settled flag.
                                invalidateOptionsMenu();
                                // Runs whether or not the query succeeded; initAds returns at once
                                // for a premium user and otherwise starts the consent check.
                                initAds();
                            }
                        }
                );
            }
        });
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {

    }


    @Override
    public void consumePurchase(String purchaseToken) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void handlePurchase(Purchase purchases) {
    }

    @Override
    public void initiatePurchaseFlow(String productId) {
    }

    @Override
    public void endBillingConnection() {
        // A client that is not ready is left as is and keeps its reference; a ready one is ended
        // and cleared so later calls see null.
        if(mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Requests fresh consent information for the publisher ids and saves whether the request came
     * from the EEA or an unknown location, which onCreateOptionsMenu uses for the change-consent
     * item. Outside that area personalized ads are loaded; inside it the status decides.
     */
    public void getConsentStatus() {
        String[] publisherIds = {Constants.ADS_PUBLISHER_IDS};
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The location answer is read from the consent instance after the update, because
                // the callback itself delivers only the status.
                boolean requestLocationInEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                Globals.savePreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, requestLocationInEeaOrUnknown, Constants.GENERAL_XML_FILENAME, activity);
                // Rebuilding the menu lets the change-consent item follow the flag that was just
                // saved.
                invalidateOptionsMenu();

                if(requestLocationInEeaOrUnknown) {
                    switch(consentStatus) {
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                        case UNKNOWN:
                            // Never serve personalized ads when consent status is unknown.
                            displayConsentForm();
                            break;
                    }
                } else {
                    initAds(true);
                }
            }
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "Error updating consent info: " + errorDescription);
                // A failed update falls back to the consent status read through AdsHelper, so ads
                // still load.
                initDefaultAdsConfiguration();
            }
        });
    }

    /**
     * Builds a consent form offering personalized, non-personalized and ad-free choices, loads it,
     * and shows it from the load callback. The change-consent menu item also opens it, not only an
     * UNKNOWN status.
     */
    public void displayConsentForm() {
        // If the address fails to parse, privacyUrl stays null and is passed to the builder as it
        // is.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app-site.example/p/privacy-policy-general.html");
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        try {
                            // If showing the form throws, the user gets non-personalized ads
                            // rather than none.
                            consentForm.show();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                            initAds(false);
                        }
                    }
                    @Override
                    public void onConsentFormOpened() {
                    }
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Choosing ad-free opens the premium screen, while non-personalized ads
                        // are loaded in the meantime.
                        if(userPrefersAdFree) {
                            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
                            initAds(false);
                        } else {
                            // The chosen status is turned into a flag and handed to
                            // AdsHelper.setConsentStatus, whose counterpart getConsentStatus is
                            // what initDefaultAdsConfiguration reads after a failed update.
                            boolean adsPersonalized = AdsHelper.isPersonalizedAds(consentStatus);
                            AdsHelper.setConsentStatus(activity, adsPersonalized);
                            initAds(adsPersonalized);
                        }
                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // No ads are started on this path, so the banner stays empty until a later
                        // consent flow runs.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    /**
     * An UNKNOWN stored status loads non-personalized ads, and any other status loads ads as
     * isPersonalizedAds reports for it.
     */
    public void initDefaultAdsConfiguration() {
        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);
        boolean adsPersonalized = AdsHelper.isPersonalizedAds(consentStatus);
        if(consentStatus.equals(ConsentStatus.UNKNOWN))
            initAds(false);
        else
            initAds(adsPersonalized);
    }

    /**
     * Entry point from the billing chain: premium users get no consent request and no banner.
     */
    public void initAds() {
        if(Globals.isPremiumUser(activity)) return;

        getConsentStatus();
    }

    /**
     * Can run more than once, for example after the consent form closes; each call posts a new
     * banner load that replaces whatever the container holds. Any exception is logged and the ad
     * is skipped.
     */
    public void initAds(final boolean adsPersonalized) {
        try {

            // The completion listener is empty, so the banner load below does not wait for
            // initialization to finish.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(adsPersonalized);
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new AdView is created on every call, and clearing the container first keeps exactly one
     * banner on screen.
     */
    private void loadBanner(boolean adsPersonalized) {
        // Create a new ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));

        // Replace ad container with new ad view.
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // Start loading the ad in the background.
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);
        mAdView.loadAd(AdsHelper.getAdRequest(adsPersonalized));
    }

    /**
     * Derives the banner width in density-independent pixels from the full display width, for an
     * anchored adaptive banner in the current orientation.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Dividing by density converts pixels to dp and the cast truncates; for example, 1080 px
        // at density 2.75 gives 392.7, and 392 dp is requested.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume. If the user became premium since the banner loaded, the ad is
     * destroyed and the container hidden; otherwise the ad paused in onPause resumes. With no
     * banner loaded it does nothing.
     */
    public void refreshAd() {
        try {
            if(mAdView != null) {
                if(Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else
                    mAdView.resume();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches and radios report their new checked state by the time the click arrives, so
     * isChecked here is the value the user just chose.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sServiceEnabled) {
            // Turning the service on goes through the disclaimer dialog, and nothing is saved
            // until OK; turning it off takes effect at once.
            if(sServiceEnabled.isChecked())
                startPSServiceConfirmation();
            else {
                serviceEnabled = false;
                Globals.savePreferences(Constants.SERVICE_ENABLED_XML_KEY, false, Constants.GENERAL_XML_FILENAME, activity);
                Processor.stopPSService(activity);
                refreshViews();
            }
        } else if (id == R.id.sPersistentService) {
            // Kept only in memory; releaseResources is the only reader.
            servicePersistent = sPersistentService.isChecked();
        } else if (id == R.id.rPSScreenOff) {
            setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
        } else if (id == R.id.rPSScreenLock) {
            // Lock mode needs an active admin; without one the admin request is launched, and its
            // result callback sets the mode.
            if(devicePolicyManager.isAdminActive(componentName))
                setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE);
            else
                startDeviceAdminActivityForResult();
        } else if (id == R.id.rPSScreenOn) {
            setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE);
        } else if (id == R.id.sLandscapeOrientationDisabled) {
            // The assignment inside the call updates the field and saves that same value in one
            // step.
            Globals.savePreferences(Constants.LANDSCAPE_ORIENTATION_DISABLED_XML_KEY, (landscapeOrientationDisabled = sLandscapeOrientationDisabled.isChecked()), Constants.GENERAL_XML_FILENAME, activity);
        } else if (id == R.id.bRemoveActiveAdmin) {
            removeActiveAdminConfirmation();
        } else if (id == R.id.bTest) {
            startTest();
        }
    }

    /**
     * The runnable holds the enabling steps so they run only from the dialog's OK button.
     */
    private void startPSServiceConfirmation () {
        showStartPSServiceDialogConfirmation(new Runnable(){
            @Override
            public void run() {
                serviceEnabled = true;
                Globals.savePreferences(Constants.SERVICE_ENABLED_XML_KEY, true, Constants.GENERAL_XML_FILENAME, activity);
                Processor.startPSService(activity);
                refreshViews();
            }},
                res.getString(R.string.disclaimer),
                res.getString(R.string.disclaimer_info));

    }

    /**
     * Not cancelable, so the user must press OK or Cancel; Cancel unchecks the switch, which keeps
     * it equal to serviceEnabled.
     */
    private void showStartPSServiceDialogConfirmation(final Runnable runnable, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(runnable != null)
                    runnable.run();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sServiceEnabled.setChecked(false);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs the service for TEST_DELAY with the test mode and test orientation values saved as
     * preferences, then stops it and writes back the values captured beforehand. The fields are
     * untouched, so the screen keeps showing the user's settings. The test panel is visible only
     * while the service is disabled, so stopping the service afterwards returns to that state.
     */
    private void startTest() {
        // Captured before the preferences are overwritten, so the restore below writes the user's
        // own values back.
        int currentProximitySensorMode = proximitySensorMode;
        boolean currentLandscapeOrientationDisabled = landscapeOrientationDisabled;

        Globals.savePreferences(Constants.PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY, Constants.PROXIMITY_SENSOR_SCREEN_MODE_TEST, Constants.GENERAL_XML_FILENAME, activity);
        Globals.savePreferences(Constants.LANDSCAPE_ORIENTATION_DISABLED_XML_KEY, Constants.LANDSCAPE_ORIENTATION_DISABLED_TEST, Constants.GENERAL_XML_FILENAME, activity);

        Processor.startPSService(activity);
        // The disabled button and the non-cancelable progress dialog keep a second test from
        // overlapping this one.
        bTest.setEnabled(false);
        setProgressDialog(true, res.getString(R.string.test_in_progress));
        // Stop the test after a few seconds and restore the saved settings.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Processor.stopPSService(activity);
                bTest.setEnabled(true);
                setProgressDialog(false, null);
                Globals.savePreferences(Constants.PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY, currentProximitySensorMode, Constants.GENERAL_XML_FILENAME, activity);
                Globals.savePreferences(Constants.LANDSCAPE_ORIENTATION_DISABLED_XML_KEY, currentLandscapeOrientationDisabled, Constants.GENERAL_XML_FILENAME, activity);
            }
        }, Constants.TEST_DELAY);
    }

    /**
     * The launcher's callback, not this method, decides the resulting mode.
     */
    private void startDeviceAdminActivityForResult() {
        Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);

        requestEnableAdminStartForResult.launch(i);
    }

    /**
     * Opens the admin screen by an explicit component in the settings package; if no such activity
     * exists, startActivity throws and an error toast is shown instead.
     */
    private void startDeviceAdminActivity() {
        try {
            Intent i = new Intent();
            i.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminAdd"));
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            startActivity(i);
        }
        catch(Exception e) {
            Toast.makeText(MainActivity.this, res.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void removeActiveAdminConfirmation() {
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                removeActiveAdmin();
            }};
        String message = res.getString(R.string.remove_active_admin_confirmation);
        // In lock mode the message adds a warning, since removing the admin switches the mode to
        // screen-off.
        if(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE)
            message += "\n" + res.getString(R.string.screen_lock_will_be_disabled);
        showDialogConfirmation(runnable, res.getString(R.string.remove_active_admin), message);
    }

    /**
     * Requests removal and marks it done at once; a lock-mode setting falls back to screen-off
     * with the radios re-checked. Any exception from the policy manager shows an error toast and
     * leaves the flag unchanged.
     */
    private void removeActiveAdmin() {
        try {
            devicePolicyManager.removeActiveAdmin(componentName);
            activeAdminRemoved = true;
            if(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE) {
                setProximitySensorMode(Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
                setPSModeConfiguration();
                Toast.makeText(this, res.getString(R.string.screen_lock_not_enabled), Toast.LENGTH_SHORT).show();
            }
            // The menu rebuild also refreshes the remove-admin panel, because onCreateOptionsMenu
            // sets its visibility.
            invalidateOptionsMenu();
        }
        catch(Exception e) {
            Toast.makeText(this, res.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Updates the field, saves it, restyles the radios and announces the change; it does not touch
     * the radios' checked state, so callers whose checked radio differs from the new mode call
     * setPSModeConfiguration as well.
     */
    private void setProximitySensorMode(int mode) {
        proximitySensorMode = mode;
        Globals.savePreferences(Constants.PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY, proximitySensorMode, Constants.GENERAL_XML_FILENAME, activity);
        refreshPSModeView();

        // The intent names only an action, so it reaches whatever receivers are registered for the
        // screen-mode-changed action.
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_ACTION_ON_SCREEN_MODE_CHANGED);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs after super.onDestroy; it is the only place the receiver is unregistered
        // and the billing connection ended.
        releaseResources();
    }

    /**
     * Every view is looked up before the three refresh calls at the end, which read these fields.
     */
    private void initViews () {
        sServiceEnabled = findViewById(R.id.sServiceEnabled);
        sServiceEnabled.setChecked(serviceEnabled);
        sServiceEnabled.setOnClickListener(this);

        sPersistentService = findViewById(R.id.sPersistentService);
        sPersistentService.setChecked(servicePersistent);
        sPersistentService.setOnClickListener(this);

        vPSMode = findViewById(R.id.vPSMode);

        rPSScreenOff = findViewById(R.id.rPSScreenOff);
        rPSScreenOff.setOnClickListener(this);
        rPSScreenLock = findViewById(R.id.rPSScreenLock);
        rPSScreenLock.setOnClickListener(this);
        rPSScreenOn = findViewById(R.id.rPSScreenOn);
        rPSScreenOn.setOnClickListener(this);

        vAdvanced = findViewById(R.id.vAdvanced);

        sLandscapeOrientationDisabled = findViewById(R.id.sLandscapeOrientationDisabled);
        sLandscapeOrientationDisabled.setChecked(landscapeOrientationDisabled);
        sLandscapeOrientationDisabled.setOnClickListener(this);

        vRemoveActiveAdmin = findViewById(R.id.vRemoveActiveAdmin);

        vTest = findViewById(R.id.vTest);

        bRemoveActiveAdmin = findViewById(R.id.bRemoveActiveAdmin);
        bRemoveActiveAdmin.setOnClickListener(this);

        bTest = findViewById(R.id.bTest);
        bTest.setOnClickListener(this);

        setPSModeConfiguration();
        refreshPSModeView();
        refreshViews();
    }

    /**
     * With the service enabled, the mode section shows and the remove-admin and test panels hide;
     * with it disabled, the mode section hides, the test panel shows, and remove-admin shows only
     * if an admin is active and not marked removed.
     */
    private void refreshViews() {
        vPSMode.setVisibility(serviceEnabled ? View.VISIBLE : View.GONE);

        if(serviceEnabled)
            vRemoveActiveAdmin.setVisibility(View.GONE);
        else {
            boolean isAdminActive = devicePolicyManager.isAdminActive(componentName) && !activeAdminRemoved;
            vRemoveActiveAdmin.setVisibility(isAdminActive ? View.VISIBLE : View.GONE);
        }

        vTest.setVisibility(serviceEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets which radio is checked; refreshPSModeView handles styling, and the two are called
     * separately because clicks change the checked state by themselves.
     */
    private void setPSModeConfiguration() {
        rPSScreenOff.setChecked(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE);
        rPSScreenLock.setChecked(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE);
        rPSScreenOn.setChecked(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE);
    }

    private void refreshPSModeView() {
        // The selected mode's radio gets the accent color and bold type; for example, in screen-on
        // mode only rPSScreenOn is accented and bold.
        rPSScreenOff.setTextColor(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE ? colorAccent : colorDefault);
        rPSScreenLock.setTextColor(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE ? colorAccent : colorDefault);
        rPSScreenOn.setTextColor(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE ? colorAccent : colorDefault);

        rPSScreenOff.setTypeface(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        rPSScreenLock.setTypeface(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        rPSScreenOn.setTypeface(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A saved lock mode whose admin is no longer active, for example after removal from system
        // settings, re-requests the admin on resume; declining falls back to screen-off through
        // the launcher callback.
        if(proximitySensorMode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE && !devicePolicyManager.isAdminActive(componentName))
            startDeviceAdminActivityForResult();
        // Resumes the banner or removes it if the user has become premium meanwhile.
        refreshAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so revoking overlay drawing while the app is in the background
        // also sends the user to the permission screen.
        sendToSystemAlertWindowSettings();
    }

    private void sendToSystemAlertWindowSettings() {
        try {
            if (canSettingsManageOverlayPermissionIntentBeHandled && !Globals.canDrawOverlays(activity)) {
                Bundle bundle = new Bundle();
                // The bundle carries a context marker for the permission screen; finishing here
                // means the user comes back through a fresh launch of this activity.
                bundle.putString("WELCOME_CONTEXT", "WELCOME");
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK,
                        SystemAlertWindowPermissionActivity.class);
                finish();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides the menu, this also sets the remove-admin panel's visibility, so every
     * invalidateOptionsMenu call elsewhere refreshes that panel too.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem premiumMenuItem = menu.findItem(R.id.goPremium);
        MenuItem changeConsentMenuItem = menu.findItem(R.id.changeConsent);

        boolean isPremium = Globals.isPremiumUser(this);
        boolean isEEAOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);
        premiumMenuItem.setTitle(isPremium ? R.string.premium_user : R.string.go_premium);
        // Change-consent appears only for EEA or unknown-location users who are not premium,
        // matching when the consent flow runs.
        changeConsentMenuItem.setVisible(isEEAOrUnknown && !isPremium);

        // Uses the same active-and-not-removed test as refreshViews, so the menu item and the
        // panel agree.
        boolean isActiveAdminActive = devicePolicyManager.isAdminActive(componentName) && !activeAdminRemoved;
        MenuItem removeActiveAdminMenuItem = menu.findItem(R.id.removeActiveAdmin);
        removeActiveAdminMenuItem.setVisible(isActiveAdminActive);

        if(serviceEnabled)
            vRemoveActiveAdmin.setVisibility(View.GONE);
        else
            vRemoveActiveAdmin.setVisibility(isActiveAdminActive ? View.VISIBLE : View.GONE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bundle is filled only by the help branch; the other branches ignore it.
        Bundle bundle = new Bundle();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.privacyPolicy) {
            // Links that open in a browser check connectivity first and show a not-online toast
            // otherwise; share skips this check.
            if(Globals.isConnected(activity))
                Globals.startExternalActivity("https://app-site.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        } else if (id == R.id.termsAndConditions) {
            if(Globals.isConnected(activity))
                Globals.startExternalActivity("https://app-site.example/p/terms-and-conditions.html", Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        } else if (id == R.id.changeConsent) {
            displayConsentForm();
        } else if (id == R.id.help) {
            bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
            bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
            bundle.putString("HELP_TROUBLESHOOTING_LINK", "https://app-site.example/p/troubleshooting-general.html");
            bundle.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://videos.example/playlist?list=tutorials");
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
        } else if (id == R.id.deviceAdminApp) {
            startDeviceAdminActivity();
        } else if (id == R.id.removeActiveAdmin) {
            removeActiveAdminConfirmation();
        } else if(id == R.id.overlaySettings) {
            // The overlay settings action exists from API 23, hence the version check alongside
            // the resolve result from onCreate.
            if (canSettingsManageOverlayPermissionIntentBeHandled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } else if (id == R.id.troubleshooting) {
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, TroubleshootingActivity.class);
        } else if (id == R.id.goPremium) {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        } else if (id == R.id.rate) {
            if(Globals.isConnected(activity))
                Globals.startExternalActivity(Constants.PLAY_STORE_APP_LINK, Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        } else if (id == R.id.share) {
            Globals.startExternalActivity(Constants.WEB_APP_LINK, activity);
        } else if (id == R.id.moreApps) {
            if(Globals.isConnected(activity))
                Globals.startExternalActivity(Constants.DEVELOPER_CONSOLE_LINK, Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        } else if (id == R.id.emailSupport) {
            if(Globals.isConnected(activity))
                Globals.startEmailActivity(activity, new String[]{"support@mail.example"}, Globals.getSupportEmailSubject(activity), "");
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        }

        // Returns false for every item, including the ones handled above.
        return false;
    }

    /**
     * Used by the premium menu item and by the consent form's ad-free choice, with the same title
     * and message strings.
     */
    public void startPremiumActivity(String title, String content) {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", title);
        bundle.putString("PREMIUM_MESSAGE", content);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here pairs with refreshAd in onResume, which resumes or removes the banner.
        if(mAdView != null)
            mAdView.pause();
    }

    @Override
    public void releaseResources() {
        try {
            // Unregistering a receiver that is not registered throws, so the call is wrapped and
            // the rest of the cleanup still runs.
            unregisterReceiver(notificationReceiver);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // A persistent service keeps running after the screen is destroyed; otherwise it is
        // stopped along with it.
        if(!servicePersistent)
            Processor.stopPSService(this);

        endBillingConnection();

        if(mAdView != null)
            mAdView.destroy();
    }

    /**
     * Unlike the start-service dialog this one is cancelable, and No or a dismissal leaves
     * everything unchanged.
     */
    private void showDialogConfirmation(final Runnable runnable, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(runnable != null)
                    runnable.run();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A single dialog is created lazily and reused, with only its message changed between shows;
     * hiding goes through dismissProgressDialog.
     */
    public void setProgressDialog(boolean visible, String message) {
        try {
            if(visible) {
                if(pDialog == null)
                    pDialog = new ProgressDialog(activity);

                pDialog.setMessage(message);
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } else
                dismissProgressDialog();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so calling it when none is shown does
     * nothing.
     */
    public void dismissProgressDialog() {
        try {
            if(pDialog != null && pDialog.isShowing())
                pDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
