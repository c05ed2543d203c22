/*
 * Turns each UI-thread recording callback from the base client into a HashMap event and forwards
 * it through the UploadManager given at construction. Each event carries a "method" name plus that
 * callback's arguments. Every event passes through sendEvent, which tags it as a record event.
 * After release the callback is null, so events are logged instead of forwarded.
 */
package app.navigator;

import app.logging.Logger;
import app.screen.RecordServiceClient;
import java.util.HashMap;

/**
 * 屏幕录制连接
 */
public class ScreenRecordConnection extends RecordServiceClient {

    /**
     * Receives every event; when null (after release, or if constructed with null) sendEvent logs
     * an error instead of forwarding.
     */
    public UploadManager callback;

    public ScreenRecordConnection(UploadManager callback) {
        this.callback = callback;
    }

    @Override
    public void onCallbackUi(int value) {
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("method", "onCallbackUI");
        obj.put("code", value);
        sendEvent(obj);
    }

    @Override
    public void onDurationUi(int duration, String formatText) {
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("method", "onDurationUI");
        obj.put("duration", duration);
        obj.put("formatText", formatText);
        sendEvent(obj);
    }

    @Override
    public void onStartRecordingUi(String transactionId) {
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("method", "onStartRecordingUI");
        obj.put("text", transactionId);
        sendEvent(obj);
    }

    @Override
    public void onStopRecordUi(String transactionId) {
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("method", "onStopRecordUI");
        obj.put("text", transactionId);
        sendEvent(obj);
    }

    @Override
    public void onTakeShotOkUi(int allShotSize) {
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("method", "onTakeShotOkUI");
        obj.put("allShotSize", allShotSize);
        sendEvent(obj);
    }

    /**
     * Reuses the duration and formatText keys of the onDurationUI event, so a listener can read
     * the restored recording time the same way as live updates.
     */
    @Override
    public void onRebindServiceUi(int allShotSize, int recordSecond, String recordName) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("method", "rebindService");
        map.put("allShotSize", allShotSize);
        map.put("duration", recordSecond);
        map.put("formatText", recordName);
        sendEvent(map);
    }


    /**
     * Adds the type tag to the caller's own map before handing it on; with no callback the map is
     * dropped after logging.
     */
    public final void sendEvent(HashMap<String, Object> obj) {
        if (callback == null) {
            Logger.error("JavaEventChannel send failure...");
        } else {
            obj.put("#@type@#", "record");
            callback.sendEvent(obj);
        }
    }

    /**
     * Once this returns, late callbacks still reaching the hooks end in sendEvent with a null
     * callback and are only logged.
     */
    public void release() {
        this.unbindRecordService();
        this.callback = null;
    }

}
