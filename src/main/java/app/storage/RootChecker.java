package app.storage;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands and looks for the usual signs of a rooted phone.
 */
public class RootChecker {

    /**
     * Checked only for existence. The last entry is an app package, not a binary.
     */
    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    /**
     * Answers what the command printed, or its error text (such as "Permission denied") when it
     * printed nothing else or could not run.
     */
    public static String execCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            // The output is read to the end before the error stream is read.
            String output = readAll(process.getInputStream());
            String error = readAll(process.getErrorStream());
            // The exit code is not used. Only the text tells the outcome, and it may be "" when
            // both streams were empty.
            process.waitFor();
            return output.isEmpty() ? error : output;
        } catch (IOException e) {
            return e.getMessage();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers still see the interruption.
            Thread.currentThread().interrupt();
            return e.getMessage();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Decoded as UTF-8 and trimmed, so a trailing newline never reaches the caller.
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        }
    }

    /** A build signed with test keys, or an su binary in one of the system's known places. */
    public boolean isRooted() {
        String tags = Build.TAGS;
        // A build signed with test keys shows "test-keys" in its tags.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
