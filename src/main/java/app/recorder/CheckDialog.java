/*
 * Shows a dialog that cannot be cancelled while a background task runs a fixed series of device
 * checks: clock offset against a supplied start time, root status, SIM and mobile network, WiFi
 * being off and VPN interfaces, followed by a listing of installed apps. Callers construct it,
 * call setup with the reference time and a listener, then show it. onCreate then binds the views,
 * builds the four-row ResultAdapter and starts CheckTask. The task moves the shared progress field
 * forward through publishStep, which the adapter reads to draw each row, and records failures on
 * CheckItem rows through markFailed. When a report directory and start time are given, each check
 * appends lines to report.txt through writeLine, and a failed run deletes that file. onPostExecute
 * shows either success or a numbered list of failures, and finishCheck hands the outcome to the
 * listener.
 */
package app.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.enotary.cloud.CloudApp;
import com.enotary.yuzhang.R;

import app.logging.Logger;
import app.report.Reporter;
import app.storage.RootChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

// 使用对话框的方式，可显示在桌面上

@SuppressLint("DefaultLocale")
public class CheckDialog extends Dialog {

    /**
     * When true, a SIM or WiFi failure still marks its row and shows a toast but does not fail the
     * overall check. A root, clock or VPN failure fails the check either way.
     */
    public final boolean autoClose;
    /**
     * Directory that receives report.txt. When it is null or empty, no report is opened and
     * writeLine writes nothing.
     */
    public final String reportDir;
    /**
     * Index of the step in progress. ResultAdapter draws rows below it as done, at it as running
     * and above it as waiting. It is set to -1 when the check fails, and onPostExecute reads that
     * value; ResultAdapter then draws every row as done or failed.
     */
    public int progress = 0;
    public View checkingView, resultView, toastView;
    public TextView titleView, reasonView;
    public ListView resultList;
    public ResultAdapter adapter;
    public long startTime;
    public OnResultListener listener;
    /**
     * Main-looper handler, so that markFailed, which runs on the background thread, can show
     * toasts on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Opened by CheckTask only when a report is wanted and closed once the checks end. While it is
     * null, writeLine skips all output.
     */
    public FileOutputStream reportStream;

    /**
     * Created in onCreate before CheckTask starts, because checkMobileNetwork reads the SIM
     * operator code and the network type from it.
     */
    public DeviceInfo networkInfo;

    /**
     * Reports a VPN when an interface that is up and has at least one address is named tun0 or
     * ppp0. Interfaces that are down or have no address are skipped, and any error while
     * enumerating yields false.
     */
    public static boolean isVpnUsed() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    Log.d("-----", "isVpnUsed() NetworkInterface Name: " + intf.getName());
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        return true; // The VPN is up
                    }
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each line is written as UTF-8 text followed by CR LF. An IOException is logged and
     * swallowed, so one failed write does not abort the running check.
     */
    public final void writeLine(String text) {
        if (reportStream == null) return;
        try {
            reportStream.write(text.getBytes(StandardCharsets.UTF_8));
            reportStream.write('\r');
            reportStream.write('\n');
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * For each installed package, writes a block with its label, version, package name,
     * signing-certificate SHA-1, APK path, install and update times and installer, ending with a
     * blank line. A null installer is written as the system-app label.
     */
    public final void listSoftware() {
        writeLine("\r\n----------------------已安装软件列表-------------------------");

        PackageManager packageManager = getContext().getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {

            writeLine("软件名称:" +  info.applicationInfo.loadLabel(packageManager));
            writeLine("软件版本:" +  info.versionName);
            writeLine("包名:" + info.packageName);
            // getSignatureSha1 returns null when the lookup fails, and string concatenation then
            // writes the text null.
            writeLine("应用签名:" + getSignatureSha1(packageManager, info.packageName));
            writeLine("安装路径:" + info.applicationInfo.sourceDir);
            writeLine("安装时间:" + CloudApp.formatTime(info.firstInstallTime));
            writeLine("更新时间:" + CloudApp.formatTime(info.lastUpdateTime));

            String installer = packageManager.getInstallerPackageName(info.packageName);
            writeLine("安装来源:" + (installer == null ? "系统应用" : installer));

            writeLine("");
        }

    }



    /**
     * Runs the steps in order on a background thread. The outcome reaches the UI through the
     * shared progress field and the failure state of each row.
     */
    @SuppressLint("StaticFieldLeak")
    public class CheckTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Captured when onCreate builds the task. The clock step compares it with startTime, and
         * it is also passed to finishCheck.
         */
        public final long startedAt;

        public CheckTask() {
            startedAt = System.currentTimeMillis();
        }

        @Override
        public Integer doInBackground(Integer... integers) {

            File reportFile = null;
            boolean pass = true;
            try {
                // A report is written only when setup supplied a positive startTime and reportDir
                // is non-empty. java.io.File joins the child under reportDir despite the leading
                // slash, so the file is reportDir/report.txt.
                if (startTime > 0 && !TextUtils.isEmpty(reportDir)) {
                    reportFile = new File(reportDir, "/report.txt");
                    reportStream = new FileOutputStream(reportFile);
                }

                // 第1步，检测手机时间
                publishStep(0);
                // The clock passes when it is within 10 minutes (600,000 ms) of startTime in
                // either direction. For example, startedAt 1,000,000 against startTime 300,000
                // gives 700,000, which fails. If setup was never called, startTime is 0, the
                // difference is the whole current epoch time, and this step fails.
                long diff = Math.abs(startedAt - startTime);
                if (diff > 1000 * 60 * 10) {
                    markFailed(0, "手机时间与北京时间\n偏差大于10分钟");
                    pass = false;
                }

                // 第2步，检测手机信息
                publishStep(1);
                // checkPhoneInfo returns false exactly when RootChecker reports root.
                if (!checkPhoneInfo()) {
                    markFailed(1, "手机经过root");
                    pass = false;
                }

                // 第3步，检测SIM卡
                publishStep(2);
                if (!checkMobileNetwork()) {
                    markFailed(2, "SIM卡检测失败");
                    // With autoClose true, this leaves pass unchanged; with autoClose false, it
                    // forces pass to false. For example, pass true and autoClose false give false.
                    pass = pass && autoClose;
                }

                // 第4步，检测WiFi
                publishStep(2);
                // The WiFi and VPN results are recorded on step index 2, the same network row as
                // the SIM result. The adapter has four rows, indexes 0 to 3.
                if (!checkWifi()) {
                    markFailed(2, "WiFi未关闭");
                    pass = pass && autoClose;
                }

                // A detected VPN fails the check regardless of autoClose.
                if(isVpnUsed()){
                    markFailed(2, "您开启了VPN连接");
                    pass = false;
                }

                // 第5步，列出软件
                publishStep(3);
                // The software step cannot fail; it only feeds the report. The final
                // publishStep(4) goes past the last row index, 3, so every row is drawn as done or
                // failed.
                listSoftware();


                // 最后一步
                publishStep(4);

            }
            catch (Exception e) {
                // Any exception from a step, including failure to open the report file, fails the
                // whole check, and the steps after the one that threw are skipped.
                Logger.error(e);
                pass = false;
            }
            // Closes the report on both the passing and the failing path, before the file may be
            // deleted below.
            CloudApp.closeQuietly(reportStream);

            if (!pass) {
                // Setting progress here and also publishing -1 leaves the failure state in place
                // for onPostExecute. The adapter then redraws every row as done or failed.
                progress = -1;
                publishStep(-1);

                // Only passing runs keep report.txt; a failed run removes it.
                if(reportFile != null){
                    reportFile.delete();
                }
            }

            return 5;
        }

        @Override
        public void onPostExecute(Integer integer) {
            // Runs on the main thread after doInBackground. It hides the checking view and makes
            // taps on the result and toast views dismiss the dialog.
            checkingView.setVisibility(View.GONE);
            resultView.setOnClickListener(this::dismissOnResultClick);
            toastView.setOnClickListener(this::dismissOnToastClick);

            // A passing run ends with progress 4 and a failing one with -1, so this test separates
            // the two outcomes. On success, finishCheck receives a null reason.
            if (progress > 0) {
                finishCheck(startedAt, null);
            } else {
                // Collects the detail text of each failed row into a numbered list. For example,
                // with rows 0 and 2 failed, the header is followed by entry 1 with row 0's detail
                // and entry 2 with row 2's detail.
                StringBuilder reasons = new StringBuilder("失败原因：\n");
                int count = adapter.getCount();
                int index = 1;
                for (int i = 0; i < count; i ++) {
                    CheckItem item = adapter.getItem(i);
                    if (item.isFailed()) {
                        reasons.append(index);
                        reasons.append("、");
                        reasons.append(item.detail).append("；");
                        index++;
                    }
                }
                resultView.setVisibility(View.VISIBLE);
                titleView.setText("检查失败");
                reasonView.setText(reasons);
                finishCheck(startedAt, reasons.toString());
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Runs on the main thread for each publishProgress call and refreshes the list, so the
            // rows follow the new step.
            progress = values[0];
            adapter.notifyDataSetChanged();
        }
        /**
         * Publishes a step index and, for any step above 0, sleeps one second on the background
         * thread so each stage stays on screen. Steps 0 and -1 are published without a pause.
         */
        public void publishStep(int step)
        {
            this.publishProgress(step);
            if (step > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        /**
         * 点击结果区域时关闭对话框
         */
        private void dismissOnResultClick(View v) {
            dismiss();
        }

        private void dismissOnToastClick(View v) {
            dismiss();
        }

        /**
         * Called from the background thread. When the index is within the adapter, it appends the
         * message to that row's reasons; it then posts the toast to the main thread through
         * handler. An out-of-range index still shows the toast.
         */
        public final void markFailed(int step, CharSequence toast) {
            if (step >= 0 && step < adapter.getCount()) {
                CheckItem item = adapter.getItem(step);
                item.addReason(toast.toString());
            }

            handler.post(() -> CloudApp.showToast(toast));
        }

    }

    /**
     * Draws the check rows from the shared progress field. Rows after progress wait and show their
     * 1-based number, the row at progress is running, and earlier rows show done or failed. With
     * progress 2, rows 0 and 1 show their outcome, row 2 is running and row 3 waits showing 4.
     */
    public class ResultAdapter extends BaseAdapter {

        public final List<CheckItem> items;
        public final LayoutInflater inflater;

        public ResultAdapter() {
            inflater = getLayoutInflater();
            items = new ArrayList<>();
            // Row order matches the step indexes that CheckTask publishes and passes to
            // markFailed. detail is the text onPostExecute lists when a row fails.
            items.add(new CheckItem("检测手机时间", "手机时间与北京时间偏差较大，请开启自动同步网络时间的功能"));
            items.add(new CheckItem("检测手机信息", "手机已root，请更换手机进行取证"));
            items.add(new CheckItem("检测手机网络", "未关闭wifi，请使用手机流量进行取证"));
            items.add(new CheckItem("检测软件列表", null));
        }

        @Override
        public CheckItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int i, View v, ViewGroup parent) {
            // Reuses the recycled row view the list passes in, inflating a new one only when there
            // is none.
            if (v == null) {
                v = inflater.inflate(R.layout.check_dialog_item, null, false);
            }
            TextView statusView = v.findViewById(R.id.status);
            TextView nameView   = v.findViewById(R.id.name);
            ImageView logoView  = v.findViewById(R.id.logo);
            View lineView       = v.findViewById(R.id.line);
            TextView posView    = v.findViewById(R.id.pos);

            CheckItem item = getItem(i);
            nameView.setText(item.title);
            // Hides the divider on the last row only.
            lineView.setVisibility(i == getCount() - 1 ? View.GONE : View.VISIBLE);
            // A progress of -1 fails the first test, so after a failure every row falls through to
            // done or failed.
            if(progress >= 0 && progress < i){
                posView.setText(String.valueOf(i + 1));
                statusView.setText("待进行");
                logoView.setImageResource(R.mipmap.check_wait);
            }else{
                posView.setText("");
                if(progress == i){
                    statusView.setText("进行中");
                    logoView.setImageResource(R.mipmap.check_running);
                }else{
                    if(!item.isFailed()){
                        statusView.setText("已完成");
                        logoView.setImageResource(R.mipmap.check_finish);
                    }else{
                        statusView.setText("未通过");
                        logoView.setImageResource(R.mipmap.check_error);
                        // A failed row shows its accumulated reasons in place of its title.
                        nameView.setText("原因：" + item.reason);
                    }
                }
            }



            return v;
        }
    }


    public interface OnResultListener {
        void onResult(CheckDialog dialog, boolean pass);
    }

    /**
     * Uses the transparent dialog style. Call setup before show, because onCreate starts
     * CheckTask, and the task reads startTime and listener.
     */
    public CheckDialog(Context context, String reportDir , boolean autoClose) {
        super(context, R.style.DialogTransparent);
        this.autoClose = autoClose;
        this.reportDir = reportDir;
    }

    /**
     * Returns this, so the call can be chained between construction and show.
     */
    public CheckDialog setup(long startTime, OnResultListener listener) {
        this.listener = listener;
        this.startTime = startTime;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.check_dialog);

        bindViews();

        // The dialog cannot be cancelled while the checks run; finishCheck makes it cancellable
        // again.
        setCancelable(false);
        resultList.setAdapter(adapter = new ResultAdapter());

        networkInfo = new DeviceInfo(getContext());

        // 启动后台检查任务
        new CheckTask().execute();
    }

    @Override
    public void show() {
        Window window = getWindow();
        // 非Activity上下文时使用系统弹窗类型
        if (!(getContext() instanceof Activity)) {
            // Without an Activity context, the dialog needs an overlay window type, and on Android
            // drawing such a window requires the overlay permission.
            window.setType(getWindowType());
        }
        super.show();
    }

    /**
     * Calls the hidden SystemProperties.get through reflection, passing a default text. Returns an
     * empty string if the lookup throws.
     */
    @SuppressLint("PrivateApi")
    public final String getBasebandVersion() {
        String version = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            version = (String) get.invoke(null, "gsm.version.baseband", "no message");
        }
        catch (Exception e) {
            Logger.error(e);
        }
        return version;
    }

    /**
     * Reads the output of the shell command through RootChecker.execCommand. Empty output gives an
     * empty string, and output ending in denied gives a fixed permission message instead of being
     * parsed.
     */
    public final String getKernelVersion() {
        String kernelVersion = RootChecker.execCommand("cat /proc/version");
        if (TextUtils.isEmpty(kernelVersion)) {
            return "";

        } else if (kernelVersion.endsWith("denied")) {
            return "Permission denied";
        }

        // Takes the token after the word version. For "Linux version 4.14.117-perf (build@host)",
        // begin lands on the 4 just past version and its space, and end on the next space, giving
        // 4.14.117-perf.
        int begin = kernelVersion.indexOf("version") + "version".length() + 1;
        int end = kernelVersion.indexOf(' ', begin + 1);
        return kernelVersion.substring(begin, end);
    }

    /**
     * Digests the package's first signing certificate with SHA-1 and formats it as uppercase
     * two-digit hex pairs joined by colons. Returns null if the package or the algorithm is not
     * found.
     */
    public final String getSignatureSha1(PackageManager packageManager, String srcPackageName) {
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = packageManager.getPackageInfo(srcPackageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            Signature signature = signatures[0];
            byte[] signatureByte = signature.toByteArray();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] digest = messageDigest.digest(signatureByte);
            StringBuilder signatureSha1 = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                String temp = Integer.toHexString(digest[i] & 0xFF).toUpperCase(Locale.US);
                // Each byte is written with a leading colon and zero-padded to two digits, and the
                // first colon is dropped afterwards, so bytes 0x0A and 0xFF become 0A:FF.
                signatureSha1.append(":");
                if (temp.length() == 1) {
                    signatureSha1.append("0");
                }
                signatureSha1.append(temp);
            }
            signatureSha1 = new StringBuilder(signatureSha1.substring(1));
            return signatureSha1.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false, with only the section header written, when there is no SIM operator code.
     * Otherwise it writes presence, the carrier label, the operator code and the network
     * generation, and returns true.
     */
    @SuppressLint("MissingPermission")
    public final boolean checkMobileNetwork() {
        writeLine("\r\n----------------------移动网络信息-----------------------");

        // 检测SIM卡
        String simOperator = networkInfo.getSimOperator();
        if (TextUtils.isEmpty(simOperator)) {
            return false;
        }
        writeLine("是否插入SIM卡：有");

        // 检测运营商
        String operator;
        // Maps the operator code onto one of three known carrier labels, or onto the unknown label
        // for any other code.
        switch (simOperator) {
            case "46000":
            case "46002":
            case "46007":
                // 中国移动
                operator = "中国移动";
                break;
            case "46001":
            case "46006":
                // 中国联通
                operator = "中国联通";
                break;
            case "46003":
            case "46005":
            case "46011":
                // 中国电信
                operator = "中国电信";
                break;
            default:
                operator = "未知";
                break;
        }
        writeLine("运营商：" + operator);
        writeLine("运营商代码：" + simOperator);

        // 检测网络制式
        String networkType;
        int networkTypeCode = networkInfo.getNetworkType();
        // Groups the TelephonyManager network type constants into 2G, 3G, 4G and 5G labels.
        switch (networkTypeCode) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkType = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                networkType = "5G";
                break;
            default:
                // An unrecognised network type is sent to Reporter with the carrier, operator code
                // and type code, then written as unknown.
                Reporter.report(operator + ", code:" + simOperator
                        + ",nt:" + networkTypeCode, 2);
                networkType = "未知";
                break;
        }
        writeLine("网络制式：" + networkType);

        return true;
    }

    /**
     * Writes the model, serial number, IMEI, Android release, kernel and baseband versions and
     * root status. Returns true only when the device is not rooted.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final boolean checkPhoneInfo() {
        writeLine("------------------------手机信息-------------------------");
        writeLine("手机型号：" + Build.MODEL);
        writeLine("序列号：" + DeviceInfo.getSerialNumber());
        writeLine("IMEI：" + DeviceInfo.getDeviceId());
        writeLine("Android版本：" + Build.VERSION.RELEASE);
        writeLine("内核版本：" + getKernelVersion());
        writeLine("基带版本：" + getBasebandVersion());
        boolean rooted = new RootChecker().isRooted();
        writeLine("Root情况：" + (rooted ? "已ROOT" : "没有ROOT"));
        return !rooted;
    }


    public final boolean checkWifi(){
        writeLine("\r\n----------------------无线网络信息-----------------------");

        Context context = getContext().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Because of short-circuiting, setWifiEnabled(false) is called only when WiFi is on. The
        // check passes if WiFi was already off or the request to turn it off returned true.
        boolean disabled = (!wifiManager.isWifiEnabled()) || wifiManager.setWifiEnabled(false);
        writeLine("\r\nWIFI:" + (disabled ? "已关闭" : "未关闭"));
        Logger.warn("setWifiEnabled:", !disabled);
        return disabled;
    }

    /**
     * Uses the overlay type on Android O and later and the system alert type before it.
     */
    public final int getWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    /**
     * Restores cancelling and dismissal on an outside touch, reports pass when reason is null, and
     * shows the toast view only on a pass.
     */
    public final void finishCheck(long startedAt, String reason) {
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        boolean pass = reason == null;
        if (listener != null) {
            listener.onResult(CheckDialog.this, pass);
        }
        toastView.setVisibility(pass ? View.VISIBLE : View.GONE);
    }


    /**
     * Must run after setContentView, because these lookups search the inflated check_dialog
     * layout.
     */
    public final void bindViews() {
        resultList = findViewById(R.id.recycler_view);
        resultList.setDividerHeight(0);
        checkingView = findViewById(R.id.checking);
        resultView = findViewById(R.id.check_result);
        toastView = findViewById(R.id.toast);

        ImageView logoView = findViewById(R.id.check_logo);
        titleView = findViewById(R.id.check_title);
        TextView subtitleView = findViewById(R.id.check_subtitle);
        reasonView = findViewById(R.id.check_reason);

        TextView tvOk = findViewById(R.id.tvOk);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        tipView = findViewById(R.id.dialog_tip);
        TextView  title = findViewById(R.id.title);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView btnCancel = findViewById(R.id.btnCancel);
        TextView  btnOk = findViewById(R.id.btnOk);
        TextView  btn_single = findViewById(R.id.btn_single);
    }
    public View  tipView;
}
