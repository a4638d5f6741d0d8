/*
 * Checks MainActivity at start and when sharing: the one-time tutorial, the sign-in made on
 * launch, and the drawer entries and bottom tabs as remote config, billing and a stored switch
 * change them. It also checks the drawer's counts and pie chart. Cities are added through
 * CitiesRepository after launch: three visited ones with addCity, and Rome with state 2. The share
 * tests follow the menu item through the storage permission request to a chooser. Its inner intent
 * carries the counts text, and carries the rendered map image only when shared from the map tab
 * with the permission granted.
 */
package com.minonor.visited;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.minonor.visited.ui.PieChart;
import com.minonor.visited.users.AuthenticationActivity;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.ui.MapRenderer;
import lookup.CountryNameResolver;
import model.City;

/** The start (drawer, tabs) and sharing the stats. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so this reset runs before every test, and its
     * Application is the one whose started activities are read.
     */
    private final Application app = TestApp.reset();
    private final City paris = new City("Paris", "FR", "48.85", "2.35", 1);
    private final City lyon = new City("Lyon", "FR", "45.76", "4.84", 1);
    private final City tokyo = new City("Tokyo", "JP", "35.68", "139.69", 1);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /** Visited Paris, Lyon and Tokyo; Rome only on the wishlist. */
    private MainActivity launchWithCities() {
        MainActivity main = launch().get();
        // Drops the tutorial started on first launch, so each test reads only the starts it
        // triggers itself.
        shadowOf(app).getNextStartedActivity();
        return addCities(main);
    }

    private MainActivity addCities(MainActivity main) {
        CitiesRepository repo = AppController.getInstance(main).citiesRepository;
        // addCity takes name, latitude, longitude and country code in that order. The three cities
        // give FR and JP: 2 countries on 2 continents.
        for (City c : Arrays.asList(paris, lyon, tokyo)) repo.addCity(c.name, c.latitude, c.longitude, c.countryCode);
        // Rome has state 2 and is left out of the counts and of the shared map.
        repo.setCityState(new City("Rome", "IT", "41.90", "12.50", 0), 2);
        idle();
        return main;
    }

    private static List<String> drawer(MainActivity main) {
        ListAdapter a = ((ListView) main.findViewById(R.id.left_drawer_list)).getAdapter();
        List<String> labels = new ArrayList<>();
        // Labels are the adapter items' toString values, in display order.
        for (int i = 0; i < a.getCount(); i++) labels.add(a.getItem(i).toString());
        return labels;
    }

    private Intent tapDrawer(MainActivity main, String label) {
        // Clicks the drawer row at its label's position and returns the next started activity, or
        // null if the item starts none.
        shadowOf((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(drawer(main).indexOf(label));
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensTutorialOnceSignsInAndSumsUpTheUsersCities() throws Exception {
        MainActivity main = launch().get();
        // The first launch starts WelcomeActivity and signs in: the login manager's uid is
        // non-empty and equals Firebase's current user.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String uid = AppController.getInstance(main).loginManager.getUid().getValue();
        assertFalse(uid.isEmpty());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());

        assertEquals(Arrays.asList("Settings", "Edit profile", "Send feedback", "Remove ads", "Privacy policy"), drawer(main));
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        List<String> shown = new ArrayList<>();
        // Only visible menu items are collected, so tabs hidden by configuration don't appear.
        for (int i = 0; i < tabs.size(); i++) if (tabs.getItem(i).isVisible()) shown.add(tabs.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("Map", "Photos", "Stats", "Friends"), shown);

        addCities(main);
        assertEquals("2 countries", text(main, R.id.drawer_countries));
        assertEquals("3 cities", text(main, R.id.drawer_cities));
        assertEquals("2 continents", text(main, R.id.drawer_continents));
        Field values = PieChart.class.getDeclaredField("values");
        values.setAccessible(true);
        // The pie's private values field is read by reflection. With N countries known to
        // CountryNameResolver, the slices are (N − 2)/N unvisited and 2/N visited.
        float share = 2f / new CountryNameResolver(main).getCountryCount();
        assertArrayEquals(new float[]{1 - share, share}, (float[]) values.get(main.findViewById(R.id.piepaises)), 1e-6f);
        launch();
        // A second launch in the same test starts no tutorial.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void drawerFollowsRemoteConfigForceSocialAndPremium() {
        FirebaseRemoteConfig.getInstance().setServerValuesForTest(Map.of("settings_enabled", "false", "social_enabled", "false"));
        // Both features are switched off in remote config, and a premium purchase is registered
        // before launch.
        BillingClient.addTestPurchase("premium");
        ActivityController<MainActivity> c = launch();
        MainActivity main = c.get();
        shadowOf(app).getNextStartedActivity();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        c.pause().resume();
        // Settings and Edit profile are gone, and Remove ads becomes Premium, which starts no
        // activity when tapped.
        assertEquals(Arrays.asList("Send feedback", "Premium", "Privacy policy"), drawer(main));
        assertFalse(tabs.findItem(R.id.nav_friends).isVisible());
        assertNull(tapDrawer(main, "Premium"));

        // The admin screen's switch, on and off again.
        main.getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("force_social", true).commit();
        // With force_social set in MyPrefsFile, Edit profile and the Friends tab come back
        // although social_enabled is false.
        c.pause().resume();
        assertEquals(Arrays.asList("Edit profile", "Send feedback", "Premium", "Privacy policy"), drawer(main));
        assertTrue(tabs.findItem(R.id.nav_friends).isVisible());
        // Edit profile starts AuthenticationActivity.
        assertEquals(AuthenticationActivity.class.getName(), tapDrawer(main, "Edit profile").getComponent().getClassName());
        main.getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("force_social", false).commit();
        c.pause().resume();
        // With the switch off again, Send feedback starts an intent whose data is a web form's
        // address.
        assertTrue(tapDrawer(main, "Send feedback").getDataString().contains("docs.google.com/forms"));
    }

    /** The text, and on the map tab the image, that reach the share chooser. */
    private Intent shared() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT; its text carries the counts from
        // launchWithCities.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I have visited 2 countries, 3 cities and 2 continents!", send.getStringExtra(Intent.EXTRA_TEXT));
        return send;
    }

    private ShadowActivity.PermissionsRequest tapShareAndAsk(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_share_stats);
        // On the map tab the first tap starts the permission request rather than the chooser, and
        // asks only for WRITE_EXTERNAL_STORAGE.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        return asked;
    }

    private Bitmap image(Intent send) throws Exception {
        // Opens the EXTRA_STREAM uri through the content resolver and decodes the image it points
        // to.
        return BitmapFactory.decodeStream(app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void mapTabAsksPermissionThenSharesTheRenderedMapWithTheCounts() throws Exception {
        // AsyncTask work runs on the calling thread, so background work finishes inside the calls
        // that start it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = launchWithCities();
        ShadowActivity.PermissionsRequest asked = tapShareAndAsk(main);
        // The grant is recorded before the result is delivered, so later permission checks pass as
        // well.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Bitmap map = image(shared());
        // The shared image equals MapRenderer's drawing of the three visited cities, without Rome,
        // and differs from the map with no cities.
        assertTrue(map.sameAs(MapRenderer.drawCities(app, new ArrayList<>(Arrays.asList(paris, lyon, tokyo)))));
        assertFalse(map.sameAs(MapRenderer.drawCities(app, new ArrayList<>())));

        // Once allowed, the next tap shares at once.
        shadowOf(main).clickMenuItem(R.id.action_share_stats);
        idle();
        // Once granted, the tap goes straight to the chooser and shares the same image.
        assertTrue(image(shared()).sameAs(map));
    }

    @Test
    public void refusedPermissionAndOtherTabsShareTheTextOnly() {
        MainActivity main = launchWithCities();
        ShadowActivity.PermissionsRequest asked = tapShareAndAsk(main);
        // A refusal still shares, but as text/plain with no stream.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        main.findViewById(R.id.nav_stats).performClick();
        idle();
        // On the stats tab the chooser is the next start, with no permission request before it,
        // and it shares text only.
        shadowOf(main).clickMenuItem(R.id.action_share_stats);
        send = shared();
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
