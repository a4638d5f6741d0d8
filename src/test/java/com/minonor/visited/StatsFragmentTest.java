/*
 * Drives MainActivity under Robolectric to check the stats tab. It covers the counters for seeded
 * cities, the rate prompt that is answered once and then gives way to the ad banner, the absence
 * of both for a premium purchase, and the admin screen reached by repeated taps on a pie. Every
 * helper that acts on the UI idles the main looper afterwards, so posted work and fragment
 * transactions have run before any view is read. Each test calls TestApp.reset first so that no
 * singleton, purchase or preference-driven state from an earlier test leaks in.
 */
package com.minonor.visited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.minonor.visited.users.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.ui.RateDialogFragment;
import model.City;

/** The stats tab, reached from MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {

    /**
     * The first launch also starts WelcomeActivity, so that intent is popped here. Later
     * getNextStartedActivity calls then see only what the test triggers, which the null check
     * after nine pie taps depends on.
     */
    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).getNextStartedActivity(); // WelcomeActivity on first launch
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The stats fragment lives inside the nav host, so its dialog is looked up in the host's child
     * fragment manager, not the activity's, under the tag rate_daialog.
     */
    static RateDialogFragment answer(MainActivity main, int button) {
        tab(main, R.id.nav_stats);
        main.findViewById(button).performClick();
        idle();
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (RateDialogFragment) host.getChildFragmentManager().findFragmentByTag("rate_daialog");
    }

    @Test
    public void statsTabCountsAsksOnceShowsBannerAndOpensAdmin() {
        TestApp.reset();
        MainActivity main = start();
        AppController controller = AppController.getInstance(main);
        // Four cities are seeded: two French ones through addCity, Sydney at state 3 and Nairobi
        // at state 2. The expected totals of 3 cities, 2 countries and 2 continents mean that one
        // of those non-default states is left out of the counts.
        controller.citiesRepository.addCity("Paris", "48.8566", "2.3522", "FR");
        controller.citiesRepository.addCity("Lille", "50.6292", "3.0573", "FR");
        controller.citiesRepository.setCityState(new City("Sydney", "AU", "-33.8688", "151.2093", 0), 3);
        controller.citiesRepository.setCityState(new City("Nairobi", "KE", "-1.2921", "36.8219", 0), 2);

        tab(main, R.id.nav_stats);
        assertEquals("3 cities visited", text(main, R.id.total));
        assertEquals("2 of 244 countries of the world", text(main, R.id.totalpaises));
        assertEquals("Continents 2/6", text(main, R.id.totalcontinentes));
        // Before any answer the rate prompt takes the banner's place, so the ad view is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_rate).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        // Answering yes gives the dialog argument t a value of 0, logs an analytics event
        // containing response=yes, and stores rate_dont_ask.
        RateDialogFragment dialog = answer(main, R.id.button_yes);
        assertEquals(0, dialog.requireArguments().getInt("t"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("response=yes")));
        assertTrue(main.getSharedPreferences("MyPrefsFile", 0).getBoolean("rate_dont_ask", false));

        // Leaving and reopening the tab rebuilds the stats view, which now honours the stored flag
        // and shows the banner instead of the prompt.
        tab(main, R.id.nav_map);
        tab(main, R.id.nav_stats);
        assertEquals(View.GONE, main.findViewById(R.id.layout_rate).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        // tapCount is static and outlives fragment instances and tests, so it is zeroed first.
        // Nine taps start nothing, and the tenth opens AdminActivity.
        StatsFragment.tapCount = 0;
        for (int i = 0; i < 9; i++) main.findViewById(R.id.pie_africa).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.pie_africa).performClick();
        Intent admin = shadowOf(main).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), admin.getComponent().getClassName());
    }

    @Test
    public void noGivesFeedbackAndPremiumHasNoBanner() {
        TestApp.reset();
        // The purchase is registered before launch, so on the later reopen neither the prompt nor
        // the banner shows.
        BillingClient.addTestPurchase("premium");
        MainActivity main = start();
        // Answering no gives t a value of 1, and the dialog replaces its question with the
        // rate_feedback text.
        RateDialogFragment dialog = answer(main, R.id.button_no);
        assertEquals(1, dialog.requireArguments().getInt("t"));
        assertEquals(main.getString(R.string.rate_feedback),
                ((TextView) dialog.getDialog().findViewById(R.id.question)).getText().toString());

        tab(main, R.id.nav_map);
        tab(main, R.id.nav_stats);
        assertEquals(View.GONE, main.findViewById(R.id.layout_rate).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }
}
