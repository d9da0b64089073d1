/*
 * Drives PSService under Robolectric with a fake proximity sensor whose maximum range is 5, so a
 * reading of 5 is far and 0 is near. start() writes the screen mode to the preferences file and
 * runs create and one start command; read() pushes a distance to the registered listeners and
 * drains the main looper so the service has reacted. Wake lock state is read by reflection from
 * the fields screenOffWakeLock and screenOnWakeLock. The service's static running and user-stopped
 * flags are reset after each test because they outlive a single service instance.
 */
package com.belrorio.proximitysensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.belrorio.proximitysensor.EnforcerDeviceAdminReceiver;
import com.belrorio.proximitysensor.receiver.AlarmReceiver;
import com.belrorio.proximitysensor.util.Processor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "preferences" file whose keys the service is expected to read; tests write it with
     * commit() so values land before the service or a receiver reads them.
     */
    private SharedPreferences prefs;
    /**
     * Shadow of the sensor service: it registers the fake sensor, delivers readings and reports
     * whether the service is still a listener.
     */
    private ShadowSensorManager sensors;
    private ServiceController<PSService> controller;
    private Sensor proximity;

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 is what makes the 5f readings count as far; each test reads far
        // first, so the following near reading is an approach.
        shadowOf(proximity).setMaximumRange(5f);
        sensors.addSensor(proximity);
    }

    @After
    public void tearDown() {
        // Static flags persist across tests in the same process, so a stopped or running state
        // would otherwise leak into the next test.
        PSService.isRunning = false;
        PSService.isStoppedByUser = false;
    }

    private PSService start(int mode) {
        // Modes 0, 1 and 2 are tested below as screen-off, screen-on and lock behaviour;
        // committing first means onCreate and onStartCommand already see the mode.
        prefs.edit().putInt("proximity_sensor_screen_mode", mode).commit();
        // startCommand(0, 1) delivers one start with no flags and start id 1; the controller is
        // kept so tests can destroy the service later.
        controller = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private void read(float distance) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{distance}).build());
        // Idling lets work the service posts in response, such as broadcasts, finish before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean held(PSService service, String lock) {
        // Reads the private wake lock by field name, so renaming that field breaks these tests.
        return ((PowerManager.WakeLock) ReflectionHelpers.getField(service, lock)).isHeld();
    }

    private ComponentName admin() {
        return new ComponentName(app, EnforcerDeviceAdminReceiver.class);
    }

    private boolean locked() {
        // The lock-mode test reads this keyguard state to see whether the service locked the
        // device.
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void nearInScreenOffModeHoldsProximityLockOnce() {
        PSService service = start(0);
        read(5f);
        read(0f);
        assertTrue(held(service, "screenOffWakeLock"));
        assertFalse(held(service, "screenOnWakeLock"));

        // A second near reading while the lock is held must not acquire it again: the lock counts
        // one acquisition, not two.
        read(0f);
        assertEquals(1, shadowOf((PowerManager.WakeLock) ReflectionHelpers.getField(service, "screenOffWakeLock")).getTimesHeld());
    }

    @Test
    public void nearInScreenOnModeHoldsBrightLockUntilDisplayTimeout() {
        // With a display timeout of 30000 ms, the bright lock is expected to be held at 29000 ms
        // and gone after 1000 more, 30000 in total.
        Settings.System.putLong(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        PSService service = start(1);
        read(5f);
        read(0f);
        assertTrue(held(service, "screenOnWakeLock"));
        assertFalse(held(service, "screenOffWakeLock"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29000));
        assertTrue(held(service, "screenOnWakeLock"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(held(service, "screenOnWakeLock"));
    }

    @Test
    public void nearInLockModeLocksOnlyWithAdminRights() {
        start(2);
        read(5f);
        read(0f);
        // No device admin is active yet, so a near reading must not lock.
        assertFalse(locked());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin());
        // After the admin is set, a new far-then-near pair is read, so the service meets a fresh
        // approach with the rights present.
        read(5f);
        read(0f);
        assertTrue(locked());
    }

    @Test
    public void nearDuringCallOrDisabledLandscapeDoesNothing() {
        PSService service = start(0);
        read(5f);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // During a call (MODE_IN_CALL) the near reading is ignored and no lock is taken.
        read(0f);
        assertFalse(held(service, "screenOffWakeLock"));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);

        // In landscape with the landscape-disabled preference on, near readings are ignored too.
        RuntimeEnvironment.setQualifiers("+land");
        prefs.edit().putBoolean("landscape_orientation_disabled", true).commit();
        read(0f);
        assertFalse(held(service, "screenOffWakeLock"));

        prefs.edit().putBoolean("landscape_orientation_disabled", false).commit();
        // Still in landscape, and right after another near reading, the lock is taken once the
        // preference is off. The service therefore acts on a near reading with no far one in
        // between, as long as it holds no lock.
        read(0f);
        assertTrue(held(service, "screenOffWakeLock"));
    }

    @Test
    public void readingsAreBroadcastAndModeChangeReleasesLocks() {
        PSService service = start(0);
        read(5f);
        read(0f);
        // Each reading, far and near, is broadcast, so two readings give a count of 2.
        long readings = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.belrorio.proximitysensor.ON_SENSOR_CHANGED".equals(i.getAction())).count();
        assertEquals(2, readings);
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The -1 default makes a missing DISTANCE extra fail rather than pass.
        assertEquals(0f, last.getFloatExtra("DISTANCE", -1f), 0f);

        // A screen mode change broadcast is expected to release the lock held for the old mode.
        app.sendBroadcast(new Intent("com.belrorio.proximitysensor.ON_SCREEN_MODE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(held(service, "screenOffWakeLock"));
    }

    @Test
    public void startGoesForegroundSetsAlarmAndStopReleasesAll() {
        PSService service = start(0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Starting must put the service in the foreground with a notification and broadcast
        // SERVICE_RUNNING with STATUS true.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(PSService.isRunning());
        Intent running = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.belrorio.proximitysensor.SERVICE_RUNNING".equals(i.getAction())).findFirst().get();
        assertTrue(running.getBooleanExtra("STATUS", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm must target AlarmReceiver at a future time.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        read(5f);
        read(0f);

        // Stopping through Processor and then destroying is expected to cancel the alarm, while a
        // plain destroy in the next test leaves it scheduled.
        Processor.stopPSService(app);
        controller.destroy();

        assertFalse(PSService.isRunning());
        assertFalse(sensors.hasListener(service));
        assertFalse(held(service, "screenOffWakeLock"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void destroyWithoutUserStopReleasesSensorAndLocksButKeepsAlarm() {
        PSService service = start(0);
        read(5f);
        read(0f);

        // Destroy alone, without the user stop, still unregisters the sensor and releases the
        // lock, but the alarm must stay scheduled.
        controller.destroy();

        assertFalse(PSService.isRunning());
        assertFalse(sensors.hasListener(service));
        assertFalse(held(service, "screenOffWakeLock"));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void receiversStartServiceOnlyWhenEnabled() {
        // Boot completed, package replaced and the alarm each go through the same check;
        // setPackage aims the package broadcast at this package.
        Intent[] broadcasts = {
                new Intent(Intent.ACTION_BOOT_COMPLETED),
                new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()),
                new Intent(app, AlarmReceiver.class)};
        for (Intent broadcast : broadcasts) {
            prefs.edit().putBoolean("service_enabled", false).commit();
            app.sendBroadcast(broadcast);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService also removes the start from the queue, so the enabled check
            // that follows sees only its own start; the broadcast text labels a failure.
            assertNull(broadcast.toString(), shadowOf(app).getNextStartedService());

            prefs.edit().putBoolean("service_enabled", true).commit();
            app.sendBroadcast(broadcast);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(broadcast.toString(), PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }
}
