/*
 * Drives the map tab of MainActivity under Robolectric with native graphics. A tap on the map
 * image opens a dialog of suggested cities: a city row saves that city, and the last row opens a
 * form for the user's own city. The map bitmap is then compared pixel by pixel with the plain map
 * resource. Static helpers start the app with given remote config values, turn a latitude and
 * longitude into a touch point, find dialogs by tag, and read the signed-in user's city documents
 * back from Firestore. Each helper that acts on the UI idles the main looper afterwards, so posted
 * work and Firestore callbacks have run before the assertions.
 */
package com.minonor.visited;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.*;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.*;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.minonor.visited.users.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.*;

import app.city.ui.SuggestedCitiesDialog;
import app.premium.PremiumHelper;
import model.City;

/**
 * The fixed qualifiers give a 411 by 840 dp screen, so the map image, and the touch and pixel
 * positions computed from its size, are the same in every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp")
public class CitiesMapFragmentTest {

    /** Starts the app from the launcher; the map tab is the first one. */
    public static MainActivity start(Map<String, String> config) {
        TestApp.reset();
        // The values are set before the activity is built, so they are already in place while
        // MainActivity sets up.
        FirebaseRemoteConfig.getInstance().setServerValuesForTest(config);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Consuming this start means later calls to next() see only the activities the test itself
        // triggers.
        shadowOf(main).getNextStartedActivity();   // the tutorial of a first launch
        return main;
    }

    public static void idle() {
        // Runs the tasks that are due on the main looper, so fragment transactions and Firestore
        // callbacks finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the map image at the point where MapRenderer draws lat, lon. */
    public static void tap(ImageView map, double lat, double lon) {
        // The map spans 360 degrees of longitude starting at -169.5, so longitude 4.35 lands at
        // (4.35 + 169.5) / 360 ≈ 0.483 of the width. Latitude 50.85 lands at (90 − 50.85) / 180 ≈
        // 0.2175 of the height, counted from the top.
        float x = (float) ((lon + 169.5) / 360.0 * map.getWidth());
        float y = (float) ((90.0 - lat) / 180.0 * map.getHeight());
        // A down event at time 0 and an up event at 80 ms on the same point form a short tap with
        // no movement.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A dialog shown by the map (in the nav host) or by the activity. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // The activity's own fragment manager is searched first. If it has no fragment with the
        // tag, the nav host's child manager is searched, where the map fragment's dialogs live.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (DialogFragment) (f != null ? f : activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().findFragmentByTag(tag));
    }

    public static String next(FragmentActivity activity) {
        // Each call consumes the next started activity, so two calls in a row read two different
        // starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static void click(ListView list, int position) {
        // The click carries the adapter's id for the position, as a real ListView click would. The
        // child index equals the adapter position only while the list is scrolled to its top.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The signed-in user's cities as the Firestore stand-in holds them. */
    public static List<Map<String, Object>> stored(FragmentActivity activity) {
        String uid = AppController.getInstance(activity).loginManager.getUid().getValue();
        List<Map<String, Object>> docs = new ArrayList<>();
        // Queries the cities collection by the uid taken from the login manager's live value. The
        // task's result is read at once, so the query must already be complete here.
        FirebaseFirestore.getInstance().collection("cities").whereEqualTo("uid", uid).get().getResult()
                .forEach(doc -> docs.add(doc.getData()));
        return docs;
    }

    @Test
    public void tapAwayFromCitiesSuggestsNearbyOnesAndAddsOwnCity() {
        MainActivity main = start(Map.of());
        ImageView map = main.findViewById(R.id.map_image);
        // The tap falls on Brussels' own position, and its suggestion list is expected to start
        // with Brussels itself.
        tap(map, 50.85, 4.35);
        ListView list = dialog(main, "suggested_cities").getDialog().findViewById(R.id.listView);
        assertEquals("Brussels", ((City) list.getItemAtPosition(0)).name);
        click(list, 0);
        assertEquals("Brussels", stored(main).get(0).get("name"));
        // Picking a suggestion stores the city with state 1, which Firestore returns as a Long.
        assertEquals(1L, stored(main).get(0).get("state"));

        // Brussels is drawn: the pin above its point covers the plain map.
        Bitmap drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
        // Decoding the resource again gives the map without pins; the pixel 6 rows above Brussels'
        // point must differ from it.
        Bitmap plain = BitmapFactory.decodeResource(main.getResources(), R.drawable.equirectangularmap);
        // Uses the stored coordinates rather than the tapped ones, scaled to the drawn bitmap:
        // (4.3517 + 169.5) / 360 ≈ 0.483 of the width and (90 − 50.8503) / 180 ≈ 0.2175 of the
        // height.
        int x = (int) Math.round((4.3517 + 169.5) / 360 * drawn.getWidth());
        int y = (int) Math.round((90 - 50.8503) / 180 * drawn.getHeight()) - 6;
        assertNotEquals(plain.getPixel(x, y), drawn.getPixel(x, y));

        // Far from Brussels, near Tokyo: the footer opens the add dialog at the tapped point.
        tap(map, 35.5, 139.6);
        list = dialog(main, "suggested_cities").getDialog().findViewById(R.id.listView);
        // The last row is the footer that opens the add dialog, not a city.
        click(list, list.getCount() - 1);
        DialogFragment add = dialog(main, "city_add");
        EditText name = add.getView().findViewById(R.id.new_city_name);
        add.getView().findViewById(R.id.save_button).performClick();
        idle();
        // Saving with an empty name puts an error on the field and writes nothing, so Brussels
        // stays the only document.
        assertNotNull(name.getError());
        assertEquals(1, stored(main).size());

        name.setText("Yokohama");
        Spinner country = add.getView().findViewById(R.id.country_spinner);
        // Selects the spinner row whose item is the text Japan; the saved document is then
        // expected to carry the code JP.
        for (int i = 0; i < country.getCount(); i++) {
            if ("Japan".equals(country.getItemAtPosition(i))) country.setSelection(i);
        }
        add.getView().findViewById(R.id.save_button).performClick();
        idle();
        Map<String, Object> own = stored(main).stream().filter(d -> d.get("name").equals("Yokohama")).findAny().get();
        assertEquals("Yokohama JP 1", own.get("name") + " " + own.get("country") + " " + own.get("state"));
        // The latitude is saved as a string; being within 0.5 of the tapped 35.5 shows it comes
        // from the tap point.
        assertEquals(35.5, Double.parseDouble((String) own.get("lat")), 0.5);
    }

    @Test
    public void suggestionsLeaveOutVisitedCitiesAndTheLimitHolds() {
        // With a hard limit of 2 for non-premium users, the two cities set just below fill it.
        MainActivity main = start(Map.of("non_premium_hard_limit", "2"));
        var repository = AppController.getInstance(main).citiesRepository;
        // Brussels gets state 3 and Paris state 2. Both are stored documents, and the later count
        // of 2 shows both count toward the limit.
        repository.setCityState(new City("Brussels", "BE", "50.8503", "4.3517", 0), 3);
        repository.setCityState(new City("Paris", "FR", "48.8566", "2.3522", 0), 2);
        // Opened as the map opens it (a tap there would land on Brussels' pin).
        SuggestedCitiesDialog near = new SuggestedCitiesDialog();
        // The dialog is built with the coordinates under COORDS_KEY and shown on the activity's
        // own fragment manager.
        Bundle args = new Bundle();
        args.putParcelable(SuggestedCitiesDialog.COORDS_KEY, new LatLng(50.85, 4.35));
        near.setArguments(args);
        near.show(main.getSupportFragmentManager(), "near");
        idle();
        ListView list = near.getDialog().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        // Stops one short of the count to leave out the footer row.
        for (int i = 0; i < list.getCount() - 1; i++) names.add(((City) list.getItemAtPosition(i)).name);
        assertFalse(names.contains("Brussels"));     // lived counts as visited
        assertTrue(names.contains("Paris"));         // the wishlist is still suggested

        // Two cities reach the limit of 2: picking one or adding one's own opens the upgrade
        // screen and saves nothing.
        click(list, names.indexOf("Antwerp"));
        // Picking Antwerp at the limit starts PremiumUpgradeActivity instead of saving it.
        assertEquals(PremiumUpgradeActivity.class.getName(), next(main));
        click(list, list.getCount() - 1);
        DialogFragment add = dialog(main, "city_add");
        ((EditText) add.getView().findViewById(R.id.new_city_name)).setText("Laeken");
        add.getView().findViewById(R.id.save_button).performClick();
        idle();
        // The own-city form behaves the same way. Saving starts the upgrade screen, the document
        // count stays at 2, and the dialog stays added rather than closing.
        assertEquals(PremiumUpgradeActivity.class.getName(), next(main));
        assertEquals(2, stored(main).size());
        assertTrue(add.isAdded());
    }

    @Test
    public void markersTakeTheStoredColourAndOnlyPremiumTintsVisitedCountries() {
        TestApp.reset();
        // The activity is built directly rather than through start(). No remote config values are
        // set, and the tutorial start is left unread.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Sydney is saved with state 1 after setup; the idle lets the map pick it up before its
        // pixels are read.
        AppController.getInstance(main).citiesRepository.setCityState(new City("Sydney", "AU", "-33.8688", "151.2093", 0), 1);
        idle();

        // Sydney's pin, and a point in Australia's bounds away from it
        ImageView map = main.findViewById(R.id.map_image);
        Bitmap plain = BitmapFactory.decodeResource(main.getResources(), R.drawable.equirectangularmap);
        // Sydney's pin pixel sits at (151.2093 + 169.5) / 360 ≈ 0.891 of the width and (90 +
        // 33.8688) / 180 ≈ 0.688 of the height, minus 6 rows. A southern latitude adds to 90.
        int x = (int) Math.round((151.2093 + 169.5) / 360 * plain.getWidth());
        int y = (int) Math.round((90 + 33.8688) / 180 * plain.getHeight()) - 6;
        // The tint probe sits at 125° E, 25° S: ≈ 0.818 of the width and (90 + 25) / 180 ≈ 0.639
        // of the height, with no pin offset.
        int ax = (int) Math.round((125 + 169.5) / 360 * plain.getWidth());
        int ay = (int) Math.round((90 + 25.0) / 180 * plain.getHeight());
        Bitmap drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
        // With no colour stored in the preferences, the pin is expected in marker_pink.
        assertEquals(ContextCompat.getColor(main, R.color.marker_pink), drawn.getPixel(x, y));

        // Blue picked in the settings: back on the map, the pin is blue; not premium, no tint
        int blue = ContextCompat.getColor(main, R.color.marker_blue);
        // commit() writes synchronously, so the colour is stored before the pause and resume that
        // bring the user back to the map.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("marker_color", blue).commit();
        c.pause().resume();
        drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
        assertEquals(blue, drawn.getPixel(x, y));
        // Not premium: the Australian probe pixel still equals the plain map.
        assertEquals(plain.getPixel(ax, ay), drawn.getPixel(ax, ay));

        // Premium bought: Australia is tinted under the pin
        BillingClient.addTestPurchase("premium");
        // The test purchase is registered first, then purchasePremium runs and the looper is
        // idled. Afterwards the pin keeps the blue chosen earlier, and Australia's probe pixel
        // changes.
        PremiumHelper.getInstance(main).purchasePremium(main);
        idle();
        drawn = ((BitmapDrawable) map.getDrawable()).getBitmap();
        assertEquals(blue, drawn.getPixel(x, y));
        assertNotEquals(plain.getPixel(ax, ay), drawn.getPixel(ax, ay));
    }
}
