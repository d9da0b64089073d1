/*
 * Runs a foreground service that watches the proximity sensor. When a reading moves from far to
 * near, it applies the saved screen mode: it holds the proximity screen-off wake lock, holds a
 * bright wake lock for one display timeout, or locks the device through the device admin. Every
 * reading that is not skipped is rebroadcast with its distance. Static fields publish the service
 * id and running state, and every change to the running state is broadcast. Wake locks are
 * released on the next far-to-near transition, on skipped readings, on the screen-mode-changed
 * broadcast and in onDestroy. Each start command schedules a check alarm.
 */
package com.belrorio.proximitysensor.service;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.belrorio.proximitysensor.EnforcerDeviceAdminReceiver;
import com.belrorio.proximitysensor.R;
import com.belrorio.proximitysensor.ServiceDynamics;
import com.belrorio.proximitysensor.receiver.AlarmReceiver;
import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.DateHelper;
import com.belrorio.proximitysensor.util.Globals;
import com.belrorio.proximitysensor.util.SystemNotification;

public class PSService extends Service implements SensorEventListener, ServiceDynamics
{
    /**
     * Static and shared by all users of the class. It stays -1 until a start intent carries
     * extras, and it is the id sent with the running-state broadcasts.
     */
    public static long id = -1;
    public static boolean isRunning = false;
    /**
     * Read and then cleared in releaseResources, where it decides whether the restart alarm is
     * cancelled.
     */
    public static boolean isStoppedByUser = false;

    public static long getId()
    {
        return id;
    }

    public static void setId(long id)
    {
        PSService.id = id;
    }

    public static boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Stores the flag first, so the broadcast's STATUS matches what isRunning() then returns. The
     * id sent is the argument, not the static field.
     */
    public static void setRunning(boolean running, Context context, long id)
    {
        isRunning = running;
        Bundle bundle = new Bundle();
        bundle.putLong("ID", id);
        bundle.putBoolean("STATUS", isRunning);
        Globals.sendGenericBroadcast(context, Constants.BROADCAST_ACTION_SERVICE_RUNNING, bundle);
    }

    private Context mContext;
    private Resources res;
    private BroadcastReceiver notificationReceiver;
    private PowerManager.WakeLock screenOnWakeLock;
    private PowerManager.WakeLock screenOffWakeLock;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName componentName;
    /**
     * Main-looper handler that runs the delayed release of the screen-on lock.
     */
    private final Handler screenOnReleaseHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts at -1, which is below any positive maximum range and so counts as near. Right after
     * creation, a far reading must arrive before a near one can trigger a mode.
     */
    public float lastProximitySensorDistance = -1;
    /**
     * Records the mode applied by the last far-to-near transition. releaseResources resets it to
     * screen-off.
     */
    public int lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = getBaseContext();
        res = mContext.getResources();
        // Promotes the service to the foreground with a notification before any other setup.
        startForeground(Constants.PS_FOREGROUND_SERVICE_NOTIFICATION_ID, SystemNotification.getForegroundServiceNotification(mContext, res.getString(R.string.app_name), "Service running...", Constants.PS_FOREGROUND_SERVICE_NOTIFICATION_ID, Constants.FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID));

        notificationReceiver = new Receiver(); // screen mode change receiver
        IntentFilter intentFilter = new IntentFilter(Constants.BROADCAST_ACTION_ON_SCREEN_MODE_CHANGED);
        // The receiver only reacts to the screen-mode-changed action, by dropping any held wake
        // lock.
        registerReceiver(notificationReceiver, intentFilter);

        mSensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

        initWakeLocks();

        // enforcer manager
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this, EnforcerDeviceAdminReceiver.class);
    }

    private long getDisplayTimeout()
    {
        // Returns the user's screen-off timeout in milliseconds, or -1 when the setting is
        // missing.
        return Settings.System.getLong(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private void initWakeLocks()
    {
        try
        {
            // While held, the system turns the screen off whenever the proximity sensor reports
            // near and back on when it reports far.
            screenOffWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.belrorio.proximitysensor:screenoffwakelock");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring, not only
            // keeping it on.
            screenOnWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.belrorio.proximitysensor:screenonwakelock");
        }

        catch (Exception e)
        {
            // On failure the locks stay null. The later acquire calls then throw, and their own
            // catch blocks absorb it.
            e.printStackTrace();
        }
    }

    private void screenOffWakeLockAcquire()
    {
        try
        {
            // Acquired without a timeout, so it is held until releaseWakeLocks runs.
            screenOffWakeLock.acquire();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void screenOnWakeLockAcquire()
    {
        try
        {
            screenOnWakeLock.acquire();
            // The bright lock is released after one system display timeout, e.g. a 30000 ms
            // setting keeps it for 30 s. A release still pending from an earlier acquire is
            // dropped so it does not cut this one short.
            screenOnReleaseHandler.removeCallbacksAndMessages(null);
            screenOnReleaseHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    screenOnWakeLockRelease();
                }
            }, getDisplayTimeout());
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void screenOffWakeLockRelease()
    {
        try
        {
            // The isHeld check is needed because releasing a lock that is not held throws.
            if (screenOffWakeLock != null && screenOffWakeLock.isHeld()) { screenOffWakeLock.release(); }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void screenOnWakeLockRelease()
    {
        try
        {
            if (screenOnWakeLock != null && screenOnWakeLock.isHeld()) { screenOnWakeLock.release(); }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void releaseWakeLocks()
    {
        screenOffWakeLockRelease();
        screenOnWakeLockRelease();
    }

    private void screenLock()
    {
        try
        {
            // lockNow is only called while the device-admin component is active. Otherwise the
            // lock mode does nothing.
            if (devicePolicyManager.isAdminActive(componentName))
            {
                devicePolicyManager.lockNow();
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start command reschedules the check alarm for the current time plus CHECK_DELAY.
        long timeInMillis = DateHelper.getCurrentDate() + Constants.CHECK_DELAY;
        AlarmReceiver.setAlarm(mContext, timeInMillis);

        Bundle extras = intent !=  null ? intent.getExtras() : null;
        // If extras exist but carry no "ID", getLong returns 0, which replaces the earlier id.
        if (extras != null) { id = extras.getLong("ID"); }
        // The running state is broadcast on every start command, repeated starts included.
        setRunning(true, mContext, id);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The sensor listener, receiver and wake locks are always torn down; the restart alarm is
        // cancelled only when isStoppedByUser is set. The stopped status is broadcast either way.
        releaseResources();
        setRunning(false, mContext, id);
    }

    @Override
    public void releaseResources()
    {
        if (mSensorManager != null) { mSensorManager.unregisterListener(this); }

        try
        {
            // unregisterReceiver throws if the receiver is not registered. The catch lets the rest
            // of the teardown still run.
            unregisterReceiver(notificationReceiver);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        releaseWakeLocks();
        lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE;

        // stop alarm auto restart, when the user stopped the service
        if (isStoppedByUser) { AlarmReceiver.cancelAlarm(mContext, Constants.CHECK_ALARM_ID, Constants.CHECK_ALARM_MODE); }
        // Cleared so a later destroy cancels the alarm only if the flag is set again.
        isStoppedByUser = false;
    }

    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();

                // The switch is on a String, so a null action throws here, and the catch below
                // absorbs it.
                switch (action)
                {
                    case Constants.BROADCAST_ACTION_ON_SCREEN_MODE_CHANGED:
                        // A change of screen mode drops any lock taken under the previous mode.
                        releaseWakeLocks();
                        break;
                }
            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // values[0] is the distance in centimetres. Many sensors report only two values, near and
        // maximum range.
        float distance = event.values[0];
        float maximumRange = mProximity.getMaximumRange();

        // During a call, or in landscape with "landscape_orientation_disabled" set, the reading is
        // neither stored nor broadcast, so the distance from before stays the reference.
        if (isModeInCall(mContext) || (isLandscapeOrientation() && Globals.loadBooleanPreferences(Constants.LANDSCAPE_ORIENTATION_DISABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, mContext, Constants.LANDSCAPE_ORIENTATION_DISABLED_DEFAULT)))
        {
            releaseWakeLocks();
            return;
        }

        // Fires only on a far-to-near edge, where near means below the maximum range. With a
        // maximum of 5.0, the readings 5.0 then 0.0 trigger. A further 0.0 does not, since the
        // previous 0.0 is already near. The sequence 5.0 then 0.0 triggers again.
        if (distance < maximumRange && !(lastProximitySensorDistance < maximumRange))
        {
            // Releasing before acquiring keeps each lock held at most once, and it drops the lock
            // of a different earlier mode.
            releaseWakeLocks();

            // 0 = screen off, 1 = screen on, 2 = lock screen
            int mode = Globals.loadIntPreferences(Constants.PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY, Constants.GENERAL_XML_FILENAME, mContext, Constants.PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT);
            // A stored mode that matches none of the three constants only releases the locks.
            if (mode == Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE)
            {
                screenOffWakeLockAcquire();
                lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE;
            }

            else if (mode == Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE)
            {
                screenOnWakeLockAcquire();
                lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_ON_MODE;
            }

            else if (mode == Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE)
            {
                screenLock();
                lastProximitySensorMode = Constants.PROXIMITY_SENSOR_SCREEN_LOCK_MODE;
            }
        }

        // Stored after the edge check, so the next reading is compared with this one.
        lastProximitySensorDistance = distance;
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_ACTION_ON_SENSOR_CHANGED);
        intent.putExtra("DISTANCE", distance);
        // The reading is broadcast whether or not it triggered a mode.
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {

    }

    public boolean isModeInCall(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        int mode = audioManager.getMode();
        // Only MODE_IN_CALL counts. Other audio modes, such as MODE_IN_COMMUNICATION, do not
        // suppress readings.
        return mode == AudioManager.MODE_IN_CALL;
    }

    public boolean isLandscapeOrientation()
    {
        // Orientation is read from the service's current resource configuration at the time of
        // each reading.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
