/*
 * Builds one shared controller that owns the cities, profile, follow and suggestion repositories
 * and a LoginManager, and starts or stops them as the login changes. The constructor observes the
 * login uid. An empty uid clears the cities and stops the listeners. A real uid loads that user's
 * data, runs the one-time legacy migration, starts the photo service when photos are pending, and
 * fetches the messaging and provider tokens. Cities read at an account conflict wait in
 * pendingCities and are merged once linking finishes. getLoginState combines the login state with
 * the loaded profile for the views.
 */
package com.minonor.visited.users;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

import app.users.FollowRepository;
import app.users.SuggestedUsersRepository;
import app.users.UserProfileRepository;

import model.AlbumInfo;

/**
 * Controller for building (singleton pattern) and integrating sign in, cities data, social graph
 * and sync.
 */
public class AppController {
    /**
     * Built on the first getInstance call and reused for every later call.
     */
    private static AppController instance;

    public CitiesRepository citiesRepository;
    public UserProfileRepository profileRepository;
    public FollowRepository followRepository;

    public static final Integer STATE_ANONYMOUS = 0;
    public static final Integer STATE_SIGNED_IN = 1;
    public static final Integer STATE_LINKED = 2;


    public SuggestedUsersRepository suggestedUsersRepository;
    public LoginManager loginManager;
    /**
     * Cities captured by onConflict before the account switch; onLinked hands them to mergeCities,
     * which itself holds them until the new user's list has loaded.
     */
    private CitiesList pendingCities;
    private final FirebaseCrashlytics crashlytics;
    private final FirebaseAnalytics analytics;


    /**
     * The application context is stored instead of the caller's, so holding the singleton does not
     * keep an activity alive.
     */
    public static AppController getInstance(Context context) {
        if (instance == null) {
            instance = new AppController(context.getApplicationContext());
        }
        return instance;
    }

    private AppController(Context app) {
        crashlytics = FirebaseCrashlytics.getInstance();
        analytics = FirebaseAnalytics.getInstance(app);

        citiesRepository = new CitiesRepository(app);
        profileRepository = new UserProfileRepository();
        followRepository = new FollowRepository(app);
        suggestedUsersRepository = new SuggestedUsersRepository();

        // onConflict runs before the sign-in to the existing account, so getCities still returns
        // the anonymous user's list; onLinked then merges that list into the list loaded for the
        // new uid.
        loginManager = new LoginManager(app, new LoginManager.SessionCallbacks() {
            @Override public void onConflict() { pendingCities = citiesRepository.getCities(); }

            @Override public void onLinked() { citiesRepository.mergeCities(pendingCities); }
        });

        // These observers have no lifecycle owner, so they stay registered for as long as the
        // controller exists.
        loginManager.getUid().observeForever((uid) -> onLoginState(app, uid));

        profileRepository.getProfile().observeForever(this::onProfileChanged);
    }
    /**
     * Returns STATE_LINKED only when the login state is linked and the profile uid equals the
     * current uid. For example, login state 2 with a profile still holding the previous user's uid
     * gives STATE_SIGNED_IN. A null or anonymous login state gives STATE_ANONYMOUS without reading
     * the profile.
     */
    private Integer resolveState(Integer loginState, AlbumInfo albumInfo) {
        if (loginState == null || loginState.equals(LoginManager.STATE_ANONYMOUS)) {
            return STATE_ANONYMOUS;
        }
        if (loginState.equals(LoginManager.STATE_LINKED)
        && albumInfo.uid != null
        && albumInfo.uid.equals(loginManager.getUid().getValue())
        ) {
            return STATE_LINKED;
        } else {
            // profile not yet loaded, or its uid doesn't match the state
            return STATE_SIGNED_IN;
        }
    }

    /**
     * Recomputed on every profile change with loginState fixed for this mapping; getLoginState
     * swaps in a new mapping when the login state changes.
     */
    private LiveData<Integer> mapState(Integer loginState) {
        return Transformations.map(profileRepository.getProfile(),
                (albumInfo) -> resolveState(loginState, albumInfo));
    }

    /**
     * Failures are only recorded, and a token is stored on the profile only while the login state
     * is linked, so anonymous users never write one.
     */
    private void onTokenFetched(Task<String> task) {
        if (!task.isSuccessful()) {
            if (task.getException() != null) {
                crashlytics.recordException(task.getException());
            }
        } else if (Objects.equals(loginManager.getState().getValue(), LoginManager.STATE_LINKED)) {
            profileRepository.setFcmToken(task.getResult());
        }
    }

    private void saveToken(String token) {
        profileRepository.setSuggestedName(token);
    }

    /**
     * uid is "" before sign-in and "NETWORK_ERROR" after an offline anonymous sign-in; that second
     * value matches neither branch, so nothing is loaded or cleared for it.
     */
    private void onLoginState(Context app, String uid) {
        if (uid.isEmpty()) { // not yet logged in
            citiesRepository.clearCities();
            profileRepository.stopListening();
            followRepository.stopListening();

        } else if (!uid.equals("NETWORK_ERROR")) {

            // successful login, load all the data
            citiesRepository.loadForUser(uid);
            profileRepository.startListening(uid);
            followRepository.startListening(uid);

            // if migration needed, do it
            if (LegacyMigration.isMigrationNeeded(app)) {
                // The merge runs right after loadForUser, so CitiesRepository holds the legacy
                // list as pending until the query completes; markMigrated is called once the merge
                // is queued, not once it is written.
                analytics.logEvent("db_migration", null);
                citiesRepository.mergeCities(LegacyMigration.loadLegacyCities(app));
                LegacyMigration.markMigrated(app);
            }

            // if there are unfinished photo migrations, start the service
            if (PhotoMigrationService.hasPendingPhotos(app)) {
                ContextCompat.startForegroundService(app, new Intent(app, PhotoMigrationService.class));
            }

            // load the current app token
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onTokenFetched);

            // Each signed-in provider hands a token to saveToken, which stores it as the profile's
            // suggested name; the Google provider hands over the account display name.
            loginManager.requestTokens(this::saveToken);
        }
    }

    /**
     * Suggestions load only for a linked user whose profile has a uid, using whatever following
     * list is loaded at that moment.
     */
    private void onProfileChanged(AlbumInfo newInfo) {
        Integer state = loginManager.state.getValue();
        if (state != null
        && state.equals(LoginManager.STATE_LINKED)
        && newInfo != null
        && newInfo.uid != null) {
            suggestedUsersRepository.loadSuggestions(newInfo, followRepository.getFollowing().getValue());
        }
    }

    /** The login state LiveData exposed to the views, combining the sign in state with the loaded
     * user profile.
     * */
    public LiveData<Integer> getLoginState() {
       // switchMap drops the previous profile mapping when the login state changes, so the output
       // pairs the latest login state with the latest profile.
       return Transformations.switchMap(loginManager.getState(), this::mapState);
    }
}
