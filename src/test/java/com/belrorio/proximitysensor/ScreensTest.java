/*
 * Exercises four secondary screens under Robolectric: troubleshooting, overlay permission, help
 * and premium. Each test builds an activity through setup(), reads its texts, clicks its views and
 * checks the intents it starts, whether it finishes and the toasts it shows. The click helper
 * drains the main looper before reading the next started activity, so work the click posted,
 * including BillingClient's posted callbacks, has run before a test asserts. The premium tests
 * depend on BillingClient's shared purchase list: with nothing granted, a purchase flow comes back
 * cancelled, and tearDown empties that list so a grant cannot carry into a later test.
 */
package com.belrorio.proximitysensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.Globals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application; its shadow queues every activity the screens start, and click()
     * reads them back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // BillingClient keeps granted purchases in a static list, so without this the purchase
        // granted in the premium test would make later premium checks pass as paid.
        BillingClient.clearPurchases();
    }

    /**
     * The id must name a TextView, or the cast throws ClassCastException.
     */
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the result is read;
        // skipping it could leave a start or toast not yet done.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest queued start off the queue, or null when nothing was started, which the
        // offline help check relies on; each call therefore sees only starts not yet read.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Fills exactly four extras; the troubleshooting test expects the help intent to carry four,
     * so that count must stay in step with this intent.
     */
    private static Intent helpIntent(Context context) {
        Bundle extras = new Bundle();
        extras.putString("HELP_TITLE", "Title");
        extras.putString("HELP_DETAIL", "Detail");
        extras.putString("HELP_TROUBLESHOOTING_LINK", "https://help.example/troubleshooting");
        extras.putString("HELP_TUTORIALS_PLAYLIST_LINK", "https://help.example/tutorials");
        return new Intent(context, HelpActivity.class).putExtras(extras);
    }

    /**
     * The premium tests read the title and message back from these two extras.
     */
    private static Intent premiumIntent(Context context) {
        return new Intent(context, PremiumActivity.class)
                .putExtra("PREMIUM_TITLE", "Premium title").putExtra("PREMIUM_MESSAGE", "Premium message");
    }

    @Test
    public void troubleshootingShowsItsTextsAndActions() {
        // setup() drives create, start, postCreate, resume and visible, so the views exist before
        // the lookups below.
        TroubleshootingActivity activity = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        assertEquals(app.getString(R.string.troubleshooting_title), text(activity, R.id.tWelcomeTitle));
        assertEquals(app.getString(R.string.check_action), text(activity, R.id.tWelcomeAction));
        assertNotNull(((ImageView) activity.findViewById(R.id.iWelcomeIndicator)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.iWelcomeActionIndicator)).getDrawable());

        // Help opens on top, so the screen must not finish.
        Intent help = click(activity, R.id.vWelcomeHelp);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(4, help.getExtras().size());
        assertFalse(activity.isFinishing());

        // The action opens the system app-details page for this package, and the screen is
        // expected to finish afterwards.
        Intent info = click(activity, R.id.vWelcomeAction);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), info.getData());
        assertTrue(activity.isFinishing());

        // A new instance is needed because the first one is already finishing.
        TroubleshootingActivity closed = Robolectric.buildActivity(TroubleshootingActivity.class).setup().get();
        closed.findViewById(R.id.vClose).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void overlayPermissionScreenOpensSettingsAndHandsBackOnceGranted() {
        // With overlay drawing denied, the screen stays open instead of handing off at once.
        ShadowSettings.setCanDrawOverlays(false);
        Intent opened = new Intent(app, SystemAlertWindowPermissionActivity.class).putExtra("WELCOME_CONTEXT", "WELCOME");
        ActivityController<SystemAlertWindowPermissionActivity> controller =
                Robolectric.buildActivity(SystemAlertWindowPermissionActivity.class, opened).setup();
        SystemAlertWindowPermissionActivity activity = controller.get();
        assertEquals(app.getString(R.string.overlay_permission_title), text(activity, R.id.tWelcomeTitle));

        // The settings intent names this package with a package: URI, not one built by
        // Uri.fromParts.
        Intent settings = click(activity, R.id.vWelcomeAction);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertFalse(activity.isFinishing());
        assertEquals(HelpActivity.class.getName(), click(activity, R.id.vWelcomeHelp).getComponent().getClassName());

        // Pausing and resuming stands in for a trip to Settings that comes back with the
        // permission granted; the resume is expected to start MainActivity and finish this screen.
        controller.pause();
        ShadowSettings.setCanDrawOverlays(true);
        controller.resume();
        // click() already took the settings and help intents off the queue, so the next start is
        // the one from resume.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpOpensItsLinksOnlineAndToastsOffline() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, helpIntent(app)).setup().get();
        assertEquals("Title", text(activity, R.id.tHelpTitle));
        assertEquals("Detail", text(activity, R.id.tHelpDetail));

        // Robolectric's connectivity shadow reports a connected network by default, so the links
        // open as ACTION_VIEW intents.
        Intent guide = click(activity, R.id.bHelpTroubleshooting);
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals("https://help.example/troubleshooting", guide.getDataString());
        assertEquals("https://help.example/tutorials", click(activity, R.id.bHelpTutorials).getDataString());

        // Clearing the active network makes the device look offline. The button then starts
        // nothing, so click() returns null, and a toast appears instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(click(activity, R.id.bHelpTroubleshooting));
        assertEquals(app.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.vClose).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * No purchase is granted, so BillingClient answers the flow with USER_CANCELED and no
     * purchases.
     */
    @Test
    public void unpaidPurchaseLeavesUserFreeAndSaysSo() {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, premiumIntent(app)).setup().get();
        assertEquals("Premium title", text(activity, R.id.tPremiumTitle));
        assertEquals("Premium message", text(activity, R.id.tPremiumMessage));

        // BillingClient posts its purchase result to the main looper, which click() drains, so the
        // toast and the premium flag are settled by the next line.
        click(activity, R.id.bBuyPremium);

        assertFalse(Globals.isPremiumUser(app));
        assertEquals(app.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseMakesUserPremiumAndMainScreenStartsNoAds() {
        // BillingClient's acknowledge call matches purchases by token, so this purchase is flagged
        // acknowledged only if the screen acknowledges it with "token".
        Purchase purchase = new Purchase(Constants.ITEM_SKU_PREMIUM, Purchase.PurchaseState.PURCHASED, "token");
        // Granted before the screen is built, so every query and the purchase flow see it.
        BillingClient.grantPurchase(purchase);
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, premiumIntent(app)).setup().get();

        click(activity, R.id.bBuyPremium);

        assertTrue(Globals.isPremiumUser(app));
        assertTrue(purchase.isAcknowledged());
        assertEquals(app.getString(R.string.premium_thanks), ShadowToast.getTextOfLatestToast());

        // With premium recorded, the main screen is expected to show no dialog and to hide the ad
        // container.
        MainActivity main = MainActivityTest.launch(app).get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, main.findViewById(R.id.ad_view_container).getVisibility());
    }
}
