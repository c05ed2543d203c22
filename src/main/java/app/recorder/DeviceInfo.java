/*
 * Supplies device identifiers and telephony details. The instance wraps TelephonyManager calls
 * that return -1 or an empty string when the call throws. getDeviceId resolves a single ID once
 * and caches it in the static deviceId, so later calls skip permission checks and storage. When no
 * platform ID can be read, it falls back to a UUID kept in shared preferences.
 */
package app.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.enotary.cloud.CloudApp;

import androidx.core.content.ContextCompat;

import app.logging.Logger;

import java.util.UUID;

public class DeviceInfo {
    /**
     * Shared cache across all callers; once non-empty it is returned unchanged.
     */
    public static String deviceId;
    public TelephonyManager telephony;

    public DeviceInfo(Context context) {
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public int getNetworkType() {
        try {
            return this.telephony.getNetworkType();
        } catch (Exception e) {
            Logger.debug("", e.getMessage());
        }
        return -1;
    }

    public String getSimOperator() {
        try {
            return this.telephony.getSimOperator();
        } catch (Exception e) {
            Logger.debug("", e.getMessage());
        }
        return "";
    }

    @SuppressLint("HardwareIds")
    public static String getSerialNumber() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Build.getSerial throws without the needed permission; that case ends in the
                // catch and returns an empty string.
                return Build.getSerial();
            } else {
                return Build.SERIAL;
            }
        } catch (Exception e) {
            Logger.debug("", e.getMessage());
            return "";
        }
    }

    /**
     * 获取设备ID
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        Context ctx = CloudApp.getInstance();
        // Both platform-ID branches run only when READ_PHONE_STATE is granted; otherwise the code
        // goes straight to the stored UUID.
        if (ContextCompat.checkSelfPermission(ctx, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    deviceId = Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                } else {
                    deviceId = tm.getDeviceId();
                }
            } catch (Exception e) {
                // A failure here leaves deviceId empty, so the UUID fallback below still supplies
                // a value.
                Logger.warn(e);
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String uuid = sharedPreferences.getString("flutter.UUID", null);
            // The UUID is generated once and persisted, so the ID stays the same across launches:
            // 36 characters minus 4 hyphens gives 32 hex characters.
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                uuid = uuid.replaceAll("-", "");
                sharedPreferences.edit().putString("flutter.UUID", uuid).apply();
            }
            deviceId = uuid;
        }
        return TextUtils.isEmpty(deviceId) ? "nodeviceidpermission" : deviceId;
    }
}
