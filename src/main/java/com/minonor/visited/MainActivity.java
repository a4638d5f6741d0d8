/*
 * Main screen activity that links a bottom navigation bar to a NavController and builds a side
 * drawer whose entries depend on remote config, preferences and premium state. It keeps the drawer
 * counters and a country pie chart in step with the user's cities. onCreate registers LiveData
 * observers for the login uid, the login state and the city list. Uid changes show a progress
 * dialog or a retry dialog, and city changes and onResume both call refreshUI, which recomputes
 * the countryCount, cityCount and continentCount fields. The toolbar share action reads those
 * fields: on the map tab it asks for storage permission and renders visited cities to a PNG in a
 * background task, falling back to text-only sharing if permission is denied, while other tabs
 * share text built from CityStats.
 */
package com.minonor.visited;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.minonor.visited.settings.SettingsActivity;
import com.minonor.visited.ui.PieChart;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.AuthenticationActivity;
import com.minonor.visited.users.CitiesList;
import com.minonor.visited.users.LoginManager;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.users.CityStats;

import app.ui.IconItem;
import app.ui.IconItemAdapter;
import app.ui.MapRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lookup.CityKeyExtractor;
import lookup.CountryNameResolver;

import com.google.android.gms.ads.MobileAds;

import model.City;
import model.CityFlags;

import app.premium.PremiumHelper;
import app.premium.PremiumStore;

/**
 * Hosts the map, gallery, stats, trivia and friends tabs under one bottom navigation bar, plus a
 * side drawer and the visited-places summary. Counters below are recomputed by refreshUI and
 * reused by both share paths.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shared by showProgress and ShareStatsTask, each of which assigns a new dialog here; it is
     * dismissed by onLoadingStatusChanged, by the share task's onPostExecute, or by onDestroy.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;

    //Number of countries in your country stats
    int countryCount;

    //Number of cities in your city stats
    int cityCount;

    //Number of continents in your continents stats
    int continentCount;

    /**
     * Drawer list indexes of each entry, filled by setupDrawer and matched by
     * onDrawerItemSelected; -1 marks an entry that is not in the list, which no click position can
     * equal.
     */
    int profileItemPosition = -1;
    int feedbackItemPosition = -1;

    int settingsItemPosition = -1;
    int privacyItemPosition = -1;
    int premiumItemPosition = -1;

    PremiumHelper premiumHelper;
    PremiumStore premiumManager;

    /**
     * Singleton giving access to the login manager and the city repository observed in onCreate.
     */
    AppController userSession;
    SharedPreferences prefs;

    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;

    NavController navController;
    /**
     * Request code passed to requestPermissions for storage and matched in
     * onRequestPermissionsResult.
     */
    final int permissionRequestCode = 2;

    /**
     * Rebuilds the drawer from scratch, so it is called from both onCreate and onResume to pick up
     * remote config and premium changes. Each position is recorded as items.size() - 1 right after
     * its add. For example, with settings off and social on the indexes are profile 0, feedback 1,
     * premium 2, privacy 3; with both on they are settings 0, profile 1, feedback 2, premium 3,
     * privacy 4.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer_list);

        ArrayList<IconItem> items = new ArrayList<>();
        // Only these two entries are optional, so they are reset before the rebuild; otherwise an
        // old index could still match a click after its entry is gone.
        settingsItemPosition = -1;
        profileItemPosition = -1;

        if (FirebaseRemoteConfig.getInstance().getBoolean("settings_enabled")) {
            items.add(new IconItem(R.drawable.baseline_settings_black_24,
                    getResources().getString(R.string.drawer_settings)));
            settingsItemPosition = items.size() - 1;
        }

        // The local force_social preference turns the profile entry on even when remote config has
        // social off; onResume uses the same condition for the friends tab.
        if (prefs.getBoolean("force_social", false) || FirebaseRemoteConfig.getInstance().getBoolean("social_enabled")) {
            items.add(new IconItem(R.drawable.ic_outline_account_circle_24,
                    getResources().getString(R.string.edit_profile)));
            profileItemPosition = items.size() - 1;
        }

        items.add(new IconItem(R.drawable.ic_lightbulb_outline_black_24dp,
                getResources().getString(R.string.drawer_feedback)));
        feedbackItemPosition = items.size() - 1;

        // getValue() is unboxed directly here, so getPremiumLiveData() must already hold a value
        // when the drawer is built; a null would throw.
        if (premiumManager.getPremiumLiveData().getValue()) {
            items.add(new IconItem(R.drawable.ic_grade_black_24dp,
                    getResources().getString(R.string.drawer_premium)));
        } else {
            items.add(new IconItem(R.drawable.ic_grade_black_24dp,
                    getResources().getString(R.string.drawer_ads)));
        }
        // One position serves both labels; onDrawerItemSelected re-reads the premium value to
        // decide what a click does.
        premiumItemPosition = items.size() - 1;

        items.add(new IconItem(R.drawable.ic_comment_black_24dp,
                getResources().getString(R.string.drawer_privacy)));
        privacyItemPosition = items.size() - 1;



        drawerList.setAdapter(new IconItemAdapter(getApplicationContext(), items));
        drawerList.setOnItemClickListener((parent, view, position, id) -> onDrawerItemClick(parent, view, position, id));
    }
    /**
     * Registers bundled defaults so getBoolean returns them before any fetch completes, then
     * fetches and activates remote values asynchronously; later reads in setupDrawer and onResume
     * see the activated values.
     */
    private void setupRemoteConfig() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, this::onRemoteConfigFetched);
    }

    private void onDrawerItemClick(AdapterView<?> parent, View view, int position, long id) {
        onDrawerItemSelected(position);
    }

    /**
     * Only logs the outcome to Crashlytics; a failed fetch leaves the defaults or previously
     * activated values in effect.
     */
    private void onRemoteConfigFetched(Task<Boolean> task) {
        if (task.isSuccessful()) {
            Boolean updated = task.getResult();
            crashlytics.log("Fetch and activate succeeded. Updated values: " + updated);
        } else {
            crashlytics.log("Fetch failed.");
            crashlytics.recordException(task.getException());
        }
    }

    /**
     * Observer of the login uid. An empty string means loading is still in progress and shows the
     * progress dialog, and the value NETWORK_ERROR shows the retry dialog. Any other value is
     * taken as a real uid and dismisses the dialog.
     */
    private void onLoadingStatusChanged(String newValue) {
        if (newValue.isEmpty()) {
            showProgress();
        } else if (newValue.equals("NETWORK_ERROR")) {
            showNetworkError();
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    private void updateLoginButton(Integer state) {
        Button login = findViewById(R.id.drawer_login_button);
        login.setText(getString(state.equals(LoginManager.STATE_LINKED) ? R.string.sign_out : R.string.sign_in));
    }

    // Deletes the cached map data files once, remembered by a preference flag
    void clearLegacyCaches() {
        // Runs on every launch but deletes only once. The marker key is written after the
        // deletions, so if anything throws first, the catch swallows it and the next launch tries
        // again. File.delete just returns false for a missing file, so absent files do not stop
        // the flag from being set.
        try {
            SharedPreferences appState = getSharedPreferences("google_bug_154855417", MODE_PRIVATE);
            if (!appState.contains("fixed")) {
                File fileToDeleteZoom = new File(getFilesDir(), "ZoomTables.data");
                File fileToDeleteParams = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File fileToDeleteUpdates = new File(getFilesDir(),
                        "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());

                fileToDeleteZoom.delete();
                fileToDeleteParams.delete();
                fileToDeleteUpdates.delete();
                appState.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs gallery_open whenever navigation reaches the gallery tab, whatever triggered it; the
     * origin is always map.
     */
    private void onDestinationChanged(NavController navController, NavDestination navDestination, Bundle bundle) {
        if (navDestination.getId() == R.id.nav_gallery) {
            Bundle params = new Bundle();
            params.putString("origin", "map");
            analytics.logEvent("gallery_open", params);
        }
    }

    /**
     * Toggles sign-in: a linked account is signed out, an anonymous one opens
     * AuthenticationActivity, and a state not yet known (null) does nothing. The button label is
     * updated by the state observer, not here.
     */
    private void onLoginClick(View view) {
        Integer state = userSession.loginManager.getState().getValue();
        if (state == null) {
            return;
        }

        if (state.equals(LoginManager.STATE_LINKED)) {
            userSession.loginManager.signOut();
        } else if (state.equals(LoginManager.STATE_ANONYMOUS)) {
            startActivity(new Intent(this, AuthenticationActivity.class));
        }
    }

    /**
     * The delivered list is not used directly; refreshUI re-reads it from the repository.
     */
    private void onCitiesChanged(CitiesList cities) {
        crashlytics.log("Calling refreshUI: cities observer was updated.");
        refreshUI();
    }

    /**
     * Retry from the network error dialog shows the progress dialog again and re-runs the auth
     * check, whose uid result comes back through onLoadingStatusChanged.
     */
    private void onRetryClick(DialogInterface dialog, int id) {
        showProgress();
        userSession.loginManager.checkAuthState();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer instead of leaving the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clearLegacyCaches();

        MobileAds.initialize(getApplicationContext());

        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();

        setupRemoteConfig();
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        premiumManager = PremiumStore.getInstance(this);

        userSession = AppController.getInstance(this);
        // These observers are attached before setContentView. LiveData delivers values only once
        // the activity is at least started, so the views the handlers look up exist by then.
        userSession.loginManager.getUid().observe(this, this::onLoadingStatusChanged);
        userSession.loginManager.getState().observe(this, this::updateLoginButton);

        premiumHelper = PremiumHelper.getInstance(this);

        setContentView(R.layout.activity_main);

        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();

        BottomNavigationView navView = findViewById(R.id.bottom_navigation);

        // Tabs are added in code; their ids must match destination ids in the navigation graph for
        // setupWithNavController to switch fragments.
        Menu main = navView.getMenu();
        main.add(Menu.NONE, R.id.nav_map, Menu.NONE, R.string.map).setIcon(R.drawable.ic_room_white_24dp);
        main.add(Menu.NONE, R.id.nav_gallery, Menu.NONE, R.string.photos).setIcon(R.drawable.ic_insert_photo_white_24dp);
        main.add(Menu.NONE, R.id.nav_stats, Menu.NONE, R.string.stats).setIcon(R.drawable.ic_assessment_white_24dp);
        main.add(Menu.NONE, R.id.nav_game, Menu.NONE, R.string.trivia).setIcon(R.drawable.ic_gamepad_variant_white_24dp);
        main.add(Menu.NONE, R.id.nav_friends, Menu.NONE, R.string.friends).setIcon(R.drawable.ic_baseline_group_24);

        NavigationUI.setupWithNavController(navView, navController);
        navController.addOnDestinationChangedListener(this::onDestinationChanged);

        // Must come after setContentView because it looks up the drawer views, and after
        // premiumManager is set because it reads the premium value.
        setupDrawer();

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,
                R.string.drawer_open,  /* "open drawer" */
                R.string.drawer_close  /* "close drawer" */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer is opened */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_dehaze_white_36dp);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        findViewById(R.id.drawer_login_button).setOnClickListener(this::onLoginClick);

        // first_time defaults to true, so WelcomeActivity opens only on the first launch; the flag
        // is then cleared with commit, which writes synchronously.
        if (prefs.getBoolean("first_time", true)) {
            startActivity(new Intent(this, WelcomeActivity.class));
        }

        prefs.edit().putBoolean("first_time", false).commit();

        setTheme(R.style.AppTheme);

        // Registered last so refreshUI finds the pie chart and drawer text views already
        // inflated.
        userSession.citiesRepository.getCitiesLiveData().observe(this, this::onCitiesChanged);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stats_toolbar, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog still showing so it does not outlive its window.
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Only the map tab shares an image, which needs storage permission; other tabs share text
        // only.
        if (id == R.id.action_share_stats) {
            if (navController.getCurrentDestination().getId() == R.id.nav_map) {
                requestStoragePermissionAndShare();
            } else {
                shareStats();
            }

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @SuppressLint("StaticFieldLeak")
    private class ShareStatsTask extends AsyncTask<CitiesList, Object, Void> {
        /**
         * MediaStore entry created in onPreExecute and attached as EXTRA_STREAM.
         */
        Uri imageUri;
        /**
         * Opened on the main thread in onPreExecute and closed by the try-with-resources in
         * doInBackground.
         */
        OutputStream outputStream = null;


        @Override
        protected final Void doInBackground(CitiesList... params) {
            // Keeps only visited cities, sorted by ascending state.
            ArrayList<City> sorted = new ArrayList<>();

            //keep the visited places and sort them by state
            for (City city : params[0]) {
                if (CityFlags.isVisited(city.state)) {
                    sorted.add(city);
                }
            }
            // Ascending state order, e.g. states 3, 1, 2 become 1, 2, 3; this ordered list is what
            // drawCities receives.
            Collections.sort(sorted, (p1, p2) -> Integer.compare(p1.state, p2.state));


            // Writes to the stream opened in onPreExecute, and closes it; nothing is written if
            // opening failed. PNG ignores the quality value of 85.
            try (OutputStream out = outputStream) {
                if (out != null) MapRenderer.drawCities(getApplicationContext(), sorted).compress(Bitmap.CompressFormat.PNG, 85, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            progressDialog.dismiss();

            // The text uses the activity counters, so it reflects the last refreshUI run rather
            // than the list just drawn.
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("image/text");
            emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format("%s %d %s %d %s %d %s",
                            getResources().getString(R.string.stat_share_1),
                            countryCount,
                            getResources().getString(R.string.stat_share_2),
                            cityCount,
                            getResources().getString(R.string.stat_share_3),
                            continentCount,
                            getResources().getString(R.string.stat_share_4)));

            Intent chooser = Intent.createChooser(emailIntent, getResources().getText(R.string.send_to));
            // Needed because the chooser is started from the application context, which has no
            // task of its own.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(chooser);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MainActivity.this,
                    getResources().getString(R.string.share_progress_title),
                    getResources().getString(R.string.share_progress_desc),
                    true);

            ContentValues values = new ContentValues(1);
            values.put(Media.MIME_TYPE, "image/png");

            imageUri = getApplicationContext().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);

            try {
                outputStream = getApplicationContext().getContentResolver().openOutputStream(imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Logged when the task starts, before the image is written.
            Bundle params = new Bundle();
            params.putString("origin", "map");
            analytics.logEvent("map_share", params);

            super.onPreExecute();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Only the storage request is handled; grantResults[0] belongs to the single permission
        // requested.
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, share the map image
                    new ShareStatsTask().execute(userSession.citiesRepository.getCities());

                } else {
                    // On denial or cancellation the same counters are shared as text only, and the
                    // event is still logged as a map share.
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            String.format("%s %d %s %d %s %d %s",
                                    getResources().getString(R.string.stat_share_1),
                                    countryCount,
                                    getResources().getString(R.string.stat_share_2),
                                    cityCount,
                                    getResources().getString(R.string.stat_share_3),
                                    continentCount,
                                    getResources().getString(R.string.stat_share_4)));
                    startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.send_to)));

                    Bundle params = new Bundle();
                    params.putString("origin", "map");
                    analytics.logEvent("map_share", params);
                }
                return;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        crashlytics.log("Calling refreshUI: MainActivity was resumed.");
        refreshUI();

        // Drawer entries and tab visibility are re-evaluated on each resume, so remote values
        // activated after onCreate, a force_social change or a premium change apply when the user
        // returns.
        setupDrawer();



        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        Menu menu = navView.getMenu();

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Friends uses the same condition as the profile drawer entry; trivia depends only on
        // games_enabled.
        menu.findItem(R.id.nav_friends).setVisible(firebaseRemoteConfig.getBoolean("social_enabled") ||
                prefs.getBoolean("force_social", false));
        menu.findItem(R.id.nav_game).setVisible(firebaseRemoteConfig.getBoolean("games_enabled"));
    }

    /**
     * Recomputes the three counters and the drawer views from the current city list. Only visited
     * cities count, and a visited city with an empty country code adds to cityCount but not to
     * countries or continents. Example: visited cities with codes A, A and empty give cityCount 3,
     * countryCount 1 and one continent.
     */
    void refreshUI() {
        //If not logged in, skip calculating the stats
        String uid = userSession.loginManager.getUid().getValue();

        // An empty uid is the loading state from onLoadingStatusChanged; the counters keep their
        // previous values.
        if (uid.isEmpty()) {
            Log.d("CitiesMap", "Skipping refreshUI() because UID is null.");
            return;
        }

        CitiesList cities = userSession.citiesRepository.getCities();
        // The cities observer calls refreshUI again once the repository delivers a list.
        if (cities == null) {
            Log.d("CitiesMap", "refreshUI(): cities is null.");
            return;
        }

        Set<String> countriesSet = new HashSet<>();
        Set<String> continentSet = new HashSet<>();

        CityKeyExtractor continentExtractor = new CityKeyExtractor(this);

        // Only cityCount is reset here; the other two counters are replaced by set sizes below.
        cityCount = 0;

        for (City city : cities) {
            if (CityFlags.isVisited(city.state)) {
                cityCount += 1;

                if (!city.countryCode.isEmpty()) {
                    // Sets deduplicate, so many cities in one country or continent count once.
                    countriesSet.add(city.countryCode);

                    String continent = continentExtractor.getContinent(city);
                    continentSet.add(continent);
                }
            }
        }

        countryCount = countriesSet.size();

        CountryNameResolver countryNameResolver = new CountryNameResolver(this);
        int totalCount = countryNameResolver.getCountryCount();

        // The float cast avoids integer division: 10 visited of 200 countries gives 0.05, so the
        // pie gets {0.95, 0.05} with the visited slice in the accent color.
        float percentage = countryCount / (float) totalCount;

        PieChart simplePieChart = findViewById(R.id.piepaises);
        float[] porcentajes = new float[]{1 - percentage, percentage};
        simplePieChart.setData(porcentajes,
                new int[]{ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark),
                        ContextCompat.getColor(getApplicationContext(), R.color.colorAccent)});

        continentCount = continentSet.size();

        ((TextView) findViewById(R.id.drawer_countries)).setText(String.format("%d %s", countryCount, getResources().getString(R.string.countries)));
        ((TextView) findViewById(R.id.drawer_cities)).setText(String.format("%d %s", cityCount, getResources().getString(R.string.cities)));
        ((TextView) findViewById(R.id.drawer_continents)).setText(String.format("%d %s", continentCount, getResources().getString(R.string.continents)));
    }

    /**
     * Maps a clicked position back to an action by comparing it with the indexes setupDrawer
     * stored; optional entries left at -1 never match.
     */
    void onDrawerItemSelected(int pos) {
        if (pos == settingsItemPosition) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (pos == profileItemPosition) {
            // Same login branching as onLoginClick: linked users edit their profile, anonymous
            // users go to sign-in, and an unknown state does nothing.
            Integer state = userSession.loginManager.getState().getValue();
            if (state == null) {
                return;
            }

            if (state.equals(LoginManager.STATE_LINKED)) {
                startActivity(new Intent(this, UserEditActivity.class));
            } else if (state.equals(LoginManager.STATE_ANONYMOUS)) {
                startActivity(new Intent(this, AuthenticationActivity.class));
            }
        } else if (pos == feedbackItemPosition) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://docs.google.com/forms/d/FEEDBACK_FORM_ID/viewform"));
            startActivity(intent);
        } else if (pos == premiumItemPosition) {
            // When already premium the entry only shows the premium label and a click does
            // nothing; otherwise the click is logged and the purchase flow starts.
            if (premiumManager.getPremiumLiveData().getValue()) {
                return;
            } else {
                Bundle params = new Bundle();
                params.putString("origin", "drawer");
                analytics.logEvent("premium_click", params);

                premiumHelper.purchasePremium(this);
            }
        } else if (pos == privacyItemPosition) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app.example/privacy.html"));
            startActivity(intent);
        }
    }

    /**
     * If storage permission is missing it is requested and sharing continues in
     * onRequestPermissionsResult; if already granted the image task starts at once.
     */
    public void requestStoragePermissionAndShare() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
        } else {
            new ShareStatsTask().execute(userSession.citiesRepository.getCities());
        }
    }

    /**
     * Counts through CityStats on the current cities, independent of the fields refreshUI sets.
     * Analytics origin is "stats".
     */
    public void shareStats() {
        CitiesList cities = AppController.getInstance(this).citiesRepository.getCities();
        CityKeyExtractor continentExtractor = new CityKeyExtractor(this);

        int cityC = CityStats.countVisited(cities);
        int countryC = CityStats.countVisitedCountries(cities);
        int continentC = CityStats.countVisitedContinents(continentExtractor, cities);

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s %d %s %d %s %d %s",
                        getResources().getString(R.string.stat_share_1),
                        countryC,
                        getResources().getString(R.string.stat_share_2),
                        cityC,
                        getResources().getString(R.string.stat_share_3),
                        continentC,
                        getResources().getString(R.string.stat_share_4)));
        startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.send_to)));

        Bundle params = new Bundle();
        params.putString("origin", "stats");
        analytics.logEvent("map_share", params);
    }

    void showProgress() {
        progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.preparing_map),
                "",
                true);
    }

    /**
     * Not cancelable, so the dialog can only be left through retry.
     */
    void showNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.preparing_map_error))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.retry), (dialog, id) -> onRetryClick(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
