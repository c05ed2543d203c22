package app.navigator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.logging.Logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Device helpers of the navigator channel: photo location, app-list permission, battery
 * optimisation and the vendors' auto-start screens.
 */
public class DeviceUtils {

    /**
     * Defined only on some devices. Where it is missing, hasPackagesPermission answers true.
     */
    public static final String GET_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS";
    /**
     * The request code that the activity's permission result comes back with.
     */
    public static final int REQUEST_CODE_PACKAGES = 113;

    /** The latitude and longitude that the photo's EXIF holds, or null when it holds none. */
    public static HashMap<String, Object> getLocationInfoFromFile(Activity activity, String path) {
        if (path == null) {
            return null;
        }
        // The stream is always closed. A missing file or unreadable EXIF is logged and answers
        // null, like a photo without a location.
        try (InputStream in = new FileInputStream(path)) {
            float[] latLong = new float[2];
            if (!new ExifInterface(in).getLatLong(latLong)) {
                return null;
            }
            HashMap<String, Object> info = new HashMap<>();
            // The floats are widened, so the map holds doubles.
            info.put("latitude", (double) latLong[0]);
            info.put("longitude", (double) latLong[1]);
            return info;
        } catch (Exception e) {
            Logger.warn("read exif failed", path, e);
            return null;
        }
    }

    /** Granted, or a device that does not define the permission. */
    public static boolean hasPackagesPermission(Context context) {
        try {
            context.getPackageManager().getPermissionInfo(GET_INSTALLED_APPS, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An undefined permission cannot be asked for, so it counts as granted.
            return true;
        }
        return ContextCompat.checkSelfPermission(context, GET_INSTALLED_APPS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is there already or there is no activity to ask from, false once a
     * request has been started.
     */
    public static boolean requestPackagesPermission(Context context) {
        // Only an activity can show the request, so any other context answers true without asking.
        if (hasPackagesPermission(context) || !(context instanceof Activity)) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{GET_INSTALLED_APPS}, REQUEST_CODE_PACKAGES);
        return false;
    }

    /** Asks the system to let this package ignore battery optimisations; answers whether it asked. */
    public static boolean requestIgnoreBatteryOptimizations(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        return startActivity(context, intent);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the vendor's auto-start manager for the brands that checkVendorPermission knows, else
     * this app's details screen; answers whether a screen was opened.
     */
    public static boolean toBootManagerActivity(Context context) {
        // A null brand becomes "", which matches no vendor and leads to the details screen.
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        ComponentName manager = null;
        if ("huawei".equals(brand) || "honor".equals(brand)) {
            manager = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } else if ("oppo".equals(brand)) {
            manager = new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        }
        if (manager != null) {
            Intent intent = new Intent().setComponent(manager);
            // A vendor screen that does not resolve, or fails to start, falls through to the app's
            // details screen.
            if (context.getPackageManager().resolveActivity(intent, 0) != null && startActivity(context, intent)) {
                return true;
            }
        }
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        return startActivity(context, details);
    }

    private static boolean startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting from a context that is not an activity needs a new task, or Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.warn("no screen for", intent, e);
            return false;
        }
    }

    public static void log(String message) {
        Logger.debug(message);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
