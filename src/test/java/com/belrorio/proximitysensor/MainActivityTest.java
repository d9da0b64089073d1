/*
 * Robolectric tests of the main screen's settings and menu. Each test commits values to the
 * "preferences" file, launches MainActivity from the launcher intent, then clicks views, dialog
 * buttons and menu items. It checks the saved preferences, started and stopped services, started
 * activities, broadcasts, toasts and device-admin state. launch is shared with AdsAndBillingTest.
 * tearDown resets the static flags on PSService, which would otherwise carry over into the next
 * test.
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
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.proximitysensor.service.PSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Values committed here before launch are what the activity starts from, as
        // launchShowsMainScreenFromSavedPreferences checks.
        prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        PSService.isRunning = false;
        PSService.isStoppedByUser = false;
    }

    /** Launches MainActivity from the launcher intent, as the home screen does. */
    static ActivityController<MainActivity> launch(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start, resume and visible, so the controller
        // holds a fully shown screen.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private ComponentName admin() {
        return new ComponentName(app, EnforcerDeviceAdminReceiver.class);
    }

    private DevicePolicyManager policyManager() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles after the click so that the dialog's posted work has finished before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedService() {
        // Consumes the next started service, so repeated calls see later starts; returns null when
        // no service was started.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launchShowsMainScreenFromSavedPreferences() {
        // Mode 1 is the screen-on radio button, as the assertions below show.
        prefs.edit().putBoolean("service_enabled", true).putInt("proximity_sensor_screen_mode", 1)
                .putBoolean("landscape_orientation_disabled", true).commit();

        MainActivity activity = launch(app).get();

        assertTrue(((Switch) view(activity, R.id.sServiceEnabled)).isChecked());
        // Expected on although it was not saved here; persistentServiceKeepsRunningOnClose relies
        // on the same default.
        assertTrue(((Switch) view(activity, R.id.sPersistentService)).isChecked());
        assertTrue(((Switch) view(activity, R.id.sLandscapeOrientationDisabled)).isChecked());
        assertTrue(((RadioButton) view(activity, R.id.rPSScreenOn)).isChecked());
        assertFalse(((RadioButton) view(activity, R.id.rPSScreenOff)).isChecked());
        assertEquals(View.VISIBLE, view(activity, R.id.vPSMode).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.vTest).getVisibility());
        // An enabled service is started during launch.
        assertEquals(PSService.class.getName(), startedService());
    }

    @Test
    public void firstLaunchOpensTroubleshootingOnceOnly() {
        launch(app);
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(TroubleshootingActivity.class.getName(), first.getComponent().getClassName());

        // The second launch in the same test must not open troubleshooting again, so the first
        // launch has to record that it happened.
        launch(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        // No service starts, because service_enabled was never set.
        assertNull(startedService());
    }

    @Test
    public void serviceSwitchAsksDisclaimerThenStartsOrRevertsAndStops() {
        MainActivity activity = launch(app).get();
        Switch serviceSwitch = view(activity, R.id.sServiceEnabled);

        serviceSwitch.performClick();
        // Neutral declines the disclaimer: the switch reverts, and nothing is saved or started.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(serviceSwitch.isChecked());
        assertFalse(prefs.getBoolean("service_enabled", false));
        assertNull(startedService());

        serviceSwitch.performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.disclaimer_info), message.getText().toString());
        // Positive accepts: the flag is saved, PSService starts and the mode panel appears.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("service_enabled", false));
        assertEquals(PSService.class.getName(), startedService());
        assertEquals(View.VISIBLE, view(activity, R.id.vPSMode).getVisibility());

        // Turning the switch off shows no dialog; it saves false, stops the service and hides the
        // panel.
        serviceSwitch.performClick();
        assertFalse(prefs.getBoolean("service_enabled", true));
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, view(activity, R.id.vPSMode).getVisibility());
    }

    @Test
    public void screenModeIsSavedAndBroadcast() {
        MainActivity activity = launch(app).get();

        view(activity, R.id.rPSScreenOn).performClick();
        assertEquals(1, prefs.getInt("proximity_sensor_screen_mode", -1));
        view(activity, R.id.rPSScreenOff).performClick();
        assertEquals(0, prefs.getInt("proximity_sensor_screen_mode", -1));
        // Each radio click sends one ON_SCREEN_MODE_CHANGED broadcast, so the two clicks above
        // give a count of 2.
        long broadcasts = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.belrorio.proximitysensor.ON_SCREEN_MODE_CHANGED".equals(i.getAction())).count();
        assertEquals(2, broadcasts);

        // With the admin already active, lock mode 2 is saved directly, without a request.
        shadowOf(policyManager()).setActiveAdmin(admin());
        view(activity, R.id.rPSScreenLock).performClick();
        assertEquals(2, prefs.getInt("proximity_sensor_screen_mode", -1));
    }

    @Test
    public void screenLockWithoutAdminAsksForItAndFollowsTheResult() {
        MainActivity activity = launch(app).get();
        ShadowActivity shadow = shadowOf(activity);

        // Without an active admin, the lock choice asks for admin rights and saves nothing until
        // the result arrives.
        view(activity, R.id.rPSScreenLock).performClick();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin(), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(0, prefs.getInt("proximity_sensor_screen_mode", 0));
        // A cancelled request keeps mode 0 and moves the selection back to screen off.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(0, prefs.getInt("proximity_sensor_screen_mode", -1));
        assertTrue(((RadioButton) view(activity, R.id.rPSScreenOff)).isChecked());
        assertFalse(((RadioButton) view(activity, R.id.rPSScreenLock)).isChecked());

        view(activity, R.id.rPSScreenLock).performClick();
        request = shadow.getNextStartedActivityForResult().intent;
        // An OK result saves mode 2.
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(2, prefs.getInt("proximity_sensor_screen_mode", -1));
    }

    @Test
    public void landscapeIsSavedAndNonPersistentServiceStopsOnClose() {
        ActivityController<MainActivity> controller = launch(app);
        MainActivity activity = controller.get();

        view(activity, R.id.sLandscapeOrientationDisabled).performClick();
        assertTrue(prefs.getBoolean("landscape_orientation_disabled", false));

        // Turning persistence off makes closing the screen stop the service.
        view(activity, R.id.sPersistentService).performClick();
        controller.pause().stop().destroy();
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void persistentServiceKeepsRunningOnClose() {
        // With default settings, destroying the screen stops no service.
        launch(app).pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void removeAdminFromPanelAndMenuAfterConfirmation() {
        shadowOf(policyManager()).setActiveAdmin(admin());
        // Mode 2 with an active admin makes the remove-admin panel visible.
        prefs.edit().putInt("proximity_sensor_screen_mode", 2).commit();
        MainActivity activity = launch(app).get();
        assertEquals(View.VISIBLE, view(activity, R.id.vRemoveActiveAdmin).getVisibility());

        view(activity, R.id.bRemoveActiveAdmin).performClick();
        // Neutral cancels, and the admin stays active.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(policyManager().isAdminActive(admin()));

        view(activity, R.id.bRemoveActiveAdmin).performClick();
        // Confirming removes the admin, falls back to mode 0, hides the panel and shows the
        // screen-lock-off toast.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(policyManager().isAdminActive(admin()));
        assertEquals(0, prefs.getInt("proximity_sensor_screen_mode", -1));
        assertTrue(((RadioButton) view(activity, R.id.rPSScreenOff)).isChecked());
        assertEquals(View.GONE, view(activity, R.id.vRemoveActiveAdmin).getVisibility());
        assertEquals(app.getString(R.string.screen_lock_not_enabled), ShadowToast.getTextOfLatestToast());

        // The same removal through the toolbar menu, whose item is hidden afterwards.
        shadowOf(policyManager()).setActiveAdmin(admin());
        activity = launch(app).get();
        Toolbar toolbar = view(activity, R.id.tTopBar);
        assertTrue(toolbar.getMenu().findItem(R.id.removeActiveAdmin).isVisible());
        shadowOf(activity).clickMenuItem(R.id.removeActiveAdmin);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(policyManager().isAdminActive(admin()));
        assertFalse(toolbar.getMenu().findItem(R.id.removeActiveAdmin).isVisible());
    }

    @Test
    public void testButtonRunsServiceInModeZeroForFiveSecondsThenRestores() {
        // Starts from mode 1 with landscape disabled, so the test can check that both values are
        // restored.
        prefs.edit().putInt("proximity_sensor_screen_mode", 1).putBoolean("landscape_orientation_disabled", true).commit();
        MainActivity activity = launch(app).get();

        // During the test run the mode is forced to 0, landscape is re-enabled, a progress dialog
        // shows and the button is disabled.
        view(activity, R.id.bTest).performClick();
        assertEquals(PSService.class.getName(), startedService());
        assertEquals(0, prefs.getInt("proximity_sensor_screen_mode", -1));
        assertFalse(prefs.getBoolean("landscape_orientation_disabled", true));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(view(activity, R.id.bTest).isEnabled());

        // After 5000 ms of looper time the service stops, the dialog closes, the button is
        // re-enabled, and both saved values return to what they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(view(activity, R.id.bTest).isEnabled());
        assertEquals(1, prefs.getInt("proximity_sensor_screen_mode", -1));
        assertTrue(prefs.getBoolean("landscape_orientation_disabled", false));
    }

    /**
     * Returns the activity started by the menu item, or null when none was started.
     */
    private Intent clickMenu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void menuLinksOpenOnlineAndToastOffline() {
        MainActivity activity = launch(app).get();
        // Clears activities started during launch, so clickMenu sees only those started by the
        // menu.
        shadowOf(app).clearNextStartedActivities();
        int[] links = {R.id.privacyPolicy, R.id.termsAndConditions, R.id.rate, R.id.moreApps};
        for (int id : links) {
            Intent intent = clickMenu(activity, id);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertNotNull(intent.getData());
        }
        // Email goes through a chooser that wraps an ACTION_SENDTO intent, unlike the plain
        // ACTION_VIEW links above.
        Intent email = clickMenu(activity, R.id.emailSupport);
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, every link and the email item start nothing and show the not-online toast
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.privacyPolicy, R.id.termsAndConditions, R.id.rate, R.id.moreApps, R.id.emailSupport}) {
            // Reset so that each item's toast is checked on its own.
            ShadowToast.reset();
            assertNull(clickMenu(activity, id));
            assertEquals(app.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void menuOpensShareHelpTroubleshootingPremiumAndSystemScreens() {
        // Overlay permission is granted and the overlay settings intent can resolve, so launch is
        // not redirected and the overlaySettings item has a target.
        ShadowSettings.setCanDrawOverlays(true);
        registerOverlaySettings();
        MainActivity activity = launch(app).get();
        shadowOf(app).clearNextStartedActivities();

        Intent share = clickMenu(activity, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Intent help = clickMenu(activity, R.id.help);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        for (String key : new String[]{"HELP_TITLE", "HELP_DETAIL", "HELP_TROUBLESHOOTING_LINK", "HELP_TUTORIALS_PLAYLIST_LINK"})
            assertNotNull(key, help.getStringExtra(key));
        assertEquals(TroubleshootingActivity.class.getName(), clickMenu(activity, R.id.troubleshooting).getComponent().getClassName());
        Intent premium = clickMenu(activity, R.id.goPremium);
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(app.getString(R.string.go_premium_be_happy), premium.getStringExtra("PREMIUM_TITLE"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, clickMenu(activity, R.id.overlaySettings).getAction());
        // The device-admin item opens the system DeviceAdminAdd screen by component name.
        assertEquals("com.android.settings.DeviceAdminAdd", clickMenu(activity, R.id.deviceAdminApp).getComponent().getClassName());
    }

    private void registerOverlaySettings() {
        // Registers an activity for the overlay settings intent carrying this package's URI, so
        // resolving that intent finds a match.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "OverlaySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName())), info);
    }

    @Test
    public void overlayGateOpensPermissionScreenAndFinishes() {
        // Overlay not granted and service enabled: launch must open the permission screen with
        // WELCOME context, finish itself, start no service and leave first access unrecorded.
        ShadowSettings.setCanDrawOverlays(false);
        registerOverlaySettings();
        prefs.edit().putBoolean("service_enabled", true).commit();

        MainActivity activity = launch(app).get();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemAlertWindowPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("WELCOME", next.getStringExtra("WELCOME_CONTEXT"));
        assertTrue(activity.isFinishing());
        assertNull(startedService());
        assertFalse(prefs.getBoolean("first_access_made", false));
    }
}
