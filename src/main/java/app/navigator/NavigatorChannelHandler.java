/*
 * Serves the Flutter method channel "com.enotary.navigator" and acts as its own call handler.
 * onMethodCall switches on the method name to cover app info, file sharing, location, screen
 * recording, uploads, app launching and system settings. Flows that start an activity (location
 * settings, payment) store pendingResult and answer it later in handleActivityResult. Location
 * fixes and upload progress leave as event maps through uploadManager, which is created in the
 * constructor. attachActivity must run before calls are handled, because it registers the handler
 * and the event stream; detach undoes both.
 */
package app.navigator;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.logging.Logger;

import com.enotary.cloud.MainActivity;
import com.enotary.screen.ScreenRecordService;
import com.enotary.yuzhang.R;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigatorChannelHandler extends MethodChannel implements MethodChannel.MethodCallHandler {

  /**
   * activity and fragment are alternative hosts, and every lookup tries activity first.
   */
  public Activity activity;
  public Fragment fragment;
  public UploadManager uploadManager;
  /**
   * Holds only one outstanding reply: a second openLocationSettings or wechatPay call replaces it,
   * and handleActivityResult answers the latest.
   */
  public MethodChannel.Result pendingResult;
  public ScreenRecordConnection screenRecordConnection;

  /**
   * uploadManager uses the same messenger, so its events travel alongside this channel.
   */
  public NavigatorChannelHandler(BinaryMessenger messenger) {
    super(messenger, "com.enotary.navigator");
    uploadManager = UploadManager.create(messenger);
  }

  private void dispatchEvent(HashMap event) {
    uploadManager.sendEvent(event);
  }

  /**
   * Moves the event to the UI thread; runOnUiThread drops it when no activity is reachable.
   */
  private void postEvent(final HashMap event) {
    runOnUiThread(() -> dispatchEvent(event));
  }


  private void onLocationResult(Location location) {
    if (uploadManager == null) {
      Logger.debug("startLocalNative callback failed for eventChannel is null");
      return;
    }
    HashMap<String, Object> event = new HashMap<>();
    event.put("#@type@#", "location");
    if (location != null) {
      event.put("latitude", location.getLatitude());
      event.put("longitude", location.getLongitude());
      event.put("mapType", 1);
    }
    uploadManager.sendEvent(event);
  }

  public final void registerSelf() {
    setMethodCallHandler(this);
  }

  /**
   * Registration comes before the stream handler, so calls are accepted from the moment the
   * activity is attached.
   */
  public void attachActivity(Activity activity) {
    this.activity = activity;
    registerSelf();
    uploadManager.eventChannel.setStreamHandler(uploadManager);
  }


  /**
   * For the brands matched below it requests a vendor permission with request code 112 and returns
   * false while that request is pending; other brands, or a permission already granted, return
   * true.
   */
  public final boolean checkVendorPermission() {
    String brand = Build.BRAND;
    // A null brand becomes "", so toLowerCase is never called on null and no branch matches.
    brand = brand == null ? "" : brand.toLowerCase();
    if ("huawei".equals(brand) || "honor".equals(brand)) {
      return requestPermission("com.huawei.permission.external_app_settings.USE_COMPONENT", 112);
    }
    if ("oppo".equals(brand)) {
      return requestPermission("oppo.permission.OPPO_COMPONENT_SAFE", 112);
    }

    return true;
  }


  /**
   * Clears handlers, unbinds the screen recording, stops location updates and drops their callback,
   * and releases uploadManager; attachActivity hands uploadManager its event stream again.
   */
  public void detach() {
    activity = null;
    fragment = null;
    setMethodCallHandler(null);
    if (screenRecordConnection != null) {
      screenRecordConnection.release();
    }
    screenRecordConnection = null;
    LocationFetcher.LocationService.getInstance().stop();
    LocationFetcher.LocationService.getInstance().callback = null;
    if (uploadManager != null) {
      uploadManager.release();
    }
  }

  /**
   * Returns null when neither host is set, unlike getContext.
   */
  public final Activity getActivity() {
    if (activity != null) {
      return activity;
    }
    return fragment == null ? null : fragment.getActivity();
  }

  /**
   * Throws rather than returning null, so any case that needs a context fails at once if no host
   * is attached.
   */
  public final Context getContext() {
    if (activity != null) {
      return activity;
    }
    if (fragment == null) {
      throw new IllegalStateException("u must call attach().");
    }
    return fragment.getContext();
  }

  /**
   * Replies with fixed build values plus the device model; proxy is included only when both system
   * properties are set.
   */
  public final void sendAppInfo(MethodChannel.Result result) {
    Map<String, Object> info = new HashMap<>();

    info.put("version", "1.1.08");
    info.put("buildNumber", 1108);
    String proxy = getProxyHost();
    if (proxy != null) {
      info.put("proxy", proxy);
    }
    info.put("show_log", false);
    info.put("flavor", "yuzhang");
    info.put("env_debug", false);
    info.put("phoneModel", Build.MODEL);
    info.put("mobileVersion", 0);
    info.put("appName", getContext().getResources().getString(R.string.app_name));
    result.success(info);
  }

  /**
   * Example: host "h" with port "8080" gives "h:8080"; if either is empty the result is null.
   */
  private String getProxyHost() {
    final String proxyHost = System.getProperty("http.proxyHost");
    final String proxyPort = System.getProperty("http.proxyPort");
    if (TextUtils.isEmpty(proxyHost) || TextUtils.isEmpty(proxyPort)) {
      return null;
    }
    return proxyHost + ":" + proxyPort;
  }


  /**
   * 检查位置服务是否处于高精度模式
   */

  public final boolean isLocationEnabled() {
    // Only high-accuracy mode counts; any other mode, or a missing setting, gives false.
    try {
      return Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE)
              == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    String methodName = call.method;
    log("onMethodCall:Name= " + methodName);
    if (call.arguments != null) {
      log("onMethodCall:Arguments==" + call.arguments);
    }
    switch (methodName) {
      case "initApp":
        sendAppInfo(result);
        break;
      case "getLocationInfoFromFile": {
        String path = call.argument("path");
        result.success(DeviceUtils.getLocationInfoFromFile(activity, path));
        break;
      }
      // The argument is the file path itself, not a map; a missing argument or a missing file
      // answers false.
      case "shareFile": {
        if (call.arguments == null) {
          result.success(false);
          return;
        }
        String filePath = call.arguments.toString();
        File file = new File(filePath);
        if (!file.exists()) {
          result.success(false);
          return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri;
        // From Android N the file is shared through FileProvider under packageName +
        // ".fileprovider" with a read grant; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri = FileProvider.getUriForFile(getContext(), activity.getPackageName() + ".fileprovider", file);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          uri = Uri.fromFile(file);
        }

        String type = file.getName();
        if (type.endsWith("mp3")) {
          intent.setDataAndType(uri, "audio/*");
        } else if (type.endsWith("mp4")) {
          intent.setDataAndType(uri, "video/*");
        } else if (type.endsWith("pdf")) {
          intent.setDataAndType(uri, "application/pdf");
        } else {
          intent.setDataAndType(uri, "image/*");
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(Intent.createChooser(intent, "分享文件"));
        // Success means the chooser was launched, not that anything was shared.
        result.success(true);
        break;
      }
      case "setAgreePrivacy":
        sendAppVersionInfo(result);
        break;
      case "openLocationSettings":
        // The reply is sent by handleActivityResult under request code 100, once the user returns
        // from settings.
        pendingResult = result;
        startActivityForResultSafely(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SETTINGS);
        break;
      case "isLocationEnabled":
        result.success(isLocationEnabled());
        break;
      case "startLocalNative":
        // Fixes arrive later as location events; the immediate reply only says whether
        // uploadManager exists to carry them.
        LocationFetcher.LocationService.getInstance().start(location -> onLocationResult(location));
        result.success(uploadManager != null);
        break;
      case "stopLocalNative":
        LocationFetcher.LocationService.getInstance().stop();
        result.success(true);
        break;
      case "hasPackagesPermission":
        result.success(DeviceUtils.hasPackagesPermission(getContext()));
        break;
      case "requestPackagesPermission":
        result.success(DeviceUtils.requestPackagesPermission(getContext()));
        break;
      case "requestIgnoreBatteryOptimizations":
        result.success(DeviceUtils.requestIgnoreBatteryOptimizations(getContext()));
        break;
      case "isIgnoreBatteryOptimizations":
        result.success(DeviceUtils.isIgnoringBatteryOptimizations(getContext()));
        break;
      // The argument map is passed as EXTRA_TEXT to the payment entry activity under the app
      // package; the reply comes from handleActivityResult under request code 101.
      case "wechatPay": {
        pendingResult = result;
        Context context = getContext();
        HashMap<String, String> data = (HashMap<String, String>) call.arguments;
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.putExtra(Intent.EXTRA_TEXT, data);
        startActivityForResultSafely(intent, REQUEST_CODE_WECHAT_PAY);
        break;
      }
      // The intent carries only a package and the default category, with no action.
      case "openApp": {
        String packageName = call.argument("packageName");
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        result.success(true);
        break;
      }
      case "stopScreenRecord":
        if (screenRecordConnection != null) {
          screenRecordConnection.notifyRecordStop();
        }
        result.success(true);
        break;
      case "unbindScreenRecord":
        if (screenRecordConnection != null) {
          screenRecordConnection.release();
        }
        screenRecordConnection = null;
        result.success(true);
        break;
      // self must be present because the cast unboxes it; true binds ScreenRecordService in this
      // app, false connects to the screen service.
      case "bindScreenRecord": {
        boolean local = (boolean) call.argument("self");
        screenRecordConnection = new ScreenRecordConnection(uploadManager);
        if (local) {
          screenRecordConnection.bindRecordService(getActivity(), ScreenRecordService.class);
        } else {
          screenRecordConnection.connectScreenService(getActivity());
        }
        result.success(true);
        break;
      }
      // The casts require maxRecordSecond and macState to arrive as Integer and serverTime as
      // Long; without a connection the reply is false.
      case "startScreenRecord":
        if (screenRecordConnection != null) {
          String mp4Path = call.argument("mp4Dir");
          int seconds = (int) call.argument("maxRecordSecond");
          long currentTime = (long) call.argument("serverTime");
          boolean checkSim = (boolean) call.argument("checkSim");
          int macState = (int) call.argument("macState");
          screenRecordConnection.startRecord(mp4Path, seconds, currentTime, false, !checkSim, macState, "SHA-256");
          result.success(true);
        } else {
          Logger.warn("screen service no connect.");
          result.success(false);
        }
        break;
      // Progress events reach Flutter through postEvent on the UI thread; the reply is false when
      // uploadManager is missing or refuses the list.
      case "startUpload": {
        List<String> evids = call.argument("evids");
        boolean started = uploadManager != null && uploadManager.startUpload(evids, event -> postEvent(event));
        result.success(started);
        break;
      }
      case "cancelUpload": {
        String evidId = call.argument("evidId");
        boolean success = uploadManager != null && uploadManager.cancelUpload(evidId);
        result.success(success);
        break;
      }
      // mode goes into the MODE extra; when flag is true, setFlags replaces all flags with
      // NEW_TASK | CLEAR_TOP.
      case "openMobileApp": {
        final int mode = (int) call.argument("mode");
        final boolean newTask = (boolean) call.argument("flag");
        Intent mobileAppIntent = new Intent();
        mobileAppIntent.setAction("com.enotary.openapp");
        mobileAppIntent.setPackage("com.enotary.mobile");
        mobileAppIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mobileAppIntent.putExtra("MODE", mode);
        if (newTask) {
          mobileAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        getContext().startActivity(mobileAppIntent);
        result.success(true);
        break;
      }
      case "toOpenNFCSetting":
        getContext().startActivity(new Intent("android.settings.NFC_SETTINGS"));
        result.success(true);
        break;
      // A missing nonRoot counts as false, and the reply is false when no activity is reachable.
      case "moveTaskToBack": {
        Boolean nonRoot = call.argument("nonRoot");
        Activity activity = getActivity();
        boolean moveTaskSuccess = activity != null && activity.moveTaskToBack(nonRoot != null && nonRoot);
        result.success(moveTaskSuccess);
        break;
      }
      // Same launch as openMobileApp, with MODE fixed at 2 and the flags always set.
      case "reboot": {
        Intent rebootIntent = new Intent();
        rebootIntent.setAction("com.enotary.openapp");
        rebootIntent.setPackage("com.enotary.mobile");
        rebootIntent.addCategory(Intent.CATEGORY_DEFAULT);
        rebootIntent.putExtra("MODE", 2);
        rebootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(rebootIntent);
        result.success(true);
        break;
      }
      // Needs a MainActivity host and a path argument; true means the install check was started.
      case "installApp":
        if (activity instanceof MainActivity && call.arguments != null) {
          String path = call.arguments.toString();
          ((MainActivity) activity).checkAndInstall(path);
          result.success(true);
          return;
        }
        result.success(false);
        break;
      case "toBootManagerActivity": {
        // The permission result is ignored; the reply comes from DeviceUtils alone.
        checkVendorPermission();
        result.success(DeviceUtils.toBootManagerActivity(getContext()));
        break;
      }
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * These codes route replies in handleActivityResult; 112 is kept separate for the vendor
   * permission request.
   */
  private static final int REQUEST_CODE_LOCATION_SETTINGS = 100;
  private static final int REQUEST_CODE_WECHAT_PAY = 101;

  /**
   * The host must forward its activity results here; request codes it does not know are ignored.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_LOCATION_SETTINGS:
        pendingResult.success(isLocationEnabled());
        break;
      case REQUEST_CODE_WECHAT_PAY:
        HashMap<String, Object> result = new HashMap<>();
        // A successful return with data passes its code (default 0) and text through; any other
        // return gives code 4 and a fixed message.
        if (resultCode == Activity.RESULT_OK && data != null) {
          result.put("code", data.getIntExtra("code", 0));
          result.put("msg", data.getStringExtra(Intent.EXTRA_TEXT));
        } else {
          result.put("code", 4);
          result.put("msg", "支付异常");
        }
        pendingResult.success(result);
        break;
      default:
    }
  }

  /**
   * Returns true if the permission is already granted, false once a request has been sent (the
   * answer reaches the host later), and true without asking when there is no host.
   */
  public final boolean requestPermission(String permission, int requestCode) {
    if (ContextCompat.checkSelfPermission(getContext(), permission)
            != PackageManager.PERMISSION_GRANTED) {
      if (activity != null) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
      } else if (fragment != null) {
        fragment.requestPermissions(new String[]{permission}, requestCode);
      } else {
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  public final void runOnUiThread(Runnable runnable) {
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(runnable);
    }
  }

  /**
   * mobileVersion comes from ScreenRecordConnection; appName is the label of the fixed package, or
   * the app_name resource if that package is not found.
   */
  public final void sendAppVersionInfo(MethodChannel.Result result) {
    Map<String, Object> info = new HashMap<>();

    info.put("mobileVersion", ScreenRecordConnection.getVersionCode(getContext()));
    try {
      PackageManager packageManager = activity.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo("com.enotary.yuzhang", 0);
      info.put("appName", packageInfo.applicationInfo.loadLabel(packageManager).toString());
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      info.put("appName", getContext().getResources().getString(R.string.app_name));
    }

    result.success(info);
  }

  /**
   * Does nothing without a host, in which case pendingResult is never answered.
   */
  public final void startActivityForResultSafely(Intent intent, int code) {
    if (activity != null) {
      activity.startActivityForResult(intent, code);
    } else if (fragment != null) {
      fragment.startActivityForResult(intent, code);
    }
  }

  public final void log(String log) {
    // logging disabled
  }
}
