package com.enotary.cloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the app under Robolectric and plays the calls file named by -Dcalls, one line at
 * a time, printing what Dart and the user would see. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // The same property turns on printing in Phone.show.
        if (calls == null) {
            throw new IllegalArgumentException("name a calls file with -Dcalls=FILE");
        }
        Phone phone = Phone.start();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            phone.play(line);
        }
    }
}
