/*
 * Shows the user's visit statistics. onViewCreated observes the cities LiveData from
 * AppController, and each emission runs bindStats, which recomputes the city count, the share of
 * world countries and the share of each continent's countries visited, then fills the text views
 * and charts. onCreate sets the controller and analytics before the view exists, as onViewCreated
 * relies on them. onCreateView shows either the rating prompt or, once the "rate_dont_ask"
 * preference is set, an ad for non-premium users. Taps on the Africa pie are counted toward
 * opening AdminActivity.
 */
package com.minonor.visited;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.minonor.visited.ui.PieChart;
import com.minonor.visited.ui.RectPieChart;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ui.RateDialogFragment;

import lookup.CountryNameResolver;
import lookup.CityKeyExtractor;

import app.premium.PremiumStore;

import app.users.CityStats;

public class StatsFragment extends Fragment {
    // Taps on the Africa chart; the tenth one opens the admin screen
    static int tapCount = 0;
    /**
     * Set in onCreate; its cities repository feeds every refresh of the charts.
     */
    private AppController controller;
    /**
     * Set in onCreate; used to log the answer to the rating prompt.
     */
    private FirebaseAnalytics analytics;

    private void openAdminAfterTaps(Context context, View view) {
        // The counter is static, so taps add up across fragment instances within one process. It
        // is never reset, so every tap from the tenth on opens AdminActivity again.
        tapCount++;
        if (tapCount >= 10) {
            startActivity(new Intent(context, AdminActivity.class));
        }
    }

    /**
     * Either answer stores "rate_dont_ask", so the next onCreateView hides the prompt and may show
     * the ad instead.
     */
    private void showRateDialogDeclined(View view) {
        getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("rate_dont_ask", true).apply();
        RateDialogFragment rateDialog = new RateDialogFragment();
        Bundle bundle = new Bundle();
        // Argument "t" is 1 for a "no" answer and 0 for "yes" in showRateDialogAccepted.
        bundle.putInt("t", 1);
        rateDialog.setArguments(bundle);
        rateDialog.show(getParentFragmentManager(), "rate_daialog");
        Bundle b = new Bundle();
        b.putString("response", "no");
        b.putString("origin", "stats");
        // The event records the answer in "response" and the screen in "origin".
        this.analytics.logEvent("rating_ask", b);
    }

    private void showRateDialogAccepted(View view) {
        getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("rate_dont_ask", true).apply();
        RateDialogFragment rateDialog = new RateDialogFragment();
        Bundle bundle = new Bundle();
        // Same steps as the declined path, with "t" set to 0 and the response logged as "yes".
        bundle.putInt("t", 0);
        rateDialog.setArguments(bundle);
        rateDialog.show(getParentFragmentManager(), "rate_daialog");
        Bundle b = new Bundle();
        b.putString("response", "yes");
        b.putString("origin", "stats");
        this.analytics.logEvent("rating_ask", b);
    }

    private void refreshStats(CitiesList c) {
        // Passes getView(), which can be null; bindStats then does nothing.
        bindStats(c, getView());
    }

    private void bindStats(CitiesList c, View view) {
        if (view == null) {
            return;
        }
        Context context = getContext();
        int totalCities = CityStats.countVisited(c);
        ((TextView) view.findViewById(R.id.total)).setText(String.format(getResources().getString(R.string.stats_cities_total), totalCities));
        int totalCountries = CityStats.countVisitedCountries(c);
        // The number of countries known to CountryNameResolver is the denominator for the world
        // share.
        int totalWorldCountries = new CountryNameResolver(context).getCountryCount();
        // For example, 15 visited of 195 countries gives f ≈ 0.077, drawn as {0.077, 0.923} in
        // accent then primary.
        float f = ((float) totalCountries) / totalWorldCountries;
        ((RectPieChart) view.findViewById(R.id.recta_paises))
                .setData(new float[]{f, 1 - f}, new int[]{ContextCompat.getColor(context, R.color.colorAccent), ContextCompat.getColor(context, R.color.colorPrimary)});
        ((TextView) view.findViewById(R.id.totalpaises)).setText(String.format(getResources().getString(R.string.stats_countries_world), totalCountries, totalWorldCountries));
        // The pies list the unvisited share first in primary and the visited share second in
        // accent, the reverse of the world bar's order.
        final int[] colors = new int[]{ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorAccent)};
        final CityKeyExtractor continents = new CityKeyExtractor(context);
        // Visited countries in the continent divided by its country count; for example, 9 of 45
        // gives 0.2, drawn as {0.8, 0.2}.
        float europe = ((float) CityStats.countVisitedCountriesIn(continents, c, "EU")) / continents.countCountriesInContinent("EU");
        ((PieChart) view.findViewById(R.id.pie_europa)).setData(new float[]{1 - europe, europe}, colors);
        float asia = ((float) CityStats.countVisitedCountriesIn(continents, c, "AS")) / continents.countCountriesInContinent("AS");
        ((PieChart) view.findViewById(R.id.pie_asia)).setData(new float[]{1 - asia, asia}, colors);
        float africa = ((float) CityStats.countVisitedCountriesIn(continents, c, "AF")) / continents.countCountriesInContinent("AF");
        ((PieChart) view.findViewById(R.id.pie_africa)).setData(new float[]{1 - africa, africa}, colors);
        float northAmerica = ((float) CityStats.countVisitedCountriesIn(continents, c, "NA")) / continents.countCountriesInContinent("NA");
        ((PieChart) view.findViewById(R.id.pie_northamerica)).setData(new float[]{1 - northAmerica, northAmerica}, colors);
        float southAmerica = ((float) CityStats.countVisitedCountriesIn(continents, c, "SA")) / continents.countCountriesInContinent("SA");
        ((PieChart) view.findViewById(R.id.pie_southamerica)).setData(new float[]{1 - southAmerica, southAmerica}, colors);
        float oceania = ((float) CityStats.countVisitedCountriesIn(continents, c, "OC")) / continents.countCountriesInContinent("OC");
        ((PieChart) view.findViewById(R.id.pie_oceania)).setData(new float[]{1 - oceania, oceania}, colors);
        // Visited continents are coloured first, the remaining slots stay dark
        int[] continentColors = new int[6];
        // Starting at -1 lets each pre-increment fill the next free slot from index 0, in the
        // order Europe, Asia, Africa, North America, South America, Oceania.
        int colorIdx = -1;
        if (europe > 0) {
            continentColors[++colorIdx] = ContextCompat.getColor(context, android.R.color.holo_blue_light);
        }
        if (asia > 0) {
            continentColors[++colorIdx] = ContextCompat.getColor(context, android.R.color.holo_purple);
        }
        if (africa > 0) {
            continentColors[++colorIdx] = ContextCompat.getColor(context, android.R.color.holo_orange_dark);
        }
        if (northAmerica > 0) {
            continentColors[++colorIdx] = ContextCompat.getColor(context, android.R.color.holo_red_light);
        }
        if (southAmerica > 0) {
            continentColors[++colorIdx] = ContextCompat.getColor(context, android.R.color.holo_green_light);
        }
        if (oceania > 0) {
            continentColors[++colorIdx] = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
        }
        // Slots after the last visited continent get background_dark. For example, with only
        // Europe and Oceania visited, slot 0 is holo_blue_light, slot 1 is holo_blue_dark and
        // slots 2 to 5 are dark. So colours fill slots by count, not by fixed continent position.
        // The six weights 0.165/0.17 sum to 1.0 and split the bar into near-equal sixths.
        if (colorIdx < 5) {
            for (int i = colorIdx + 1; i < 6; i++) {
                continentColors[i] = ContextCompat.getColor(context, android.R.color.background_dark);
            }
        }
        ((RectPieChart) view.findViewById(R.id.recta_continente))
                .setData(new float[]{0.165f, 0.17f, 0.165f, 0.165f, 0.17f, 0.165f}, continentColors);
        ((TextView) view.findViewById(R.id.totalcontinentes))
                .setText(String.format("%s %d/6", getResources().getString(R.string.stats_continents_world), CityStats.countVisitedContinents(continents, c)));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Only the layout, the listeners and the ad or prompt are set here; chart data waits for
        // the LiveData in onViewCreated.
        View view = layoutInflater.inflate(R.layout.fragment_stats, viewGroup, false);
        Context context = getContext();
        final SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        PremiumStore premiumStore = PremiumStore.getInstance(context);
        view.findViewById(R.id.pie_africa).setOnClickListener(v -> openAdminAfterTaps(context, v));
        AdView adView = view.findViewById(R.id.adView);
        // The premium value is read once here rather than observed, so a change only takes effect
        // when the view is rebuilt.
        if (prefs.getBoolean("rate_dont_ask", false)) {
            view.findViewById(R.id.layout_rate).setVisibility(View.GONE);
            // An ad is requested only for users without premium.
            if (!premiumStore.getPremiumLiveData().getValue()) {
                adView.loadAd(new AdRequest.Builder().build());
            } else {
                adView.setVisibility(View.GONE);
            }
        } else {
            // While the rating prompt is unanswered the ad stays hidden and the yes/no buttons are
            // wired.
            adView.setVisibility(View.GONE);
            view.findViewById(R.id.layout_rate).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_yes).setOnClickListener(this::showRateDialogAccepted);
            view.findViewById(R.id.button_no).setOnClickListener(this::showRateDialogDeclined);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Bound to the view's lifecycle, so updates stop when the view is destroyed. Any emission
        // that arrives runs bindStats on the current view.
        controller.citiesRepository.getCitiesLiveData().observe(getViewLifecycleOwner(), this::refreshStats);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before onViewCreated, which the fragment lifecycle guarantees.
        this.analytics = FirebaseAnalytics.getInstance(getContext());
        this.controller = AppController.getInstance(getContext());
    }
}
