/*
 * Client side of a cross-process screen recording service: it binds to an external package's
 * service, wraps the returned binder as a ScreenObserver, registers itself as the ScreenCallback
 * and then starts recordings through it. Callbacks that arrive off the main thread are
 * re-dispatched onto the activity's UI thread through runOnUi before reaching the *Ui hooks that
 * subclasses implement. The activity, observer and bound fields are shared state:
 * connectScreenService or bindRecordService must run before startRecord, and unbindRecordService
 * clears all three.
 */
package app.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

/**
 * 屏幕录制服务客户端
 *
 */
public abstract class RecordServiceClient
        extends ScreenCallback.ScreenCallbackStub
        implements ServiceConnection {

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected or
     * unbindRecordService. startRecord treats null as not connected.
     */
    public ScreenObserver observer;
    /**
     * Set by connectScreenService or bindRecordService and used for toasts, dialogs, UI-thread
     * dispatch and the package name sent as callback token; cleared by unbindRecordService.
     */
    public Activity activity;
    /**
     * Set once bindService has been called and cleared by unbindRecordService, which must unbind
     * whether or not the connection has completed.
     */
    public boolean bound;

    /**
     * 启动录制
     *
     */
    public final void startRecord(String dir, int second, long serverTime, boolean isRecordVideo, boolean isLocal, int continueShotType, String hashAlgorithm) {
        // Checks run in order, and each failure shows a toast and returns without contacting the
        // service: the server time must exceed this fixed threshold, the duration must be positive
        // and the directory non-empty.
        if (serverTime <= 1641008565000L) {
            showToast(activity, "输入时间不正确");
            return;
        }
        if (second <= 0) {
            showToast(activity, "屏幕录制时长不正确");
            return;
        }
        if (TextUtils.isEmpty(dir)) {
            showToast(activity, "屏幕录制存储目录不正确");
            return;
        }

        // Not connected yet. With no activity, or an external version code below 1188
        // (getVersionCode gives 0 when the package is missing), the upgrade message is chosen and
        // nothing else happens; otherwise the external app is launched and a reconnect is
        // scheduled.
        if (this.observer == null) {
            boolean isNotSupport = activity == null || getVersionCode(activity) < 1188;
            showToast(activity, isNotSupport ? "请升级青禾旗舰版app" : "屏幕录制启动失败");
            if (!isNotSupport) {
                //启动旗舰版
                PackageManager packageManager = activity.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage("com.enotary.mobile");
                activity.startActivity(intent);

                // new Handler() binds to the calling thread's looper, so this path needs a thread
                // with a looper; connectScreenService runs again one second later.
                Handler handler = new Handler();
                handler.postDelayed(this::reconnectService, 1000);
            }
            return;
        }
        try {
            // The host package name serves as the callback token, the same value used for
            // registerCallback and unregisterCallback.
            String callbackToken = activity.getPackageName();//获取客户端的业务标识
            int resultCode = this.observer.startRecord(callbackToken, dir, second, serverTime, isRecordVideo, isLocal, continueShotType, hashAlgorithm);
            // Result code 10 is fed to onCallbackUi as if the service had sent it; other return
            // codes are not acted on here.
            if (resultCode == 10) {
                this.onCallbackUi(10);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            showToast(activity, "屏幕录制启动失败");
        }
    }

    /**
     * Returns 0 when the external package is not installed, so a comparison against 1188 treats a
     * missing app as unsupported.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo("com.enotary.mobile", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 分配连接到服务端，通过服务端进行录制
     *
     * @param context 上下文
     */
    public final void connectScreenService(Activity context) {
        // The activity is stored before the checks, so even a failed connect leaves it available
        // for toasts and for startRecord.
        this.activity = context;
        int versionCode;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo flagshipApp = packageManager.getPackageInfo("com.enotary.mobile", 0);
            versionCode = flagshipApp.versionCode;
            // A too-old package stops here with a toast, and a missing one stops in the catch
            // below; in both cases bound stays unchanged and nothing is bound.
            if (versionCode < 1188) {
                showToast(context, "请升级青禾旗舰版app");
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            showToast(context, "该功能只能在定制机上使用");
            return;
        }
        // The intent names both an action and a package, so it is explicit; BIND_AUTO_CREATE
        // creates the service if it is not running.
        Intent intent = new Intent();
        intent.setAction("com.enotary.mobile.screen");
        intent.setPackage("com.enotary.mobile");
        this.bound = true;
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binds to a service class inside the host app rather than the external package, with no
     * version check.
     */
    public final void bindRecordService(Activity context, Class<? extends Service> cls) {
        this.activity = context;
        this.bound = true;
        context.bindService(new Intent(context, cls), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds whenever a bind was asked for, connected or not. activity and observer are cleared
     * either way, which stops later UI dispatch and remote calls.
     */
    public final void unbindRecordService() {
        if (this.activity != null && this.bound) {
            this.activity.unbindService(this);
        }
        this.activity = null;
        this.observer = null;
        this.bound = false;
    }

    @Override
    public final void onRebindService(int allShotSize, int recordSecond, String recordName) {
        // Each binder callback follows this shape: on the main looper the hook runs directly,
        // otherwise it is posted through runOnUi, which falls back to onCallbackUi(13) when no
        // activity is set.
        if (this.isMainThread()) {
            onRebindServiceUi(allShotSize, recordSecond, recordName);
        } else {
            this.runOnUi(()-> dispatchRebindService(allShotSize, recordSecond, recordName));
        }
    }

    @Override
    public final void onTakeShotOk(int allShotSize) {
        if (this.isMainThread()) {
            this.onTakeShotOkUi(allShotSize);
        } else {
            this.runOnUi(() -> dispatchTakeShotOk(allShotSize));
        }
    }

    @Override
    public final void onDuration(int second, String recordName) {
        if (this.isMainThread()) {
            this.onDurationUi(second, recordName);
        } else {
            this.runOnUi(() -> dispatchDuration(second, recordName));
        }
    }


    @Override
    public final void onCallback(int value) {
        if (this.isMainThread()) {
            this.onCallbackUi(value);
        } else {
            this.runOnUi(() -> dispatchCallback(value));
        }
    }


    /**
     * @param transactionId 开始录制
     */
    @Override
    public final void onStartRecording(String transactionId) {
        if (this.isMainThread()) {
            this.onStartRecordingUi(transactionId);
        } else {
            this.runOnUi(() -> dispatchStartRecording(transactionId));
        }
        // moveTaskToBack runs on the calling thread right after the hook is run or posted, so the
        // host task goes to the background once recording starts.
        if (this.activity != null) {
            this.activity.moveTaskToBack(true);
        }
    }

    @Override
    public final void onRecordResult(String transactionId, int code) {
        if (this.isMainThread()) {
            // The result code is not passed to a hook as-is; showRecordResultDialog chooses
            // between a dialog and a direct onStopRecordUi.
            showRecordResultDialog(transactionId, code);
        } else {
            this.runOnUi(() -> dispatchRecordResult(transactionId, code));
        }
    }

    @Override
    public final void onStopHint() {
        // Always posted, even from the main thread; with no activity this becomes onCallbackUi(13)
        // and no hint is shown.
        this.runOnUi(this::showStopHint);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // A connection that arrives after unbindRecordService cleared the activity is ignored, so
        // observer stays null.
        if (activity == null) {
            return;
        }
        this.observer = ScreenObserver.ScreenObserverStub.asInterface(service);
        try {
            String callbackToken = activity.getPackageName();//获取客户端的业务标识
            // The proxy sends this one-way, so the call returns without waiting for the service; a
            // RemoteException is only printed and observer stays set.
            observer.registerCallback(callbackToken, this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * No-op default hooks, overridden only when needed; the three abstract hooks below must be
     * implemented.
     */
    public void onCallbackUi(int value) {
    }

    public void onDurationUi(int second, String recordName) {
    }

    public void onTakeShotOkUi(int allShotSize) {
    }

    public abstract void onRebindServiceUi(int allShotSize, int recordSecond, String recordName);

    public abstract void onStartRecordingUi(String transactionId);

    public abstract void onStopRecordUi(String transactionId);


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the observer is dropped; activity and bound stay set, so unbindRecordService can
        // still unbind later.
        this.observer = null;
    }

    public final boolean isMainThread() {
        // True only on the main looper's thread; a callback delivered on any other thread takes
        // the runOnUi path.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public final void runOnUi(Runnable runnable) {
        if (this.activity == null) {
            // 无可用 Activity 时回调错误码 13
            this.onCallbackUi(13);
        } else {
            // runOnUiThread runs the task at once when already on the UI thread, otherwise it
            // queues it.
            this.activity.runOnUiThread(runnable);
        }
    }

    private void dispatchRebindService(int allShotSize, int recordSecond, String recordName) {
        this.onRebindServiceUi(allShotSize, recordSecond, recordName);
    }


    private void dispatchTakeShotOk(int allShotSize) {
        this.onTakeShotOkUi(allShotSize);
    }

    private void dispatchDuration(int second, String recordName) {
        this.onDurationUi(second, recordName);
    }


    private void dispatchCallback(int value) {
        this.onCallbackUi(value);
    }

    private void dispatchStartRecording(String transactionId) {
        this.onStartRecordingUi(transactionId);
    }


    private void dispatchRecordResult(String transactionId, int resultCode) {
        showRecordResultDialog(transactionId, resultCode);
    }

    private void dispatchStopRecord(String name, DialogInterface dialogInterface) {
        this.onStopRecordUi(name);
    }

    @SuppressLint("MissingPermission")
    public final boolean bringAppToFront(Activity activity) {
        if (activity == null) {
            return false;
        }

        final Intent intent = new Intent();
        intent.setComponent(activity.getComponentName());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);

        final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> activityList = activityManager.getRunningTasks(5);
        String packageName = activity.getPackageName();
        for (ActivityManager.RunningTaskInfo info : activityList) {
            if (info.topActivity.getPackageName().equals(packageName)) {
                activityManager.moveTaskToFront(info.id, 0);
                return true;
            }
        }
        return false;
    }

    public final void showRecordResultDialog(String transactionId, int resultCode) {
        // Codes 3, 4, 11 and 12 end recording automatically: the app is brought forward and a
        // non-cancelable dialog is shown, and onStopRecordUi runs only when that dialog is
        // dismissed. Codes 3, 4 and 12 each get their own message, while 11 gets the generic error
        // message. Any other code calls onStopRecordUi at once.
        if (resultCode == 3 || resultCode == 4 || resultCode == 11 || resultCode == 12) {
            this.bringAppToFront(activity);
            String message = resultCode == 3 ? "已达到最大录制时间,自动完成录制" :
                    resultCode == 4 ? "已达到最大录制空间,自动结束录制" :
                            resultCode == 12 ? "应用内存不足,自动结束录制" : "录屏出错，结束录屏.";
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setTitle("自动完成")
                    .setCancelable(false)
                    .setOnDismissListener(dialog -> RecordServiceClient.this.dispatchStopRecord(transactionId, dialog))
                    .setPositiveButton("我知道了", null)
                    .create()
                    .show();
        } else {
            onStopRecordUi(transactionId);
        }
        //录屏结束
    }

    private void showStopHint() {
        // The toast appears only when the app could be brought to the front.
        if (this.bringAppToFront(activity)) {
            this.showToast(activity, "请点击‘结束录屏’按钮，结束录屏工作");
        }
    }

    /**
     * Unregisters with the same package-name token used at registration and does nothing when not
     * connected; the service binding itself is kept.
     */
    public final void notifyRecordStop() {
        try {
            if (observer != null) {
                String callbackToken = activity.getPackageName();//获取客户端的业务标识
                observer.unregisterCallback(callbackToken);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void reconnectService() {
        // Uses whatever activity is stored when the delayed task runs.
        this.connectScreenService(this.activity);
    }

    public final void showToast(Activity activity, String msg) {
        // A null activity skips the toast, so callers can pass the field without checking it.
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }


}
