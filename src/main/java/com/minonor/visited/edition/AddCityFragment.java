package com.minonor.visited.edition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.minonor.visited.R;
import com.minonor.visited.RemoveAdsActivity;
import com.minonor.visited.premium.PremiumUpgradeActivity;
import com.minonor.visited.ui.SearchEditText;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;
import com.minonor.visited.users.CitiesRepository;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.ui.CityListAdapter;
import app.ui.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import lookup.CityDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.City;
import model.CityFlags;

import app.premium.AdHelper;
import app.premium.PremiumStore;

/**
 * Add city tab
 */

public class AddCityFragment extends Fragment {

    private AppController controller;
    private AdHelper adManager;
    private FirebaseAnalytics analytics;
    private CityDatabase database;
    private FirebaseCrashlytics crashlytics;
    private int listState;
    private CitySearchTask searchTask;
    private ListView cityList;
    private LinearLayout loadingLayout;
    private TextView loadingText;
    private ProgressBar loadingBar;
    private PremiumStore premium;
    private SearchEditText searchBox;

    /**
     * Checks if a city can be added right now, enforcing the free limits.
     *
     * 1. If the user has premium access, the city can always be added.
     *
     * 2. When rewarded ads are in use and one is ready while the limit is reached,
     *    the ad is shown and the city is added AFTER the ad completes.
     *
     * 3. Otherwise, if the limit is reached, the upgrade screen is shown.
     *
     * @param city The city being toggled (added or removed)
     * @return true if the city can be added immediately
     */
    private boolean canAddCity(City city) {

        // Premium users can always add cities
        if (premium.getPremiumLiveData().getValue()) return true;

        Context ctx = Objects.requireNonNull(getContext());
        int count = AppController.getInstance(ctx)
                .citiesRepository
                .getCities()
                .size();

        // Rewarded ads can unlock extra cities
        if (premium.isVideoAdsEnabled()) {

            // Try showing an ad first, if everything allows it
            if (adManager != null && adManager.isAdLoaded() && premium.shouldShowVideoAd(count)) {
                // The count is captured before the ad is shown and handed to setPurchaseCount, so the
                // reward is tied to the count at the moment the limit was hit.
                adManager.showRewardedVideo(() -> addCityAfterAd(count, city));
                // Returning false stops toggleCity now, and the callback toggles the city again
                // later; returning true here would add it twice.
                return false; // Do NOT add now, will be added after ad callback
            }

        } else if (premium.reachedNonPremiumLimit(count)) {
            // Limit reached: offer the upgrade
            if (analytics != null) analytics.logEvent("premium_city_limit", null);
            if (FirebaseRemoteConfig.getInstance().getBoolean("settings_enabled")) {
                startActivity(new Intent(getActivity(), PremiumUpgradeActivity.class));
            } else {
                Intent intent = new Intent(getActivity(), RemoveAdsActivity.class);
                intent.putExtra("mes", 1);
                startActivity(intent);
            }
            return false; // Limit reached
        }

        // Also reached when rewarded ads are in use but no ad is ready or none is needed, so the
        // city is added without showing an ad.
        return true;
    }

    /**
     * A city is being clicked
     * @param city The city
     */
    private void toggleCity(City city) {
        // Get user location list
        Context ctx = Objects.requireNonNull(getContext());
        CitiesRepository repo = AppController.getInstance(ctx).citiesRepository;

        // Visited states (visited or lived) count towards the limit
        boolean isLivedCity = CityFlags.isVisited(city.state);
        boolean isLivedList = CityFlags.isVisited(listState);
        // Check the limits before adding a new city to a visited or lived list
        if (!isLivedCity && isLivedList && !canAddCity(city)) {
            // Returning here leaves the city unchanged; on the rewarded-ad path toggleCity runs
            // again from addCityAfterAd once the ad has completed.
            return;
        }

        // Tapping a city already in this list removes it by setting state 0. Any other state moves
        // it into this list.
        if (city.state == listState) {
            repo.setCityState(city, 0);
            String msg = String.format("%s %s", city.name, getResources().getString(R.string.deleted_city));
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            repo.setCityState(city, listState);

            // A new DatabaseHelper is created on each add to a visited or lived list, to check whether the
            // city is a game city.
            if (isLivedList && new DatabaseHelper(ctx).isVisited(city)) {
                String msg = String.format(getResources().getString(R.string.added_city_game), city.name);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            } else {
                String msg = String.format("%s %s", city.name, getResources().getString(R.string.added_city));
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void addCityAfterAd(int count, City city) {
        // Ad completed, now entitled to add extra city
        premium.setPurchaseCount(count);

        toggleCity(city);
    }

    private void showResults(ArrayList result) {
        // The task can finish after the fragment is detached or its view is gone. Touching the
        // views or calling getResources() then would fail, so the result is dropped.
        if (!isAdded() || getActivity() == null) return;

        if (result.size() > 0) {
            cityList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            ArrayAdapter listAdapter = new CityListAdapter(getActivity(), R.id.listView, result);
            cityList.setAdapter(listAdapter);
        } else {
            loadingText.setText(getResources().getString(R.string.noresults));
            loadingBar.setVisibility(View.GONE);
            loadingLayout.setGravity(Gravity.TOP);
        }
    }

    private void onCityClicked(AdapterView<?> parent,
                               View view,
                               int position,
                               long id) {
        City city = (City) parent.getItemAtPosition(position);

        toggleCity(city);
    }

    private void onCitiesChanged(CitiesList citiesList) {
        ArrayAdapter adapter = (CityListAdapter) cityList.getAdapter();

        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        Bundle bundle = Objects.requireNonNull(getArguments());
        // LIST_STATE is set by CityPagerAdapter as position + 1, so it is never 0; 0 is the state
        // given to a removed city.
        listState = bundle.getInt("LIST_STATE");

        // Attempts to retrieve the tab database
        AddActivity addActivity = (AddActivity) getActivity();
        if (addActivity != null) {
            // These are shared from the host activity. adManager stays null for a user who was
            // premium when the activity was created; canAddCity then treats the ad as not ready.
            database = addActivity.database;
            adManager = addActivity.adManager;
            analytics = addActivity.analytics;
        }

        premium = PremiumStore.getInstance(getContext());

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_add_city, container, false);

        searchBox = fragmentView.findViewById(R.id.editText);
        AdView adView = fragmentView.findViewById(R.id.adView);
        cityList = fragmentView.findViewById(R.id.listView);
        loadingLayout = fragmentView.findViewById(R.id.lyLoading);
        loadingText = fragmentView.findViewById(R.id.txLoading);
        loadingBar = fragmentView.findViewById(R.id.pgLoading);

        CitySearchTask.ResultCallback callback = result -> showResults(result);

        // Add search box listener
        searchBox.setDebouncedTextListener(new SearchEditText.SearchCallback() {

            private void runSearch(String s, CitySearchTask.ResultCallback callback)
            {
                // An empty box shows the cities already in this tab's list, without querying the
                // database or the network.
                if (s.length() == 0) {

                    // If the search is empty then show the cities of this list
                    ArrayList<City> toAdd = new ArrayList<>();
                    CitiesList allCities = controller.citiesRepository.getCities();
                    if (allCities != null) {
                        for (City x : allCities) {
                            if (x.state == listState) {
                                toAdd.add(x);
                            }
                        }
                    }

                    // This builds a new adapter on every empty search, so onCitiesChanged
                    // refreshes this list too.
                    ArrayAdapter newAdapter = new CityListAdapter(getActivity(), R.id.listView, toAdd);
                    cityList.setAdapter(newAdapter);
                    cityList.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                } else {

                    // If the search is not empty, search by city
                    cityList.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingText.setText(getResources().getString(R.string.loading));
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingLayout.setGravity(Gravity.CENTER_VERTICAL);

                    // A new task is made each time because an AsyncTask can run only once.
                    // onSearchStarted cancels the previous one, so stale results do not overwrite
                    // newer ones.
                    searchTask = new CitySearchTask(database, callback);
                    searchTask.execute(s);
                }
            }

            @Override
            public void onSearchStarted() {
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
            }

            @Override
            public void onSearchQuery(String query) {
                Activity activity = getActivity();
                if (activity == null) return;

                // The debounced callback may arrive off the main thread, and the views must be
                // touched on it.
                activity.runOnUiThread(() -> this.runSearch(query, callback));
            }
        }, 80);

        cityList.setOnItemClickListener((parent, view, position, id) -> onCityClicked(parent, view, position, id));

        if (premium != null && !premium.getPremiumLiveData().getValue()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            // Load the banner ad
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears search box
        searchBox.setText("");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // onCitiesChanged never touches a dead ListView.
        AppController.getInstance(getContext()).citiesRepository.getCitiesLiveData().observe(getViewLifecycleOwner(), cl -> onCitiesChanged(cl));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        crashlytics = FirebaseCrashlytics.getInstance();
        controller = AppController.getInstance(getActivity());
    }

    private static class CitySearchTask extends AsyncTask<String, Void, ArrayList<City>> {

        public interface ResultCallback {
            void onResult(ArrayList<City> result);
        }

        CityDatabase db;
        ResultCallback callback;

        /**
         * Searches a city
         * @param db Database to query
         * @param callback Receives the found cities
         */
        CitySearchTask(CityDatabase db, ResultCallback callback) {
            Objects.requireNonNull(db);
            this.db = db;
            Objects.requireNonNull(callback);
            this.callback = callback;
        }

        /**
         * Queries the local database for suitable locations
         * @param query The city name to look up
         * @return The matching cities
         */
        private ArrayList<City> queryLocal(String query) {

            ArrayList<City> result = new ArrayList<>();
            Cursor cursor = db.searchPlaces(query);

            // Get indexes to keep this clean
            int cityIndex = cursor.getColumnIndex("LOOKUP.CITY");
            int display = cursor.getColumnIndex("LOOKUP.DISPLAY");
            int countryIndex = cursor.getColumnIndex("LOOKUP.COUNTRYCODE");
            int latIndex = cursor.getColumnIndex("LOOKUP.LATITUDE");
            int longIndex = cursor.getColumnIndex("LOOKUP.LONGITUDE");

            while (cursor.moveToNext()){
                String name = cursor.getString(display);
                if (name == null || name.isEmpty()) {
                    // Uses city as a fallback when display is not found
                    name = cursor.getString(cityIndex);
                }
                // Search results start with state 0, meaning the city is in no list until it is
                // tapped.
                result.add(new City(name,
                        cursor.getString(countryIndex),
                        cursor.getString(latIndex),
                        cursor.getString(longIndex),
                        0));
            }
            cursor.close();

            return result;
        }

        private ArrayList<City> queryRemote(String query) {

            ArrayList<City> result = new ArrayList<>();

            URLConnection c;
            try {
                URL url = new URL(System.getProperty("lookup.url", "https://lookup.example/") + "query.php?city=" + URLEncoder.encode(query, "UTF-8"));
                c = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(c.getInputStream()));

                String inputLine;
                StringBuilder stringBuilder = new StringBuilder();

                try (in) {
                    while ((inputLine = in.readLine()) != null) {
                        stringBuilder.append(inputLine).append("\n");
                    }
                }

                JSONArray jsonArray = new JSONArray(stringBuilder.toString());

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String city = jsonObject.getString("CITY");
                        String lat = jsonObject.getString("LAT");
                        String lng = jsonObject.getString("LONG");
                        String country = jsonObject.getString("COUNTRY");

                        result.add(new City(city, country, lat, lng, 0));
                    }
                }
            } catch (MalformedURLException | JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected ArrayList<City> doInBackground(String... params) {
            String query = params[0];

            // Removes the last character of the query if it is whitespace
            if (Character.isWhitespace(query.charAt(query.length() - 1))) {
                query = query.substring(0, query.length() - 1);
            }

            // Initial query on local database
            ArrayList<City> result = queryLocal(query);

            // Still no result, query the server
            if (result.size() == 0) {
                result = queryRemote(query);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArrayList<City> result) {
           callback.onResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

}
