/*
 * Starts the proximity service when this broadcast arrives, but only if the saved service-enabled
 * flag is true. The flag is read from the general preferences file and falls back to its default
 * when it was never saved. Otherwise nothing happens.
 */
package com.belrorio.proximitysensor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.Globals;
import com.belrorio.proximitysensor.util.Processor;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean isEnable = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, context, Constants.SERVICE_ENABLED_DEFAULT);
        if (isEnable)
        {
            Processor.startPSService(context);
        }
    }
}
