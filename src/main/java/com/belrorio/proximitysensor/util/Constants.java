/*
 * Holds the app-wide values: preference file names and keys, notification channel and notification
 * ids, broadcast action strings, timing values in milliseconds, default settings, in-app product
 * ids and external addresses. Every value is a compile-time constant, and several are built from
 * others, so derived values follow any change to the ones they reference.
 */
package com.belrorio.proximitysensor.util;

public class Constants {

    // ==========
    // Generic
    // ==========
    public static final String GENERAL_XML_FILENAME = "preferences";
    /**
     * A preference file kept apart from GENERAL_XML_FILENAME, which Globals.isPremiumUser reads.
     */
    public static final String INAPP_XML_FILENAME = "inapp";
    public static final String FOREGROUND_SERVICE_NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";
    public static final String GENERAL_NOTIFICATION_CHANNEL_ID = "NotificationChannel";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "ServiceChannel";
    public static final String APP_PACKAGE_NAME = "com.belrorio.proximitysensor";
    /**
     * The intervals are in milliseconds: 60 × 1000 for a minute, 30 × 86,400,000 for a month and
     * 365 × 86,400,000 for a year.
     */
    public static final long ALARM_MANAGER_INTERVAL_MINUTE = 60000;
    public static final long ALARM_MANAGER_INTERVAL_MONTH = 2592000000L;
    public static final long ALARM_MANAGER_INTERVAL_YEAR = 31536000000L;

    // ==========
    // Proximity Sensor Service
    // ==========
    public static final int CHECK_ALARM_MODE = 1;
    /**
     * Each alarm id equals its mode number, 1 here and 2 for the task repeater, so the two ids
     * stay distinct.
     */
    public static final int CHECK_ALARM_ID = CHECK_ALARM_MODE;
    public static final long CHECK_DELAY = 300000; // 5 Minutes Delay
    public static final long CHECK_INTERVAL = 300000; // 5 minutes interval
    public static final long TEST_DELAY = 5000; // 5 Seconds Delay
    public static final String BROADCAST_ACTION_SERVICE_RUNNING = "com.belrorio.proximitysensor.SERVICE_RUNNING";
    public static final String BROADCAST_ACTION_SERVICE_STATUS_CHANGED = "com.belrorio.proximitysensor.SERVICE_STATUS_CHANGED";
    public static final String BROADCAST_ACTION_ON_SCREEN_MODE_CHANGED = "com.belrorio.proximitysensor.ON_SCREEN_MODE_CHANGED";
    public static final String BROADCAST_ACTION_ON_SENSOR_CHANGED = "com.belrorio.proximitysensor.ON_SENSOR_CHANGED";
    /**
     * Id 10 differs from GENERIC_ERROR_NOTIFICATION_ID 1, so notifications posted under the two
     * ids don't replace each other.
     */
    public static final int PS_FOREGROUND_SERVICE_NOTIFICATION_ID = 10;
    /**
     * These two refer to PROXIMITY_SENSOR_SCREEN_OFF_MODE before its declaration. Java allows that
     * only through the qualified name Constants., and both resolve to the constant 0.
     */
    public static final int PROXIMITY_SENSOR_SCREEN_MODE_DEFAULT = Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE;
    public static final int PROXIMITY_SENSOR_SCREEN_MODE_TEST = Constants.PROXIMITY_SENSOR_SCREEN_OFF_MODE;
    public static final int PROXIMITY_SENSOR_SCREEN_OFF_MODE = 0;
    public static final int PROXIMITY_SENSOR_SCREEN_ON_MODE = 1;
    public static final int PROXIMITY_SENSOR_SCREEN_LOCK_MODE = 2;
    public static final boolean SERVICE_PERSISTENT_DEFAULT = true;
    public static final boolean MAX_MEDIA_VOLUME_DEFAULT = true;
    public static final boolean SERVICE_ENABLED_DEFAULT = false;
    public static final boolean LANDSCAPE_ORIENTATION_DISABLED_DEFAULT = false;
    public static final boolean LANDSCAPE_ORIENTATION_DISABLED_TEST = false;
    /**
     * SystemNotification looks this name up as a mipmap in the app package, so renaming the image
     * requires changing this string.
     */
    public static final String NOTIFICATION_ICON_DEFAULT = "ic_power_settings_new_white_18dp";
    public static final int GENERIC_ERROR_NOTIFICATION_ID = 1;

    // ==========
    // Task Repeater Alarm & Checker
    // ==========
    public static final int TASK_REPEATER_ALARM_MODE = 2;
    public static final int TASK_REPEATER_ALARM_ID = TASK_REPEATER_ALARM_MODE;
    public static final long TASK_REPEATER_DELAY = 6 * 60000; // 6 Minutes Delay
    public static final long TASK_REPEATER_INTERVAL = 6 * 60000; // In milliseconds -> 6 minutes interval
    /**
     * 360,000 ms × 5 = 1,800,000 ms, which is 30 minutes.
     */
    public static final long TASK_REPEATER_FUTURE = ( TASK_REPEATER_INTERVAL * 5 ); // 5 intervals later i.e Minutes * check interval
    public static final boolean TASK_REPEATER_ENABLED_DEFAULT = true;

    // ==========
    // Ads and Billing Sdk
    // ==========
    public static final String ADS_PUBLISHER_IDS = "pub-0000000000000000";
    public static final String ITEM_SKU_TEST = "android.test.purchased";
    /**
     * Resolves to the package name plus .inapp.premium and serves as the preference key for the
     * premium flag in the inapp file.
     */
    public static final String ITEM_SKU_PREMIUM = APP_PACKAGE_NAME + ".inapp.premium";

    // ==========
    // Stored Data Keys
    // ==========
    public static final String SERVICE_ENABLED_XML_KEY = "service_enabled";
    public static final String MAX_MEDIA_VOLUME_XML_KEY = "max_media_volume";
    public static final String PROXIMITY_SENSOR_SCREEN_MODE_XML_KEY = "proximity_sensor_screen_mode";
    public static final String LANDSCAPE_ORIENTATION_DISABLED_XML_KEY = "landscape_orientation_disabled";
    public static final String TASK_REPEATER_ENABLED_XML_KEY = "task_repeater_enabled";
    /**
     * Globals.isRequestLocationInEeaOrUnknown reads this key from the general preference file and
     * gets true when it is absent.
     */
    public static final String IS_EEA_OR_UNKNOWN_XML_KEY = "is_eea_or_unknown";
    public static final String FIRST_ACCESS_MADE_XML_KEY = "first_access_made";

    // ==========
    // Links and emails
    // ==========
    public static final String SUPPORT_EMAIL = "support@app.example";
    public static final String DEVELOPER_CONSOLE_LINK = "https://play.google.com/store/apps/dev?id=0000000000000000000";
    /**
     * Both store addresses append APP_PACKAGE_NAME, so they follow any change to it.
     */
    public static final String WEB_APP_LINK = "https://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME;
    public static final String PLAY_STORE_APP_LINK = "market://details?id=" + APP_PACKAGE_NAME;
    public static final String TUTORIALS_PLAYLIST_LINK = "https://youtube.com/playlist?list=PLAYLIST_ID";
    public static final String PRIVACY_LINK = "https://docs.example/p/privacy-policy-general.html";
    public static final String TERMS_AND_CONDITIONS_LINK = "https://docs.example/p/terms-and-conditions.html";
    public static final String TROUBLESHOOTING_LINK = "https://docs.example/p/troubleshooting-general.html";

}
