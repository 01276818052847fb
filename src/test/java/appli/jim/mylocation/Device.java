/*
 * Static helpers drive Robolectric's shadow system services around one MainActivity. launch sets
 * provider and network states before the activity exists; afterwards fix, nmea and idle push input
 * and clock time through the main looper. Every sender ends with idle(0), so the callbacks the
 * activity posted have run before a caller reads the screen. Shared state lives in the
 * application's services and in AddressBook's static list, which only set() changes. exitAsked
 * swaps the process-wide security manager for the span of one step, then puts the old one back.
 */
package appli.jim.mylocation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Plays the phone's parts around MainActivity under Robolectric, for the tests and the start. */
final class Device {

    private Device() {
    }

    /**
     * Sets the providers and the networks (a phone names them WIFI and MOBILE; the host leaves the
     * names null), grants the location permissions if asked, and launches MainActivity with the
     * launcher's intent.
     */
    static ActivityController<MainActivity> launch(boolean granted, boolean gps, boolean network, boolean wifi) {
        Context context = RuntimeEnvironment.getApplication();
        // Provider states go in before launch, so the activity's first choice of provider already
        // sees them.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network the shadow connectivity manager lists gets a name and a state. The state is
        // CONNECTED exactly when isWifi equals wifi, so wifi true connects only the Wi-Fi entries
        // and wifi false only the others.
        for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
            boolean isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            // The type name is written straight into the private field by reflection.
            ReflectionHelpers.setField(info, "mTypeName", isWifi ? "WIFI" : "MOBILE");
            shadowOf(info).setConnectionStatus(isWifi == wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
        // Granting before setup means the activity's first permission check already finds the
        // permissions held.
        if (granted) {
            grant();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName());
        // setup runs create, start, postCreate, resume and visible, so the controller comes back
        // holding a resumed, visible activity.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Only the shadow application's grants change. A caller that has already launched must still
     * deliver onRequestPermissionsResult itself, as the tests do.
     */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Lets time pass on the main looper, running what falls due. */
    static void idle(long milliseconds) {
        // idleFor moves the shadow clock forward and runs, in order, each task that falls due in
        // that span; 0 runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** Sends a fix 2 s after the last one (MainActivity asks for one every 2000 ms). */
    static void fix(double latitude, double longitude, float accuracy, String provider) {
        // The 2000 ms wait comes first, so back-to-back calls always arrive 2 s apart and the
        // activity's own timers advance too: eight fixes move the clock 16 s.
        idle(2000);
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both time stamps come from the shadow clocks, so a fix carries the same time the
        // activity sees.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle(0);
    }

    static void nmea(String sentence) {
        shadowOf(locationManager()).simulateNmeaMessage(sentence, ShadowSystem.currentTimeMillis());
        idle(0);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the step with System.exit stopped; answers whether the step asked for it. */
    static boolean exitAsked(Runnable step) {
        // The result is a one-element array because the anonymous manager below can only reach an
        // effectively final local.
        final boolean[] asked = {false};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission passes, so only exits are stopped.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The request is recorded before the throw, so the answer holds even if code
                // inside the step catches the SecurityException.
                asked[0] = true;
                throw new SecurityException("System.exit(" + status + ") stopped");
            }
        });
        // Other exceptions from the step still propagate, but finally always restores the earlier
        // manager.
        try {
            step.run();
        } catch (SecurityException stopped) {
            // The exit that was asked for ends the step here.
        } finally {
            System.setSecurityManager(before);
        }
        return asked[0];
    }

    /** The geocoder: answers each look-up with the addresses set, one per array of lines. */
    @Implements(Geocoder.class)
    public static class AddressBook {

        /**
         * The list is shared by every shadowed Geocoder. set() replaces it wholly, so calling it
         * with no arrays means no address is known.
         */
        static final List<Address> addresses = new ArrayList<>();

        static void set(String[]... lines) {
            addresses.clear();
            for (String[] addressLines : lines) {
                Address address = new Address(Locale.getDefault());
                for (int i = 0; i < addressLines.length; i++) {
                    address.setAddressLine(i, addressLines[i]);
                }
                addresses.add(address);
            }
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns at most maxResults of the set addresses, in order: with two set, maxResults
            // 1 gives only the first. The copy keeps callers' changes off the shared list.
            return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }
}
