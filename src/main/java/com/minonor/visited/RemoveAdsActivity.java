/*
 * Upsell screen that logs why it was shown, starts the premium purchase when tapped, and closes
 * itself once premium becomes active. onCreate reads the mes extra to choose add-cities or
 * remove-ads wording and sets featureMode, which onPurchaseClick uses to tag the premium_click
 * event. A premium LiveData observer finishes the activity when it reports true.
 */
package com.minonor.visited;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.premium.PremiumHelper;
import app.premium.PremiumStore;

public class RemoveAdsActivity extends AppCompatActivity {
    /**
     * 0 for remove ads, 1 for add cities; set in onCreate from the mes extra.
     */
    int featureMode = 0;
    private FirebaseAnalytics analytics;

    /**
     * Ignores false, and skips finish when the activity is already finishing or destroyed, so a
     * repeated true value does not finish it twice.
     */
    private void closeIfPremium(Boolean isPremium) {
        if (!isPremium) {
            return;
        }

        if (isDestroyed() || isFinishing()) {
            return;
        }

        finish();
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * The purchase starts whatever the mode; only modes 0 and 1 log an event.
     */
    private void onPurchaseClick(View view) {
        Bundle params = new Bundle();
        switch (featureMode) {
            case 0:
                params.putString("feature", "remove_ads");
                params.putString("origin", "interstitial");
                analytics.logEvent("premium_click", params);
                break;
            case 1:
                params.putString("feature", "add_cities");
                params.putString("origin", "interstitial");
                analytics.logEvent("premium_click", params);
                break;
        }

        PremiumHelper.getInstance(this).purchasePremium(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);

        PremiumStore.getInstance(this).getPremiumLiveData().observe(this, this::closeIfPremium);

        analytics = FirebaseAnalytics.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Missing extras or any mes value other than 1 fall back to remove-ads mode; getInt
        // returns 0 for an absent key.
        if (extras != null && extras.getInt("mes") == 1) {
            ((TextView) findViewById(R.id.textView)).setText(R.string.add_more_cities_title);
            ((TextView) findViewById(R.id.textView6)).setText(R.string.add_more_cities_sub);

            Bundle params = new Bundle();
            params.putString("feature", "add_cities");
            analytics.logEvent("premium_ask", params);

            featureMode = 1;
        } else {
            Bundle params = new Bundle();
            params.putString("feature", "remove_ads");
            analytics.logEvent("premium_ask", params);

            featureMode = 0;
        }

        findViewById(R.id.close_button).setOnClickListener(this::onCloseClick);
        // The purchase listener sits on the root layout, so a tap on that layout starts the
        // purchase.
        findViewById(R.id.activity_remove_ads).setOnClickListener(this::onPurchaseClick);
    }
}
