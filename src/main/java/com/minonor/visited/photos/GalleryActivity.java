/*
 * Hosts GalleryFragment under a toolbar and lets the signed-in user add photos to the city album
 * named by the "d" extra. Ownership comes from the "uid_key" extra. For another user's gallery the
 * add item is hidden, and the title is extended with profile data from UserProfileRepository.
 * Adding starts at the toolbar item, which opens a system content picker. onActivityResult then
 * uploads the chosen image through PhotoStorage, whose callback addPhoto stores the new id on the
 * city and logs a photo_edit analytics event.
 */
package com.minonor.visited.photos;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.minonor.visited.R;
import com.minonor.visited.users.AppController;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import model.City;
import model.AlbumInfo;

import app.users.PhotoStorage;
import app.users.UserProfileRepository;

public class GalleryActivity extends AppCompatActivity {
    /**
     * Raw city name from the "d" extra. Null means the gallery spans all cities, and the add menu
     * is never inflated.
     */
    private String cityName;
    /**
     * True when no uid extra was given or when it matches the signed-in user. Both the menu and
     * onActivityResult check it.
     */
    private boolean isSelf;

    private FirebaseCrashlytics crashlytics;

    /**
     * Upload callback that receives the new photo id. It builds a City from the stored name and
     * records the id through the app-wide cities repository.
     */
    private void addPhoto(String id) {
        // The add item only exists when a city name is set, so a null here is reported rather than
        // saved.
        if (cityName == null) {
            crashlytics.recordException(new RuntimeException("Null city data!"));
            return;
        }
        City city = new City(cityName);
        AppController.getInstance(this).citiesRepository.addPhoto(city,id);
        Bundle params = new Bundle();
        params.putString("edit_event","add");
        params.putString("origin","gallery");
        FirebaseAnalytics.getInstance(getApplicationContext())
                .logEvent("photo_edit",params);
    }

    /**
     * Combines the two parts with " - ", so city "Paris" and album name "Trips" give the title
     * "Paris - Trips".
     */
    private static void updateTitle(
            ActionBar bar,
            String cityName,
            AlbumInfo info
    ) {
        bar.setTitle(String.format("%s - %s", cityName, info.name));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        crashlytics = FirebaseCrashlytics.getInstance();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            GalleryFragment fragment = new GalleryFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.gallery_fragment_container_view, fragment, null)
                    .commit();
        }

        String userId = getIntent().getStringExtra("uid_key");
        // With no uid extra, the gallery is the signed-in user's own, as GalleryFragment treats it.
        isSelf = userId == null || AppController
                .getInstance(this)
                .loginManager
                .isCurrentUid(userId);
        cityName = getIntent().getStringExtra("d");
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        // Without a city name the title falls back to the generic photos album string.
        String title = cityName != null
                ? new City(cityName).name
                : getString(R.string.photos_album);
        bar.setTitle(title);

        if (!isSelf) {
            UserProfileRepository repository = new UserProfileRepository();
            repository.startListening(userId);
            // The activity is the lifecycle owner, so updates stop once it is destroyed. The city
            // title computed above is the first part of each new title.
            repository.getProfile().observe(this, p -> updateTitle(bar, title, p));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for a single-city gallery. onPrepareOptionsMenu then hides the
        // add item for other users.
        if (cityName != null) getMenuInflater().inflate(R.menu.gallery_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.add_photo) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // 32432 is the request code that onActivityResult matches to recognise the picker's
            // result.
            startActivityForResult(intent, 32432);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.add_photo);
        // findItem returns null when the menu was not inflated (no city name), hence the null
        // check.
        if (item != null) item.setVisible(isSelf);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 32432 && resultCode == RESULT_OK && data != null) {
            // The add item is hidden for other users, so a result arriving while isSelf is false
            // is reported instead of uploaded.
            if (!isSelf) {
                crashlytics.recordException(new RuntimeException("UID isn't self!"));
            } else {
                PhotoStorage storage = new PhotoStorage(this);
                storage.uploadPhoto(data.getData(), this::addPhoto, false);
            }
        }
    }
}
