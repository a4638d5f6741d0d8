/*
 * Backs a test screen with two controls: a switch that stores the force_social flag in the
 * MyPrefsFile preferences, and a button that asks PremiumHelper to consume purchases and reports
 * each billing response code in a toast.
 */
package com.minonor.visited;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingResult;

import app.premium.PremiumHelper;

/**
 * Hidden test screen, opened by ten taps on the Africa pie in StatsFragment: the force_social
 * switch that shows the friends tab and profile item, and consuming test purchases.
 */
public class AdminActivity extends AppCompatActivity {

    SharedPreferences prefs;

    private void onForceSocialChanged(CompoundButton button, boolean checked) {
        // apply writes in the background, so the new value is readable from prefs at once.
        prefs.edit().putBoolean("force_social", checked).apply();
    }

    private void onConsumed(BillingResult billingResult, String purchaseToken) {
        // Posted to the UI thread because a toast must be shown there, and the thread of this
        // callback is not set here.
        runOnUiThread(() -> Toast.makeText(this,
                getString(R.string.admin_consumed, billingResult.getResponseCode()),
                Toast.LENGTH_SHORT).show());
    }

    private void onConsumeClicked(View view) {
        PremiumHelper.getInstance(this).consumePurchases(this::onConsumed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.admin_title);
        }

        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        SwitchCompat forceSocial = findViewById(R.id.force_social_switch);
        // The saved value is applied before the listener is attached, so restoring it does not
        // trigger a write.
        forceSocial.setChecked(prefs.getBoolean("force_social", false));
        forceSocial.setOnCheckedChangeListener(this::onForceSocialChanged);

        findViewById(R.id.consume_button).setOnClickListener(this::onConsumeClicked);
    }
}
