/*
 * Tests moving an old install's SQLite data into the account. Visited cities are copied when
 * MainActivity starts, and PhotoMigrationService, which that start launches, uploads the photos.
 * Each test writes rows through DatabaseHelper, closes the database, then builds MainActivity and
 * drains the main looper. The first test checks a full migration and that it happens only once.
 * The second checks that a photo whose city is not in the account stops the service with photos
 * still pending.
 */
package com.minonor.visited.users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.firebase.storage.FirebaseStorage;
import com.minonor.visited.MainActivity;
import com.minonor.visited.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.DatabaseHelper;
import model.City;

@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {

    @Test
    public void oldVisitedCitiesAndPhotosMoveIntoTheAccountOnce() {
        Application app = TestApp.reset();
        // An old install's database: two cities visited, a photo of Paris and one whose city is gone.
        SQLiteDatabase old = new DatabaseHelper(app).getWritableDatabase();
        // Marks two rows of the cities table as visited. Only these become account cities.
        old.execSQL("UPDATE cities SET VISITED = 1 WHERE CITY IN (?, ?)", new Object[]{"Paris", "Tokyo"});
        // INSERT ... SELECT copies the Paris row's ID into CITY, so the photo links to Paris
        // whatever id that row has.
        old.execSQL("INSERT INTO PHOTOS (DATA, CITY, TIMESTAMP) SELECT ?, ID, ? FROM cities WHERE CITY = ?",
                new Object[]{new byte[]{1, 2, 3}, "1500000000", "Paris"});
        // -1 is an id that no cities row carries.
        old.execSQL("INSERT INTO PHOTOS (DATA, CITY, TIMESTAMP) VALUES (?, ?, ?)",
                new Object[]{new byte[]{4}, -1, "1500000000"});
        // Closed before the app opens the same database during start-up.
        old.close();

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AppController controller = AppController.getInstance(app);
        CitiesList cities = controller.citiesRepository.getCities();
        City paris = new City("Paris", "FR", "48.8566", "2.3522", 1);
        // Only the two visited rows were copied, each with state 1.
        assertEquals(2, cities.size());
        assertEquals(1, cities.getCity(paris).state);
        assertEquals(1, cities.getCity(new City("Tokyo", "JP", "35.6762", "139.6503", 1)).state);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhotoMigrationService.class.getName(), service.getComponent().getClassName());
        // The service is created from the captured intent, and idling runs its uploads.
        Robolectric.buildService(PhotoMigrationService.class, service).create();
        idle();
        String[] photos = cities.getCity(paris).getPhotos();
        // Only the Paris photo is attached. The orphan photo joins no city, yet nothing is left
        // pending afterwards.
        assertEquals(1, photos.length);
        // Photo ids map to the storage path photos/<id>.jpg. getBytes(1024) reads at most 1024
        // bytes, plenty for the three written.
        assertArrayEquals(new byte[]{1, 2, 3}, FirebaseStorage.getInstance().getReference()
                .child("photos/" + photos[0] + ".jpg").getBytes(1024).getResult());
        assertFalse(PhotoMigrationService.hasPendingPhotos(app));

        // The next user (after sign-out) gets no second copy.
        controller.loginManager.signOut();
        idle();
        // After sign-out the new user has no cities, and no migration service is started again.
        assertEquals(0, controller.citiesRepository.getCities().size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPhotoWhoseCityIsNotInTheAccountStopsTheRunAndWaits() {
        Application app = TestApp.reset();
        SQLiteDatabase old = new DatabaseHelper(app).getWritableDatabase();
        // Only a photo is written. Rome is not marked visited, so the account has no Rome to
        // attach it to.
        old.execSQL("INSERT INTO PHOTOS (DATA, CITY, TIMESTAMP) SELECT ?, ID, ? FROM cities WHERE CITY = ?",
                new Object[]{new byte[]{1}, "1500000000", "Rome"}); // Rome was never visited
        old.close();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        PhotoMigrationService service = Robolectric.buildService(PhotoMigrationService.class,
                shadowOf(app).getNextStartedService()).get();
        service.onCreate(); // tasks run one at a time below, so a run that loops can't hang the test
        // Runs at most 50 main-looper tasks, stopping early once the service has stopped itself.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Unlike the orphan in the first test, this photo stays pending for a later run.
        assertTrue(PhotoMigrationService.hasPendingPhotos(app));
    }

    /**
     * Runs the tasks due on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
