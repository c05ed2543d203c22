/*
 * Monitors the battery and turns its charge into one of three states that decide whether
 * screen-evidence capture may go on. Registering itself for battery-change broadcasts on
 * construction, it caches the percentage and charging status in onReceive, and getBatteryState
 * maps them to 1 (charging or above 20%), 2 (6 to 20%) or 3 (5% or less). guardStart and guardStop
 * read that state to show a throttled toast or a dialog, or to run the caller's callbacks. Only
 * one dialog is tracked, and each new dialog dismisses the previous one.
 */
package app.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.Window;

import com.enotary.cloud.CloudApp;
import com.enotary.yuzhang.R;

public class BatteryGuard extends BroadcastReceiver {
    /**
     * Raw status extra from the last broadcast; it stays 0 until the first broadcast arrives, so
     * isCharging is false until then.
     */
    public int batteryStatus;
    /**
     * Time of the last low-battery toast in milliseconds; 0 means the next toast shows at once.
     */
    public long lastWarnTime;
    /**
     * Percentage from 0 to 100; while it is still 0 before the first broadcast, getBatteryState
     * reports 3.
     */
    public int batteryLevel;

    /**
     * The dialog currently shown, or null once it is dismissed.
     */
    public AlertDialog dialog;

    public BatteryGuard(Context ctx) {
        ctx.registerReceiver(this, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        this.batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Integer percentage: level 150 with scale 200 gives 75. Missing extras give 0 / 100 = 0.
        this.batteryLevel = level * 100 / scale;
    }

    public void guardStart(Context context, Runnable ignore, Runnable listener) {
        int state = getBatteryState();
        switch (state) {
            case 3: {
                // The ignore callback runs before the dialog opens, so the caller reacts without
                // waiting for the user; listener runs only when the user taps the dialog's button.
                if (ignore != null) {
                    ignore.run();
                }
                showWarningDialog(context, "电量不足", "当前电量不足5%，为防止您的证据丢失，本次取证已自动停止，请充电后取证", listener);
                break;
            }
            case 2: {
                if (context == null) return;
                long now = System.currentTimeMillis();
                // Limits the toast to one every 5 seconds while the state stays at 2.
                if ((now - lastWarnTime) > 5000) {
                    CloudApp.showToast("当前电量不足20%，为防止您的证据丢失，电量达到5%时将自动停止当前取证，请及时充电");
                    lastWarnTime = now;
                }
                break;
            }
            default:
                // Resetting here means a later drop back to state 2 warns immediately.
                lastWarnTime = 0;
                break;
        }
    }

    public void guardStop(Context context, Runnable listener, Runnable ignore) {
        int state = getBatteryState();
        switch (state) {
            case 3: {
                showWarningDialog(context, "电量不足", "当前电量不足5%，为防止您的证据丢失，请充电后取证", ignore);
                break;
            }
            case 2: {
                // Positive button runs listener and continues; negative runs ignore.
                showDialog(context, "电量不足", "当前电量不足20%，为防止您的证据丢失，电量达到5%时将自动停止当前取证，请及时充电", "继续取证", listener, "结束取证", ignore);
                break;
            }
            default:
                // With enough charge no dialog is shown and listener must be non-null.
                listener.run();
                break;
        }
    }

    public int getBatteryState() {
        if (isCharging()) {
            return 1;
        }
        if (this.batteryLevel > 20) {
            return 1;
        }
        if (this.batteryLevel > 5) {
            return 2;
        }
        return 3;
    }

    public final boolean isCharging() {
        return this.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public final void showDialog(Context ctx, CharSequence title, CharSequence message, String ok, Runnable listenerOK, String cancel, Runnable listenerCancel) {
        if (ctx == null) return;
        // Dismissing fires onDialogDismissed for the old dialog before the new one replaces this
        // reference.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DialogTransparent)
                .setTitle(title)
                .setOnDismissListener((i) -> this.onDialogDismissed(i))
                .setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> {
                    if (listenerOK != null) {
                        listenerOK.run();
                    }
                });

        // Without a cancel label the dialog has only the positive button.
        if (cancel != null) {
            builder.setNegativeButton(cancel, (dialog, which) -> {
                if (listenerCancel != null) {
                    listenerCancel.run();
                }
            });
        }

        this.dialog = builder.create();
        Window w = this.dialog.getWindow();
        if (w != null) {
            int overlayType = 0;
            // Only a non-Activity context takes its window type from CloudApp.getOverlayType; a
            // result of 0 keeps the default type.
            if (!(ctx instanceof Activity)) {
                overlayType = CloudApp.getOverlayType();
            }
            if (overlayType != 0) {
                w.setType(overlayType);
            }
        }
        this.dialog.show();
    }

    /**
     * Clears the reference so a dismissed dialog is not dismissed again; a dialog that a newer one
     * replaced leaves the newer one's reference alone.
     */
    private void onDialogDismissed(DialogInterface dismissed) {
        if (this.dialog == dismissed) {
            this.dialog = null;
        }
    }

    public final void showWarningDialog(Context ctx, CharSequence title, CharSequence message, Runnable listener) {
        showDialog(ctx, title, message, "我知道了", listener, null, null);
    }

}
