package app.report;

import android.util.Log;

/**
 * Reports a problem worth knowing about; the report is written to the log with its level.
 */
public class Reporter {

    public static void report(String message, int level) {
        // The level only goes into the text. Every report is logged at warning level.
        Log.w("Reporter", "level " + level + ": " + message);
    }
}
