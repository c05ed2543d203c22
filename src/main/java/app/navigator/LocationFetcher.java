/*
 * Requests location updates from each enabled provider (gps, network, passive) at most every 3 s
 * or 10 m, and passes every fix through deliverLocation to one callback. A 60-second timeout,
 * posted once listeners are registered, falls back to the newest last-known fix. Each delivery
 * cancels that timeout and arms a 12-second retry, which restarts everything through startUpdates.
 * The handler, the three listeners and both pending tasks are shared state: startUpdates creates
 * them, stopUpdates tears them down, and the schedule methods do nothing while handler is null.
 * LocationService wraps one fetcher in a lazily built singleton whose callback can be replaced.
 */
package app.navigator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.enotary.cloud.CloudApp;

import app.logging.Logger;

/**
 * 封装定位
 */
public class LocationFetcher {

    /**
     * Receives each fix, or null when permission is missing, when no last-known fix exists, or
     * when a listener reports null.
     */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    public final Context context;
    public final LocationCallback callback;
    public final LocationManager locationManager;

    /**
     * Created in startUpdates and nulled in stopUpdates, so timers can only be pending between
     * those two calls.
     */
    public Handler handler;
    /**
     * One listener per provider that was enabled at start; a non-null value marks a registration
     * that stopUpdates must remove.
     */
    public LocationListener gpsListener;
    public LocationListener networkListener;
    public LocationListener passiveListener;
    /**
     * Pending restart, posted 12 s after the latest delivery; it fires only if no newer fix
     * reschedules it first.
     */
    public Runnable retryTask;
    /**
     * Pending fallback, posted 60 s after start and cancelled by the first delivery.
     */
    public Runnable timeoutTask;

    public LocationFetcher(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The nested holder builds the LocationService only when it is first used, through class
     * initialization.
     */
    public static class LocationServiceHolder {

        public static final LocationService instance = new LocationService();

        public static LocationService getInstance() {
            return instance;
        }
    }

    /**
     * Owns one fetcher bound to the application context, so it outlives any single activity;
     * callers swap the callback instead of rebuilding the fetcher.
     */
    public static class LocationService {

        public final LocationFetcher fetcher;

        public LocationCallback callback;

        public LocationService() {
            Context context = CloudApp.getInstance();
            // The lambda goes through dispatch on every fix, so a later change to callback,
            // including setting it to null, applies without a new fetcher.
            fetcher = new LocationFetcher(context, location -> dispatch(location));
        }

        public static LocationService getInstance() {
            return LocationServiceHolder.getInstance();
        }

        private void dispatch(Location location) {
            if (callback != null) {
                callback.onLocation(location);
            }
        }

        /**
         * Replacing the callback before restarting means an earlier caller gets no further fixes.
         */
        public void start(LocationCallback callback) {
            this.callback = callback;
            fetcher.startUpdates();
        }

        public void stop() {
            fetcher.stopUpdates();
        }
    }

    /**
     * Every delivery, a null one included, ends the timeout and pushes the retry 12 s further out.
     * Example: a fix at 5 s cancels the 60 s fallback and posts a retry for 17 s; a second fix at
     * 8 s moves that retry to 20 s.
     */
    public final void deliverLocation(Location location) {
        if (timeoutTask != null && handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = null;
        scheduleRetry();
        Logger.debugValues("LocationManager callback location", location == null ? null : location.toString(), "provider", location == null ? null : location.getProvider());
        if (location == null) {
            callback.onLocation(null);
        } else {
            callback.onLocation(location);
        }
    }

    /**
     * Chooses the newest last-known fix from the enabled providers, compared by getTime; on equal
     * times network beats gps and passive beats the earlier winner. Example: gps 1000, network
     * 2000, passive 1500 gives network.
     */
    public final void fallbackToLastKnown() {
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        // Without permission this answers null directly, skipping deliverLocation, so no retry is
        // armed.
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            callback.onLocation(null);
            return;
        }

        Location gps = gpsEnabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        Location network = networkEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        Location passive = passiveEnabled ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;

        Location best = null;

        if (gps != null && network != null) {
            best = gps.getTime() > network.getTime() ? gps : network;
        } else if (gps != null) {
            best = gps;
        } else {
            best = network;
        }

        if (best != null && passive != null) {
            best = best.getTime() > passive.getTime() ? best : passive;
        } else if (best == null) {
            best = passive;
        }

        deliverLocation(best);
    }

    /**
     * Starting always tears down first, so repeated calls from the retry never stack listeners or
     * timers.
     */
    public void startUpdates() {
        stopUpdates();

        handler = new Handler(Looper.getMainLooper());
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Without either permission the callback gets null and no listener or timer is set, though
        // the new handler stays assigned.
        if (permission != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Logger.debug("LocationManager location permission is denied,need request permission \"android.permission.ACCESS_FINE_LOCATION\" or \"android.permission.ACCESS_COARSE_LOCATION\"");
            callback.onLocation(null);
            return;
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        // Minimum interval of 3000 ms and minimum movement of 10 m between updates from each
        // provider.
        long minTime = 3_000L;
        float minDistance = 10;

        if (gpsEnabled) {
            gpsListener = createListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
        }
        if (networkEnabled) {
            networkListener = createListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);
        }
        if (passiveEnabled) {
            passiveListener = createListener();
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, passiveListener);
        }

        // With every provider off there is nothing to wait for, so the last-known fix is used at
        // once; its delivery still arms the 12 s retry.
        if (!gpsEnabled && !networkEnabled && !passiveEnabled) {
            Logger.debug("LocationManager location provider is disabled for gps、network、passive");
            fallbackToLastKnown();
            return;
        }
        Logger.debugValues("LocationManager start, gps", gpsEnabled, "network", networkEnabled, "passive", passiveEnabled);
        // The timeout is armed only after at least one listener has been registered.
        scheduleTimeout();
    }

    /**
     * Works even if nothing was started, because each step checks for null; handler is cleared
     * last so later schedule calls become no-ops.
     */
    public void stopUpdates() {
        if (retryTask != null && handler != null) {
            handler.removeCallbacks(retryTask);
        }
        retryTask = null;
        if (timeoutTask != null && handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = null;
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
        }
        if (passiveListener != null) {
            locationManager.removeUpdates(passiveListener);
        }
        gpsListener = null;
        networkListener = null;
        passiveListener = null;
        handler = null;
    }

    /**
     * Each provider gets its own listener; fixes go through notifyLocation to deliverLocation, and
     * the status callbacks only log.
     */
    public final LocationListener createListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Logger.debugValues("LocationManager location change", location == null ? "location is null" : location.getLongitude());
                notifyLocation(LocationFetcher.this, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // extras can be null on some devices; debugValues writes it as "null".
                Logger.debugValues("LocationManager provider status change", provider, "status", status, "extras", extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Logger.debugValues("LocationManager provider enable", provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Logger.debugValues("LocationManager provider disable", provider);
            }
        };
    }

    public static void notifyLocation(LocationFetcher fetcher, Location location) {
        fetcher.deliverLocation(location);
    }

    /**
     * Removing the old task first keeps at most one retry pending; the delay is 12 * 1000 = 12000
     * ms.
     */
    public final void scheduleRetry() {
        if (handler == null) {
            Logger.debug("localNative.retry handler is null");
            return;
        }
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
        retryTask = () -> retryLocate();

        handler.postDelayed(retryTask, 12 * 1000L);
    }

    /**
     * Same single-pending rule as the retry, with a delay of 60 * 1000 = 60000 ms.
     */
    public final void scheduleTimeout() {
        if (handler == null) {
            Logger.debug("localNative.setTimeOut handler is null");
            return;
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = () -> fallbackToLastKnown();
        handler.postDelayed(timeoutTask, 60 * 1000L);
    }

    /**
     * A retry is a full restart: stopUpdates, new handler, new listeners and a fresh 60 s timeout.
     */
    private void retryLocate() {
        Logger.debug("=====localNative retry start");
        startUpdates();
    }
}
