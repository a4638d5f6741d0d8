/*
 * Exercises the app's premium flows under Robolectric. Each test fills the remote-config map,
 * calls start() to build MainActivity, walks to AddActivity or the drawer, and reads the premium
 * flag that PremiumStore publishes as live data. The config map and the main controller are fields
 * that the helpers share, so config must be filled before start(), and premium() and tapDrawer()
 * work only after start(). follow() turns the intent an activity has just started into a running
 * activity. Purchases are queued on BillingClient before the click or tap that reads them.
 */
package com.minonor.visited.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.minonor.visited.edition.AddActivityTest.idle;
import static com.minonor.visited.edition.AddActivityTest.next;
import static com.minonor.visited.edition.AddActivityTest.page;
import static com.minonor.visited.edition.AddActivityTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.minonor.visited.MainActivity;
import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.TestApp;
import com.minonor.visited.edition.AddActivity;
import com.minonor.visited.edition.AddCityFragment;
import com.minonor.visited.users.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import app.premium.PremiumStore;
import model.City;

/** The drawer's premium item, the upgrade and remove-ads screens, and what a purchase unlocks. */
@RunWith(RobolectricTestRunner.class)
public class PremiumUpgradeActivityTest {
    /**
     * Remote-config server values that start() hands to Firebase. A later put takes effect only at
     * the next start().
     */
    private final Map<String, String> config = new HashMap<>();
    /**
     * Controller of the MainActivity built by the latest start(). premium() and tapDrawer() read
     * through it, so both need start() first.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Resets the shared test application before every test. The third test also calls this
        // mid-test to begin a second launch.
        TestApp.reset();
    }

    /**
     * Builds an activity of class cls from the intent that next() returns for from, runs it to
     * resumed, and drains the main looper so that work it posted has finished.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        T activity = Robolectric.buildActivity(cls, next(from, cls)).setup().get();
        idle();
        return activity;
    }

    private MainActivity start() {
        // Server values are installed before the activity is built, so anything MainActivity reads
        // from remote config during setup sees this test's map.
        FirebaseRemoteConfig.getInstance().setServerValuesForTest(config);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    private boolean premium() {
        // The LiveData holds a Boolean that is unboxed on return. A null value would throw
        // NullPointerException, so the store must have published a flag before this is called.
        return PremiumStore.getInstance(main.get()).getPremiumLiveData().getValue();
    }

    /** Taps the drawer item with this label; false when there is none. */
    private boolean tapDrawer(String label) {
        ListView drawer = main.get().findViewById(R.id.left_drawer_list);
        // A linear scan over the adapter. The first row whose toString() equals label is clicked,
        // so with duplicate labels only the first is reached.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItem(i).toString().equals(label)) {
                shadowOf(drawer).performItemClick(i);
                idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void upgradeScreenBuysPremiumOnlyWhenPaid() throws Exception {
        start();
        // A non-premium drawer offers "Remove ads". Tapping it grants nothing while no purchase is
        // queued.
        assertTrue(tapDrawer("Remove ads"));
        assertFalse(premium());

        main.get().findViewById(R.id.add_button).performClick();
        AddActivity add = follow(main.get(), AddActivity.class);
        // Page 2 of AddActivity holds the upgrade button. With this config it opens
        // PremiumUpgradeActivity; with the second test's config it opens RemoveAdsActivity.
        page(add, 2).requireView().findViewById(R.id.upgrade_button).performClick();
        PremiumUpgradeActivity upgrade = follow(add, PremiumUpgradeActivity.class);
        ListAdapter features = ((ListView) upgrade.findViewById(R.id.feature_list)).getAdapter();
        assertEquals(4, features.getCount());

        // The billing stand-in answers unpaid
        upgrade.findViewById(R.id.upgrade_button).performClick();
        // With no purchase, the click leaves premium off and the screen stays open, so the user
        // can try again.
        idle();
        assertFalse(premium());
        assertFalse(upgrade.isFinishing());

        // Once a "premium" purchase exists, the same click turns premium on and finishes the
        // screen.
        BillingClient.addTestPurchase("premium");
        upgrade.findViewById(R.id.upgrade_button).performClick();
        idle();
        assertTrue(premium());
        assertTrue(upgrade.isFinishing());
        // After the purchase, page 2 is an AddCityFragment instead of the upgrade page.
        assertTrue(page(add, 2) instanceof AddCityFragment);
        // The drawer label is checked after a pause and resume of MainActivity, and it now reads
        // "Premium".
        main.pause().resume();
        assertTrue(tapDrawer("Premium"));
    }

    @Test
    public void purchaseOnRemoveAdsScreenLiftsTheLimitAndAds() throws Exception {
        // settings_enabled is false and the hard limit is 0, so the Paris save below can only
        // succeed if premium lifts the limit.
        config.put("settings_enabled", "false");
        config.put("non_premium_hard_limit", "0");
        start();
        main.get().findViewById(R.id.add_button).performClick();
        AddActivity add = follow(main.get(), AddActivity.class);
        // A non-premium user sees the banner on page 0.
        assertEquals(View.VISIBLE, page(add, 0).requireView().findViewById(R.id.adView).getVisibility());

        page(add, 2).requireView().findViewById(R.id.upgrade_button).performClick();
        // Under this config, the upgrade button opens RemoveAdsActivity.
        RemoveAdsActivity removeAds = follow(add, RemoveAdsActivity.class);
        BillingClient.addTestPurchase("premium");
        // Clicking the screen's root view starts the purchase. The screen finishes only because a
        // "premium" purchase was queued first.
        removeAds.findViewById(R.id.activity_remove_ads).performClick();
        idle();
        assertTrue(removeAds.isFinishing());

        // Premium: no banner, and a city past the limit is saved
        Fragment visited = page(add, 0);
        assertEquals(View.GONE, visited.requireView().findViewById(R.id.adView).getVisibility());
        tap(visited, "Pari", "Paris");
        // getCityState returns 1, the visited state, so the chosen search result was stored
        // despite a limit of 0.
        assertEquals(1, AppController.getInstance(add).citiesRepository.getCities().getCityState(
                new City("Paris", "FR", "48.8566", "2.3522", 0)));
    }

    @Test
    public void theRemoteProductIsSoldAndOnlyPremiumProductsCount() {
        // A purchase of an unrelated product, queued before launch, does not make the user
        // premium.
        BillingClient.addTestPurchase("coins");
        // config_premium_sku names the product that counts. Once it is set to premium_sub, a plain
        // "premium" purchase no longer counts.
        config.put("config_premium_sku", "premium_sub");
        start();
        assertFalse(premium());

        BillingClient.addTestPurchase("premium");
        // Each drawer tap re-reads the purchases. The "premium" purchase is ignored here, and the
        // "premium_sub" one turns premium on.
        assertTrue(tapDrawer("Remove ads"));
        assertFalse(premium());
        BillingClient.addTestPurchase("premium_sub");
        assertTrue(tapDrawer("Remove ads"));
        assertTrue(premium());

        // A fresh install: an unknown remote product falls back to "premium"
        main.get().getSharedPreferences("MyPrefsFile", 0).edit().clear().commit();
        // MyPrefsFile is cleared as well as the app being reset, so together they make the second
        // start() behave as a first launch.
        TestApp.reset();
        config.put("config_premium_sku", "gold");
        start();
        BillingClient.addTestPurchase("premium");
        assertTrue(tapDrawer("Remove ads"));
        assertTrue(premium());
    }
}
