/*
 * Checks the settings screen's marker-colour preference and its premium gate. Native graphics mode
 * gives real pixels, so preview bitmaps drawn by MarkerImages can be compared with each other.
 * open() builds SettingsActivity from an intent and drains the main looper. screen() fetches the
 * PreferenceFragmentCompat in R.id.settings. previews() compares the bitmap in the first list
 * row's selected_marker view with a freshly drawn preview for a colour resource.
 */
package com.minonor.visited.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.minonor.visited.MainActivity;
import com.minonor.visited.R;
import com.minonor.visited.TestApp;
import com.minonor.visited.premium.PremiumUpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import app.city.ui.MarkerImages;
import app.premium.PremiumHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    /**
     * Runs in the field initializer. JUnit 4 builds a new instance for each test method, so every
     * test starts from a reset app.
     */
    private final Application app = TestApp.reset();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<SettingsActivity> open(Intent intent) {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        return c;
    }

    private static PreferenceFragmentCompat screen(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private boolean previews(SettingsActivity settings, int colorRes) {
        // Only the first row is inspected, so the marker preference must stay first in the list.
        // The cast chain throws ClassCastException if the ImageView holds anything other than a
        // BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen(settings).getListView().getChildAt(0).findViewById(R.id.selected_marker)).getDrawable()).getBitmap();
        // sameAs compares size, config and every pixel, so the expected preview is drawn from the
        // same resources as the screen's.
        return shown.sameAs(MarkerImages.createPreviewBitmap(app.getResources(), ContextCompat.getColor(app, colorRes)));
    }

    @Test
    public void drawerSettingsPicksOneOfEightMarkerColoursAndKeepsIt() {
        // With settings_for_premium_only false, a non-premium user may use the settings, so the
        // overlay below is hidden.
        FirebaseRemoteConfig.getInstance().setServerValuesForTest(Map.of("settings_for_premium_only", "false"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Throws away the activity that MainActivity starts on its own at launch, so the next read
        // returns the one the drawer click starts.
        shadowOf(main).getNextStartedActivity();
        // Row 0 of the drawer is the settings item.
        shadowOf((ListView) main.findViewById(R.id.left_drawer_list)).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = open(intent).get();
        assertEquals(View.GONE, settings.findViewById(R.id.enableSettings).getVisibility());
        // Pink is the preview shown before any colour is stored.
        assertTrue(previews(settings, R.color.marker_pink));

        screen(settings).getListView().getChildAt(0).performClick();
        idle();
        // The picker is a DialogFragment added under the tag "DialogTag". Its swatches are split
        // over two rows, eight in all.
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("DialogTag");
        Dialog dialog = picker.getDialog();
        LinearLayout row1 = dialog.findViewById(R.id.marker_row_1);
        LinearLayout row2 = dialog.findViewById(R.id.marker_row_2);
        assertEquals(8, row1.getChildCount() + row2.getChildCount());
        // The second swatch of row 2 is red. Clicking it stores the colour and refreshes the
        // preview.
        row2.getChildAt(1).performClick();
        idle();

        int red = ContextCompat.getColor(app, R.color.marker_red);
        // The stored value is the resolved colour int, not a resource id. 0 is only the fallback
        // when the key is missing.
        assertEquals(red, PreferenceManager.getDefaultSharedPreferences(app).getInt("marker_color", 0));
        assertTrue(previews(settings, R.color.marker_red));
        // A newly built second activity shows red, so the choice persists across screens.
        ActivityController<SettingsActivity> c = open(intent);
        assertTrue(previews(c.get(), R.color.marker_red));

        // Turned while the picker shows: the picker comes back and its pick is kept.
        screen(c.get()).getListView().getChildAt(0).performClick();
        idle();
        // recreate() tears down and rebuilds the activity. The fragment manager restores the
        // picker, so it is looked up again on the new activity.
        c.recreate();
        idle();
        picker = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("DialogTag");
        ((LinearLayout) picker.getDialog().findViewById(R.id.marker_row_2)).getChildAt(3).performClick();
        idle();
        // The fourth swatch of row 2 is yellow. A pick in the restored dialog still reaches the
        // new activity's preview.
        assertTrue(previews(c.get(), R.color.marker_yellow));
    }

    @Test
    public void premiumOnlySettingsAreCoveredUntilThePurchase() {
        // Uses the XML defaults rather than server values. The assertions below show that, under
        // these defaults, settings are gated for non-premium users.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        ActivityController<SettingsActivity> c = open(new Intent(app, SettingsActivity.class));
        SettingsActivity settings = c.get();
        View overlay = settings.findViewById(R.id.enableSettings);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While gated, the overlay is visible and marker_color is disabled. Clicking the overlay
        // starts PremiumUpgradeActivity.
        assertFalse(screen(settings).findPreference("marker_color").isEnabled());
        overlay.performClick();
        assertEquals(PremiumUpgradeActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        BillingClient.addTestPurchase("premium");
        // Fetching the PremiumHelper instance after the purchase is queued, then idling, happens
        // before the resume below.
        PremiumHelper.getInstance(app);
        idle();
        // On resume, the same overlay view is hidden and the preference is enabled.
        c.pause().resume();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(screen(settings).findPreference("marker_color").isEnabled());
    }
}
