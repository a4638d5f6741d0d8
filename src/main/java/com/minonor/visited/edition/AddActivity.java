/*
 * Hosts a tabbed ViewPager2 of city lists. Each page is an AddCityFragment told its list state
 * through a "LIST_STATE" argument, except that the third page becomes a locked page for
 * non-premium users when remote config restricts it. Tab count and titles come from CityFlags. For
 * non-premium users it loads an interstitial ad and, on back presses, alternates between showing
 * that ad and opening an upgrade screen, keeping a counter in shared preferences. The
 * package-visible fields database, adManager and analytics are read by the fragments, so onCreate
 * sets them before the pager adapter is attached.
 */
package com.minonor.visited.edition;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import lived.LivedLockedFragment;

import model.CityFlags;

import app.premium.AdHelper;
import app.premium.PremiumStore;

import lookup.CityDatabase;

public class AddActivity extends AppCompatActivity {

    FirebaseAnalytics analytics;
    CityDatabase database;
    private InterstitialAd interstitialAd;
    PremiumStore premium;
    ViewPager2 pager;

    AdHelper adManager;

    /**
     * Builds one page per position; ViewPager2 calls createFragment again whenever a page is
     * recreated or the adapter is replaced, so the premium check below runs each time.
     */
    public static class CityPagerAdapter extends FragmentStateAdapter {

        Context context;
        FragmentManager fragmentManager;

        CityPagerAdapter(FragmentManager fm, Lifecycle lifecycle, Context ctx) {
            super(fm, lifecycle);
            context = ctx;
            fragmentManager = fm;
        }

        @Override
        public Fragment createFragment(int position)
        {
            // Position 2 is the third tab, which takes list state 3 through the position + 1
            // mapping below.
            if (position == 2) {

                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
                PremiumStore ps = PremiumStore.getInstance(context);
                boolean premium = ps.getPremiumLiveData().getValue();

                // Lived tab is premium only: show the locked page instead
                if (!premium && FirebaseRemoteConfig.getInstance().getBoolean("lived_for_premium_only")) {
                    analytics.logEvent("lived_show_disabled", null);
                    return new LivedLockedFragment();
                } else {
                    analytics.logEvent("lived_show_enabled", null);
                }

            }

            Fragment cityAddFragment = new AddCityFragment();
            Bundle bundle = new Bundle();

            // Pages are 1-based in list state: position 0 gets state 1 and position 1 gets state
            // 2. setTabTitle uses the same offset, so each title matches its page.
            bundle.putInt("LIST_STATE", position + 1);
            cityAddFragment.setArguments(bundle);
            return cityAddFragment;
        }

        @Override
        public int getItemCount() {
            // Subtracting one drops the highest position, so the last tab is never created.
            if (!FirebaseRemoteConfig.getInstance().getBoolean("lived_enabled")) {
                // Lived entry is NOT enabled: hide the lived tab
                return CityFlags.tabCount() - 1;
            } else {
                // Lived entry IS enabled: show all tabs
                return CityFlags.tabCount();
            }
        }
    }

    /**
     * Rebuild the ViewPager Adapter
     * This happens every time the PremiumStore dispatches a change
     * @param premium The state
     */
    private void setPagerAdapter(Boolean premium) {
        // A new adapter makes the pager build fresh fragments, so createFragment re-reads the
        // current premium value at position 2.
        CityPagerAdapter adapter = new CityPagerAdapter(getSupportFragmentManager(), getLifecycle(), getApplicationContext());
        pager.setAdapter(adapter);
    }

    private static void setTabTitle(TabLayout.Tab tab, int position) {
        // Position 0 maps to title 1, matching the LIST_STATE offset in createFragment.
        tab.setText(CityFlags.tabTitle(position + 1));
    }

    @Override
    public void onBackPressed() {

        // If premium, dispatch super and return
        if (premium.getPremiumLiveData().getValue()) {
            super.onBackPressed();
            return;
        }

        // Shows the loaded interstitial up to 10 times; after that, or when none is loaded
        // and the counter is above 2, offers the upgrade and resets the counter
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // The counter persists across activity instances, so its sequence spans every visit to
        // this screen.
        int interstitialCount = prefs.getInt("interstitial_count", 0);

        // Trace: with an ad loaded and the count at 0 to 9, the ad is shown and the count rises by
        // one. At a count of 10, this test fails, the next branch opens an upgrade screen and the
        // count resets to 0. With no ad loaded and a count of 2 or less, nothing is shown and the
        // count is unchanged.
        if (interstitialAd != null && interstitialCount < 10) {
            interstitialAd.show(this);
            interstitialCount++;
        } else if (interstitialCount > 2) {
            if (FirebaseRemoteConfig.getInstance().getBoolean("settings_enabled")) { startActivity(new Intent(this, PremiumUpgradeActivity.class)); }
            else { startActivity(new Intent(this, RemoveAdsActivity.class)); }
            interstitialCount = 0;
        }

        // Save the counter to shared prefs
        prefs.edit().putInt("interstitial_count", interstitialCount).apply();
        // Reached on every non-premium path, so back navigation still happens after the ad is
        // shown or the upgrade screen is started.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        // Initialize Firebase Analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Initialize database connection
        database = new CityDatabase(this);

        // Premium store for different app behavior
        premium = PremiumStore.getInstance(this);

        // Load ads when user is NOT premium
        if (!premium.getPremiumLiveData().getValue()) {
            // adManager is only created here, so it stays null for a user who is premium when the
            // activity is created.
            adManager = new AdHelper(this);
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest
                            .Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            // Until this callback runs, interstitialAd is null and onBackPressed
                            // takes the counter branch.
                            AddActivity.this.interstitialAd = interstitialAd;
                        }
                    });
        }

        // Pager view
        pager = findViewById(R.id.pager);
        pager.setAdapter(new CityPagerAdapter(getSupportFragmentManager(), getLifecycle(), getApplicationContext()));
        // LiveData delivers its current value once the activity starts, so the adapter set just
        // above is replaced on that first delivery, then again on each premium change.
        premium.getPremiumLiveData().observe(this, this::setPagerAdapter);

        // Tab layout
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent));
        tabLayout.setTabTextColors(ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray), ContextCompat.getColor(getApplicationContext(), android.R.color.white));

        // Page titles
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> setTabTitle(tab, position)).attach();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            database.close();
        }
    }
}
