/*
 * Robolectric tests drive MainActivity through Device. Each test launches with a chosen
 * permission, provider and network state, then feeds fixes, NMEA sentences, touches, clicks and
 * keys. It reads back views, toasts, started intents and shadow service state. Time moves only
 * when a helper idles the main looper, so the delays the activity schedules (the 2 s exit, the 15
 * s fallback, the panel's fade) are checked by idling just short of them and then just past them.
 * The shared addresses are cleared before each test, and the private helpers read from the most
 * recently launched activity.
 */
package appli.jim.mylocation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.Locale;

/**
 * The AddressBook shadow stands in for Geocoder in every test here, so addresses come only from
 * AddressBook.set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.AddressBook.class)
public class MainActivityTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Each launch sets this field and the view helpers below read from it, so a second launch
     * within a test switches them to the new activity.
     */
    private MainActivity activity;

    @Before
    public void noAddressKnown() {
        // The address list is static and outlives a test, so each test starts with none known.
        Device.AddressBook.set();
    }

    private MainActivity launch(boolean granted, boolean gps, boolean network, boolean wifi) {
        return activity = Device.launch(granted, gps, network, wifi).get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks only the view's own flag, unlike isShown, so a view inside a hidden parent still
     * counts as shown.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String map() {
        return text(R.id.map);
    }

    // Launch, then the permission granted.
    @Test
    public void launchAsksForPermissionAndAGrantStartsTheSearch() {
        launch(false, true, false, false);
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(0xFF1565C0, primary.data);
        ActionBar actionBar = activity.getSupportActionBar();
        // Masked to the two bits, so other display options the activity sets do not affect the
        // check.
        assertEquals(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME,
                actionBar.getDisplayOptions() & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME));
        assertArrayEquals(FINE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("", text(R.id.txtType));
        assertFalse(shown(R.id.LLmap));

        // The shadow grant goes first, so the permission is already held when the result callback
        // runs, as on a phone.
        Device.grant();
        activity.onRequestPermissionsResult(1, FINE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Searching position…", text(R.id.txtSearch));
        assertEquals("GPS", text(R.id.txtType));
        assertEquals(1, shadowOf(Device.locationManager()).getLocationUpdateListeners(GPS).size());
    }

    // A denial, or an interrupted request's empty answer, toasts and then ends the app.
    @Test
    public void deniedOrEmptyAnswerToastsThenExitsAfterTwoSeconds() {
        // A denial and an empty result array take the same path. Each round relaunches, so it
        // starts fresh.
        for (int[] answer : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            launch(false, true, false, false);
            activity.onRequestPermissionsResult(1, FINE, answer);
            // The toast is posted, so idle(0) runs it before it is read.
            Device.idle(0);
            assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
            assertEquals("", text(R.id.txtType));
            // The exit falls due 2000 ms after the answer. After 1900 ms neither exit nor finish
            // has happened; the next 100 ms reaches 2000 and brings both.
            assertFalse(Device.exitAsked(() -> Device.idle(1900)));
            assertFalse(activity.isFinishing());
            assertTrue(Device.exitAsked(() -> Device.idle(100)));
            assertTrue(activity.isFinishing());
        }
    }

    // The provider that the search takes, and its label; a network fix is approximate, and
    // one of 20 m or better closes the overlay at once.
    @Test
    public void searchLabelsTheProviderItTakes() {
        // With only Network on, the label is Network and satellites and altitude stay at "-",
        // since no GPS sentence has come.
        launch(true, false, true, false);
        assertEquals("Network", text(R.id.txtType));
        assertEquals("-", text(R.id.edtSat));
        assertEquals("-", text(R.id.edtAltitude));
        launch(true, false, true, true);
        assertEquals("WIFI", text(R.id.txtType));
        // Accuracy 20 sits at the 20 m limit, so even this first fix closes the overlay.
        Device.fix(48.8584, 2.2945, 20, NETWORK);
        assertEquals("WIFI", text(R.id.txtType));
        assertEquals("48.8584,2.2945", text(R.id.edtDD));
        assertEquals("Approximate position", text(R.id.txtApprox));
        assertTrue(shown(R.id.LLaprox));
        assertFalse(shown(R.id.LLwaiting));
        launch(true, false, false, false);
        assertEquals("Passive", text(R.id.txtType));
    }

    @Test
    public void noGpsFixIn15SecondsFallsBackToNetwork() {
        launch(true, true, true, false);
        // At 14000 ms the GPS search is still running; the next 1000 ms reaches 15000 and the
        // label switches.
        Device.idle(14000);
        assertEquals("GPS", text(R.id.txtType));
        Device.idle(1000);
        assertEquals("Network", text(R.id.txtType));
    }

    @Test
    public void providerDisabledOrOutOfServiceStartsANewSearch() {
        launch(true, true, true, false);
        Device.fix(48.8584, 2.2945, 10, GPS);
        assertEquals("Loading…", text(R.id.txtSearch));
        // The shadow tells the GPS listener it was disabled once the looper idles.
        shadowOf(Device.locationManager()).setProviderEnabled(GPS, false);
        Device.idle(0);
        assertEquals("Network", text(R.id.txtType));
        assertEquals("Searching position…", text(R.id.txtSearch));

        Device.fix(48.8584, 2.2945, 10, NETWORK);
        assertEquals("Loading…", text(R.id.txtSearch));
        List<LocationListener> listeners = shadowOf(Device.locationManager()).getLocationUpdateListeners(NETWORK);
        // The first network listener stands in for the activity's own. AVAILABLE keeps the
        // Loading… state, and only OUT_OF_SERVICE restarts the search.
        listeners.get(0).onStatusChanged(NETWORK, LocationProvider.AVAILABLE, null);
        assertEquals("Loading…", text(R.id.txtSearch));
        listeners.get(0).onStatusChanged(NETWORK, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals("Searching position…", text(R.id.txtSearch));
    }

    // A fix on screen.
    @Test
    public void fixIsShownAndTheOverlayClosesOnTheSecond() {
        launch(true, true, false, false);
        // Accuracy 35 is worse than 20 m, so the first fix leaves the overlay up; the second fix
        // closes it whatever its accuracy.
        Device.fix(48.8584, 2.2945, 35, GPS);
        assertEquals("48.8584,2.2945", text(R.id.edtDD));
        // 48.8584 gives 48°, 0.8584×60 = 51.504 gives 51', and 0.504×60 = 30.24". Likewise 2.2945
        // gives 2°, 17.67 gives 17', and 0.67×60 = 40.2".
        assertEquals("48°51'30.24\"N,2°17'40.2\"E", text(R.id.edtDMS));
        assertEquals("35", text(R.id.edtSignal));
        assertEquals("Loading…", text(R.id.txtSearch));
        assertTrue(shown(R.id.LLwaiting));
        assertFalse(shown(R.id.LLaprox));
        for (int id : new int[]{R.id.btCopyDD, R.id.btCopyDMS, R.id.btShare, R.id.btMaps}) {
            assertTrue(shown(id));
        }
        Device.fix(48.8585, 2.2946, 35, GPS);
        assertFalse(shown(R.id.LLwaiting));
    }

    @Test
    public void fixAtZeroIsNotShown() {
        launch(true, true, false, false);
        // A zero in either coordinate means the fix is ignored, so no text appears and the overlay
        // stays.
        Device.fix(0.0, 2.2945, 5, GPS);
        Device.fix(48.8584, 0.0, 5, GPS);
        assertEquals("", text(R.id.edtDD));
        assertEquals("", text(R.id.edtSignal));
        assertTrue(shown(R.id.LLwaiting));
    }

    @Test
    public void tenthFixFreezesTheDisplayAndAFixWorseThan100MetresRestarts() {
        launch(true, true, false, false);
        // Fixes 1 to 9 move from 48.01 to 48.09; the expected text writes longitude 2 as 2.0.
        for (int i = 1; i <= 9; i++) {
            Device.fix(48 + i / 100.0, 2, 10, GPS);
        }
        assertEquals("48.09,2.0", text(R.id.edtDD));
        // The tenth fix, at 48.5, leaves 48.09 on screen. So does the next one at 100 m, which
        // also keeps the Loading… state.
        Device.fix(48.5, 2, 10, GPS);
        Device.fix(48.5, 2, 100, GPS);
        assertEquals("48.09,2.0", text(R.id.edtDD));
        assertEquals("Loading…", text(R.id.txtSearch));
        // At 101 m the search restarts, and the first fix after the restart shows again.
        Device.fix(48.5, 2, 101, GPS);
        assertEquals("Searching position…", text(R.id.txtSearch));
        Device.fix(48.6, 2, 10, GPS);
        assertEquals("48.6,2.0", text(R.id.edtDD));
    }

    @Test
    public void dmsNamesEachHemisphereAndWritesSecondsWithAPoint() {
        Locale locale = Locale.getDefault();
        // French formatting uses a decimal comma, so the points expected below show that the text
        // does not follow the default locale.
        Locale.setDefault(Locale.FRANCE);
        try {
            launch(true, true, false, false);
            // 0.9519×60 = 57.114 gives 57', and 0.114×60 = 6.84". 0.2105×60 = 12.63 gives 12', and
            // 0.63×60 = 37.8". The minus signs become S and W.
            Device.fix(-22.9519, -43.2105, 10, GPS);
            assertEquals("-22.9519,-43.2105", text(R.id.edtDD));
            assertEquals("22°57'6.84\"S,43°12'37.8\"W", text(R.id.edtDMS));
        } finally {
            Locale.setDefault(locale);
        }
    }

    // The address of the position.
    @Test
    public void addressLinesAreShownAndLookedUpAgainWhenNoneCame() {
        launch(true, true, false, false);
        Device.fix(48.8584, 2.2945, 10, GPS);
        assertEquals("", text(R.id.edtAdr1));
        Device.AddressBook.set(new String[]{"Tour Eiffel", "75007 Paris"}, new String[]{"Champ de Mars", "Paris"});
        // With no address the first time, the next fix looks up again. With two lines per address,
        // each field shows the second line of its address.
        Device.fix(48.8584, 2.2945, 10, GPS);
        assertEquals("75007 Paris", text(R.id.edtAdr1));
        assertEquals("Paris", text(R.id.edtAdr2));
    }

    // The map.
    @Test
    public void mapShowsOneMarkerAtEachFix() {
        launch(true, true, true, false);
        assertTrue(shown(R.id.LLmap));
        assertEquals("camera 0.0,0.0", map());
        // 15000 ms triggers the fallback, so the next fix comes from the network.
        Device.idle(15000);
        Device.fix(48.8584, 2.2945, 30, NETWORK);
        // A network fix draws ic_round_mini anchored at its centre. The later GPS fix replaces it
        // with a pin anchored at its bottom, so there is only ever one marker.
        assertEquals("camera 48.8584,2.2945\nmarker 48.8584,2.2945 ic_round_mini anchor 0.5,0.5", map());
        Device.fix(48.8585, 2.2946, 10, GPS);
        assertEquals("camera 48.8585,2.2946\nmarker 48.8585,2.2946 pin anchor 0.5,1.0", map());
    }

    // Satellites and altitude from NMEA.
    @Test
    public void gpggaSetsSatellitesAndAltitudeAndOtherSentencesChangeNothing() {
        launch(true, true, false, false);
        // In GGA, field 7 holds the satellites (08 shown as 8) and field 9 the altitude (545.4
        // shown as 545).
        Device.nmea("$GPGGA,123519,4851.50,N,00217.67,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertEquals("8", text(R.id.edtSat));
        assertEquals("545", text(R.id.edtAltitude));
        // An empty satellite field, a cut-short sentence, a GNGGA talker and a GSA sentence each
        // leave the values set above.
        Device.nmea("$GPGGA,123520,4851.50,N,00217.67,E,1,,0.9,600.0,M,46.9,M,,*47");
        Device.nmea("$GPGGA,123521,4851.50,N");
        Device.nmea("$GNGGA,123522,4851.50,N,00217.67,E,1,12,0.9,700.0,M,46.9,M,,*47");
        Device.nmea("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
        assertEquals("8", text(R.id.edtSat));
        assertEquals("545", text(R.id.edtAltitude));
    }

    // Copy, share, open in Maps.
    @Test
    public void copyPutsTheTextOnTheClipboard() {
        launch(true, true, false, false);
        Device.fix(48.8584, 2.2945, 10, GPS);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.btCopyDD).performClick();
        // Runs the posted toast before it is read.
        Device.idle(0);
        assertEquals("48.8584,2.2945", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btCopyDMS).performClick();
        assertEquals("48°51'30.24\"N,2°17'40.2\"E", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareOffersTheLocationText() {
        Device.AddressBook.set(new String[]{"Tour Eiffel"}, new String[]{"Champ de Mars"});
        launch(true, true, false, false);
        Device.fix(48.8584, 2.2945, 10, GPS);
        activity.findViewById(R.id.btShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share my location", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("My location", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each address here has one line, listed under Address 1 and Address 2. The shared link
        // uses zoom 18, while the Maps button uses zoom 17.
        assertEquals("My location\nDD: 48.8584,2.2945\nDMS: 48°51'30.24\"N,2°17'40.2\"E\n\nAddress 1\nTour Eiffel\n"
                        + "Address 2\nChamp de Mars\n\nView in Google Maps:\n"
                        + "https://www.google.com/maps/@?api=1&map_action=map&center=48.8584%2C2.2945&zoom=18",
                share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void mapsOpensTheLinkCentredOnThePosition() {
        launch(true, true, false, false);
        Device.fix(48.8584, 2.2945, 10, GPS);
        activity.findViewById(R.id.btMaps).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.google.com/maps/@?api=1&map_action=map&center=48.8584%2C2.2945&zoom=17",
                view.getDataString());
    }

    // Restart by the button or by pulling the panel.
    @Test
    public void restartButtonShowsProgressAndSearchesAgain() {
        launch(true, true, false, false);
        Device.fix(48.8584, 2.2945, 10, GPS);
        View progress = activity.findViewById(R.id.pb1);
        // The bar is hidden by hand first, so the check below proves the restart shows it again.
        progress.setVisibility(View.GONE);
        activity.findViewById(R.id.btRestart).performClick();
        assertTrue(shown(R.id.pb1));
        assertEquals("Searching position…", text(R.id.txtSearch));
    }

    @Test
    public void pulledPanelFollowsTheFingerSnapsUnderTheAdAreaThenFades() {
        launch(true, true, false, false);
        Device.fix(48.8584, 2.2945, 10, GPS);
        View panel = activity.findViewById(R.id.RLpb2);
        int adArea = activity.findViewById(R.id.LLadview).getHeight();
        assertTrue(adArea > 20);
        // The panel follows the finger down to 20, but stays there when the finger passes the ad
        // area's height.
        touch(panel, MotionEvent.ACTION_DOWN, 0);
        touch(panel, MotionEvent.ACTION_MOVE, 20);
        assertEquals(20f, panel.getY(), 0.01);
        touch(panel, MotionEvent.ACTION_MOVE, adArea + 5);
        assertEquals(20f, panel.getY(), 0.01);
        // On release it settles at the ad area's height within 600 ms, fully opaque, and the
        // search restarts.
        touch(panel, MotionEvent.ACTION_UP, adArea + 5);
        Device.idle(600);
        assertEquals(adArea, panel.getY(), 0.01);
        assertEquals(1f, panel.getAlpha(), 0.01);
        assertEquals("Searching position…", text(R.id.txtSearch));
        // Within 20 s it is back at 0 and faded out.
        Device.idle(20000);
        assertEquals(0f, panel.getY(), 0.01);
        assertEquals(0f, panel.getAlpha(), 0.01);
    }

    private static void touch(View view, int action, float rawY) {
        long now = SystemClock.uptimeMillis();
        // The given y also becomes the raw y, since no offset is applied. The 20 ms idle runs
        // whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, rawY, 0));
        Device.idle(20);
    }

    // The waiting overlay and the keys.
    @Test
    public void overlayClosesOnATapOrAKeyThenBackEndsTheApp() {
        launch(true, true, false, false);
        // A tap closes the overlay; it is then shown again by hand to test the keys.
        activity.findViewById(R.id.LLwaiting).performClick();
        assertFalse(shown(R.id.LLwaiting));
        activity.findViewById(R.id.LLwaiting).setVisibility(View.VISIBLE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the overlay up, Back only closes it. With it down, a volume key does nothing and a
        // second Back ends the app.
        assertFalse(Device.exitAsked(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertFalse(shown(R.id.LLwaiting) || activity.isFinishing());
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(Device.exitAsked(() -> activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume)));
        assertTrue(Device.exitAsked(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(activity.isFinishing());
    }

    // The banner, which the stand-in ad service never fills.
    @Test
    public void bannerIsHiddenWhenNoAdComes() {
        launch(true, true, false, false);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    // Leave and return, then close after the fallback and a restart: no search goes on.
    @Test
    public void returnParksThePanelAndCloseStopsUpdates() {
        ActivityController<MainActivity> controller = Device.launch(true, true, true, false);
        activity = controller.get();
        View panel = activity.findViewById(R.id.RLpb2);
        // The panel is placed by hand so the return can be seen to park it.
        panel.setY(40);
        panel.setAlpha(1);
        // A full leave and return; within 100 ms the panel is back at 0 and transparent.
        controller.pause().stop().restart().start().resume();
        Device.idle(100);
        assertEquals(0f, panel.getY(), 0.01);
        assertEquals(0f, panel.getAlpha(), 0.01);
        // Fallback to network, then a restart, then close. Afterwards neither an NMEA sentence nor
        // 15 s of time brings back a listener or changes the satellites.
        Device.idle(15000);
        activity.findViewById(R.id.btRestart).performClick();
        controller.pause().stop().destroy();
        Device.nmea("$GPGGA,123519,4851.50,N,00217.67,E,1,08,0.9,545.4,M,46.9,M,,*47");
        Device.idle(15000);
        assertTrue(shadowOf(Device.locationManager()).getLocationUpdateListeners().isEmpty());
        assertEquals("-", text(R.id.edtSat));
    }

    // The fix comparison that MainActivity uses on Wi-Fi.
    @Test
    public void betterLocationWeighsTimeAccuracyAndProvider() {
        launch(true, true, false, false);
        assertTrue(better(fix(GPS, 0, 10), null));
        // A fix 121 s newer wins despite 500 m accuracy, and the reverse loses despite 5 m.
        assertTrue(better(fix(GPS, 121_000, 500), fix(GPS, 0, 10)));
        assertFalse(better(fix(GPS, 0, 5), fix(GPS, 121_000, 500)));
        // Within that span, a more accurate fix wins even when 1 s older; at equal accuracy the
        // newer one wins.
        assertTrue(better(fix(GPS, 0, 5), fix(GPS, 1000, 10)));
        assertTrue(better(fix(GPS, 1000, 10), fix(GPS, 0, 10)));
        assertFalse(better(fix(GPS, 0, 10), fix(GPS, 1000, 10)));
        // A fix worse by 190 m still wins when newer and from the same provider. From another
        // provider it loses, and a fix worse by 290 m loses.
        assertTrue(better(fix(GPS, 1000, 200), fix(GPS, 0, 10)));
        assertFalse(better(fix(NETWORK, 1000, 200), fix(GPS, 0, 10)));
        assertFalse(better(fix(GPS, 1000, 300), fix(GPS, 0, 10)));
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private boolean better(Location location, Location currentBest) {
        // isBetterLocation is private, so it is reached by reflection. ClassParameter fixes the
        // declared types, so a null currentBest still matches the signature.
        return ReflectionHelpers.callInstanceMethod(activity, "isBetterLocation",
                ClassParameter.from(Location.class, location), ClassParameter.from(Location.class, currentBest));
    }
}
