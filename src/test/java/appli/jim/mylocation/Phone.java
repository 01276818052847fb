/*
 * Runs MainActivity once through Device with its setup read from system properties, and prints
 * what the screen holds after launch and again after the input. The order is fixed: addresses
 * before launch, launch without permission, the permission answer, then NMEA sentences, then
 * fixes, each fix 2 s after the last. A denial ends the run after reporting whether, once 2 s
 * pass, the activity is finishing and a process exit was asked.
 */
package appli.jim.mylocation;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs MainActivity as a phone would (see the README), playing the phone's part as the
 * command line asks, then prints what the screen shows. Not a test: the default test run skips it.
 *
 * Properties: permission=grant|deny, gps=on|off, network=on|off, wifi=on|off,
 * fixes="latitude,longitude,accuracy,provider;...", nmea="sentence;...",
 * addresses="line|line;line|line" (one address a group, its lines split by '|').
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.AddressBook.class)
public class Phone {

    @Test
    public void run() {
        List<String[]> addresses = new ArrayList<>();
        for (String address : items("addresses")) {
            // The pipe is escaped because split takes a regular expression; "a|b" gives the lines
            // a and b.
            addresses.add(address.split("\\|"));
        }
        // With no addresses property the book is emptied, so look-ups find nothing.
        Device.AddressBook.set(addresses.toArray(new String[0][]));

        // Launched without the grant, so the permission request runs as on a first start. GPS
        // defaults to on; network and Wi-Fi default to off.
        MainActivity activity = Device.launch(false, on("gps", "on"), on("network", "off"), on("wifi", "off")).get();
        print(activity, "Launched");

        // Any value other than grant counts as a denial.
        boolean granted = System.getProperty("permission", "grant").equals("grant");
        if (granted) {
            Device.grant();
        }
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Device.idle(0);
        if (!granted) {
            print(activity, "Permission denied");
            // The 2000 ms idle covers the activity's exit delay, with exit stopped so the run can
            // still print.
            boolean exited = Device.exitAsked(() -> Device.idle(2000));
            System.out.println("After 2 s: activity finishing " + activity.isFinishing() + ", process exit asked " + exited);
            return;
        }
        for (String sentence : items("nmea")) {
            Device.nmea(sentence);
        }
        for (String fix : items("fixes")) {
            // A fix needs four comma-separated parts, e.g. "48.8584,2.2945,10,gps"; fewer parts
            // throw.
            String[] parts = fix.split(",");
            Device.fix(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Float.parseFloat(parts[2]), parts[3]);
        }
        print(activity, "After the fixes");
    }

    /** The property's items, split by ';'; none when it is not given. */
    private static List<String> items(String property) {
        List<String> items = new ArrayList<>();
        // Splitting an empty string gives one empty item, which the check drops, as it drops the
        // gap in "a;;b".
        for (String item : System.getProperty(property, "").split(";")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    private static boolean on(String property, String otherwise) {
        // Only the exact word on counts; "ON" is off.
        return System.getProperty(property, otherwise).equals("on");
    }

    private static void print(MainActivity activity, String title) {
        System.out.println("== " + title + " ==");
        printTexts(activity.getWindow().getDecorView());
        System.out.println("waiting overlay shown: " + activity.findViewById(R.id.LLwaiting).isShown());
        System.out.println("approximate notice shown: " + activity.findViewById(R.id.LLaprox).isShown());
        System.out.println("map panel shown: " + activity.findViewById(R.id.LLmap).isShown());
        System.out.println("banner shown: " + activity.findViewById(R.id.adView).isShown());
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** The id and text of each text view and button that is shown, the map area (id map) among them. */
    private static void printTexts(View view) {
        // isShown also checks the ancestors. Views without an id are left out, since they have no
        // entry name.
        if (view instanceof TextView && view.getId() != View.NO_ID && view.isShown()) {
            // The entry name is the id's bare name, such as map.
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
