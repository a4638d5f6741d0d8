/*
 * Lists premium features tailored to the user's city count, with an upgrade button and a dismiss
 * button. The upgrade button checks the current premium value, logs a premium_click analytics
 * event, then starts the purchase through PremiumHelper. The screen closes itself whenever the
 * premium LiveData reports true, whether the value is delivered when observing starts or after a
 * purchase.
 */
package com.minonor.visited.premium;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.minonor.visited.R;
import com.minonor.visited.users.AppController;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import app.premium.PremiumFeature;
import app.premium.PremiumFeatureAdapter;
import app.premium.PremiumHelper;
import app.premium.PremiumStore;

/**
 * Screen to ask user to upgrade for premium features.
 */
public class PremiumUpgradeActivity extends AppCompatActivity {
    FirebaseAnalytics analytics;
    PremiumStore premiumStore;
    private FirebaseCrashlytics crashlytics;

    /**
     * Observer on the premium state. A false value keeps the screen open.
     */
    private void finishOnPurchase(Boolean isPurchased) {
        if (isPurchased) {
            finish();
        }
    }

    private void onDontUpgradeClicked(View view) {
        finish();
    }

    private void onUpgradeClicked(View view) {
        // getValue reads the latest value held by the LiveData at the moment of the click.
        if (premiumStore.getPremiumLiveData().getValue()) {
            // Don't try to purchase something they already have.
            crashlytics.recordException(new RuntimeException("User was already premium!"));
            finish();
            return;
        }
        Bundle params = new Bundle();
        params.putString("origin","settings");
        params.putString("feature","premium_features");
        analytics.logEvent("premium_click",params);

        PremiumHelper.getInstance(this).purchasePremium(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_upgrade);
        premiumStore = PremiumStore.getInstance(this);
        // The city count is read once at creation and used to build the feature list.
        int cityCount = AppController
                .getInstance(this)
                .citiesRepository
                .getCities().size();
        // Observing with the activity as owner lets a completed purchase close the screen while it
        // is active.
        premiumStore.getPremiumLiveData().observe(this,this::finishOnPurchase);
        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        ArrayList<PremiumFeature> features = premiumStore.buildFeatureList(cityCount);
        ListView feature_list = findViewById(R.id.feature_list);
        feature_list.setAdapter(new PremiumFeatureAdapter(this, features));

        findViewById(R.id.dont_upgrade_button)
                .setOnClickListener(this::onDontUpgradeClicked);
        findViewById(R.id.upgrade_button)
                .setOnClickListener(this::onUpgradeClicked);
    }
}
