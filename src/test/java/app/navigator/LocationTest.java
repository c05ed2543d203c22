/*
 * Drives location delivery on a Robolectric phone in two ways. One is the navigator channel's
 * start and stop calls, whose fixes arrive as events. The other is a LocationFetcher whose
 * callback appends each delivery, null included, to delivered. The shadow LocationManager is given
 * enabled providers, last-known fixes and denied permissions. The main looper is advanced by hand
 * so the fetcher's timeout and retry tasks run.
 */
package app.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.enotary.cloud.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    Phone phone;
    LocationManager manager;
    /**
     * Filled by the callback of every fetcher built in one test, so indexes count deliveries
     * across repeated calls; a null entry is a delivery with no fix.
     */
    final List<Location> delivered = new ArrayList<>();

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        manager = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
    }

    LocationFetcher fetcher() {
        return new LocationFetcher(phone.app, delivered::add);
    }

    /**
     * Builds a fix whose latitude follows its time, so 5000 gives latitude 5.0; the assertions
     * tell which provider's fix was chosen by its time alone.
     */
    Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setLatitude(time / 1000.0);
        location.setTime(time);
        return location;
    }

    @Test
    public void fixesReachDartUntilStopped() throws Exception {
        // The start call answers true, and each fix the phone reports afterwards becomes the last
        // entry of phone.events.
        assertEquals(true, phone.call("com.enotary.navigator", "startLocalNative", null).value);
        phone.location(31.2304, 121.4737);
        phone.waitSeconds(3.2);
        phone.location(39.9042, 116.4074);
        Map<String, Object> last = phone.events.get(phone.events.size() - 1);
        assertEquals("location", last.get("#@type@#"));
        assertEquals(39.9042, last.get("latitude"));
        assertEquals(116.4074, last.get("longitude"));
        assertEquals(1, last.get("mapType"));
        // The count taken here is the baseline: once stopLocalNative has answered, a later fix
        // after the same wait must add no event.
        int seen = phone.events.size();
        assertTrue(seen >= 2);
        assertEquals(true, phone.call("com.enotary.navigator", "stopLocalNative", null).value);
        phone.waitSeconds(3.2);
        phone.location(22.5431, 114.0579);
        assertEquals(seen, phone.events.size());

        // With both location permissions denied, starting still sends an event, but one holding
        // only the type key and no coordinates.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.call("com.enotary.navigator", "startLocalNative", null);
        assertEquals(Map.of("#@type@#", "location"), phone.events.get(phone.events.size() - 1));
    }

    @Test
    public void fallbackDeliversTheNewestLastKnownFix() {
        LocationFetcher fetcher = fetcher();
        // No provider has a last-known fix yet, so the fallback delivers null.
        fetcher.fallbackToLastKnown();
        assertNull(delivered.get(0));
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // GPS at 5000 beats network at 4000; then network at 6000 and passive at 7000 each
        // overtake in turn, so the newest time wins across all three providers.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5000));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 4000));
        fetcher.fallbackToLastKnown();
        assertEquals(5000, delivered.get(1).getTime());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 6000));
        fetcher.fallbackToLastKnown();
        assertEquals(6000, delivered.get(2).getTime());
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 7000));
        fetcher.fallbackToLastKnown();
        assertEquals(7000, delivered.get(3).getTime());

        // Once the location permissions are denied, the fallback delivers null even though fixes
        // are still stored.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fetcher.fallbackToLastKnown();
        assertNull(delivered.get(4));
    }

    @Test
    public void deniedPermissionOrEveryProviderOffDeliversAtOnce() {
        LocationFetcher fetcher = fetcher();
        // With every provider switched off, startUpdates delivers null at once and schedules no
        // timeout task.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        fetcher.startUpdates();
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        assertNull(fetcher.timeoutTask);

        // Denying permissions delivers a second null immediately and never registers a GPS
        // listener.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fetcher.startUpdates();
        assertEquals(2, delivered.size());
        assertNull(fetcher.gpsListener);
    }

    @Test
    public void timeoutFallsBackAndRetriesUntilStopped() {
        LocationFetcher fetcher = fetcher();
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 5000));
        fetcher.startUpdates();
        // No fix follows this status callback, so only the timeout can deliver.
        fetcher.gpsListener.onStatusChanged(LocationManager.GPS_PROVIDER, 2, null);
        // After 59 seconds nothing is delivered; two more seconds pass the timeout, which falls
        // back to the stored GPS fix at 5000 and schedules a retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(delivered.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5000, delivered.get(0).getTime());
        assertTrue(fetcher.retryTask != null);
        // Twelve seconds later the retry has registered a fresh GPS listener, so the reference
        // changes.
        Object listenerBefore = fetcher.gpsListener;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(listenerBefore == fetcher.gpsListener);

        // Stopping drops the handler, so no pending retry or timeout runs: after another 120
        // seconds there is still one delivery and no listener.
        fetcher.stopUpdates();
        assertNull(fetcher.handler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(1, delivered.size());
        assertNull(fetcher.gpsListener);
    }

    @Test
    public void eventsWithoutAListenerAreDropped() {
        // While a sink is attached, the event reaches phone.events as the same object; after
        // onCancel it is dropped, and release clears the sink, leaving the count unchanged.
        UploadManager manager = phone.activity.navigatorChannelHandler.uploadManager;
        HashMap<String, Object> event = new HashMap<>();
        event.put("#@type@#", "location");
        manager.sendEvent(event);
        assertSame(event, phone.events.get(phone.events.size() - 1));
        int count = phone.events.size();
        manager.onCancel(null);
        manager.sendEvent(event);
        manager.release();
        assertNull(manager.eventSink);
        assertEquals(count, phone.events.size());
    }
}
