package com.belrorio.proximitysensor;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin for which the main screen asks rights and with which the service locks the
 * screen (policy force-lock, res/xml/device_admin.xml).
 */
public class EnforcerDeviceAdminReceiver extends DeviceAdminReceiver {
}
