/*
 * Static helpers shared across the app: reading and writing SharedPreferences by file name and
 * key, null-or-empty checks, building and firing intents for services, activities, broadcasts,
 * sharing and email, and checks for connectivity and the overlay permission. Every
 * intent-launching helper wraps its work in try/catch and prints or drops the exception instead of
 * throwing it. The preference save and load methods don't catch, so isPremiumUser and
 * isRequestLocationInEeaOrUnknown wrap their loads and fall back to a fixed default.
 */
package com.belrorio.proximitysensor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrorio.proximitysensor.R;

import java.util.ArrayList;
import java.util.List;

public class Globals {

    /**
     * Reads the boolean stored under the premium SKU in the inapp file. A missing key or a failed
     * read gives false, for example a ClassCastException when the key holds another type.
     */
    public static boolean isPremiumUser (Context context) {
        try {
            return Globals.loadBooleanPreferences(Constants.ITEM_SKU_PREMIUM,
                    Constants.INAPP_XML_FILENAME, context,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A missing or unreadable value gives true, so an unknown location is treated like the EEA
     * case.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        try {
            return Globals.loadBooleanPreferences(Constants.IS_EEA_OR_UNKNOWN_XML_KEY,
                    Constants.GENERAL_XML_FILENAME, context,
                    true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public static void openAppInfo (Context context, String appPackageName) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", appPackageName, null));
            // NEW_TASK lets this run from a non-Activity context such as a service. Failures, for
            // example no matching settings screen, are only printed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every isValidValue overload returns true only for a non-null value whose length or size is
     * above zero. A bare null literal argument won't compile, because several overloads match it
     * equally.
     */
    public static boolean isValidValue(CharSequence charSequence) {
        try {
            if (charSequence != null && charSequence.length() != 0) return true;
        } catch (Exception ignored) {}

        return false;
    }

    public static boolean isValidValue(String string) {
        try {
            if (string != null && string.length() != 0) return true;
        } catch (Exception ignored) {}

        return false;
    }

    public static boolean isValidValue(String[] array) {
        try {
            if (array != null && array.length != 0) return true;
        } catch (Exception ignored) {}

        return false;
    }

    public static boolean isValidValue(ArrayList<?> arrayList) {
        try {
            if (arrayList != null && arrayList.size() > 0) return true;
        } catch (Exception ignored) {}

        return false;
    }

    public static boolean isValidValue(List<?> listObject) {
        try {
            if (listObject != null && listObject.size() > 0) return true;
        } catch (Exception ignored) {}

        return false;
    }

    public static String getStringFromResources(int resourcesId, Context context) {
        // Falls back to the empty string when the lookup fails, for example on an unknown resource
        // id.
        String resourcesString = "";

        try {
            resourcesString = context.getResources().getString(resourcesId);
        } catch (Exception ignored) {}

        return resourcesString;
    }
    
    public static void showToastMessage(String toastMessage, Context context) {
        // A null message is ignored, but an empty one still shows an empty toast.
        if (toastMessage == null) return;
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false when there is no active network or when the lookup throws, such as a
     * SecurityException when the network-state permission is missing.
     */
    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null) {
                isConnected = connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
            }
        } catch (Exception ignored) {}

        return isConnected;
    }

    /**
     * Every save overload opens the named file in MODE_PRIVATE and uses apply. apply updates the
     * in-memory values at once, so a following load sees them, while the disk write happens in the
     * background.
     */
    public static void savePreferences(String key, String value, String fileName, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, int value, String fileName, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, long value, String fileName, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, float value, String fileName, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void savePreferences(String key, boolean value, String fileName, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The load overloads return defaultValue when the key is absent. They throw ClassCastException
     * when the key was saved with another type, for example an int saved by the int overload and
     * read with loadStringPreferences.
     */
    public static String loadStringPreferences(String key, String fileName, Context context, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static int loadIntPreferences(String key, String fileName, Context context, int defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static long loadLongPreferences(String key, String fileName, Context context, long defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static float loadFloatPreferences(String key, String fileName, Context context, float defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public static boolean loadBooleanPreferences(String key, String fileName, Context context, boolean defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key,defaultValue);
    }

    /**
     * addFlags ORs the flags into the intent, so 0 adds nothing. Errors are swallowed silently,
     * such as the IllegalStateException for a background start on API 26 and up.
     */
    public static void startGenericService(Context context, Bundle extras, int flags, Class<?> cls) {
        try {
            Intent intent = new Intent(context, cls);
            if (extras != null) intent.putExtras(extras);
            intent.addFlags(flags);
            context.startService(intent);
        } catch (Exception ignored) {}
    }

    public static void startGenericForegroundService(Context context, Bundle extras, int flags, Class<?> cls) {
        try {
            Intent intent = new Intent(context, cls);
            if (extras != null) intent.putExtras(extras);
            intent.addFlags(flags);
            // ContextCompat calls startForegroundService on API 26 and up and startService below
            // that. Android then expects the service to call startForeground within a short time.
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception ignored) {}
    }

    public static void stopGenericService(Context context, String packageName, String serviceName) {
        try {
            Intent intent = new Intent();
            // setClassName takes the package and the class as separate strings, so serviceName
            // must be the fully qualified class name.
            intent.setClassName(packageName, serviceName);
            context.stopService(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Resolves the target by action alone, and setFlags replaces all flags rather than adding to
     * them. Without NEW_TASK, a call from a non-Activity context fails and the error is only
     * printed.
     */
    public static void startGenericActivity(Context context, String intentAction, Bundle extras, int flags) {
        try {
            Intent intent = new Intent(intentAction);
            if (extras != null) intent.putExtras(extras);
            intent.setFlags(flags);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the action overload, this one adds the flags to the explicit intent with addFlags.
     */
    public static void startGenericActivity(Context context, Bundle extras, int flags, Class<?> cls) {
        try {
            Intent intent = new Intent(context, cls);
            if (extras != null) intent.putExtras(extras);
            intent.addFlags(flags);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts an activity by finishing the given one and starting the named one, with the flags
     * replacing any defaults. It returns true only when refresh is set and no exception occurred.
     * finish only marks the activity as finishing, so it can still start the new intent.
     */
    public static boolean refreshActivity(Activity activity, String packageName, String activityName, boolean refresh, Bundle extras, int flags) {
        if (refresh) {
            try {
                activity.finish();
                Intent intent = new Intent();
                intent.setClassName(packageName, activityName);
                if (extras != null) intent.putExtras(extras);
                intent.setFlags(flags);
                activity.startActivity(intent);
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /**
     * Works like the name-based overload but targets cls through context.
     */
    public static boolean refreshActivity(Activity activity, boolean refresh, Bundle extras, int flags, Context context, Class<?> cls) {
        if (refresh) {
            try {
                activity.finish();
                Intent intent = new Intent(context, cls);
                if (extras != null) intent.putExtras(extras);
                intent.setFlags(flags);
                activity.startActivity(intent);
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }
    
    /**
     * Sends an implicit broadcast with only the action and extras, so it reaches receivers
     * registered for that action. On API 26 and up, most manifest-declared receivers don't get
     * implicit broadcasts.
     */
    public static void sendGenericBroadcast(Context context, String intentAction, Bundle extras) {
        try {
            Intent intent = new Intent();
            intent.setAction(intentAction);
            if (extras != null) intent.putExtras(extras);
            context.sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    public static void closeGenericActivity(Activity activity) {
        try {
            if (activity != null) activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses value as the intent's data URI, for example a web address with ACTION_VIEW. If no app
     * handles it, the caught ActivityNotFoundException leads to the no_app_available toast.
     */
    public static void startExternalActivity(String value, String intentAction, Activity activity) {
        try {
            Intent intent = new Intent(intentAction);
            intent.setData(Uri.parse(value));
            activity.startActivity(intent);
        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    /**
     * Shares value as plain text through a chooser titled Share via and shows the same toast on
     * failure.
     */
    public static void startExternalActivity(String value, Activity activity) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, value);
            activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    public static void startEmailActivity(Activity activity, String[] emailRecipients, String emailSubject, String emailMessage) {
        try {
            Resources resources = activity.getResources();
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, emailMessage);
            // The mailto: data limits ACTION_SENDTO to apps that handle that scheme. Recipients go
            // in EXTRA_EMAIL as an array, and the chooser title comes from the send_email string.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
            activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.send_email)));
        } catch (Exception e) {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.no_app_available, activity), activity);
            e.printStackTrace();
        }
    }

    /**
     * Builds a subject such as Name (2.1) from app_name and the package versionName. A null or
     * empty versionName, or a failed lookup, leaves just the app name.
     */
    public static String getSupportEmailSubject(Context context) {
        String appName = context.getResources().getString(R.string.app_name);
        String appVersion = "";

        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Globals.isValidValue(appVersion)) return appName + " (" + appVersion + ")";

        return appName;
    }

    public static boolean canDrawOverlays (Context context) {
        // Before API 23 the overlay permission is granted at install, so this returns true without
        // asking Settings.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context));
    }

}
