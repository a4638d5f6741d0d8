/*
 * Reads cities from the old local SQLite table and records in shared preferences whether they have
 * been imported. AppController calls isMigrationNeeded after login, passes loadLegacyCities to
 * mergeCities and then calls markMigrated, so later logins skip the import while the flag stays
 * set.
 */
package com.minonor.visited.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui.DatabaseHelper;

import model.City;

public class LegacyMigration {

    public static CitiesList loadLegacyCities(Context app) {

        SQLiteDatabase database = new DatabaseHelper(app).getReadableDatabase();
        final CitiesList cities = new CitiesList();
        // Only rows with VISITED above 0 are read, so unvisited rows are not imported.
        String selectQuery =
                "SELECT CITY, COUNTRY, LAT, LONG, VISITED, timestamp FROM cities WHERE VISITED > 0";
        Cursor cursor = database.rawQuery(selectQuery, new String[0]);

        // The early return closes both the cursor and the database, the same as the normal path.
        if (cursor.getCount() == 0) {
            cursor.close();
            database.close();
            return cities;
        }

        while (cursor.moveToNext()) {
            // Columns are looked up by name, so the order in the SELECT does not matter; VISITED
            // is passed as the last constructor argument.
            City city = new City(
                    cursor.getString(cursor.getColumnIndex("CITY")),
                    cursor.getString(cursor.getColumnIndex("COUNTRY")),
                    cursor.getString(cursor.getColumnIndex("LAT")),
                    cursor.getString(cursor.getColumnIndex("LONG")),
                    cursor.getInt(cursor.getColumnIndex("VISITED")));

            cities.putCity(city);
        }
        cursor.close();
        database.close();
        return cities;
    }

    protected static boolean isMigrationNeeded(Context mContext) {
        SharedPreferences prefs =
                mContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Reports that migration is needed when the flag has never been written.
        return !prefs.getBoolean("db_migrated", false);
    }

    protected static void markMigrated(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences
                .edit()
                .putBoolean("db_migrated", true)
                .apply();
    }
}
