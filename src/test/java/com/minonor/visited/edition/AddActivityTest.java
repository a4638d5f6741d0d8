/*
 * Exercises AddActivity, opened from the map tab's add button, with remote-config values chosen
 * per test and a lookup server whose address goes into the lookup.url system property. It covers
 * search results added and removed through the first two tabs, the third tab's premium lock and
 * config switches, the city limit leading to upgrade or remove-ads screens, the rewarded-video
 * unlock, a purchase consumed mid-session, and the back-press interstitial counter. Tests change
 * the config map and call openAdd again to get fresh activities that read the new values. The
 * static helpers are public so another test class can drive the same screens.
 */
package com.minonor.visited.edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.minonor.visited.MainActivity;
import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.TestApp;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.premium.PremiumHelper;
import lived.LivedLockedFragment;
import lookupserver.LookupServer;
import model.City;

/** Adding cities by search, and the city limit and upsell, from the map tab's add button. Its helpers serve the premium test too. */
@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {
    /**
     * Kept so cities() can reach AppController after later openAdd calls replace it.
     */
    private MainActivity main;
    /**
     * Tests add keys during the test, and each later openAdd pushes the whole map, so earlier keys
     * stay in force.
     */
    private final Map<String, String> config = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // The property is set before any activity is built in the test.
        System.setProperty("lookup.url", LookupServer.start());
    }

    public static void idle() {
        // Advances the looper by only 20 ms so that timed work moves in small steps that await can
        // interleave with real sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Polls up to 500 times, each round sleeping 20 ms of real time and advancing 20 ms of looper
     * time, about 10 s in all, so work on other threads such as lookup replies can finish. The
     * final assert fails the test if the condition never held.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Drains started intents until one targets cls, returning null when the queue is empty. Each
     * skipped intent is consumed, such as the first-launch tutorial, so a later call can no longer
     * find it.
     */
    public static Intent next(Activity from, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /**
     * Config is pushed before MainActivity is built so every activity from here on sees it. The
     * add button only records an intent, from which AddActivity is built.
     */
    private AddActivity openAdd() {
        FirebaseRemoteConfig.getInstance().setServerValuesForTest(config);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.add_button).performClick();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, next(main, AddActivity.class)).setup().get();
        idle();
        return add;
    }

    /** Selects the tab and waits until its page is resumed (it clears its box then). */
    public static Fragment page(AppCompatActivity add, int position) throws InterruptedException {
        ((TabLayout) add.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // The tagged fragment may not exist yet right after select, hence the null check before
        // isResumed.
        await(() -> add.getSupportFragmentManager().findFragmentByTag("f" + position) != null
                && add.getSupportFragmentManager().findFragmentByTag("f" + position).isResumed());
        return add.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** Types into the tab's search box, waits until the list shows the named city and taps it. */
    public static ListView tap(Fragment tab, String text, String name) throws InterruptedException {
        ((EditText) tab.requireView().findViewById(R.id.editText)).setText(text);
        ListView list = tab.requireView().findViewById(R.id.listView);
        // isShown keeps the tap off a list that is still hidden, and the position is looked up
        // again for the tap because results can change between polls.
        await(() -> list.isShown() && position(list, name) >= 0);
        shadowOf(list).performItemClick(position(list, name));
        idle();
        return list;
    }

    private static int position(ListView list, String name) {
        // The adapter is null before the first search; -1 means the city is not listed.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((City) list.getAdapter().getItem(i)).name.equals(name)) return i;
        }
        return -1;
    }

    private CitiesList cities() {
        return AppController.getInstance(main).citiesRepository.getCities();
    }

    @Test
    public void searchPutsCitiesInTheTabsListAndTakesThemOut() throws Exception {
        AddActivity add = openAdd();
        Fragment visited = page(add, 0);

        // A tap from the first tab stores Paris with state 1, and the toast names it a trivia
        // city.
        tap(visited, "Pari", "Paris");
        assertEquals("Paris added. It is a trivia city too!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cities().getCityState(new City("Paris", "FR", "48.8566", "2.3522", 0)));

        // Not in the bundled db: the lookup server answers
        tap(visited, "Hallst", "Hallstatt");
        assertEquals("Hallstatt added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cities().getCityState(new City("Hallstatt", "AT", "47.5622", "13.6493", 0)));

        // The second tab stores its city with state 2.
        tap(page(add, 1), "Toky", "Tokyo");
        assertEquals(2, cities().getCityState(new City("Tokyo", "JP", "35.6762", "139.6503", 0)));

        // An empty box lists this tab's cities; a tap on one takes it out
        ListView list = tap(page(add, 0), "", "Paris");
        // The first tab's list holds Paris and Hallstatt, so 2. Removing Paris leaves Hallstatt
        // and Tokyo, so size 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Paris removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cities().getCityState(new City("Paris", "FR", "48.8566", "2.3522", 0)));
        assertEquals(2, cities().size());
    }

    @Test
    public void livedTabIsLockedForNonPremiumAndHiddenWhenDisabled() throws Exception {
        AddActivity add = openAdd();
        // By default there are three tabs, and the third is LivedLockedFragment, whose upgrade
        // button opens PremiumUpgradeActivity.
        assertEquals(3, ((TabLayout) add.findViewById(R.id.tab_layout)).getTabCount());
        Fragment lived = page(add, 2);
        assertTrue(lived instanceof LivedLockedFragment);
        lived.requireView().findViewById(R.id.upgrade_button).performClick();
        assertTrue(next(add, PremiumUpgradeActivity.class) != null);

        // Setting lived_for_premium_only to false swaps the lock for a normal AddCityFragment.
        // Setting lived_enabled to false then drops the tab, leaving two.
        config.put("lived_for_premium_only", "false");
        add = openAdd();
        assertTrue(page(add, 2) instanceof AddCityFragment);

        config.put("lived_enabled", "false");
        add = openAdd();
        assertEquals(2, ((TabLayout) add.findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void atTheLimitTheUpgradeScreenOpensAndNothingIsSaved() throws Exception {
        // With a hard limit of 1, Paris is saved and London is refused: the count stays at 1 and
        // PremiumUpgradeActivity is started instead.
        config.put("non_premium_hard_limit", "1");
        AddActivity add = openAdd();
        Fragment visited = page(add, 0);
        tap(visited, "Pari", "Paris");
        assertEquals(1, cities().size());

        tap(visited, "Lond", "London");
        assertEquals(1, cities().size());
        // Past the limit the upgrade screen offers more cities first
        PremiumUpgradeActivity upgrade = Robolectric.buildActivity(PremiumUpgradeActivity.class,
                next(add, PremiumUpgradeActivity.class)).setup().get();
        ListView features = upgrade.findViewById(R.id.feature_list);
        assertEquals(5, features.getAdapter().getCount());
        assertEquals("Unlimited cities", ((TextView) features.getAdapter().getView(0, null, features)
                .findViewById(R.id.feature_title)).getText().toString());

        // Without settings, the remove-ads screen asks for more cities
        config.put("settings_enabled", "false");
        // The limit of 1 and the saved Paris carry over, so London is refused again, now by
        // opening RemoveAdsActivity with extra mes of 1.
        add = openAdd();
        tap(page(add, 0), "Lond", "London");
        assertEquals(1, cities().size());
        assertEquals(1, next(add, RemoveAdsActivity.class).getIntExtra("mes", 0));
    }

    @Test
    public void rewardedVideoUnlocksOneMoreCityAfterTheAd() throws Exception {
        // Video ads show from a count of 1, so the second city brings up the video dialog instead
        // of being saved. Watching saves it and closes the dialog.
        config.put("video_ads_enabled", "true");
        config.put("min_count_for_video_ad", "1");
        config.put("periodic_count_for_video_ad", "0");
        AddActivity add = openAdd();
        Fragment visited = page(add, 0);
        tap(visited, "Pari", "Paris");

        tap(visited, "Lond", "London");
        assertEquals(1, cities().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.watchVideo).performClick();
        idle();
        assertEquals(2, cities().size());
        assertTrue(!dialog.isShowing());

        // The next city needs another ad
        tap(visited, "Berl", "Berlin");
        // One video pays for one city: Berlin is held back and a new dialog, not the earlier one,
        // is shown.
        assertEquals(2, cities().size());
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
    }

    @Test
    public void premiumEndedWhileAddingStillAddsCities() throws Exception {
        config.put("video_ads_enabled", "true");
        // The purchase exists at launch and is consumed only after the first, empty search has
        // loaded. The tab therefore started as premium and must still add a city after premium
        // ends.
        BillingClient.addTestPurchase("premium");
        AddActivity add = openAdd();
        ListView list = page(add, 0).requireView().findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);   // its first, empty search
        PremiumHelper.getInstance(add).consumePurchases((result, token) -> { });
        idle();
        tap(page(add, 0), "Pari", "Paris");
        assertEquals(1, cities().size());
    }

    @Test
    public void backShowsInterstitialsThenOffersTheUpgrade() throws Exception {
        AddActivity add = openAdd();
        add.onBackPressed();
        // One back press bumps interstitial_count from 0 to 1 without offering the upgrade.
        assertEquals(1, add.getSharedPreferences("MyPrefsFile", 0).getInt("interstitial_count", 0));
        assertNull(next(add, PremiumUpgradeActivity.class));

        add = openAdd();
        // Starting from 10, the press opens PremiumUpgradeActivity instead and resets the count to
        // 0.
        add.getSharedPreferences("MyPrefsFile", 0).edit().putInt("interstitial_count", 10).apply();
        add.onBackPressed();
        assertTrue(next(add, PremiumUpgradeActivity.class) != null);
        assertEquals(0, add.getSharedPreferences("MyPrefsFile", 0).getInt("interstitial_count", -1));
    }
}
