/*
 * Covers the recording-side rules on a Robolectric phone. These are CheckDialog's pre-recording
 * check and its report file, and BatteryGuard's battery states with their dialogs and toasts. They
 * also include ScreenRecorder's video size and its mapping of MediaRecorder callbacks to states,
 * ElapsedTimer formatting and FileRecord's JSON. The check is started, then polled until its
 * callback fills outcome; dialogs and posted work are driven through shadows and the main looper.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.DisplayMetrics;

import app.crypto.Sha256Util;

import com.enotary.cloud.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {

    Phone phone;
    File dir;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        dir = Files.createTempDirectory("check").toFile();
    }

    /** Runs the phone check to its end and answers the dialog; its outcome is in `outcome`. */
    CheckDialog check(long serverTime, boolean autoClose) throws Exception {
        // Polls up to 400 times at 0.05 s, about 20 seconds, and returns the dialog either way; a
        // check that never ends shows up as an empty outcome.
        CheckDialog dialog = new CheckDialog(phone.app, dir.getPath(), autoClose)
                .setup(serverTime, (d, pass) -> outcome.add(pass));
        dialog.show();
        for (int i = 0; i < 400 && outcome.isEmpty(); i++) {
            phone.waitSeconds(0.05);
        }
        return dialog;
    }

    /**
     * Declared after check but filled by its callback, so the list needs clearing between checks
     * in one test.
     */
    final List<Boolean> outcome = new ArrayList<>();

    @Test
    public void clockOffAndRootFailTheCheckWithTheirReasons() throws Exception {
        // With the clock 11 minutes behind and build tags containing test-keys, both the time
        // check and the root check fail, and their reasons are numbered in that order.
        phone.sim("46011");
        ShadowBuild.setTags("release-keys,test-keys");
        CheckDialog dialog = check(System.currentTimeMillis() - 11 * 60 * 1000, true);
        assertEquals(List.of(false), outcome);
        assertEquals("失败原因：\n1、手机时间与北京时间偏差较大，请开启自动同步网络时间的功能；2、手机已root，请更换手机进行取证；",
                dialog.reasonView.getText().toString());
        assertEquals("检查失败", dialog.titleView.getText().toString());
        // A failed check sets progress to -1, shows the failure title and writes no report.txt.
        assertEquals(-1, dialog.progress);
        assertFalse(new File(dir, "report.txt").exists());
    }

    @Test
    public void aMissingSimFailsOnlyWithoutAutoClose() throws Exception {
        WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.isWifiEnabled());
        // With autoClose the check turns Wi-Fi off itself and passes. It then writes report.txt
        // into the given directory with the root and Wi-Fi states, the package name and a kernel
        // version line ending in CRLF.
        check(System.currentTimeMillis(), true);
        assertEquals(List.of(true), outcome);
        // Wi-Fi was turned off for the recording
        assertFalse(wifi.isWifiEnabled());
        String report = new String(Files.readAllBytes(new File(dir, "report.txt").toPath()));
        assertTrue(report.contains("Root情况：没有ROOT"));
        assertTrue(report.contains("WIFI:已关闭"));
        assertTrue(report.contains("包名:com.enotary.yuzhang"));
        assertTrue(report, report.matches("(?s).*内核版本：\\d+\\.\\d+[^\\s]*\r\n.*"));

        outcome.clear();
        // Without autoClose the check fails with the Wi-Fi reason in the reason view, while the
        // adapter's third row carries the SIM failure text.
        CheckDialog dialog = check(System.currentTimeMillis(), false);
        assertEquals(List.of(false), outcome);
        assertEquals("失败原因：\n1、未关闭wifi，请使用手机流量进行取证；", dialog.reasonView.getText().toString());
        assertEquals("SIM卡检测失败", dialog.adapter.getItem(2).reason);
    }

    @Test
    public void batteryStatesDecideBeforeAndDuringRecording() {
        BatteryGuard guard = new BatteryGuard(phone.app);
        List<String> ran = new ArrayList<>();
        // At 80% and not charging the state is 1, and guardStop runs its first action straight
        // away.
        phone.battery(80, false);
        assertEquals(1, guard.getBatteryState());
        guard.guardStop(phone.app, () -> ran.add("go"), () -> ran.add("end"));
        assertEquals(List.of("go"), ran);

        // Below 20% the state is 2. guardStop shows a dialog whose negative button runs the second
        // action. guardStart shows the warning toast, but a second call right after adds no toast.
        phone.battery(15, false);
        assertEquals(2, guard.getBatteryState());
        guard.guardStop(phone.app, () -> ran.add("go"), () -> ran.add("end"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("go", "end"), ran);
        guard.guardStart(phone.app, () -> ran.add("stop"), null);
        assertEquals("当前电量不足20%，为防止您的证据丢失，电量达到5%时将自动停止当前取证，请及时充电", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        guard.guardStart(phone.app, () -> ran.add("stop"), null);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // At 3% the state is 3. guardStart runs its stop action at once and shows a dialog whose
        // positive button runs its second action. guardStop shows the under-5% dialog instead.
        phone.battery(3, false);
        assertEquals(3, guard.getBatteryState());
        guard.guardStart(phone.app, () -> ran.add("stop"), () -> ran.add("known"));
        assertEquals(List.of("go", "end", "stop"), ran);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("known", ran.get(3));
        guard.guardStop(phone.app, () -> ran.add("go"), () -> ran.add("end"));
        assertEquals("当前电量不足5%，为防止您的证据丢失，请充电后取证", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // Charging brings the state back to 1 even at 3%, and guardStart then resets lastWarnTime
        // to 0.
        phone.battery(3, true);
        assertEquals(1, guard.getBatteryState());
        guard.guardStart(phone.app, () -> ran.add("stop"), null);
        assertEquals(0, guard.lastWarnTime);
    }

    @Test
    public void videoSizeKeepsTheAspectWithEvenSides() {
        DisplayMetrics portrait = new DisplayMetrics();
        portrait.widthPixels = 1080;
        portrait.heightPixels = 2400;
        portrait.scaledDensity = 2.75f;
        // 1080x2400 becomes 576x1280, keeping the 0.45 aspect ratio; 2560x1439 becomes 1920x1080,
        // where the exact height 1079.4 ends up as the even 1080.
        assertEquals(List.of(576, 1280), List.of(ScreenRecorder.computeVideoSize(portrait)[0], ScreenRecorder.computeVideoSize(portrait)[1]));
        DisplayMetrics landscape = new DisplayMetrics();
        landscape.widthPixels = 2560;
        landscape.heightPixels = 1439;
        landscape.scaledDensity = 3f;
        int[] size = ScreenRecorder.computeVideoSize(landscape);
        assertEquals(1920, size[0]);
        assertEquals(1080, size[1]);
    }

    @Test
    public void recorderInfoAndErrorsBecomeStates() throws Exception {
        DisplayManager displays = (DisplayManager) phone.app.getSystemService(Context.DISPLAY_SERVICE);
        List<Integer> states = new ArrayList<>();
        ScreenRecorder recorder = new ScreenRecorder(576, 1280, new File(dir, "a.mp4").getPath(), 60)
                .setErrorListener((mr, what, extra) -> states.add(what));
        // prepare creates the MediaRecorder, which the test reaches through recorder.recorder to
        // fire its listeners directly.
        recorder.prepare(phone.app, true, displays.createVirtualDisplay("test", 576, 1280, 320, null, 0));
        MediaRecorder media = recorder.recorder;
        // Info codes 800, 801 and 802 become states 3, 4 and 6, server death becomes 5 and an
        // unknown error 6, each reported to the error listener in that order.
        for (int info : new int[]{800, 801, 802}) {
            shadowOf(media).getInfoListener().onInfo(media, info, 0);
        }
        shadowOf(media).getErrorListener().onError(media, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
        shadowOf(media).getErrorListener().onError(media, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals(List.of(3, 4, 6, 5, 6), states);
        // Stopping clears the MediaRecorder's error listener.
        recorder.start();
        recorder.stop();
        assertNull(shadowOf(media).getErrorListener());
    }

    @Test
    public void elapsedTimeIsFormattedWithHoursFromOneHour() {
        // Below an hour the format is minutes and seconds; from 3600 seconds an hours field is
        // added, so 3725 reads 01:02:05.
        assertEquals("00:00", ElapsedTimer.formatElapsed(0));
        assertEquals("02:05", ElapsedTimer.formatElapsed(125));
        assertEquals("59:59", ElapsedTimer.formatElapsed(3599));
        assertEquals("01:00:00", ElapsedTimer.formatElapsed(3600));
        assertEquals("01:02:05", ElapsedTimer.formatElapsed(3725));
    }

    @Test
    public void fileRecordsBecomeJson() throws Exception {
        FileRecord record = new FileRecord();
        record.fileName = "a.mp4";
        record.fileSize = 12;
        record.md5 = "ab";
        record.time = 34;
        JSONArray array = FileRecord.toJsonArray(List.of(record, record));
        assertEquals(2, array.length());
        JSONObject first = array.getJSONObject(0);
        assertEquals("a.mp4", first.getString("fileName"));
        // The JSON may hold fileSize as an Integer or a Long, so either form is read as 12.
        assertEquals(12L, first.get("fileSize") instanceof Integer ? (long) first.getInt("fileSize") : first.getLong("fileSize"));
        assertEquals(34, first.getLong("time"));
        assertEquals("ab", first.getString("md5"));

        File file = new File(dir, "b.txt");
        Files.write(file.toPath(), "abc".getBytes());
        // fileInfoJson gives fileSize as the string "3" and fills md5 with the value
        // Sha256Util.sha256File returns for the file.
        JSONObject info = FileRecord.fileInfoJson(file);
        assertEquals("3", info.get("fileSize"));
        assertEquals(Sha256Util.sha256File(file), info.getString("md5"));
        assertEquals("b.txt", info.getString("fileName"));
    }
}
