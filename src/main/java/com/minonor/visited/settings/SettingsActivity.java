/*
 * Hosts the settings screen and limits it to premium users when the remote config flag
 * "settings_for_premium_only" is set. onCreate puts SettingsFragment into R.id.settings, the
 * container that MarkerDialogFragment searches when it is recreated. Each onResume shows or hides
 * an overlay view that opens the premium upgrade screen, and logs which state was shown.
 * Separately, the fragment observes premium status and enables or disables its whole preference
 * screen. Marker preferences get their own dialog fragment under a fixed tag, so repeated taps do
 * not stack dialogs.
 */
package com.minonor.visited.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.minonor.visited.R;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Objects;

import app.premium.PremiumStore;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate, which runs before every onResume that reads it.
     */
    FirebaseRemoteConfig remoteConfig;

    /**
     * The View parameter is unused; it is there so the method fits View.OnClickListener.
     */
    private void openPremium(View v) {
        Intent intent = new Intent(this, PremiumUpgradeActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        // The toolbar acts as the action bar, and the up arrow is enabled when an action bar
        // exists.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalytics f = FirebaseAnalytics.getInstance(this);
        // Only premium users can change settings
        if (remoteConfig.getBoolean("settings_for_premium_only")) {
            // The cast and unboxing assume that the premium live data already holds a value
            // whenever the flag is on.
            boolean isPremium = (Boolean) PremiumStore.getInstance(this).getPremiumLiveData().getValue();

            // The overlay stays visible and clickable on top of the settings, and the early return
            // skips both hiding it and the "enabled" event.
            if (!isPremium) {
                View v = findViewById(R.id.enableSettings);
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(this::openPremium);
                f.logEvent("lived_show_disabled", null);
                return;
            }
        }
        // Reached when the flag is off or the user is premium.
        findViewById(R.id.enableSettings).setVisibility(View.GONE);
        f.logEvent("lived_show_enabled", null);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        FirebaseCrashlytics crashlytics;
        FirebaseRemoteConfig remoteConfig;

        /**
         * Example: with the flag on and b false, the screen is disabled; with the flag off it
         * stays enabled whatever b is.
         */
        private void onPremiumChanged(Boolean b) {
            // Only premium users can change settings, unless the remote config allows it.
            getPreferenceScreen().setEnabled(b || !remoteConfig.getBoolean("settings_for_premium_only"));
        }


        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Observing with the view lifecycle owner stops callbacks once the fragment's view is
            // destroyed. remoteConfig is assigned in onCreatePreferences, which runs before this.
            PremiumStore.getInstance(getContext()).getPremiumLiveData().observe(getViewLifecycleOwner(), this::onPremiumChanged);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            crashlytics = FirebaseCrashlytics.getInstance();

            // The screen is inflated before the context check, so it exists even when the method
            // returns early.
            setPreferencesFromResource(R.xml.preferences, rootKey);

            Context c = getContext();
            if (c == null) {
                crashlytics.recordException(new RuntimeException("Context was null!"));
                return;
            }

            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Try to display the custom preference dialog.
            FragmentManager fragmentManager = Objects.requireNonNull(getParentFragmentManager());
            // A dialog already shown under this tag means a dialog is open, so the request is
            // ignored.
            if (null != fragmentManager.findFragmentByTag("DialogTag")) return;
            if (preference instanceof MarkerPreference) {
                MarkerPreference dialogPreference = (MarkerPreference) preference;
                DialogFragment fragment = dialogPreference.createDialog();
                fragment.show(fragmentManager, "DialogTag");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }
}
