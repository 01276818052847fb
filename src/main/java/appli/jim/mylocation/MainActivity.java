/*
 * Finds the device's position and shows it as decimal and degrees-minutes-seconds coordinates, a
 * geocoded address and a map marker, with buttons to copy, share or open it in a map. initLocation
 * starts a search on the best enabled provider, registers a mylocationlistener and an NMEA
 * listener, and arms a 15-second timer that adds a network search beside GPS. stopSearch removes
 * everything the searches registered. Each fix goes through onLocationChanged, which updates the
 * provider label, coordinates, address and map, and counts fixes in cmpt so the display refreshes
 * for at most nine per search. Restart, drag, provider and status events all lead back to
 * initLocation.
 */
package appli.jim.mylocation;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is also the map's ready callback: getMapAsync in onCreate hands the map to
 * onMapReady.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {

    private TextView sat, alt, dd, dms, location_type, adr1, adr2, signal;
    private TextView txtSearch;
    private ScrollView svGlobal;
    private Button btCopyDD, btCopyDMS, btShare, btMaps;
    private Button btRestart;
    private final Context context = this;
    /**
     * Set by showAddress once a geocoded line is shown and reset by initLocation, so each search
     * geocodes until one lookup succeeds.
     */
    private boolean hasAddress;
    private AdView mAdView;
    private ProgressBar pb1;

    private GoogleMap mMap;
    private Marker Nav;
    /**
     * Coordinates of the latest fix, read by showAddress, the display and onMapReady; they stay
     * 0,0 until a fix arrives.
     */
    private double lastLatitude, lastLongitude;
    /**
     * Fallback timer of the current search; cancelled by any fix and by stopSearch.
     */
    private CountDownTimer countDown;
    private LocationManager vLocationManager;
    /**
     * The listener created by the latest initLocation call; earlier ones stay registered in
     * vLocationListeners until stopSearch.
     */
    private mylocationlistener vLocationListener;
    // The listeners of the current search: the fallback to network adds its own beside GPS's.
    private final List<mylocationlistener> vLocationListeners = new ArrayList<>();
    private final List<OnNmeaMessageListener> vNmeaListeners = new ArrayList<>();
    /**
     * 120000 ms, the unit of Location.getTime, used by isBetterLocation to split newer and older
     * fixes.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private ClipboardManager myClipboard;
    /**
     * initLocation sets a lowercase LocationManager provider name, which the switch and the timer
     * compare against; onLocationChanged replaces it with a capitalised label that matches none of
     * those constants.
     */
    private String myProvider = "";
    /**
     * Best fix so far for isBetterLocation; it can be seeded from the last known network location.
     */
    private Location myLocation;
    private LinearLayout LLapprox,LLwaiting,LLadview,RLpb2,LLmap;
    private boolean hasNetwork, hasGPS;
    /**
     * Offset between the dragged panel's top and the finger's raw Y, taken at ACTION_DOWN so the
     * panel moves with the finger without jumping.
     */
    private float dY;
    private TextView txtApprox;
    /**
     * True once a fix with nonzero coordinates arrives; it stops initLocation from arming the
     * fallback timer, and the drag and status handlers clear it.
     */
    private boolean started;
    /**
     * Scroll percentage from the scroll listener; the pull-to-refresh gesture is ignored above 60.
     */
    private double scrollPosition;
    /**
     * Fixes received in this search, capped at 10; initLocation resets it.
     */
    private int cmpt;

    /**
     * Binds views and listeners, then starts the search at once when location permission is held
     * (or below Android 6, where permissions are granted at install); otherwise it asks for fine
     * location and waits for onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // requireNonNull throws if the theme provides no action bar.
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_launcher);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Without the map fragment onMapReady never runs, mMap stays null, and onLocationChanged
        // skips every map update.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Binds

        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        location_type = findViewById(R.id.txtType);
        sat = findViewById(R.id.edtSat);
        alt = findViewById(R.id.edtAltitude);
        signal = findViewById(R.id.edtSignal);
        adr1 = findViewById(R.id.edtAdr1);
        adr2 = findViewById(R.id.edtAdr2);
        dms = findViewById(R.id.edtDMS);
        dd = findViewById(R.id.edtDD);

        txtApprox = findViewById(R.id.txtApprox);

        LLwaiting = findViewById(R.id.LLwaiting);

        LLapprox = findViewById(R.id.LLaprox);
        LLadview = findViewById(R.id.LLadview);
        LLmap = findViewById(R.id.LLmap);
        RLpb2 = findViewById(R.id.RLpb2);

        pb1 = findViewById(R.id.pb1);

        txtSearch = findViewById(R.id.txtSearch);

        btRestart = findViewById(R.id.btRestart);
        btShare = findViewById(R.id.btShare);
        btMaps = findViewById(R.id.btMaps);
        btCopyDD = findViewById(R.id.btCopyDD);
        btCopyDMS = findViewById(R.id.btCopyDMS);

        svGlobal = findViewById(R.id.svGlobal);

        // Events
        svGlobal.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                // Scrollable range is the content's bottom minus the viewport height: content 2000
                // px in an 800 px view gives 1200, so scrollY 600 is 50%. If the content fits, the
                // range is 0 and the division yields NaN, which fails the > 60 test, so dragging
                // stays allowed.
                int scrollViewHeight = svGlobal.getChildAt(0).getBottom()-svGlobal.getHeight();
                double percentage=(svGlobal.getScrollY()/(double)scrollViewHeight)*100;

                scrollPosition= percentage;
                Log.i("scrollview","scroll Percent Y: "+(int)percentage);
            }
        });

        btRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pb1.setVisibility(View.VISIBLE);

                // Passing null makes initLocation stop the previous search before starting a new
                // one.
                initLocation(null);
            }
        });

        LLwaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the waiting overlay dismisses it; onKeyDown does the same with any key.
                LLwaiting.setVisibility(View.GONE);
            }
        });

        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                share();
            }
        });
        btMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The decimal text is "lat,lon"; its comma is encoded as %2C so it survives as one
                // center parameter, at zoom 17.
                Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/@?api=1&map_action=map&center=" + dd.getText().toString().replace(",", "%2C") + "&zoom=17");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                startActivity(mapIntent);
            }
        });
        btCopyDD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                copyDD();
            }
        });
        btCopyDMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyDMS();
            }
        });

        // Converts 10 dp and 40 dp to pixels with the screen density; at density 2.0 the panel
        // gets 20 px top and 80 px bottom padding.
        float px = 10 * (context.getResources().getDisplayMetrics().density);
        float px40 = 40 * (context.getResources().getDisplayMetrics().density);
        RLpb2.setPadding(0,(int)px,0,(int)px40);

        // Pull-to-refresh: the panel follows a downward drag within the ad banner's height, and
        // lifting or cancelling the touch restarts the search.
        RLpb2.setOnTouchListener(new  View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {

                // Returning false leaves the touch to the scroll view once the page is scrolled
                // past 60%.
                if (MainActivity.this.scrollPosition > 60)
                    return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dY = view.getY() - event.getRawY();

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // The panel follows the finger only while its top stays above the banner's
                        // height, so it cannot be pulled past the banner.
                        if ((event.getRawY() + dY) < LLadview.getHeight())
                            view.animate().x(0).y(event.getRawY() + dY).alpha(1f).setDuration(0).start();

                        break;

                    case MotionEvent.ACTION_UP:
                        // On release the panel slides to the banner's bottom edge in 500 ms, stays
                        // there, and later fades out to the top. Clearing started lets
                        // initLocation arm the fallback timer again.
                        view.animate().x(0).y(LLadview.getHeight()).alpha(1f).setDuration(500).start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Hide the view again after 20 seconds
                                view.animate().x(0).y(0).alpha(0f).setDuration(500).start();
                            }
                        }, 20000);

                        started = false;
                        initLocation(null);

                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture also restarts the search, but hides the panel after
                        // 10 s instead of 20.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Hide the view again after 10 seconds
                                view.animate().x(0).y(0).alpha(0f).setDuration(500).start();
                            }
                        }, 10000);
                        started = false;
                        initLocation(null);

                        break;

                    default:
                        // Other actions are not consumed, so the views below still receive them.
                        return false;

                }

                return true;
            }
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initLocation(null);
        } else {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initLocation(null);
            } else {
                // Request code 1 is the one onRequestPermissionsResult checks; only fine location
                // is asked for here.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }

        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // A failed load or a closed ad hides the banner, so its height, which also bounds the pull
        // gesture, no longer covers content.
        mAdView.setAdListener(new AdListener() {

            @Override
           public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                mAdView.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Copies the decimal text to the clipboard and shows the confirmation toast through handler;
     * copyDMS below does the same with the DMS text.
     */
    private void copyDD() {
        ClipData myClip = ClipData.newPlainText("text", dd.getText().toString());
        myClipboard.setPrimaryClip(myClip);
        Message msg = handler.obtainMessage(MESSAGE_TOAST, getString(R.string.copied_clipboard));
        handler.sendMessage(msg);
    }

    private void copyDMS() {
        ClipData myClip = ClipData.newPlainText("text", dms.getText().toString());
        myClipboard.setPrimaryClip(myClip);
        Message msg = handler.obtainMessage(MESSAGE_TOAST, getString(R.string.copied_clipboard));
        handler.sendMessage(msg);
    }

    /**
     * The label block is written with <br> tags and converted by fromHtml; concatenating the
     * Spanned keeps its plain text with the breaks as newlines. The map link, at zoom 18, is
     * appended after the conversion, so HTML parsing never touches it.
     */
    private void share() {
        String myShare = fromHtml(
                getString(R.string.location) + "<br>" +
                        getString(R.string.dd) + ": " + dd.getText() + "<br>" +
                        getString(R.string.dms) + ": " + dms.getText() + "<br><br>" +
                        getString(R.string.adr1) + "<br>" +
                        adr1.getText() + "<br>" +
                        getString(R.string.adr2) + "<br>" +
                        adr2.getText() + "<br><br>" +
                        getString(R.string.view_in_maps) + "<br>"
        )
                + "https://www.google.com/maps/@?api=1&map_action=map&center=" + dd.getText().toString().replace(",", "%2C") + "&zoom=18";

        //Then create the intent
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain"); //Then set the type of data you want to eventually share
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        share.putExtra(Intent.EXTRA_TEXT, myShare);
        startActivity(Intent.createChooser(share, getString(R.string.share_message)));
    }

    /**
     * Legacy HTML mode on Android 7 and later; the one-argument form before that.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result is checked, matching the single permission requested in
            // onCreate.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initLocation(null);
            else {
                Message msg = handler.obtainMessage(MESSAGE_TOAST, getString(R.string.permission_denied));
                handler.sendMessage(msg);
                // On denial the toast gets 2 s to show before the activity finishes and the
                // process exits.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        System.exit(0);
                    }
                }, 2000);

            }
        }
    }

    /**
     * Scans every network and returns "WIFI" or "MOBILE" for a connected one, with the later entry
     * winning when both are connected, or "" when none is.
     */
    private String typeConnection() {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] infos = connManager.getAllNetworkInfo();
        String typeName = "";

        for (NetworkInfo mNetwork : infos) {
            if (mNetwork.getTypeName().equalsIgnoreCase("WIFI") && mNetwork.isConnected()) {
                typeName = "WIFI";
            }
            if (mNetwork.getTypeName().equalsIgnoreCase("MOBILE") && mNetwork.isConnected()) {
                typeName = "MOBILE";
            }
        }
        return typeName;
    }

    /**
     * With provider null it runs a full restart; with any other value it adds a network or passive
     * listener while the GPS listener keeps running. Either way cmpt and hasAddress are reset, so
     * the next fixes refresh the display and address again.
     */
    private void initLocation(String provider) {
        vLocationManager = null;

        cmpt = 0;

        hasAddress = false;
        txtSearch.setText(R.string.search_position);

        // stopSearch removes listeners through vLocationManager, so it must run after the manager
        // is fetched.
        vLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A new search replaces the previous one. The fallback to network leaves GPS searching.
        if (provider == null)
            stopSearch();
        // If either check throws, the exception is logged and the flag keeps its value from the
        // previous search.
        try {
            hasGPS = vLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            hasNetwork = vLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        vLocationListener = new mylocationlistener();
        // Every listener is recorded, fallback ones included, so stopSearch can remove all of
        // them.
        vLocationListeners.add(vLocationListener);

        btRestart.setVisibility(View.GONE);

        //while searching GPS, set network
        if (provider != null) {
            // Fallback: network if enabled, otherwise passive, added beside the GPS listener
            // already registered.
            if (hasNetwork) {
                vLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 2000, 0,
                        vLocationListener);
                myProvider = "network";

                // Seeds myLocation with the last known network fix, which may be null, so the next
                // fix has something to compare against in isBetterLocation.
                myLocation = vLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                vLocationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, 2000, 0,
                        vLocationListener);
                myProvider = "passive";
            }
        } else {
            // A full search takes the first enabled of GPS, network and passive; passive is
            // requested even when the other two are off.
            if (hasGPS) {
                vLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 2000, 0,
                        vLocationListener);
                myProvider = "gps";

            } else if (hasNetwork) {
                vLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 2000, 0,
                        vLocationListener);
                myProvider = "network";

                myLocation = vLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                vLocationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, 2000, 0,
                        vLocationListener);
                myProvider = "passive";
            }
        }

        // Cases are the provider constants; a network search is shown as WIFI when typeConnection
        // reports a connected Wi-Fi. Satellite count and altitude come only from NMEA GGA
        // sentences, so non-GPS searches show dashes.
        switch (myProvider) {
            case LocationManager.GPS_PROVIDER:
                location_type.setText("GPS");
                LLapprox.setVisibility(View.GONE);

                break;
            case LocationManager.NETWORK_PROVIDER:

                location_type.setText("Network");
                try {
                    if (typeConnection().equals("WIFI")) {
                        location_type.setText("WIFI");
                        myProvider = "Wifi";
                    }
                } catch (NullPointerException e) {
                    e.getStackTrace();
                }
                sat.setText("-");
                alt.setText("-");

                break;
            case LocationManager.PASSIVE_PROVIDER:

                location_type.setText("Passive");
                sat.setText("-");
                alt.setText("-");

                break;
            default:
                location_type.setText("");

                break;
        }
        Log.i("gps", myProvider);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7 and later take NMEA through a separate listener kept in vNmeaListeners;
            // older versions register the mylocationlistener itself as a GPS status listener.
            OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String nmea, long timestamp) {
                    try {
                        // GGA field 7 is the number of satellites and field 9 the altitude;
                        // "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,..." shows 8 and
                        // 545. TextUtils.split returns empty strings rather than null, so an empty
                        // field makes the parse throw, and the catch leaves the views not yet
                        // updated as they were; a short sentence ends the same way. Only the
                        // "$GPGGA" talker is read.
                        String[] splited = TextUtils.split(nmea, ",");
                        String messageType = splited[0];
                        switch (messageType) {
                            case "$GPGGA":
                                String info;
                                if (splited[7] != null) {
                                    int num = Integer.valueOf(splited[7]);
                                    info = String.valueOf(num);
                                } else
                                    info = "-";
                                sat.setText(info);

                                if (splited[9] != null) {
                                    double value = Double.valueOf(splited[9]);
                                    info = String.valueOf((int) value);
                                } else
                                    info = "-";
                                alt.setText(info);

                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            vLocationManager.addNmeaListener(nmeaListener);
            vNmeaListeners.add(nmeaListener);
        } else
            vLocationManager.addGpsStatusListener(vLocationListener);

        // Armed only while no fix has arrived; ticks every second, but onTick does nothing.
        if (!started) {
            // Fall back to the network provider if GPS gives no fix within 15 seconds
            countDown = new CountDownTimer(15000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // The fallback runs only if no fix has come and the search still uses the GPS
                    // provider name.
                    if (!started && myProvider.equals(LocationManager.GPS_PROVIDER)) {
                        initLocation("network");
                    }
                }
            }.start();
        }
    }

    // Ends the current search: its fallback timer, its location updates and its NMEA or GPS
    // status listeners.
    private void stopSearch() {
        // Cancelling the timer keeps an old fallback from adding a network listener to the new
        // search.
        if (countDown != null)
            countDown.cancel();
        for (mylocationlistener listener : vLocationListeners) {
            vLocationManager.removeUpdates(listener);
            // GPS status listeners were registered only below Android 7.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                vLocationManager.removeGpsStatusListener(listener);
        }
        for (OnNmeaMessageListener listener : vNmeaListeners)
            vLocationManager.removeNmeaListener(listener);
        // Clearing the lists leaves the next search with only its own listeners.
        vLocationListeners.clear();
        vNmeaListeners.clear();
    }

    /**
     * A fix more than two minutes newer wins and one more than two minutes older loses. Otherwise
     * it wins when more accurate, when newer and not less accurate, or when newer, at most 200 m
     * less accurate and from the same provider. Example: 30 s newer, accuracy 50 against 30 gives
     * delta 20, so it wins only if both fixes share a provider. The int cast truncates, so a 0.5 m
     * difference counts as equal.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use
        // the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, reject it
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                .getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());
        // Determine location quality using a combination of timeliness and
        // accuracy
        return isMoreAccurate
                || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate
                && isFromSameProvider;
    }

    // Checks whether two providers are the same
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe equality: two null providers match, a null and a named one do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * A single object serves as the location listener and, below Android 7, the GPS status
     * listener. It also implements the older NMEA callback with the same GGA parsing.
     */
    private class mylocationlistener implements LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // Any fix ends the fallback timer for this search.
                if (countDown != null)
                    countDown.cancel();

                if (myLocation == null) myLocation = location;

                try {
                    // On Wi-Fi, a better fix replaces myLocation and the method runs again with
                    // it. In that second run the fix is compared with itself, which gives zero
                    // time and accuracy deltas and so false, and it falls through to display once.
                    // Worse fixes on Wi-Fi are displayed as they are.
                    if (typeConnection().equals("WIFI")) {
                        if (isBetterLocation(location, myLocation)) {
                            myLocation = location;
                            onLocationChanged(myLocation);
                            return;
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Sets the label from the fix's own provider, since a fallback search can deliver
                // network fixes while the label still reads GPS.
                switch (location.getProvider()) {
                    case LocationManager.GPS_PROVIDER:
                        location_type.setText("GPS");
                        myProvider = "GPS";

                        break;
                    case LocationManager.NETWORK_PROVIDER:
                        if (typeConnection().equals("WIFI")) {
                            location_type.setText("WIFI");
                            myProvider = "Wifi";
                        } else {
                            location_type.setText("Network");
                            myProvider = "Network";
                        }

                        break;
                    case LocationManager.PASSIVE_PROVIDER:
                        location_type.setText("Passive");
                        myProvider = "Passive";

                        break;
                    default:
                        location_type.setText("");

                        break;
                }

                // A non-GPS fix shows the approximation banner and dashes, because no GGA data
                // applies to it.
                if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    txtApprox.setText(getString(R.string.approx));
                    LLapprox.setVisibility(View.VISIBLE);

                    sat.setText("-");
                    alt.setText("-");
                } else
                    LLapprox.setVisibility(View.GONE);

                if (cmpt < 10)
                    cmpt++;

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                double accuracy = location.getAccuracy();

                lastLatitude = latitude;
                lastLongitude = longitude;
                // A fix with latitude or longitude exactly 0 is treated as empty: nothing is shown
                // and started stays false, though the last coordinates are already overwritten.
                if(location.getLatitude()!=0.0 && location.getLongitude()!=0.0) {
                    started = true;

                    if (location.hasAccuracy())
                        signal.setText(String.valueOf((int)accuracy));

                    // The waiting overlay closes on the second fix, or on the first if it is
                    // within 20 m.
                    if (cmpt > 1 || accuracy <= 20) {
                        LLwaiting.setVisibility(View.GONE);
                    }

                    // The display refreshes for cmpt 1 to 9. From the tenth fix on, one coarser
                    // than 100 m restarts the search and resets cmpt, and better ones are left
                    // alone.
                    if (cmpt < 10) {
                        txtSearch.setText(R.string.loading);

                        // Locale.US keeps a dot as decimal separator, so the comma only separates
                        // latitude and longitude.
                        dd.setText(String.format(Locale.US, "%s,%s", lastLatitude, lastLongitude));
                        dms.setText(convertToDMS(lastLatitude, lastLongitude));
                        btMaps.setVisibility(View.VISIBLE);
                        btCopyDD.setVisibility(View.VISIBLE);
                        btCopyDMS.setVisibility(View.VISIBLE);

                        // Geocodes until an address is found; the share button appears with the
                        // first attempt.
                        if (!hasAddress) {
                            showAddress();
                            btShare.setVisibility(View.VISIBLE);
                        }

                        if (mMap != null) {
                            // One marker at a time: non-GPS fixes get a small round icon centred
                            // on the point with anchor .5, .5; GPS fixes get the default pin.
                            mMap.clear();
                            mMap.getUiSettings().setMapToolbarEnabled(false);
                            LatLng latLong = new LatLng(lastLatitude, lastLongitude);
                            if (!location.getProvider().equals(LocationManager.GPS_PROVIDER))
                                Nav = mMap.addMarker(new MarkerOptions()
                                        .position(latLong)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_round_mini))
                                .anchor(.5f,.5f));
                            else
                                Nav = mMap.addMarker(new MarkerOptions().position(latLong));

                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLong));
                            LLmap.setVisibility(View.VISIBLE);
                        }
                    } else if (accuracy > 100)
                        initLocation(null);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i("GPS", "Provider disabled " + provider);
            // Enabling or disabling any provider restarts the full search, so the provider is
            // chosen again.
            initLocation(null);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i("GPS", "Provider enabled " + provider);
            initLocation(null);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i("GPS", "provider:" + provider + " status:" + status);

            // Provider out of service or temporarily unavailable: restart the search
            if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                // Clearing started makes the restart arm the fallback timer again.
                started = false;
                initLocation(null);
            }
        }

        @Override
        public void onGpsStatusChanged(int event) {

            // Only logs the events; nothing else reads them.
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    Log.i("GPS", "GPS_EVENT_FIRST_FIX");
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    Log.i("GPS", "GPS_EVENT_SATELLITE_STATUS");
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    Log.i("GPS", "GPS_EVENT_STARTED");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    Log.i("GPS", "GPS_EVENT_STOPPED");
                    break;
            }
        }

        //Deprecated
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            // Same GGA parsing as the listener in initLocation, for versions below Android 7.
            try {
                String[] splited = TextUtils.split(nmea, ",");
                String messageType = splited[0];
                switch (messageType) {
                    case "$GPGGA":
                        String info;
                        if (splited[7] != null) {
                            int num = Integer.valueOf(splited[7]);
                            info = String.valueOf(num);
                        } else
                            info = "-";
                        sat.setText(info);

                        if (splited[9] != null) {
                            double value = Double.valueOf(splited[9]);
                            info = String.valueOf((int) value);
                        } else
                            info = "-";
                        alt.setText(info);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Centres on the last coordinates, which are 0,0 before the first fix. Without either
        // location permission it returns early and the map stays hidden. The built-in location
        // layer is turned off and the marker drawn in onLocationChanged is used instead.
        mMap = googleMap;
        if (mMap != null) {

            LatLng latLong = new LatLng(lastLatitude, lastLongitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLong));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) //check permission
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;

            mMap.setMyLocationEnabled(false);

            LLmap.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Message codes for handler: a short toast, or a long toast centred on screen.
     */
    private static final int MESSAGE_TOAST = 0;
    private static final int MESSAGE_ToastCenter = 1;

    // Handler to display message
    private final Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TOAST:
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_ToastCenter:
                    Toast toast = Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
            }
        }
    };

    // Show address based on latitude/longitude
    // Result address 1 and address 2
    private void showAddress() {
        List<Address> addresses;
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(lastLatitude, lastLongitude, 2);
            if (addresses != null && addresses.size() != 0) {
                int indexMyAddr = 0;
                for (Address address : addresses) {
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        switch (indexMyAddr) {
                            case 0:
                                adr1.setText(address.getAddressLine(i));
                                hasAddress = true;
                                break;
                            case 1:
                                adr2.setText(address.getAddressLine(i));
                                hasAddress = true;
                                break;
                            default:
                        }
                    }
                    indexMyAddr++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Literal comma pattern, used to turn a locale's decimal comma in the seconds into a dot.
     */
    private static final Pattern COMMA = Pattern.compile(",", Pattern.LITERAL);

    // Convert latitude / longitude to DMS
    private static String convertToDMS(double latitude, double longitude) {
        StringBuilder builder = new StringBuilder();

        //Latitude
        String latitudeDegrees = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        String[] latitudeSplit = latitudeDegrees.split(":");
        builder.append(latitudeSplit[0]);// Degrees
        builder.append('°');
        builder.append(latitudeSplit[1]);// Minutes
        builder.append('\'');
        builder.append(COMMA.matcher(latitudeSplit[2]).replaceAll(Matcher.quoteReplacement(".")));// Seconds
        builder.append('\"');
        if (latitude < 0)
            builder.append('S');
        else builder.append('N');
        builder.append(",");

        // Longitude
        String longitudeDegrees = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
        String[] longitudeSplit = longitudeDegrees.split(":");

        builder.append(longitudeSplit[0]);// Degrees
        builder.append('°');
        builder.append(longitudeSplit[1]);// Minutes
        builder.append('\'');
        builder.append(COMMA.matcher(longitudeSplit[2]).replaceAll(Matcher.quoteReplacement(".")));// Seconds
        builder.append('\"');
        if (longitude < 0)
            builder.append('W');
        else builder.append('E');

        return builder.toString();
    }

    @Override
    protected void onDestroy() {
        // Ends the current search; each new search has ended the one before.
        if (vLocationManager != null)
            try {
                stopSearch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Dropping the manager keeps later calls from reaching a search that has already ended.
        vLocationManager = null;
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returns the refresh panel to the top at once, fully transparent, whenever the activity
        // comes back to the front.
        RLpb2.animate().x(0).y(0).alpha(0f).setDuration(0).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key first closes the waiting overlay; only Back, with no overlay shown, finishes the
        // activity and exits the process. Returning false leaves every key unconsumed.
        if (LLwaiting.getVisibility() == View.VISIBLE) {
            LLwaiting.setVisibility(View.GONE);
        } else {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();
                System.exit(0);
            }
        }
        return false;
    }
}
