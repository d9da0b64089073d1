/*
 * Schedules a repeating RTC_WAKEUP alarm that broadcasts back to this receiver. On each broadcast
 * the receiver restarts the proximity service through Processor.startPSService, but only while the
 * service-enabled preference is true; SERVICE_ENABLED_DEFAULT applies when the preference is
 * unset. setAlarm and cancelAlarm build the PendingIntent the same way, so cancelAlarm removes the
 * alarm only when given the same id.
 */
package com.belrorio.proximitysensor.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.Globals;
import com.belrorio.proximitysensor.util.Processor;

/**
 * Service check alarm: restarts the service when it fires, only if "service_enabled" is true.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, context, Constants.SERVICE_ENABLED_DEFAULT))
        {
            Processor.startPSService(context);
        }
    }

    public static void setAlarm(Context context, long timeInMillis)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires first at timeInMillis and then every CHECK_INTERVAL; it uses CHECK_ALARM_ID, so
        // cancelAlarm needs that id to remove it.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, Constants.CHECK_INTERVAL,
                getPendingIntent(context, Constants.CHECK_ALARM_ID, Constants.CHECK_ALARM_MODE));
    }

    public static void cancelAlarm(Context context, int id, int mode)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, id, mode));
    }

    private static PendingIntent getPendingIntent(Context context, int id, int mode)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("MODE", mode);
        // The MODE extra takes no part in PendingIntent matching, so the request code id alone
        // decides which alarm is matched; FLAG_UPDATE_CURRENT overwrites the stored extra.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
