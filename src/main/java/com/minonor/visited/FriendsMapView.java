/*
 * Shows another user's profile and visited-cities map for a uid passed in the launching Intent.
 * onCreate adds a CitiesMapFragment for that uid, then wires LiveData from the profile, cities,
 * visibility and follow repositories to methods that fill the header, counts and buttons. The
 * follow and block buttons read the current status value on click and call the matching follow
 * repository action; the observed status then updates their labels. Users without premium get an
 * interstitial ad loaded in onCreate and shown when they leave with back.
 */
package com.minonor.visited;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.users.CityStats;
import app.users.PhotoStorage;
import app.users.UserProfileRepository;
import app.users.VisibilityChecker;

import app.premium.PremiumStore;

import com.minonor.visited.photos.GalleryActivity;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;
import com.minonor.visited.users.CitiesRepository;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import lookup.CityKeyExtractor;

import model.AlbumInfo;
import model.City;

public class FriendsMapView extends AppCompatActivity {

    CitiesRepository citiesViewModel;
    UserProfileRepository friendViewModel;
    SharedPreferences settings;

    /**
     * Stays null until the load callback delivers an ad; onBackPressed shows it only when set.
     */
    private InterstitialAd interstitialAd;

    private void bindFriend(ActionBar actionBar, PhotoStorage photoStorage, final AlbumInfo friendInfo) {
        actionBar.setTitle(friendInfo.name);
        if (friendInfo.photo != null && !friendInfo.photo.isEmpty()) {
            photoStorage.loadPhoto(findViewById(R.id.friend_pic), friendInfo.photo);
        } else {
            ImageView view = findViewById(R.id.friend_pic);
            view.setImageDrawable(null);
        }

        TextView userView = findViewById(R.id.friend_username);
        if (friendInfo.username != null && !friendInfo.username.isEmpty()) {
            userView.setText(String.format("@%s", friendInfo.username));
        } else {
            userView.setText("");
        }
    }

    /**
     * Runs on each cities update; recomputes city, country and continent totals through CityStats
     * and writes each as count then localized word, e.g. 12 countries shows "12 countries". The
     * continent count needs a CityKeyExtractor built from this context.
     */
    private void updateCounts(CitiesList citiesList) {
        CityKeyExtractor extractor = new CityKeyExtractor(this);
        int numCities = CityStats.countVisited(citiesList);
        int numCountries = CityStats.countVisitedCountries(citiesList);
        int numContinents = CityStats.countVisitedContinents(extractor, citiesList);
        ((TextView) findViewById(R.id.count_countries))
                .setText(String.format("%d %s", numCountries, getResources().getString(R.string.countries)));
        ((TextView) findViewById(R.id.count_cities))
                .setText(String.format("%d %s", numCities, getResources().getString(R.string.cities)));
        ((TextView) findViewById(R.id.count_continents))
                .setText(String.format("%d %s", numContinents, getResources().getString(R.string.continents)));

        // Check if at least one city has more than one photo
        boolean found = false;
        // The gallery entry is shown only if some city has more than one photo. Cities with 1, 1
        // and 2 photos show it; all 1 hide it.
        for (City it : citiesList) {
            if (found || it.getPhotos().length > 1) {
                found = true;
            }
        }
        findViewById(R.id.gallery_open).setVisibility(found ? View.VISIBLE : View.GONE);
    }

    private void openGallery(String uid, View view) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("uid_key", uid);
        startActivity(intent);
    }

    /**
     * Disabled and dimmed to half opacity when VisibilityChecker reports no access; whether the
     * button is visible at all is decided in updateCounts.
     */
    private void updateGalleryButton(Boolean canOpen) {
        findViewById(R.id.gallery_open).setEnabled(canOpen);
        findViewById(R.id.gallery_open).setAlpha(canOpen ? 1.0f : 0.5f);
    }

    /**
     * Status 1 means following and 2 a pending request, matching onFollowClicked; any other value
     * offers follow. followState is unboxed, so it must not be null.
     */
    private void updateFollowButton(final Integer followState) {
        if (followState == 1) {
            ((TextView) findViewById(R.id.button_follow)).setText(R.string.friend_unfollow);
        } else if (followState == 2) {
            ((TextView) findViewById(R.id.button_follow)).setText(R.string.friend_sent);
        } else {
            ((TextView) findViewById(R.id.button_follow)).setText(R.string.friend_follow);
        }
    }

    /**
     * Reads the status snapshot rather than observing, so a click before the status or profile has
     * loaded does nothing. For other statuses the loaded profile's isPublic picks follow or
     * requestFollow.
     */
    private void onFollowClicked(String uid, View view) {
        final AppController controller = AppController.getInstance(this);
        Integer state = controller.followRepository.getFollowingStatus(uid).getValue();
        if (state == null) {
            return;
        }
        if (state == 1 || state == 2) {
            // Already following -> unfollow
            // Already requested -> cancel request
            controller.followRepository.unfollow(uid);
        } else {
            AlbumInfo profile = friendViewModel.getProfile().getValue();
            if (profile == null) {
                return;
            }
            // Follow public profile, request to follow private
            if (profile.isPublic) {
                controller.followRepository.follow(uid);
            } else {
                controller.followRepository.requestFollow(uid);
            }
        }
    }

    /**
     * The block button appears only for follower status 3 or 4: 3 labels it block and 4 accept;
     * other statuses hide it and leave the text unchanged.
     */
    private void updateBlockButton(final Integer blockState) {
        findViewById(R.id.button_block).setVisibility(blockState == 3 || blockState == 4 ? View.VISIBLE : View.GONE);
        if (blockState == 3) {
            ((TextView) findViewById(R.id.button_block)).setText(R.string.friend_block);
        } else if (blockState == 4) {
            ((TextView) findViewById(R.id.button_block)).setText(R.string.friend_accept);
        }
    }

    /**
     * Like onFollowClicked, uses the current follower status value: 3 removes this user as a
     * follower, 4 accepts their request, and null or any other status does nothing.
     */
    private void onBlockClicked(String uid, View view) {
        final AppController controller = AppController.getInstance(this);
        Integer state = controller.followRepository.getFollowerStatus(uid).getValue();
        if (state == null) {
            return;
        }
        if (state == 3) {
            controller.followRepository.removeFollower(uid);
        } else if (state == 4) {
            controller.followRepository.acceptRequest(uid);
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only when one has loaded and premium is false; back navigation goes
        // ahead either way.
        if (interstitialAd != null) {
            if (!PremiumStore.getInstance(this).getPremiumLiveData().getValue()) {
                interstitialAd.show(this);
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_map_view);
        settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // The extra key must match the one FriendSearchFragment puts into the Intent.
        // Retrieving UID of friend
        final String uid = getIntent().getStringExtra("com.minonor.visitedapp.UID");
        // The map fragment is added before the uid check and gets the uid under "uid_key" in its
        // arguments.
        Fragment citiesMapFragment = new CitiesMapFragment();
        Bundle args = new Bundle();
        args.putString("uid_key", uid);
        citiesMapFragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .add(R.id.map, citiesMapFragment, null)
                .commit();

        Toolbar myToolbar = findViewById(R.id.f_toolbar);
        setSupportActionBar(myToolbar);
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar set just above, so actionBar is usable here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Without a uid nothing can be loaded, so the missing extra is recorded in Crashlytics, a
        // toast is shown and the activity finishes; the return stops the repository wiring below
        // from running with a null uid.
        if (uid == null) {
            // No UID passed, report it
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("No UID passed to FriendsMapView!");
            crashlytics.recordException(new IllegalArgumentException());
            Toast.makeText(this, getText(R.string.error_try_again), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final PhotoStorage photoStorage = new PhotoStorage(this);
        citiesViewModel = new CitiesRepository(this);
        friendViewModel = new UserProfileRepository();

        // startListening and loadForUser begin loading for this uid; observers bound to this
        // activity's lifecycle then pass each new value to bindFriend and updateCounts.
        friendViewModel.startListening(uid);
        friendViewModel.getProfile().observe(this, (friendInfo) ->
                bindFriend(actionBar, photoStorage, friendInfo));
        citiesViewModel.loadForUser(uid);
        citiesViewModel.getCitiesLiveData().observe(this, this::updateCounts);

        findViewById(R.id.gallery_open).setOnClickListener(view -> {
            openGallery(uid, view);
        });

        // Gallery access for this uid comes from VisibilityChecker and only enables or dims the
        // gallery button.
        new VisibilityChecker().observeAccess(this, uid).observe(this, (Boolean canOpen) -> {
            updateGalleryButton(canOpen);
        });

        AppController controller = AppController.getInstance(this);
        // The follow and follower statuses drive the button labels; the click handlers fetch the
        // status again from getFollowingStatus and getFollowerStatus and act on its current value.
        controller.followRepository.getFollowingStatus(uid).observe(this, followState -> updateFollowButton(followState));
        findViewById(R.id.button_follow).setOnClickListener(view -> {
            onFollowClicked(uid, view);
        });
        controller.followRepository.getFollowerStatus(uid).observe(this, state -> updateBlockButton(state));
        findViewById(R.id.button_block).setOnClickListener(view -> {
            onBlockClicked(uid, view);
        });

        // The ad is requested only when premium is false at creation; only onAdLoaded assigns
        // interstitialAd, so after a failed load nothing is shown on back.
        if (!PremiumStore.getInstance(this).getPremiumLiveData().getValue()) {
            InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            super.onAdLoaded(ad);
                            interstitialAd = ad;
                        }
                    });
        }
    }
}
