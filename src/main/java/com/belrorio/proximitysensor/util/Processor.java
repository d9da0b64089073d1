/*
 * Starts the PSService foreground service unless PSService.isRunning reports it already running,
 * and stops the service after setting PSService.isStoppedByUser.
 */
package com.belrorio.proximitysensor.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.belrorio.proximitysensor.service.PSService;

public class Processor {

    public static void startPSService (Context appContext) {
        if (!PSService.isRunning()) ContextCompat.startForegroundService(appContext, new Intent(appContext, PSService.class));
    }

    public static void stopPSService (Context appContext) {
        // The flag is set before stopService, so it is already true when the stop is requested.
        PSService.isStoppedByUser = true;
        appContext.stopService(new Intent(appContext, PSService.class));
    }

}
