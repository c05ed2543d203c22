/*
 * Runs one multipart file upload through the OBS client library and reports it as event maps that
 * copy params and add "#@type@#" = "obs" and a status: 1 for progress, 2 for done, 3 for error.
 * start stores params first, then uploads on a pooled thread when called from the main thread, or
 * on the caller's thread otherwise. cancel closes the client and clears params; upload calls it in
 * its finally block, so every run ends with isFinished true.
 */
package app.navigator;

import com.enotary.cloud.CloudApp;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.UploadFileRequest;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ObsUploadTask {

  public interface UploadProgressListener {
    void onProgress(HashMap<String, Object> event);
  }

  /**
   * Volatile because the worker thread sets these fields while cancel and the getters may run on
   * another thread.
   */
  public volatile ObsClient client;
  public volatile HashMap<String, Object> params;
  public volatile boolean cancelled;
  public ExecutorService executor;

  /**
   * The task starts before it is returned; called off the main thread, create blocks until the
   * upload ends.
   */
  public static ObsUploadTask create(HashMap<String, Object> params, final UploadProgressListener listener) {
    ObsUploadTask task = new ObsUploadTask();
    task.start(params, listener);
    return task;
  }

  private void runInBackground(HashMap params, UploadProgressListener listener) {
    upload(params, listener);
  }

  /**
   * Closing the client aborts an upload in progress, which then reaches the error branch; a client
   * not made yet is closed as soon as upload makes it. Clearing params makes isFinished return true.
   */
  public void cancel() {
    DeviceUtils.log("obs cancel，client is null " + (client == null));
    cancelled = true;
    CloudApp.closeQuietly(client);
    client = null;
    params = null;
  }

  public String getEvidenceId() {
    return params == null ? null : (String) params.get("evidId");
  }

  public final void start(HashMap<String, Object> params, final UploadProgressListener listener) {
    // params is stored before any work so getEvidenceId, isFinished and cancel see the task at once.
    this.params = params;
    if (DeviceUtils.isMainThread()) {
      if (executor == null) {
        // Each task builds its own cached pool lazily, the first time start runs on the main
        // thread.
        executor = Executors.newCachedThreadPool();
      }
      executor.execute(() -> runInBackground(params, listener));
    } else {
      upload(params, listener);
    }
  }

  public boolean isFinished() {
    return client == null && params == null;
  }

  public final void upload(final HashMap<String, Object> params, final UploadProgressListener listener) {
    try {
      String endPoint = (String) params.get("endpoint");
      String ak = (String) params.get("accessKey");
      String sk = (String) params.get("accessSecret");
      String securityToken = (String) params.get("securityToken");
      String bucket = (String) params.get("bucketName");
      String objectKey = (String) params.get("objectKey");
      String uploadFilePath = (String) params.get("filePath");

      if (endPoint != null && !endPoint.startsWith("http")) {
        endPoint = "https://" + endPoint;
      }
      client = new ObsClient(ak, sk, securityToken, endPoint);
      if (cancelled) {
        CloudApp.closeQuietly(client);
      }

      // Uses 8 parallel part tasks of 4 * 1024 * 1024 = 4194304 bytes each, with the library's
      // checkpoint option on.
      UploadFileRequest request = new UploadFileRequest(bucket, objectKey, uploadFilePath);
      request.setTaskNum(8);
      request.setPartSize(4 * 1024 * 1024);
      request.setEnableCheckpoint(true);
      request.setProgressListener(status -> {
        // Each progress event starts from a copy of params so the caller's map is not changed; the
        // library's percentage goes under "progress".
        HashMap<String, Object> event = new HashMap<>(params);
        event.put("progress", status.getTransferPercentage());
        event.put("status", 1);
        event.put("#@type@#", "obs");
        listener.onProgress(event);
      });
      CompleteMultipartUploadResult uploadResult = client.uploadFile(request);

      DeviceUtils.log("obs upload file finish, " + objectKey + "，" + uploadFilePath + "，result" + uploadResult);

      HashMap<String, Object> finishEvent = new HashMap<>(params);
      finishEvent.put("status", 2);
      finishEvent.put("#@type@#", "obs");
      listener.onProgress(finishEvent);
    } catch (Exception e) {
      DeviceUtils.log("obs error: " + e);
      HashMap<String, Object> errorEvent = new HashMap<>(params);
      errorEvent.put("#@type@#", "obs");
      errorEvent.put("status", 3);
      if (e instanceof ObsException) {
        errorEvent.put("errorCode", ((ObsException) e).getErrorCode());
        errorEvent.put("errorMessage", ((ObsException) e).getErrorMessage());
      } else {
        errorEvent.put("errorCode", "11119");
        errorEvent.put("errorMessage", e.getMessage());
      }
      errorEvent.put("error", e.toString());
      listener.onProgress(errorEvent);
    } finally {
      // Runs after both success and error, so the client is closed and params cleared on every
      // path.
      cancel();
    }
  }
}
