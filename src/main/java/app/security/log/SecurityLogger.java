package app.security.log;

import android.util.Log;

/**
 * Static wrappers over android.util.Log that put a fixed prefix on every tag.
 */
public class SecurityLogger {

    /**
     * Debug logging is disabled; does nothing.
     * @param threadTag
     * @param shortMessage
     */
    public static void logDebug (String threadTag, String shortMessage){
    }

    /**
     * Prefixed logging in INFO context.
     * @param threadTag
     * @param shortMessage
     */
    public static void logInfo (String threadTag, String shortMessage){
        Log.i( prefixTag(threadTag), shortMessage );
    }

    /**
     * Prefixed logging in ERROR context.
     * @param threadTag
     * @param message
     */
    public static void logError (String threadTag, String message){
        Log.e( prefixTag(threadTag), message );
    }
    /**
     * Prefixes the threadTag with package specific prefix.
     * @param threadTag
     * @return
     */
    public static String prefixTag( String threadTag ){
        // For example, tag "net" becomes "SecurityComp115301: net".
        return "SecurityComp115301" + ": " + threadTag;
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable e1) {
        // Uses the same prefixed tag and also logs the throwable's stack trace.
        Log.e( prefixTag(tag), message, e1 );
    }
}
