/*
 * Runs the startUpload and cancelUpload channel calls against a local S3-compatible node server.
 * The server is launched fresh for each test in a temporary directory holding an evid bucket. Each
 * evidence is a JSON string built by evid; its upload reports progress as events keyed by evidId,
 * which end polls until the last status is no longer 1. Stored objects are read back with
 * ObsClient, and the directory is deleted after each test.
 */
package app.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.enotary.cloud.Phone;
import com.obs.services.ObsClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Uploads against s3rver, the S3-compatible server from npm that stands in for OBS here. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    Process server;
    String endpoint;
    File dir;
    Phone phone;

    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("obs").toFile();
        int port;
        // Binding to port 0 lets the system choose a free port; the socket closes before the
        // server starts, so the port is free but not held.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        endpoint = "http://127.0.0.1:" + port;
        // The server is told to accept requests whose signatures do not match, alongside the fixed
        // S3RVER key pair used by evid and by the read-back client.
        server = new ProcessBuilder("node", "node_modules/s3rver/bin/s3rver.js", "-d", dir.getPath(), "-a", "127.0.0.1",
                "-p", String.valueOf(port), "--configure-bucket", "evid", "--allow-mismatched-signatures")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints a line containing listening; if its output ends first the
        // loop also stops, and the test goes on either way.
        for (String line = out.readLine(); line != null && !line.contains("listening"); line = out.readLine()) {
            // wait until it serves
        }
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        server.destroy();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            // Reverse order visits children before their directories, so each directory is already
            // empty when it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    File file(String name, int size) throws Exception {
        File file = new File(dir, name);
        byte[] bytes = new byte[size];
        // Seeding with the size makes the contents repeatable: two files of the same size get the
        // same bytes.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The object key is the file's name, so the stored copy can be fetched by that name
     * afterwards.
     */
    String evid(String id, String endpoint, String bucket, File file) {
        Map<String, Object> params = new HashMap<>();
        params.put("evidId", id);
        params.put("endpoint", endpoint);
        params.put("accessKey", "S3RVER");
        params.put("accessSecret", "S3RVER");
        params.put("bucketName", bucket);
        params.put("objectKey", file.getName());
        params.put("filePath", file.getPath());
        return new JSONObject(params).toString();
    }

    Object upload(String... evids) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("evids", new ArrayList<>(List.of(evids)));
        return phone.call("com.enotary.navigator", "startUpload", arguments).value;
    }

    List<Map<String, Object>> eventsOf(String id) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> event : phone.events) {
            if (id.equals(event.get("evidId"))) {
                events.add(event);
            }
        }
        return events;
    }

    /** Waits until the upload of that evidence has ended, and answers its last event. */
    Map<String, Object> end(String id) throws Exception {
        // Polls up to 300 times at 0.1 s, about 30 seconds; status 1 marks an upload still
        // running, so any other last status ends the wait.
        for (int i = 0; i < 300; i++) {
            List<Map<String, Object>> events = eventsOf(id);
            if (!events.isEmpty() && !Integer.valueOf(1).equals(events.get(events.size() - 1).get("status"))) {
                return events.get(events.size() - 1);
            }
            phone.waitSeconds(0.1);
        }
        throw new AssertionError("upload " + id + " never ended");
    }

    @Test
    public void aFileOfSeveralPartsIsStoredWhole() throws Exception {
        // 9 MiB plus 7 bytes spans several parts, with the extra 7 bytes leaving a short final
        // part.
        File file = file("video.mp4", 9 * 1024 * 1024 + 7);
        assertEquals(true, upload(evid("e1", endpoint, "evid", file)));
        Map<String, Object> done = end("e1");
        assertEquals(2, done.get("status"));
        assertEquals("obs", done.get("#@type@#"));
        int last = -1;
        // Each event before the last carries status 1 and a progress value, and the final progress
        // must reach 100 before the closing status 2 event.
        for (Map<String, Object> event : eventsOf("e1").subList(0, eventsOf("e1").size() - 1)) {
            assertEquals(1, event.get("status"));
            last = (Integer) event.get("progress");
        }
        assertEquals(100, last);
        try (ObsClient client = new ObsClient("S3RVER", "S3RVER", endpoint);
             InputStream stored = client.getObject("evid", "video.mp4").getObjectContent()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), stored.readAllBytes());
        }
    }

    @Test
    public void failuresEndInStatusThreeWithTheirCode() throws Exception {
        File file = file("small.txt", 10);
        // e2 has no endpoint, bucket or file, so it fails with errorCode 11119; the unparsable
        // string in the same batch does not keep the call from answering true.
        String missing = new JSONObject(Map.of("evidId", "e2", "accessKey", "S3RVER")).toString();
        assertEquals(true, upload(missing, evid("e3", endpoint, "nobucket", file),
                evid("e4", endpoint.replace("http://", ""), "evid", file), "not json"));
        assertEquals("11119", end("e2").get("errorCode"));
        Map<String, Object> noBucket = end("e3");
        assertEquals(3, noBucket.get("status"));
        assertEquals("NoSuchBucket", noBucket.get("errorCode"));
        assertEquals("The specified bucket does not exist", noBucket.get("errorMessage"));
        // without a scheme the endpoint is taken as https, which this server does not speak
        Map<String, Object> https = end("e4");
        // A failed upload ends with status 3 and puts the exception text in error.
        assertEquals(3, https.get("status"));
        assertTrue((String) https.get("error"), ((String) https.get("error")).contains("SSL"));
        // On its own the unparsable entry answers false, as does a call with no evids key.
        assertEquals(false, upload("not json"));
        assertEquals(false, phone.call("com.enotary.navigator", "startUpload", new HashMap<>()).value);
    }

    @Test
    public void cancelEndsTheRunningUpload() throws Exception {
        // cancelled at once, before the upload's thread has made its client
        upload(evid("e6", endpoint, "evid", file("early.mp4", 16 * 1024 * 1024)));
        UploadManager manager = phone.activity.navigatorChannelHandler.uploadManager;
        // The task is still unfinished right after startUpload returns, so the cancel reaches it
        // while it is starting.
        assertFalse(manager.tasks.get(0).isFinished());
        assertEquals(true, phone.call("com.enotary.navigator", "cancelUpload", Map.of("evidId", "e6")).value);
        assertEquals(3, end("e6").get("status"));

        File file = file("long.mp4", 64 * 1024 * 1024);
        upload(evid("e5", endpoint, "evid", file));
        ObsUploadTask task = manager.tasks.get(0);
        // Waiting for the first event makes the second cancel hit an upload that is already
        // sending, and the 64 MiB file keeps it running long enough.
        for (int i = 0; i < 300 && eventsOf("e5").isEmpty(); i++) {
            phone.waitSeconds(0.05);
        }
        assertEquals("e5", task.getEvidenceId());
        assertFalse(task.isFinished());
        // Cancelling an id with no task answers false and leaves e5 running.
        assertEquals(false, phone.call("com.enotary.navigator", "cancelUpload", Map.of("evidId", "other")).value);
        assertEquals(true, phone.call("com.enotary.navigator", "cancelUpload", Map.of("evidId", "e5")).value);
        assertEquals(3, end("e5").get("status"));
        // Once cancelled, the task reports finished, drops its evidence id and leaves the
        // manager's task list, so cancelling e5 again answers false.
        assertTrue(task.isFinished());
        assertNull(task.getEvidenceId());
        assertTrue(manager.tasks.isEmpty());
        assertEquals(false, phone.call("com.enotary.navigator", "cancelUpload", Map.of("evidId", "e5")).value);
    }
}
