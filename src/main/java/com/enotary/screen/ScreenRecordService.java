package com.enotary.screen;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import app.crypto.DigestUtil;
import app.logging.Logger;
import app.recorder.BatteryGuard;
import app.recorder.CheckDialog;
import app.recorder.ElapsedTimer;
import app.recorder.FileRecord;
import app.recorder.ScreenRecorder;
import app.screen.ScreenCallback;
import app.screen.ScreenObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's own recording service: it checks the phone, records the screen for at most the asked
 * seconds, and tells its clients through the ScreenObserver / ScreenCallback contract.
 */
public class ScreenRecordService extends Service {

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by package name, so a second register from one package replaces its callback; touched
     * only on the main handler.
     */
    public final Map<String, ScreenCallback> callbacks = new LinkedHashMap<>();
    public BatteryGuard batteryGuard;

    /** The id of the attempt that runs, from startRecord until its end; null while idle. */
    public String recordId;
    public String recordDir;
    public String hashAlgorithm;
    public boolean recording;
    public int elapsed;
    public VirtualDisplay display;
    public ScreenRecorder recorder;
    public ElapsedTimer timer;

    /**
     * Binder calls come in on binder threads; all but startRecord post their work to the main
     * handler.
     */
    public final ScreenObserver.ScreenObserverStub binder = new ScreenObserver.ScreenObserverStub() {
        @Override
        public void registerCallback(String packageName, ScreenCallback screenCallback) {
            handler.post(() -> addCallback(packageName, screenCallback));
        }

        @Override
        public int startRecord(String recordTaskId, String dir, int recordDuration, long startRecordTime,
                               boolean isNeedCorrection, boolean isLocal, int continueShotType, String hashAlgorithm) {
            // The claim of recordId is the one step taken on the binder thread, and the lock keeps
            // two starts from both passing the null check.
            synchronized (ScreenRecordService.this) {
                if (recordId != null) {
                    // 10 answers a start while another attempt runs, from claim until finish or
                    // refuse.
                    return 10;
                }
                // The id names every file of the attempt (ID.mp4, ID.json) and the virtual
                // display.
                recordId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            }
            handler.post(() -> check(dir, recordDuration, startRecordTime, isNeedCorrection, isLocal, hashAlgorithm));
            return 0;
        }

        @Override
        public void unregisterCallback(String packageName) {
            handler.post(() -> removeCallback(packageName));
        }

        @Override
        public boolean isAllowed(String packageName) {
            // Only the app's own package is allowed.
            return getPackageName().equals(packageName);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        batteryGuard = new BatteryGuard(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // A recording still running is finished first, so the clients still registered hear its
        // result before they are cleared.
        finish(0);
        callbacks.clear();
        unregisterReceiver(batteryGuard);
        super.onDestroy();
    }

    public void addCallback(String packageName, ScreenCallback callback) {
        if (recording) {
            // A client that binds again mid-recording first learns the elapsed seconds, so it can
            // resume its display.
            try {
                callback.onRebindService(0, elapsed, ElapsedTimer.formatElapsed(elapsed));
            } catch (RemoteException e) {
                Logger.error(e);
            }
        }
        callbacks.put(packageName, callback);
    }

    /** A client that leaves ends the recording, and still hears its result. */
    public void removeCallback(String packageName) {
        finish(0);
        callbacks.remove(packageName);
    }

    /** The phone check, then the battery's word, then the recording. */
    public void check(String dir, int seconds, long serverTime, boolean audio, boolean autoClose, String hashAlgorithm) {
        new CheckDialog(this, dir, autoClose).setup(serverTime, (dialog, pass) -> {
            if (pass) {
                // A passing check still depends on the battery guard, which either starts the
                // recording or refuses the attempt.
                batteryGuard.guardStop(this, () -> startRecording(dir, seconds, audio, hashAlgorithm), this::refuse);
            } else {
                refuse();
            }
        }).show();
    }

    /** Ends an attempt that never recorded. */
    public void refuse() {
        String id = recordId;
        // Cleared before notifying, so a client may start a new attempt from inside
        // onRecordResult.
        recordId = null;
        notifyResult(id, 0);
    }

    public void startRecording(String dir, int seconds, boolean audio, String hashAlgorithm) {
        this.recordDir = dir;
        this.hashAlgorithm = hashAlgorithm;
        this.elapsed = 0;
        // Set before the recorder starts, so a failed start still goes through finish and releases
        // the display.
        this.recording = true;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int[] size = ScreenRecorder.computeVideoSize(metrics);
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        display = displayManager.createVirtualDisplay(recordId, size[0], size[1], metrics.densityDpi, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
        // Error codes 3 and 4 reach the clients as they are; any other code becomes 11.
        ScreenRecorder screenRecorder = new ScreenRecorder(size[0], size[1], new File(dir, recordId + ".mp4").getPath(), seconds)
                .setErrorListener((mr, what, extra) -> handler.post(() -> finish(what == 3 || what == 4 ? what : 11)));
        try {
            screenRecorder.prepare(this, audio, display);
            screenRecorder.start();
        } catch (Exception e) {
            Logger.error("start recorder failed", e);
            finish(11);
            return;
        }
        // Kept only once it has started, so finish never stops a recorder that failed to start.
        recorder = screenRecorder;
        // Loops over a copy, so a change to callbacks during the calls cannot break the loop.
        for (ScreenCallback callback : new ArrayList<>(callbacks.values())) {
            try {
                callback.onStartRecording(recordId);
            } catch (RemoteException e) {
                Logger.error(e);
            }
        }
        timer = new ElapsedTimer() {
            @Override
            public void onTick(int elapsedSeconds) {
                onRecordTick(elapsedSeconds, seconds);
            }
        };
        timer.start(seconds, 1);
    }

    public void onRecordTick(int elapsedSeconds, int seconds) {
        // A tick that arrives after finish is ignored.
        if (!recording) {
            return;
        }
        elapsed = elapsedSeconds;
        String text = ElapsedTimer.formatElapsed(elapsedSeconds);
        for (ScreenCallback callback : new ArrayList<>(callbacks.values())) {
            try {
                callback.onDuration(elapsedSeconds, text);
            } catch (RemoteException e) {
                Logger.error(e);
            }
        }
        // The battery is checked on every tick and may end the recording with code 0.
        batteryGuard.guardStart(this, () -> finish(0), null);
        // Once the asked seconds have passed, the recording ends with code 3.
        if (elapsedSeconds >= seconds) {
            finish(3);
        }
    }

    /** Ends the recording once: stops it, writes its files' record to dir/ID.json and tells the clients. */
    public void finish(int code) {
        if (!recording) {
            return;
        }
        // Cleared first, so a second finish from the error listener, a tick or onDestroy returns
        // at once.
        recording = false;
        String id = recordId;
        if (timer != null) {
            // The timer stops before the recorder, so no tick runs on a stopped recording.
            timer.stop();
            timer = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        // Written while id still names the attempt's files, and before the clients hear the
        // result.
        writeRecords(id);
        recordId = null;
        notifyResult(id, code);
    }

    public void writeRecords(String id) {
        List<FileRecord> records = new ArrayList<>();
        for (File file : new File[]{new File(recordDir, id + ".mp4"), new File(recordDir, "report.txt")}) {
            // A missing file is left out, so the list may be empty and the JSON then holds an
            // empty array.
            if (!file.exists()) {
                continue;
            }
            FileRecord record = new FileRecord();
            record.fileName = file.getName();
            record.fileSize = file.length();
            // The field named md5 holds a digest of whatever algorithm startRecord was given.
            record.md5 = DigestUtil.digestFile(hashAlgorithm, file, 2048);
            record.time = file.lastModified();
            records.add(record);
        }
        try (FileOutputStream out = new FileOutputStream(new File(recordDir, id + ".json"))) {
            out.write(FileRecord.toJsonArray(records).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A write failure is only logged, so the clients are still told the result.
            Logger.error("write record list failed", e);
        }
    }

    public void notifyResult(String id, int code) {
        for (ScreenCallback callback : new ArrayList<>(callbacks.values())) {
            try {
                callback.onRecordResult(id, code);
            } catch (RemoteException e) {
                Logger.error(e);
            }
        }
    }
}
