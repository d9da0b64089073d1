/*
 * Robolectric tests of how the main screen combines premium status and ad consent. Each test
 * arranges purchases, the stored consent status, the network or the EEA location, then launches
 * MainActivity through MainActivityTest.launch. It then checks the stored premium flag, the
 * consent dialog, the banner container and the toolbar menu. Helpers read the banner's npa extra
 * and pick consent options, idling the main looper so that posted work runs before the assertions.
 * tearDown resets the granted purchases and the EEA flag after every test, because both persist
 * beyond a single test.
 */
package com.belrorio.proximitysensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrorio.proximitysensor.util.Constants;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        BillingClient.clearPurchases();
        ConsentInformation.getInstance(app).setRequestLocationInEeaOrUnknown(true);
    }

    private SharedPreferences inapp() {
        return app.getSharedPreferences(Constants.INAPP_XML_FILENAME, Context.MODE_PRIVATE);
    }

    private static FrameLayout container(MainActivity activity) {
        return activity.findViewById(R.id.ad_view_container);
    }

    /** The banner's npa extra: null for personalized ads, "1" for non-personalized. */
    private static String bannerNpa(MainActivity activity) {
        FrameLayout container = container(activity);
        // Checks that the banner is shown and that it is the main banner unit before reading the
        // extra, so a missing ad fails here instead of returning null.
        assertEquals(View.VISIBLE, container.getVisibility());
        AdView adView = (AdView) container.getChildAt(0);
        assertEquals(activity.getString(R.string.ads_main_banner_id), adView.getAdUnitId());
        assertNotNull(adView.getAdSize());
        Bundle extras = adView.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    private static AlertDialog consentForm() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int option) {
        shadowOf(consentForm()).clickOnItem(option);
        // Idling runs the work posted by the choice, such as loading the banner, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Toolbar toolbar(MainActivity activity) {
        // Idles first so that any posted menu update has run before the items are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.tTopBar);
    }

    @Test
    public void unpaidStartupRunsConsentLookupAndShowsForm() {
        // A stored flag with no granted purchase: launch is expected to clear it, then show the
        // consent form and the go-premium title.
        inapp().edit().putBoolean(Constants.ITEM_SKU_PREMIUM, true).commit();

        MainActivity activity = MainActivityTest.launch(app).get();

        assertFalse(inapp().getBoolean(Constants.ITEM_SKU_PREMIUM, true));
        assertTrue(consentForm().isShowing());
        // Three options, matching choose(0), choose(1) and choose(2) in
        // consentChoicesDecideTheBanner: personalized ads, non-personalized ads, and going
        // premium.
        assertEquals(3, shadowOf(consentForm()).getItems().length);
        assertEquals(View.GONE, container(activity).getVisibility());
        Toolbar toolbar = toolbar(activity);
        assertEquals(app.getString(R.string.go_premium), toolbar.getMenu().findItem(R.id.goPremium).getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.changeConsent).isVisible());
    }

    @Test
    public void purchaseMakesUserPremiumWithoutConsentOrAds() {
        // A PURCHASED premium purchase granted before launch should set the flag and skip consent
        // and ads altogether.
        BillingClient.grantPurchase(new Purchase(Constants.ITEM_SKU_PREMIUM, Purchase.PurchaseState.PURCHASED, "token"));

        MainActivity activity = MainActivityTest.launch(app).get();

        assertTrue(inapp().getBoolean(Constants.ITEM_SKU_PREMIUM, false));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, container(activity).getVisibility());
        Toolbar toolbar = toolbar(activity);
        assertEquals(app.getString(R.string.premium_user), toolbar.getMenu().findItem(R.id.goPremium).getTitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.changeConsent).isVisible());
    }

    @Test
    public void pendingPurchaseLeavesUserUnpaid() {
        BillingClient.grantPurchase(new Purchase(Constants.ITEM_SKU_PREMIUM, Purchase.PurchaseState.PENDING, "token"));

        MainActivityTest.launch(app);

        assertFalse(inapp().getBoolean(Constants.ITEM_SKU_PREMIUM, true));
        assertTrue(consentForm().isShowing());
    }

    @Test
    public void consentChoicesDecideTheBanner() {
        MainActivity activity = MainActivityTest.launch(app).get();
        // Option 0 gives personalized ads, so the request carries no npa extra.
        choose(0);
        assertNull(bannerNpa(activity));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        shadowOf(activity).clickMenuItem(R.id.changeConsent);
        choose(1);
        assertEquals("1", bannerNpa(activity));
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        // After a second choice the container still holds one banner, so the old banner is
        // replaced rather than stacked.
        assertEquals(1, container(activity).getChildCount());

        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.changeConsent);
        // Option 2 opens the premium screen and leaves the previous non-personalized banner in
        // place.
        choose(2);
        Intent premium = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(app.getString(R.string.go_premium), premium.getStringExtra("PREMIUM_MESSAGE"));
        assertEquals("1", bannerNpa(activity));
    }

    @Test
    public void storedConsentGivesItsAdsWithoutForm() {
        // A stored status skips the form and alone decides the npa extra.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        MainActivity activity = MainActivityTest.launch(app).get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(bannerNpa(activity));

        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        assertEquals("1", bannerNpa(MainActivityTest.launch(app).get()));
    }

    @Test
    public void failedLookupFallsBackToStoredStatus() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the consent lookup fails, so the stored status decides; with no
        // stored status the banner is non-personalized.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = MainActivityTest.launch(app).get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1", bannerNpa(activity));

        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        assertNull(bannerNpa(MainActivityTest.launch(app).get()));
    }

    @Test
    public void outsideEeaGetsPersonalizedAdsAndNoConsentItem() {
        // Outside the EEA no form is shown, ads are personalized, and is_eea_or_unknown is saved
        // as false.
        ConsentInformation.getInstance(app).setRequestLocationInEeaOrUnknown(false);

        MainActivity activity = MainActivityTest.launch(app).get();

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(bannerNpa(activity));
        assertFalse(app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("is_eea_or_unknown", true));
        assertFalse(toolbar(activity).getMenu().findItem(R.id.changeConsent).isVisible());
    }

    @Test
    public void resumeAfterBecomingPremiumRemovesBanner() {
        ActivityController<MainActivity> controller = MainActivityTest.launch(app);
        choose(0);
        assertEquals(1, container(controller.get()).getChildCount());

        // The flag is set while the screen is paused, so this checks that resuming re-reads
        // premium status and removes the banner.
        controller.pause();
        inapp().edit().putBoolean(Constants.ITEM_SKU_PREMIUM, true).commit();
        controller.resume();

        assertEquals(View.GONE, container(controller.get()).getVisibility());
        assertEquals(0, container(controller.get()).getChildCount());
    }
}
