/*
 * Opens the admin screen by clicking the Africa pie on the stats tab ten times, then checks two
 * admin actions against the main screen. The first test checks that forcing social makes the
 * friends tab and the drawer's profile item appear after a pause and resume. The second checks
 * that consuming purchases removes premium and reports a count of 0.
 */
package com.minonor.visited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.premium.PremiumStore;
import app.ui.IconItem;

/** The admin screen behind ten taps on the Africa pie. */
@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    static AdminActivity openAdmin(MainActivity main) {
        StatsFragmentTest.tab(main, R.id.nav_stats);
        // The static tap counter is reset first so that taps left over from another test cannot
        // change when the admin screen opens.
        StatsFragment.tapCount = 0;
        for (int i = 0; i < 10; i++) main.findViewById(R.id.pie_africa).performClick();
        // The admin activity is built from the intent that the tenth tap started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
    }

    static boolean drawerHasProfile(MainActivity main) {
        ListAdapter items = ((ListView) main.findViewById(R.id.left_drawer_list)).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // A drawer item counts as the profile entry when its toString contains the
            // edit-profile string.
            if (((IconItem) items.getItem(i)).toString().contains(main.getString(R.string.edit_profile))) return true;
        }
        return false;
    }

    @Test
    public void forceSocialShowsFriendsTabAndProfileItem() {
        TestApp.reset();
        // Social is switched off in remote config so that the friends tab and the profile item
        // start hidden.
        FirebaseRemoteConfig.getInstance().setServerValuesForTest(Collections.singletonMap("social_enabled", "false"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        StatsFragmentTest.idle();
        // The first started activity is taken off here, so the getNextStartedActivity call in
        // openAdmin returns the admin intent.
        shadowOf(main).getNextStartedActivity();
        // Visibility is checked after a pause and resume, and the same cycle follows the switch
        // click below.
        controller.pause().resume();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertFalse(nav.getMenu().findItem(R.id.nav_friends).isVisible());
        assertFalse(drawerHasProfile(main));

        AdminActivity admin = openAdmin(main);
        admin.findViewById(R.id.force_social_switch).performClick();
        controller.pause().resume();
        assertTrue(nav.getMenu().findItem(R.id.nav_friends).isVisible());
        assertTrue(drawerHasProfile(main));
    }

    @Test
    public void consumePurchasesGrantsNothing() {
        TestApp.reset();
        // A test purchase of premium makes the store report premium from the start.
        BillingClient.addTestPurchase("premium");
        MainActivity main = StatsFragmentTest.start();
        PremiumStore store = PremiumStore.getInstance(main);
        assertTrue(store.getPremiumLiveData().getValue());

        AdminActivity admin = openAdmin(main);
        admin.findViewById(R.id.consume_button).performClick();
        StatsFragmentTest.idle();
        assertFalse(store.getPremiumLiveData().getValue());
        // The toast reports a count of 0 even though premium was removed.
        assertEquals(main.getString(R.string.admin_consumed, 0), ShadowToast.getTextOfLatestToast());
    }
}
