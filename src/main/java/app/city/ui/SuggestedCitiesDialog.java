/*
 * Lists cities near the coordinates given in the arguments, leaves out those already marked
 * visited, and adds a footer row for entering a city by hand. onCreateDialog sets up premium state
 * and the city database, then fills the list once from a snapshot of the stored cities. A tap on
 * the footer opens CityAddFragment with the same coordinates. A tap on a city runs premium gating
 * and then stores it as visited. The database opened here stays open until onDestroy.
 */
package app.city.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ui.CityListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lookup.CityDatabase;

import model.City;
import model.CityFlags;

import app.premium.AdHelper;
import app.premium.PremiumStore;

/**
 * Dialog that finds a list of cities near a location.
 * It allows the user to check one of them or to browse for a different city.
 */
public class SuggestedCitiesDialog extends DialogFragment {

    /**
     * Argument key under which the caller passes the LatLng to search around.
     */
    public static String COORDS_KEY = "coords";
    LayoutInflater inflater;
    CityDatabase cityLookup;
    /**
     * Holds the nearby-city query result only while loadSuggestions reads it; it is closed there.
     */
    Cursor cursor;
    LatLng location;

    PremiumStore subscriptionManager;
    AdHelper adHelper;
    ListView listView;

    /**
     * Handler for the negative button; it cancels the dialog.
     */
    private void onCancel(DialogInterface di, int id) {
        getDialog().cancel();
    }


    private void onSuggestionClick(AdapterView av, View v, int position, long id) {
        // ListView gives footer rows the id -1, so this branch handles the "add new" footer.
        if (id == -1) // Add Button
            showAddCityDialog();
        else {
            City city = (City) av.getItemAtPosition(position);
            onCityClick(city);
        }
    }

    /**
     * State 1 marks the city visited; the dialog closes after the save.
     */
    private void saveCity(City c) {
        // Save City
        AppController ctrl = AppController.getInstance(getActivity());
        ctrl.citiesRepository.setCityState(c, 1);

        dismiss();
    }

    /**
     * Called whenever a city is selected
     *
     */
    private void onCityClick(City c) {

        AppController ctrl = AppController.getInstance(getActivity());
        // The count is taken before the new city is added, for the ad and limit checks below.
        int citiesCount = ctrl.citiesRepository.getCities().size();
        Boolean isPremium = subscriptionManager.getPremiumLiveData().getValue();

        if (!isPremium) {
            if (subscriptionManager.isVideoAdsEnabled()) {
                // If no ad is loaded or none is due, the code falls through and saves at once.
                if (adHelper.isAdLoaded() && subscriptionManager.shouldShowVideoAd(citiesCount)) {
                    // show ad
                    adHelper.showRewardedVideo(()-> {
                        subscriptionManager.setPurchaseCount(citiesCount);

                        saveCity(c);
                    });
                    // The save happens only in the reward callback, not on this click.
                    return;
                }
            } else if (subscriptionManager.reachedNonPremiumLimit(citiesCount)) {
                // A remote config flag picks between the upgrade screen and the remove-ads screen.
                if (FirebaseRemoteConfig.getInstance().getBoolean("settings_enabled")) {
                    startActivity(new Intent(getActivity(), PremiumUpgradeActivity.class));
                } else {
                    Intent intent = new Intent(getActivity(), RemoveAdsActivity.class);
                    intent.putExtra("mes", 1);
                    startActivity(intent);
                }
                return;
            }
        }

        saveCity(c);
    }

    @Override
    public void onDestroy() {
        // Closes the database opened in onCreateDialog.
        super.onDestroy();
        // Close database connection
        cityLookup.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        subscriptionManager = PremiumStore.getInstance(getActivity());

        // An AdHelper is made only for non-premium users, matching where onCityClick uses it.
        Boolean isPremiumV = subscriptionManager.getPremiumLiveData().getValue();
        if (!isPremiumV) {
            adHelper = new AdHelper((AppCompatActivity) getActivity());
        }

        // Open city database
        cityLookup = new CityDatabase(getContext());

        // The location must be set before loadSuggestions, which queries around it, and before
        // showAddCityDialog, which passes it on.
        location = (LatLng) requireArguments().get(SuggestedCitiesDialog.COORDS_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Kept in a field because loadSuggestions inflates the footer with it.
        inflater = getActivity().getLayoutInflater();

        // Setup dialog
        View root = inflater.inflate(R.layout.dialog_suggested_cities, null);
        builder.setView(root)
                .setNegativeButton(R.string.add_city_cancel, this::onCancel);

        listView = root.findViewById(R.id.listView);

        // Uses the current stored list once; later repository changes do not refresh the
        // suggestions.
        loadSuggestions(AppController.getInstance(getContext()).citiesRepository.getCities());

        // Create dialog
        return builder.create();
    }

    /**
     * Passes the same coordinates to the manual add dialog, then closes this one.
     */
    void showAddCityDialog() {
        // Open the city add dialog
        CityAddFragment df = new CityAddFragment();

        Bundle coords = new Bundle();
        coords.putParcelable(CityAddFragment.COORDS_KEY, location);

        df.setArguments(coords);
        df.show(getActivity().getSupportFragmentManager(), "city_add");

        // Close current dialog
        if (getDialog() != null)
            getDialog().dismiss();
    }


    /**
     * Stored states are keyed by City, so matching query rows to saved cities relies on City's
     * equals and hashCode.
     */
    void loadSuggestions(CitiesList cs) {

        CityListAdapter ad;

        // Convert cs to hash
        Map<City, Integer> csState = new HashMap<>();
        for (City c : cs) {
            csState.put(c, c.state);
        }

        // Query for suggestions
        cursor = cityLookup.queryNearby(String.valueOf(location.latitude), String.valueOf(location.longitude));

        // Column positions are looked up once by name and reused for every row.
        int cnFld = cursor.getColumnIndex("LOOKUP.CITY");
        int caFld = cursor.getColumnIndex("LOOKUP.DISPLAY");
        int ccFld = cursor.getColumnIndex("LOOKUP.COUNTRYCODE");
        int latFld = cursor.getColumnIndex("LOOKUP.LATITUDE");
        int lonFld = cursor.getColumnIndex("LOOKUP.LONGITUDE");

        ArrayList<City> suggestions = new ArrayList<>();

        while (cursor.moveToNext()) {

            // The display name is preferred; an empty or null one falls back to the plain city
            // name.
            String cityName = cursor.getString(caFld);
            if (cityName == null || cityName.isEmpty()) {
                // Fallback name
                cityName = cursor.getString(cnFld);
            }
            // Populate City with query data
            City c = new City(
                    cityName,
                    cursor.getString(ccFld),
                    cursor.getString(latFld),
                    cursor.getString(lonFld),
                    -1);

            // Check if this city is already selected
            Integer state = csState.get(c);

            // Skip selected cities
            if (state == null || !CityFlags.isVisited(state)) {
                // A stored city that is not visited keeps its state, and a city that is not stored
                // gets 0.
                c.state = state != null ? state : 0;
                suggestions.add(c);
            }
        }
        // The cursor is closed once all rows are copied into the list.
        cursor.close();

        // Setup listview's adapter with suggestions
        ad = new CityListAdapter(getActivity(), R.id.listView, suggestions);
        listView.setAdapter(ad);

        listView.setOnItemClickListener(this::onSuggestionClick);

        View footer = inflater.inflate(R.layout.list_item_add_new, null);
        // This footer is the row whose click arrives with id -1 and opens the manual add dialog.
        listView.addFooterView(footer);

    }
}
