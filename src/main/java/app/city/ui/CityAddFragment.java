/*
 * Collects a city name and a country in a dialog, then adds the city at the coordinates passed in
 * its arguments to the shared cities repository. onCreateView reads the premium state and the
 * coordinates, and fills the country spinner so that its positions match countryCodes. onSaveClick
 * checks the name, then either saves at once, saves only after a rewarded video, or opens an
 * upgrade screen without saving. saveCity writes the city and closes the dialog.
 */
package app.city.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.minonor.visited.users.AppController;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Collections;

import lookup.CountryNameResolver;

import app.premium.AdHelper;
import app.premium.PremiumStore;

/**
 * Dialog to add a city that the lookup lists don't have, named by the user, in a country picked
 * from the list, at the coordinates SuggestedCitiesDialog was opened with.
 */
public class CityAddFragment extends DialogFragment {

    /**
     * The caller puts a LatLng under this key; onCreateView reads it back into location.
     */
    public static String COORDS_KEY = "coords";

    /**
     * Set in onCreateView and read by saveCity, so a save always uses the coordinates the dialog
     * opened with.
     */
    LatLng location;
    PremiumStore subscriptionManager;
    /**
     * Left null for premium users; onSaveClick reaches it only on the non-premium path.
     */
    AdHelper adHelper;

    EditText nameInput;
    Spinner countrySpinner;

    /**
     * Country codes in the spinner's order.
     */
    ArrayList<String> countryCodes;

    /**
     * Coordinates are stored as decimal strings, e.g. latitude 48.85 becomes "48.85".
     */
    private void saveCity(String name, String countryCode) {
        AppController ctrl = AppController.getInstance(getActivity());
        ctrl.citiesRepository.addCity(name,
                String.valueOf(location.latitude),
                String.valueOf(location.longitude),
                countryCode);

        dismiss();
    }

    private void onSaveClick(View v) {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.city_name_empty));
            return;
        }
        // Valid because the spinner's names were built from countryCodes in the same order.
        String countryCode = countryCodes.get(countrySpinner.getSelectedItemPosition());

        // Same limit gate as SuggestedCitiesDialog.onCityClick: an ad unlock, an upsell screen, or
        // a direct save.
        AppController ctrl = AppController.getInstance(getActivity());
        // Counted before this city is added, so the ad and limit checks see the old size, e.g. 9
        // while the list grows to 10.
        int citiesCount = ctrl.citiesRepository.getCities().size();
        Boolean isPremium = subscriptionManager.getPremiumLiveData().getValue();

        if (!isPremium) {
            if (subscriptionManager.isVideoAdsEnabled()) {
                // When the ad is not loaded or not due, neither branch returns and the city is
                // saved directly at the end.
                if (adHelper.isAdLoaded() && subscriptionManager.shouldShowVideoAd(citiesCount)) {
                    // show ad
                    adHelper.showRewardedVideo(() -> {
                        subscriptionManager.setPurchaseCount(citiesCount);

                        // On this path the city is saved only once the reward callback runs;
                        // leaving the video early saves nothing.
                        saveCity(name, countryCode);
                    });
                    return;
                }
            } else if (subscriptionManager.reachedNonPremiumLimit(citiesCount)) {
                // A remote config flag picks which of the two upgrade screens opens.
                if (FirebaseRemoteConfig.getInstance().getBoolean("settings_enabled")) {
                    startActivity(new Intent(getActivity(), PremiumUpgradeActivity.class));
                } else {
                    Intent intent = new Intent(getActivity(), RemoveAdsActivity.class);
                    intent.putExtra("mes", 1);
                    startActivity(intent);
                }
                // Nothing is saved and the dialog stays open, so the user can try again later.
                return;
            }
        }

        // Reached by premium users, by video-ad users when no ad is shown, and by users under the
        // limit.
        saveCity(name, countryCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        subscriptionManager = PremiumStore.getInstance(getActivity());

        // The ad helper exists only for non-premium users, as in SuggestedCitiesDialog.
        if (!subscriptionManager.getPremiumLiveData().getValue()) {
            adHelper = new AdHelper((AppCompatActivity) getActivity());
        }

        // requireArguments throws when the dialog was opened without arguments.
        location = (LatLng) requireArguments().get(COORDS_KEY);

        View root = inflater.inflate(R.layout.fragment_city_add, container, false);
        nameInput = root.findViewById(R.id.new_city_name);
        countrySpinner = root.findViewById(R.id.country_spinner);

        // Countries listed by name
        CountryNameResolver resolver = new CountryNameResolver(getActivity());
        // Copied into a new list so sorting leaves the resolver's collection in its own order.
        countryCodes = new ArrayList<>(resolver.getCountryCodes());
        // Uses String.compareTo on the names, which is a plain character order rather than a
        // locale-aware one.
        Collections.sort(countryCodes, (a, b) -> resolver.getCountryName(a).compareTo(resolver.getCountryName(b)));
        ArrayList<String> countryNames = new ArrayList<>();
        for (String cc : countryCodes) {
            countryNames.add(resolver.getCountryName(cc));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);

        root.findViewById(R.id.save_button).setOnClickListener(this::onSaveClick);
        root.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());

        return root;
    }
}
