package com.enotary.cloud;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application: its instance, and the small helpers that the rest of the app shares.
 */
public class CloudApp extends Application {

    /**
     * Null until onCreate runs, so getInstance and showToast must not be used before the
     * application is created.
     */
    private static CloudApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CloudApp getInstance() {
        return instance;
    }

    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored, so callers may pass a stream that was never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // nothing more to do with a stream that will not close
        }
    }

    public static void showToast(CharSequence text) {
        Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
    }

    /** The overlay window type when the app may draw over other apps, else 0. */
    @SuppressWarnings("deprecation")
    public static int getOverlayType() {
        // Without the draw-over-apps permission no overlay type is offered, and callers get 0.
        if (!Settings.canDrawOverlays(instance)) {
            return 0;
        }
        // TYPE_APPLICATION_OVERLAY exists only from API 26 (O), so older releases fall back to
        // TYPE_PHONE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /** Date and time of a millisecond instant, such as 2024-03-01 08:30:00. */
    public static String formatTime(long millis) {
        // The format uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }
}
