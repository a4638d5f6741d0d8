package com.minonor.visited.users;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.minonor.visited.R;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import app.ui.DatabaseHelper;

import java.util.UUID;

import model.City;

/**
 * Foreground service that moves photos from the legacy SQLite PHOTOS table to Firebase Storage one
 * at a time. onCreate shows the notification, opens the database and fetches the first row whose
 * TIMESTAMP is not "migrated". uploadNextPhoto uploads that row's blob under a random name. On
 * success migratePhoto registers the photo with the row's city, marks the row migrated and fetches
 * the next row, which chains the asynchronous uploads until none remain. An upload failure or a
 * CityNotFoundException ends the run through finishMigration, and the unmarked row is picked up
 * again on a later start.
 */
public class PhotoMigrationService extends Service {

    /**
     * Opened in onCreate and shared by every step of the chain, until finishMigration closes it.
     */
    SQLiteDatabase database;


    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "background_sync" must match the one given to the notification
            // builder in onCreate.
            CharSequence name = getString(R.string.sync_channel_name);
            String description = getString(R.string.sync_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("background_sync", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    private Cursor getNextPhoto() {
        Log.d("LegacyPhotoMigration", "Executing query.");
        // TIMESTAMP doubles as the migrated marker. Under SQL's != a NULL TIMESTAMP yields NULL,
        // so such rows are never selected.
        Cursor cursor = database.rawQuery(
                "SELECT ID, DATA, CITY FROM PHOTOS WHERE PHOTOS.TIMESTAMP != ? LIMIT 1", new String[]{"migrated"}
        );

        // Returns the cursor already on its row, which the caller must close; with no rows it
        // closes the cursor itself and returns null.
        if (cursor.moveToNext()) {
            return cursor;
        }

        cursor.close();
        return null;
    }

    public static boolean hasPendingPhotos(Context context) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase localDatabase = helper.getReadableDatabase();
        Cursor cursor = localDatabase.rawQuery(
                "SELECT ID, DATA, CITY FROM PHOTOS WHERE PHOTOS.TIMESTAMP != ? LIMIT 1", new String[]{"migrated"}
        );
        // True only when at least one unmigrated row exists; the helper opens its own database, so
        // this can run while the service is stopped.
        boolean pending = cursor != null && cursor.moveToNext();
        cursor.close();
        localDatabase.close();
        return pending;
    }
    
    private void onUploadFailed(Exception exception) {
        // Ends the whole run, leaving the current row unmarked.
        finishMigration();
    }

    private void migratePhoto(String cityId, String photoName, String photoId, UploadTask.TaskSnapshot result) {
        Cursor cursorCities = null;
        try {
            Log.d("LegacyPhotoMigration", "Adding to Firestore db.");
            cursorCities = database.rawQuery(
                    "SELECT CITY, COUNTRY, LAT, LONG FROM cities WHERE ID = ?",
                    new String[] { cityId }
            );

            // The row is marked migrated whether or not the city row was found; only a
            // CityNotFoundException leaves it unmarked.
            if (cursorCities.moveToNext()) {
                // The -1 state is passed as given.
                City city = new City(
                        cursorCities.getString(cursorCities.getColumnIndex("CITY")),
                        cursorCities.getString(cursorCities.getColumnIndex("COUNTRY")),
                        cursorCities.getString(cursorCities.getColumnIndex("LAT")),
                        cursorCities.getString(cursorCities.getColumnIndex("LONG")),
                        -1
                );

                // The catch below handles the CitiesList.CityNotFoundException thrown from this
                // block.
                AppController.getInstance(getApplicationContext()).citiesRepository.addPhoto(
                        city, photoName
                );


                Log.d("LegacyPhotoMigration", "Marking as migrated in legacy db.");
            } else {
                Log.d("LegacyPhotoMigration", "City was not found after migration!.");
            }

            cursorCities.close();
            // Mark photo as migrated in legacy db
            ContentValues values = new ContentValues();
            values.put("TIMESTAMP", "migrated");
            // SQLite matches table names without regard to case, so "photos" names the same table
            // as PHOTOS.
            database.update("photos", values, "ID = ?", new String[] { photoId });

            Log.d("LegacyPhotoMigration", "Photo was migrated successfully.");
        } catch (CitiesList.CityNotFoundException exception) {
            exception.printStackTrace();
            // The city is not in the account (or not loaded yet): the photo stays unmarked and the
            // run stops, as on an upload failure, so it is retried on a later start.
            cursorCities.close();
            finishMigration();
            return;
        }

        // The next upload starts only after this row's database work is done, so photos go up
        // strictly one after another.
        Cursor nextCursor = getNextPhoto();
        uploadNextPhoto(nextCursor);
    }

    void uploadNextPhoto(Cursor cursor) {
        if (cursor == null) {
            Log.d("LegacyPhotoMigration", "No more photos to migrate.");
            finishMigration();
            return;
        }
        // Photos are stored as photos/<uuid>.jpg.
        StorageReference storage = FirebaseStorage.getInstance().getReference().child("photos");
        Log.d("LegacyPhotoMigration", "Obtaining photo from legacy db.");
        String photoId, cityId;
        byte[] data = cursor.getBlob(cursor.getColumnIndex("DATA"));
        photoId = cursor.getString(cursor.getColumnIndex("ID"));
        cityId = cursor.getString(cursor.getColumnIndex("CITY"));
        // The cursor is closed before the upload; the blob stays in memory until the upload
        // finishes.
        cursor.close();

        Log.d("LegacyPhotoMigration", "Uploading photo to Firebase Storage.");
        // A fresh random UUID for each upload keeps new names from colliding; the legacy ID is not
        // reused.
        String photoName = UUID.randomUUID().toString();

        // Exactly one of the two listeners runs for the upload, so the chain either continues or
        // stops.
        storage.child(photoName + ".jpg").putBytes(data).addOnFailureListener(this::onUploadFailed).addOnSuccessListener(
                s -> migratePhoto(cityId, photoName, photoId, s)
        );
    }

    void finishMigration() {
        // Every step uses database, so nothing may run after this except stopping the service.
        database.close();
        stopSelf();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, "background_sync")
                        .setContentTitle(getText(R.string.data_syncing))
                        .setSmallIcon(R.drawable.ic_public_black_48dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setProgress(100, 0, true)
                .build();
        // Started in the foreground so the migration runs with its ongoing progress notification.
        startForeground(345232, notification);
        DatabaseHelper helper = new DatabaseHelper(this);
        database = helper.getReadableDatabase();
        // With no pending rows the service stops at once, without uploading anything.
        Cursor cursor = getNextPhoto();
        if (cursor == null) {
            Log.d("LegacyPhotoMigration", "No photos pending.");
            finishMigration();
            return;
        }
        uploadNextPhoto(cursor);
    }
}
