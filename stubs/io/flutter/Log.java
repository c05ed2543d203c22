// Stand-in for the Flutter embedding's logger (io.flutter.Log), which no registry here serves:
// only the call that this project makes, written to Android's log.
package io.flutter;

public final class Log {

    private Log() {
    }

    /** Logs an error with its throwable. */
    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
