package com.enotary.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.recorder.CheckDialog;

import com.enotary.screen.ScreenRecordService;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays the hosts that this machine lacks, under Robolectric: Dart, which sends method calls and
 * listens to the event channel, and the phone, with its user, its location, battery, SIM and the
 * external recording app. Everything that Dart and the user would see is printed, and kept in
 * `seen` for the tests.
 */
public class Phone {

    /**
     * Package of the external recording app. Its PackageInfo is made by `flagship`, and its
     * service binding is registered there too.
     */
    public static final String FLAGSHIP = "com.enotary.mobile";
    /**
     * Must equal the channel name that UploadManager.create opens, or `boot` listens to a channel
     * that nobody sends on.
     */
    public static final String EVENTS = "com.enotary.navigator/event";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every line that `show` made, in order. Lines are kept even when printing is off.
     */
    public final List<String> seen = new ArrayList<>();
    public final List<Map<String, Object>> events = new ArrayList<>();
    public final List<Intent> started = new ArrayList<>();
    public MainActivity activity;
    public ServiceController<ScreenRecordService> service;

    /**
     * Last reported state of each dialog, keyed by the object itself. A hidden dialog stores null,
     * so if it shows again in its old state it is reported again.
     */
    private final Map<Dialog, String> dialogs = new IdentityHashMap<>();
    /**
     * How many entries of the shadow's toast list are already reported. That list only grows, so
     * `report` goes on from this index.
     */
    private int toasts;

    /** Starts the app as a phone would, with the permissions that its manifest asks for granted. */
    public static Phone start() throws Exception {
        Phone phone = new Phone();
        phone.boot();
        return phone;
    }

    private void boot() throws Exception {
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(self.requestedPermissions);
        // Lets the app draw overlays without the settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        // High accuracy mode, so a check of the location setting finds it on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Signatures and the service binding are set up before the activity, so that what the
        // activity does while starting already finds them.
        signPackages();
        startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Flutter engine exists only after setup. Each event is cast to a Map, so an event of
        // another type throws here.
        activity.getFlutterEngine().getDartExecutor().listen(EVENTS, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add((Map<String, Object>) event);
                show("event: " + format(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                show("event error: " + code + " " + message);
            }

            @Override
            public void endOfStream() {
                show("event stream ended");
            }
        });
        // Runs what startup queued on the main looper before the first calls line plays.
        idle();
    }

    /** Every package on a phone is signed; Robolectric leaves PackageInfo.signatures null. */
    private void signPackages() {
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            PackageInfo stored = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(info.packageName);
            if (stored != null && stored.signatures == null) {
                // The bytes come from the package name, so each package gets its own certificate
                // that stays the same from run to run. Only a null signatures field is filled.
                stored.signatures = new Signature[]{new Signature(("certificate of " + info.packageName).getBytes())};
            }
        }
    }

    /**
     * The recording service, bound as Android binds it: by the app's intent, and (after `flagship`)
     * by the external app's. It is made once, here, and lives as long as the phone.
     */
    private void startService() {
        // The service is created but never started. Each binding intent gets its own onBind call
        // from `bindServiceFor`.
        service = Robolectric.buildService(ScreenRecordService.class).create();
        bindServiceFor(new Intent(app, ScreenRecordService.class));
    }

    private void bindServiceFor(Intent intent) {
        // Registers the binder with the shadow, so a bindService with an equal intent connects to
        // this same service instance.
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ScreenRecordService.class), binder);
    }

    // ----- Dart -----

    public static class Reply {
        public boolean done;
        public Object value;
        public String text;
    }

    /** Sends a method call as Dart would, and prints its reply once it comes. */
    public Reply call(String channel, String method, Object arguments) {
        // `done` stays false until a result arrives. `value` is null after an error or
        // notImplemented.
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer(reply, result, format(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                answer(reply, null, "error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                answer(reply, null, "not implemented");
            }

            private void answer(Reply reply, Object value, String text) {
                reply.done = true;
                reply.value = value;
                reply.text = text;
                show("reply " + method + ": " + text);
            }
        });
        // Delivers a reply that comes on the main looper. A reply from background work comes
        // later: `done` turns true then, and its line is printed at that time.
        idle();
        if (!reply.done) {
            show("reply " + method + ": no reply yet");
        }
        return reply;
    }

    // ----- the phone -----

    /** Lets the main looper run for that much real time, so background work and timers arrive. */
    public void waitSeconds(double seconds) throws InterruptedException {
        long now = System.currentTimeMillis();
        // The cast truncates, so 0.0015 seconds waits 1 ms.
        long end = now + (long) (seconds * 1000);
        while (now < end) {
            Thread.sleep(20);
            long then = now;
            now = System.currentTimeMillis();
            // Advances the looper by the real time that passed, about 20 ms a step, so posted
            // timers keep pace with background threads. A wait of 0.5 takes about 25 steps, each
            // one followed by a report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then));
            report();
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    /** A fix from the GPS provider. */
    public void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5 m fix stamped with the current wall clock and elapsed time, so an age check sees it
        // as fresh.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    public void battery(int level, boolean charging) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // With a scale of 100 the level is a percentage, so level 40 means 40/100.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        // A sticky broadcast, so a later registerReceiver for ACTION_BATTERY_CHANGED returns this
        // intent at once.
        app.sendStickyBroadcast(intent);
        idle();
    }

    /** A SIM of that operator, on an LTE network. */
    public void sim(String operator) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        idle();
    }

    /** Installs the external recording app; its recording service speaks ScreenRecordService's contract. */
    public void flagship(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = FLAGSHIP;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = FLAGSHIP;
        // The same certificate form that signPackages gives to other packages.
        info.signatures = new Signature[]{new Signature(("certificate of " + FLAGSHIP).getBytes())};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Bound after installing, by the external app's action and package, so binding to that app
        // reaches the one service that startService made.
        bindServiceFor(new Intent("com.enotary.mobile.screen").setPackage(FLAGSHIP));
        idle();
    }

    /** The user taps the positive or the negative button of the dialog on top. */
    public void tap(boolean positive) {
        Dialog top = null;
        // Shown dialogs come in the order they were shown, so the last one still showing counts as
        // the top.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        if (top == null) {
            show("no dialog to tap");
        } else if (top instanceof AlertDialog) {
            Button button = ((AlertDialog) top).getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
            // A hidden or absent button cannot be tapped.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
            } else {
                show("the dialog has no such button");
            }
        } else {
            // A dialog that is not an AlertDialog has no such buttons, so either tap dismisses it.
            top.dismiss();
        }
        idle();
    }

    // ----- what Dart and the user see -----

    public void show(String line) {
        seen.add(line);
        // Printing is on only when -Dcalls is set, which Start requires.
        if (System.getProperty("calls") != null) {
            System.out.println(line);
        }
    }

    /** Prints the activities started, toasts and dialogs since the last report; answers started-for-result ones. */
    public void report() {
        Intent intent;
        // Each started activity is taken from the queue, so it is reported once.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(intent);
            show("activity: " + describe(intent));
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast's text sits in a private field of its shadow, so it is read by reflection.
            Object text = ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text");
            show("toast: " + String.valueOf(text).replace('\n', ' '));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String text = dialog.isShowing() ? state(dialog) : null;
            // Prints a dialog only when its state differs from the last report.
            if (text != null && !text.equals(dialogs.get(dialog))) {
                show("dialog: " + describe(dialog));
            }
            dialogs.put(dialog, text);
        }
        answerResults();
    }

    /** An activity of this app is run and its result returned; a system screen answers RESULT_CANCELED. */
    private void answerResults() {
        ShadowActivity main = shadowOf(activity);
        ShadowActivity.IntentForResult request;
        while ((request = main.getNextStartedActivityForResult()) != null) {
            // A negative request code is a plain startActivity, which expects no result.
            if (request.requestCode < 0) {
                continue;
            }
            Intent intent = request.intent;
            int resultCode = Activity.RESULT_CANCELED;
            Intent data = null;
            ComponentName component = intent.getComponent();
            // Only this app's own activities are run. Their result is read right after setup, so
            // only a result set while starting up is seen.
            if (component != null && app.getPackageName().equals(component.getPackageName())) {
                try {
                    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    Activity target = Robolectric.buildActivity(type, intent).setup().get();
                    resultCode = shadowOf(target).getResultCode();
                    data = shadowOf(target).getResultIntent();
                } catch (ClassNotFoundException e) {
                    show("no such activity: " + component.getClassName());
                }
            }
            show("result of " + (intent.getAction() != null ? intent.getAction() : component.getShortClassName())
                    + ": " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            main.receiveResult(intent, resultCode, data);
            // Runs the work that the result caused before the next request is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) text.append("action=").append(intent.getAction()).append(' ');
        if (intent.getComponent() != null) text.append("component=").append(intent.getComponent().flattenToShortString()).append(' ');
        if (intent.getPackage() != null) text.append("package=").append(intent.getPackage()).append(' ');
        if (intent.getData() != null) text.append("data=").append(intent.getData()).append(' ');
        if (intent.getType() != null) text.append("type=").append(intent.getType()).append(' ');
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A TreeMap sorts the keys, so the output is the same from run to run. An Intent in
            // the extras is described inline, in braces.
            Map<String, Object> values = new TreeMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                values.put(key, value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
            }
            text.append("extras=").append(format(values));
        }
        return text.toString().trim();
    }

    /** What tells a change of the dialog, cheaper than rendering its rows. */
    private static String state(Dialog dialog) {
        if (dialog instanceof CheckDialog) {
            CheckDialog check = (CheckDialog) dialog;
            // Until its adapter is set, the dialog is not reported.
            if (check.adapter == null) {
                return null;
            }
            StringBuilder state = new StringBuilder().append(check.progress);
            for (int i = 0; i < check.adapter.getCount(); i++) {
                state.append(',').append(check.adapter.getItem(i).status);
            }
            // Visibility values are joined without a separator. For example, progress 2, statuses
            // 1 and 0, result view VISIBLE (0) and toast view GONE (8) give "2,1,008".
            return state.append(check.resultView.getVisibility()).append(check.toastView.getVisibility()).toString();
        }
        // For other dialogs the description is the state.
        return describe(dialog);
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof CheckDialog) {
            CheckDialog check = (CheckDialog) dialog;
            if (check.adapter == null) {
                return null;
            }
            StringBuilder text = new StringBuilder("check: ");
            for (int i = 0; i < check.adapter.getCount(); i++) {
                // A null convertView makes a fresh row each time, filled from the item.
                View row = check.adapter.getView(i, null, check.resultList);
                text.append(textOf(row, com.enotary.yuzhang.R.id.pos)).append(' ')
                        .append(textOf(row, com.enotary.yuzhang.R.id.name)).append(' ')
                        .append(textOf(row, com.enotary.yuzhang.R.id.status)).append("; ");
            }
            if (check.resultView.getVisibility() == View.VISIBLE) {
                text.append(check.titleView.getText()).append(" ").append(check.reasonView.getText());
            }
            if (check.toastView.getVisibility() == View.VISIBLE) {
                text.append(((TextView) check.toastView).getText());
            }
            return text.toString().replace('\n', ' ').trim();
        }
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder text = new StringBuilder();
            text.append(shadowOf(alert).getTitle()).append(" | ").append(shadowOf(alert).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    text.append(" [").append(button.getText()).append(']');
                }
            }
            return text.toString();
        }
        return dialog.getClass().getSimpleName();
    }

    private static String textOf(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    // ----- values as Flutter's standard codec gives them to Java -----

    /** object HashMap, array ArrayList, whole numbers Integer or Long, others Double, {"$bytes": BASE64} byte[]. */
    public static Object fromJson(String json) throws Exception {
        // Reads only the first JSON value, and anything after it is ignored.
        return toJava(new JSONTokener(json).nextValue());
    }

    private static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Only an object whose single key is "$bytes" becomes byte[]. With other keys beside
            // it, it stays a map.
            if (object.length() == 1 && object.has("$bytes")) {
                return Base64.getDecoder().decode(object.getString("$bytes"));
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null. Numbers and strings stay as org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }

    public static String format(Object value) {
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            // Sorted for stable output. The keys must be comparable with each other and not null,
            // or the TreeMap throws.
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                // The "{" alone has length 1, so a separator goes before every entry but the
                // first.
                text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(format(entry.getValue()));
            }
            return text.append('}').toString();
        }
        if (value instanceof byte[]) {
            return "bytes(" + ((byte[]) value).length + ")";
        }
        return String.valueOf(value);
    }

    /** Reads one line of a calls file and plays it. */
    public void play(String line) throws Exception {
        // At most three parts, so the JSON argument keeps its spaces: `c m {"a": 1}` gives c, m
        // and `{"a": 1}`. A line with too few words throws.
        String[] parts = line.trim().split("\\s+", 3);
        switch (parts[0]) {
            case "wait":
                waitSeconds(Double.parseDouble(parts[1]));
                break;
            case "location":
                location(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                break;
            case "battery":
                // Any third word other than "charging" means discharging.
                battery(Integer.parseInt(parts[1]), parts.length > 2 && parts[2].equals("charging"));
                break;
            case "sim":
                sim(parts[1]);
                break;
            case "flagship":
                flagship(Integer.parseInt(parts[1]));
                break;
            case "ok":
                tap(true);
                break;
            case "cancel":
                tap(false);
                break;
            default:
                // Any other first word is a channel name, followed by a method and optional JSON
                // arguments.
                call(parts[0], parts[1], parts.length > 2 ? fromJson(parts[2]) : null);
        }
    }
}
