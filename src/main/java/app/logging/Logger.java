package app.logging;

import android.util.Log;

/**
 * Static logging over any values: they are joined with spaces, and a throwable among them adds its
 * stack trace.
 */
public class Logger {

    public static final String TAG = "yuzhang";

    public static void debug(Object... values) {
        Log.d(TAG, join(values));
    }

    public static void debugValues(Object... values) {
        Log.d(TAG, join(values));
    }

    public static void info(Object... values) {
        Log.i(TAG, join(values));
    }

    public static void warn(Object... values) {
        Log.w(TAG, join(values));
    }

    public static void error(Object... values) {
        Log.e(TAG, join(values));
    }

    /**
     * Nulls print as "null", so join("a", 1, null) gives "a 1 null". No values give "". A
     * throwable's stack trace includes its message.
     */
    public static String join(Object... values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(value instanceof Throwable ? Log.getStackTraceString((Throwable) value) : String.valueOf(value));
        }
        return text.toString();
    }
}
