package app.navigator;

import app.logging.Logger;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the event channel to Dart, which carries the location, upload and screen-record events, and
 * the OBS uploads that run.
 */
public class UploadManager implements EventChannel.StreamHandler {

    /**
     * The channel that Dart's listener is attached to.
     */
    public final EventChannel eventChannel;
    public EventChannel.EventSink eventSink;
    public final List<ObsUploadTask> tasks = new ArrayList<>();

    public UploadManager(EventChannel eventChannel) {
        this.eventChannel = eventChannel;
    }

    public static UploadManager create(BinaryMessenger messenger) {
        UploadManager manager = new UploadManager(new EventChannel(messenger, "com.enotary.navigator/event"));
        manager.eventChannel.setStreamHandler(manager);
        return manager;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Set by Dart's listen and replaced by a later one. onCancel and release clear it.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    /** Passes the event to the Dart listener; while nobody listens it is dropped. */
    public void sendEvent(HashMap event) {
        // Events are not queued, so one sent before Dart listens is lost.
        if (eventSink == null) {
            Logger.debug("no event listener, dropped", event);
            return;
        }
        eventSink.success(event);
    }

    /**
     * Starts one upload for each entry, the JSON text of its parameters, and answers whether any
     * started.
     */
    public boolean startUpload(List<String> evids, ObsUploadTask.UploadProgressListener listener) {
        // Finished tasks are pruned at each start, so the list holds only running ones.
        removeFinished();
        boolean started = false;
        if (evids == null) {
            return false;
        }
        for (String evid : evids) {
            HashMap<String, Object> params;
            try {
                // Each entry is the text of a JSON object. Only the top level is converted, so
                // nested objects stay JSONObject.
                params = toMap(new JSONObject(evid));
            } catch (JSONException | NullPointerException e) {
                Logger.warn("bad upload parameters", evid, e);
                // A bad entry is logged and skipped, and the others still start.
                continue;
            }
            tasks.add(ObsUploadTask.create(params, listener));
            started = true;
        }
        return started;
    }

    /** Cancels the running upload of that evidence, and answers whether there was one. */
    public boolean cancelUpload(String evidId) {
        for (ObsUploadTask task : tasks) {
            // Only the first task of that evidence is cancelled. Returning right after the removal
            // means the iterator is never used again, which would throw
            // ConcurrentModificationException.
            if (evidId != null && evidId.equals(task.getEvidenceId())) {
                task.cancel();
                tasks.remove(task);
                return true;
            }
        }
        return false;
    }

    /** Stops delivering events and ends the uploads that run. */
    public void release() {
        // The handler is cleared first, so Dart can no longer hand over a new sink.
        eventChannel.setStreamHandler(null);
        eventSink = null;
        for (ObsUploadTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    private void removeFinished() {
        Iterator<ObsUploadTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isFinished()) {
                iterator.remove();
            }
        }
    }

    private static HashMap<String, Object> toMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
