/*
 * On each broadcast it restarts the proximity service if the saved service-enabled flag is true,
 * then logs that the package was replaced.
 */
package com.belrorio.proximitysensor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrorio.proximitysensor.util.Constants;
import com.belrorio.proximitysensor.util.Globals;
import com.belrorio.proximitysensor.util.Processor;

public class PackageChangeReceiver extends BroadcastReceiver
{
    public static final String TAG = "PackageChangeReceiver";
    /**
     * Keeps the Context of the most recent broadcast. It is overwritten on each onReceive.
     */
    public Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;

        boolean isEnable = Globals.loadBooleanPreferences(Constants.SERVICE_ENABLED_XML_KEY, Constants.GENERAL_XML_FILENAME, mContext, Constants.SERVICE_ENABLED_DEFAULT);
        if (isEnable)
        {
            Processor.startPSService(mContext);
        }

        // Logged on every broadcast, whether or not the service was started.
        Log.d(TAG, "Package has been replaced");
    }
}
