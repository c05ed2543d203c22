package com.enotary.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.crypto.FlutterCryptoPlugin;
import app.navigator.NavigatorChannelHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;

/**
 * The start: the Flutter activity that joins the navigator channel and the crypto plug-in to its
 * engine.
 */
public class MainActivity extends FlutterActivity {

    /**
     * Results with this code are handled here and never reach the navigator handler, so its own
     * request codes must differ from it.
     */
    public static final int REQUEST_CODE_INSTALL_PERMISSION = 102;

    public NavigatorChannelHandler navigatorChannelHandler;
    public String pendingInstallPath;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        navigatorChannelHandler = new NavigatorChannelHandler(flutterEngine.getDartExecutor());
        navigatorChannelHandler.attachActivity(this);
        flutterEngine.getPlugins().add(new FlutterCryptoPlugin());
    }

    @Override
    protected void onDestroy() {
        // The handler is detached before the activity goes, so it holds no activity once
        // destroyed.
        navigatorChannelHandler.detach();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the permission is still denied on return, nothing is installed and pendingInstallPath
        // keeps the last path.
        if (requestCode == REQUEST_CODE_INSTALL_PERMISSION) {
            if (canInstallPackages()) {
                install(pendingInstallPath);
            }
            return;
        }
        navigatorChannelHandler.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Installs the APK at path through the system installer; where the app may not yet install
     * packages, the settings screen of that permission opens first, and the install follows once
     * it is granted.
     */
    public void checkAndInstall(String path) {
        if (canInstallPackages()) {
            install(path);
            return;
        }
        pendingInstallPath = path;
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_INSTALL_PERMISSION);
    }

    private boolean canInstallPackages() {
        // Below API 26 there is no per-app install permission, so installing is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    private void install(String path) {
        // The authority must match the FileProvider declared under the package name plus
        // ".fileprovider", or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the system installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
