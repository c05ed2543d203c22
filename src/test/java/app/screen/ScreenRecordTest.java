/*
 * Robolectric tests drive screen recording through the navigator method channel of a Phone harness
 * and read back the "record" events it collects. They check the life cycle (bind, start, duration
 * ticks, stop, unbind), the report file and its JSON listing, the two automatic endings, the input
 * checks in ScreenRecordConnection.startRecord, and a round trip of the AIDL stubs through their
 * proxies.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;

import app.crypto.Sha256Util;
import app.navigator.ScreenRecordConnection;
import app.recorder.ElapsedTimer;

import com.enotary.cloud.Phone;
import com.enotary.screen.ScreenRecordService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {

    /**
     * Every phone.call in these tests goes to this method channel.
     */
    static final String CHANNEL = "com.enotary.navigator";
    Phone phone;
    File dir;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh phone and its own temporary directory, so events and output files
        // never carry over between tests.
        phone = Phone.start();
        dir = Files.createTempDirectory("record").toFile();
        phone.battery(80, false);
        // bindStartTicksAndStop expects report.txt to name the carrier that matches this operator
        // code.
        phone.sim("46000");
    }

    /**
     * Builds the startScreenRecord arguments. seconds sets the maximum length, and serverTime is
     * now, because startRecordChecksItsInputFirst shows that a time far from now is refused.
     */
    Map<String, Object> record(int seconds) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("mp4Dir", dir.getPath());
        arguments.put("maxRecordSecond", seconds);
        arguments.put("serverTime", System.currentTimeMillis());
        arguments.put("checkSim", true);
        arguments.put("macState", 0);
        return arguments;
    }

    /**
     * Turns each event into "method formatText", or just the method when there is no formatText.
     * For example, onDurationUI with "00:02" becomes "onDurationUI 00:02". It fails the test if
     * any event is not of type "record".
     */
    List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (Map<String, Object> event : phone.events) {
            assertEquals("record", event.get("#@type@#"));
            methods.add((String) event.get("method") + (event.containsKey("formatText") ? " " + event.get("formatText") : ""));
        }
        return methods;
    }

    /**
     * Polls at most 300 times with 0.05 s waits, so it gives up after about 15 s. The failure
     * message lists every event seen so far.
     */
    void waitFor(String method) throws Exception {
        for (int i = 0; i < 300 && !methods().contains(method); i++) {
            phone.waitSeconds(0.05);
        }
        assertTrue(method + " in " + methods(), methods().contains(method));
    }

    @Test
    public void bindStartTicksAndStop() throws Exception {
        assertEquals(true, phone.call(CHANNEL, "bindScreenRecord", Map.of("self", true)).value);
        assertEquals(true, phone.call(CHANNEL, "startScreenRecord", record(60)).value);
        waitFor("onStartRecordingUI");
        waitFor("onDurationUI 00:02");
        // A start sent while a recording runs must add an onCallbackUI event with code 10.
        phone.call(CHANNEL, "startScreenRecord", record(60));
        assertTrue(phone.events.contains(Map.of("#@type@#", "record", "method", "onCallbackUI", "code", 10)));
        // a client that binds while the recording runs is told where it stands
        phone.call(CHANNEL, "bindScreenRecord", Map.of("self", true));
        Map<String, Object> rebind = phone.events.stream().filter(e -> "rebindService".equals(e.get("method"))).findFirst().get();
        // The rebind event's formatText must match its duration as formatted by
        // ElapsedTimer.formatElapsed.
        assertEquals(ElapsedTimer.formatElapsed((Integer) rebind.get("duration")), rebind.get("formatText"));
        assertEquals(true, phone.call(CHANNEL, "stopScreenRecord", null).value);
        assertEquals("onStopRecordUI", methods().get(methods().size() - 1));
        // The first event's text is the recording id. The last event carries the same id, and the
        // JSON listing file is named after it.
        String id = (String) phone.events.get(0).get("text");
        assertEquals(id, phone.events.get(phone.events.size() - 1).get("text"));

        File report = new File(dir, "report.txt");
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("运营商：中国移动"));
        JSONArray files = new JSONArray(new String(Files.readAllBytes(new File(dir, id + ".json").toPath())));
        // report.txt is the last entry of the listing. Its "md5" value is compared with
        // Sha256Util.sha256File, not with an MD5 hash.
        JSONObject entry = files.getJSONObject(files.length() - 1);
        assertEquals("report.txt", entry.getString("fileName"));
        assertEquals(report.length(), entry.getLong("fileSize"));
        assertEquals(Sha256Util.sha256File(report), entry.getString("md5"));
        // The connection is kept here because unbinding sets the handler's field to null, as the
        // next assertion checks.
        ScreenRecordConnection connection = phone.activity.navigatorChannelHandler.screenRecordConnection;
        assertEquals(true, phone.call(CHANNEL, "unbindScreenRecord", null).value);
        assertTrue(phone.activity.navigatorChannelHandler.screenRecordConnection == null);
        // an unbound client no longer reaches the service, and asks nothing of a missing activity
        connection.notifyRecordStop();
        connection.startRecord(dir.getPath(), 10, System.currentTimeMillis(), false, false, 0, "SHA-256");
        // The old connection's startRecord must leave the service idle.
        assertFalse(phone.service.get().recording);
        assertEquals(false, phone.call(CHANNEL, "startScreenRecord", record(60)).value);
    }

    @Test
    public void theRecordingEndsAtItsMaximumOrWhenTheRecorderStops() throws Exception {
        phone.call(CHANNEL, "bindScreenRecord", Map.of("self", true));
        phone.call(CHANNEL, "startScreenRecord", record(1));
        waitFor("onStartRecordingUI");
        // With a one-second maximum, waiting 1.5 s leaves margin for the automatic end dialog to
        // appear.
        phone.waitSeconds(1.5);
        assertTrue(phone.seen.contains("dialog: 自动完成 | 已达到最大录制时间,自动完成录制 [我知道了]"));
        phone.tap(true);
        assertEquals("onStopRecordUI", methods().get(methods().size() - 1));

        ScreenRecordService service = phone.service.get();
        phone.events.clear();
        phone.call(CHANNEL, "startScreenRecord", record(60));
        waitFor("onDurationUI 00:00");
        // Fires info code 801, MediaRecorder's maximum-file-size-reached, through the shadow's
        // listener, as the recorder would.
        shadowOf(service.recorder.recorder).getInfoListener().onInfo(service.recorder.recorder, 801, 0);
        // Runs the pending looper work so that the dialog and the stop take effect before the
        // checks.
        phone.idle();
        assertTrue(phone.seen.contains("dialog: 自动完成 | 已达到最大录制空间,自动结束录制 [我知道了]"));
        assertFalse(service.recording);
    }

    @Test
    public void startRecordChecksItsInputFirst() {
        // This connection is never bound to the service, so each valid input falls through to the
        // next check. The order shown is time, then duration, then directory, then the upgrade
        // message.
        ScreenRecordConnection connection = new ScreenRecordConnection(phone.activity.navigatorChannelHandler.uploadManager);
        connection.activity = phone.activity;
        long now = System.currentTimeMillis();
        // A fixed timestamp far from the current time.
        connection.startRecord(dir.getPath(), 10, 1641008565000L, false, false, 0, "SHA-256");
        assertEquals("输入时间不正确", ShadowToast.getTextOfLatestToast());
        connection.startRecord(dir.getPath(), 0, now, false, false, 0, "SHA-256");
        assertEquals("屏幕录制时长不正确", ShadowToast.getTextOfLatestToast());
        connection.startRecord("", 10, now, false, false, 0, "SHA-256");
        assertEquals("屏幕录制存储目录不正确", ShadowToast.getTextOfLatestToast());
        connection.startRecord(dir.getPath(), 10, now, false, false, 0, "SHA-256");
        assertEquals("请升级青禾旗舰版app", ShadowToast.getTextOfLatestToast());
        // Binding with self false is refused with its own toast.
        phone.call(CHANNEL, "bindScreenRecord", Map.of("self", false));
        assertEquals("该功能只能在定制机上使用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aidlStubsCarryCallsThroughParcels() throws Exception {
        List<Object> received = new ArrayList<>();
        // The stub records every argument it gets in received and answers startRecord with 7.
        ScreenObserver.ScreenObserverStub observer = new ScreenObserver.ScreenObserverStub() {
            public void registerCallback(String packageName, ScreenCallback callback) { received.add(callback.asBinder()); }
            public int startRecord(String id, String dir, int seconds, long time, boolean audio, boolean local, int shot, String hash) {
                received.addAll(List.of(id, dir, seconds, time, audio, local, shot, hash));
                return 7;
            }
            public void unregisterCallback(String packageName) { received.add(packageName); }
            public boolean isAllowed(String packageName) { return packageName.equals("yes"); }
        };
        // The proxy sends calls to the stub in-process. The test expects each value, including the
        // long and both booleans, to arrive unchanged and in order.
        ScreenObserver proxy = new ScreenObserver.ScreenObserverStub.ScreenObserverProxy(observer);
        assertEquals(7, proxy.startRecord("t", "/d", 5, 123456789012L, true, false, 2, "SHA-256"));
        assertEquals(List.of("t", "/d", 5, 123456789012L, true, false, 2, "SHA-256"), received);
        assertTrue(proxy.isAllowed("yes"));
        assertFalse(proxy.isAllowed("no"));

        // ScreenRecordConnection is used here as a ScreenCallbackStub, with onStopRecordUi
        // overridden to record its id.
        ScreenCallback.ScreenCallbackStub callback = new ScreenRecordConnection(null) {
            @Override
            public void onStopRecordUi(String transactionId) {
                received.add("stopped " + transactionId);
            }
        };
        proxy.registerCallback("pkg", callback);
        // Index 8, because startRecord already added eight values.
        assertEquals(callback, received.get(8));
        // Rebuilding a callback interface from the binder that registerCallback received mirrors
        // what a service process does.
        ScreenCallback back = ScreenCallback.ScreenCallbackStub.asInterface((IBinder) received.get(8));
        new ScreenCallback.ScreenCallbackStub.ScreenCallbackProxy(back.asBinder()).onRecordResult("r1", 0);
        // The assertion shows that onRecordResult, sent through the proxy, ends in the overridden
        // onStopRecordUi.
        assertEquals("stopped r1", received.get(9));
    }
}
