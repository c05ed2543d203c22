/*
 * Exercises the navigator method channel end to end on a Robolectric phone. Each test sends method
 * calls through phone.call and checks the answered value. It also checks the intents the handler
 * started, taken in order from phone.started, or the permissions it requested. Some tests call
 * NavigatorChannelHandler directly, setting pendingResult or the build brand, to cover activity
 * results and permission checks.
 */
package app.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.enotary.cloud.Phone;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NavigatorChannelTest {

    static final String CHANNEL = "com.enotary.navigator";
    Phone phone;
    NavigatorChannelHandler handler;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        handler = phone.activity.navigatorChannelHandler;
    }

    /**
     * Fails the test when phone.call returns without an answer, then hands back the answered
     * value.
     */
    Object call(String method, Object arguments) {
        Phone.Reply reply = phone.call(CHANNEL, method, arguments);
        assertTrue(method + " answers", reply.done);
        return reply.value;
    }

    /**
     * Pairs alternate key then value, so args("mode", 3) gives {mode=3}; an odd count fails with
     * an index error on the missing value, and a non-string key fails the cast.
     */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Removes and returns the oldest started intent, so successive calls consume launches in
     * order; with none left it throws an index error.
     */
    Intent nextActivity() {
        return phone.started.remove(0);
    }

    @Test
    public void appInfoPrivacyAndLocationSettingsAnswer() {
        // initApp reports the build's version, build number, flavor and app name.
        Map<?, ?> info = (Map<?, ?>) call("initApp", null);
        assertEquals("1.1.08", info.get("version"));
        assertEquals(1108, info.get("buildNumber"));
        assertEquals("yuzhang", info.get("flavor"));
        assertEquals("Yuzhang", info.get("appName"));
        // After phone.flagship(1200), setAgreePrivacy reports 1200 as mobileVersion alongside the
        // app name.
        phone.flagship(1200);
        Map<?, ?> privacy = (Map<?, ?>) call("setAgreePrivacy", null);
        assertEquals(1200, privacy.get("mobileVersion"));
        assertEquals("Yuzhang", privacy.get("appName"));
        assertEquals(true, call("isLocationEnabled", null));
        // the reply waits for the settings screen, which the phone closes
        assertEquals(true, call("openLocationSettings", null));
        assertTrue(phone.seen.contains("activity: action=" + Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        // A method the handler does not know is answered as not implemented rather than with a
        // value.
        assertEquals("not implemented", phone.call(CHANNEL, "nothing", null).text);
    }

    @Test
    public void shareFileSendsTheProviderUriWithItsTypeBySuffix() throws Exception {
        // A null path and a path to no file both answer false.
        assertEquals(false, call("shareFile", null));
        assertEquals(false, call("shareFile", "/no/such/file.pdf"));
        // Each suffix maps to a MIME type; each file is given one byte so that it exists and can
        // be shared.
        String[][] types = {{"a.mp3", "audio/*"}, {"b.mp4", "video/*"}, {"c.pdf", "application/pdf"}, {"d.jpg", "image/*"}};
        for (String[] type : types) {
            File file = new File(phone.app.getCacheDir(), type[0]);
            Files.write(file.toPath(), new byte[]{1});
            assertEquals(true, call("shareFile", file.getPath()));
            Intent chooser = nextActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the ACTION_SEND intent, whose data is the file provider URI: the
            // authority, a root segment, then the file's absolute path.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(type[1], send.getType());
            assertEquals("content://com.enotary.yuzhang.fileprovider/root" + file.getPath(), send.getData().toString());
        }
    }

    @Test
    public void intentCallsStartTheirScreens() throws Exception {
        // openMobileApp starts the com.enotary.openapp action in the com.enotary.mobile package
        // with the mode as the MODE extra; reboot starts one with MODE 2.
        call("openMobileApp", args("mode", 3, "flag", true));
        Intent open = nextActivity();
        assertEquals("com.enotary.openapp", open.getAction());
        assertEquals("com.enotary.mobile", open.getPackage());
        assertEquals(3, open.getIntExtra("MODE", 0));
        assertEquals(true, call("reboot", null));
        assertEquals(2, nextActivity().getIntExtra("MODE", 0));
        assertEquals(true, call("openApp", args("packageName", "com.enotary.mobile")));
        assertEquals("com.enotary.mobile", nextActivity().getPackage());
        call("toOpenNFCSetting", null);
        assertEquals("android.settings.NFC_SETTINGS", nextActivity().getAction());
        assertEquals(true, call("moveTaskToBack", args("nonRoot", true)));
        assertEquals(true, call("requestIgnoreBatteryOptimizations", null));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivity().getAction());
        // On the test phone battery optimizations are not ignored, so this check answers false.
        assertEquals(false, call("isIgnoreBatteryOptimizations", null));
        assertEquals(true, call("hasPackagesPermission", null));
        assertEquals(true, call("requestPackagesPermission", null));
        assertEquals(true, call("toBootManagerActivity", null));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());

        // installApp: the install permission's screen first, then the installer once it is granted
        File apk = new File(phone.app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});
        // A null path answers false. While the install permission is not granted, a real apk still
        // answers true but opens the unknown-sources screen instead of the installer.
        assertEquals(false, call("installApp", null));
        assertEquals(true, call("installApp", apk.getPath()));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextActivity().getAction());
        // Granting the permission through the shadow package manager makes the next call start
        // ACTION_VIEW with the package-archive type on the provider URI.
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("installApp", apk.getPath()));
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.enotary.yuzhang.fileprovider/root" + apk.getPath(), install.getData().toString());
    }

    @Test
    public void wechatPayAnswersUnpaidFromTheStandIn() {
        // The payment call answers code 4 with the failure message, the same map that failed
        // activity results answer below.
        Map<?, ?> reply = (Map<?, ?>) call("wechatPay", args("prepayid", "p1"));
        assertEquals(4, reply.get("code"));
        assertEquals("支付异常", reply.get("msg"));
    }

    @Test
    public void photoLocationComesFromItsExif() throws Exception {
        File photo = new File(phone.app.getCacheDir(), "gps.jpg");
        // 31.5 and 121.25 are stored as whole degrees plus minutes, so reading them back within
        // 1e-4 checks the EXIF conversion.
        Files.write(photo.toPath(), jpegWithGps(31.5, 121.25));
        Map<?, ?> location = (Map<?, ?>) call("getLocationInfoFromFile", args("path", photo.getPath()));
        assertEquals(31.5, (Double) location.get("latitude"), 1e-4);
        assertEquals(121.25, (Double) location.get("longitude"), 1e-4);
        File plain = new File(phone.app.getCacheDir(), "plain.jpg");
        // A JPEG made only of start and end markers has no EXIF, so the call answers null.
        Files.write(plain.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        assertNull(call("getLocationInfoFromFile", args("path", plain.getPath())));
    }

    /** A JPEG holding only an EXIF block with a GPS latitude (north) and longitude (east). */
    static byte[] jpegWithGps(double latitude, double longitude) {
        // The buffer holds an 8-byte TIFF header, an 18-byte first IFD (count, one entry, next
        // offset), a 54-byte GPS IFD (count, four entries, next offset) and 48 bytes of rationals
        // (three per coordinate, 8 bytes each); little-endian matches the II mark.
        ByteBuffer tiff = ByteBuffer.allocate(8 + 18 + 54 + 48).order(ByteOrder.LITTLE_ENDIAN);
        tiff.put(new byte[]{'I', 'I', 42, 0}).putInt(8);
        // The single entry, tag 0x8825, points to the GPS IFD at offset 26, right after the header
        // and the first IFD; the trailing zero ends the IFD chain.
        tiff.putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        tiff.putShort((short) 4);
        // The reference letters are two-byte ASCII values inlined in their entries; the rational
        // triplets sit at offsets 80 (26 + 54) and 104 (80 + 24).
        tiff.putShort((short) 1).putShort((short) 2).putInt(2).put(new byte[]{'N', 0, 0, 0});
        tiff.putShort((short) 2).putShort((short) 5).putInt(3).putInt(80);
        tiff.putShort((short) 3).putShort((short) 2).putInt(2).put(new byte[]{'E', 0, 0, 0});
        tiff.putShort((short) 4).putShort((short) 5).putInt(3).putInt(104).putInt(0);
        for (double degrees : new double[]{latitude, longitude}) {
            // Each coordinate becomes degrees/1, minutes in thousandths/1000 and seconds 0/1; 31.5
            // gives 31/1, 30000/1000, 0/1 and 121.25 gives 121/1, 15000/1000, 0/1.
            tiff.putInt((int) degrees).putInt(1).putInt((int) Math.round((degrees % 1) * 60 * 1000)).putInt(1000).putInt(0).putInt(1);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The APP1 length counts its own two length bytes, the six-byte Exif header and the TIFF
        // block: 2 + 6 + 128 = 136, written high byte first.
        int length = 2 + 6 + tiff.capacity();
        jpeg.writeBytes(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, (byte) (length >> 8), (byte) length});
        jpeg.writeBytes(new byte[]{'E', 'x', 'i', 'f', 0, 0});
        jpeg.writeBytes(tiff.array());
        jpeg.writeBytes(new byte[]{(byte) 0xff, (byte) 0xd9});
        return jpeg.toByteArray();
    }

    @Test
    public void activityResultsAnswerTheDeferredCall() {
        List<Object> replies = new java.util.ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object value) { replies.add(value); }
            public void error(String code, String message, Object details) { fail(); }
            public void notImplemented() { fail(); }
        };
        // The same result object receives every call below, so each answered activity result lands
        // in replies in call order.
        handler.pendingResult = result;
        // Request 101 with RESULT_OK and data answers the code and text extras; OK without data
        // and a cancelled result both answer code 4 with the failure message.
        handler.handleActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("code", 0).putExtra(Intent.EXTRA_TEXT, "paid"));
        handler.handleActivityResult(101, Activity.RESULT_OK, null);
        handler.handleActivityResult(101, Activity.RESULT_CANCELED, new Intent().putExtra("code", 0));
        // Request 100 answers true whether OK or cancelled, while request code 7 answers nothing,
        // which leaves five replies.
        handler.handleActivityResult(100, Activity.RESULT_OK, null);
        handler.handleActivityResult(100, Activity.RESULT_CANCELED, null);
        handler.handleActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(Map.of("code", 0, "msg", "paid"), replies.get(0));
        assertEquals(Map.of("code", 4, "msg", "支付异常"), replies.get(1));
        assertEquals(Map.of("code", 4, "msg", "支付异常"), replies.get(2));
        assertEquals(List.of(true, true), replies.subList(3, 5));
        assertEquals(5, replies.size());
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissing() {
        // A granted permission answers true with no request; a denied one answers false and is
        // requested with the caller's code.
        assertTrue(handler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 5));
        shadowOf(phone.app).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(handler.requestPermission(Manifest.permission.CAMERA, 5));
        assertEquals(5, shadowOf(phone.activity).getLastRequestedPermission().requestCode);

        // The outcome depends on the brand. With HUAWEI and its component permission denied it
        // answers false and requests with code 112. On oppo it follows the OPPO component
        // permission, and on xiaomi it answers true.
        ShadowBuild.setBrand("HUAWEI");
        shadowOf(phone.app).denyPermissions("com.huawei.permission.external_app_settings.USE_COMPONENT");
        assertFalse(handler.checkVendorPermission());
        assertEquals(112, shadowOf(phone.activity).getLastRequestedPermission().requestCode);
        ShadowBuild.setBrand("oppo");
        assertTrue(handler.checkVendorPermission());
        shadowOf(phone.app).denyPermissions("oppo.permission.OPPO_COMPONENT_SAFE");
        assertFalse(handler.checkVendorPermission());
        ShadowBuild.setBrand("xiaomi");
        assertTrue(handler.checkVendorPermission());

        // After detach the handler has no context, so getContext throws IllegalStateException
        // instead of returning null.
        handler.detach();
        try {
            handler.getContext();
            fail("nothing is attached");
        } catch (IllegalStateException expected) {
            assertEquals("u must call attach().", expected.getMessage());
        }
    }
}
