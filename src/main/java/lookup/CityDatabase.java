/*
 * Runs read queries against the bundled lookup.db at version 2, opened through BundledDatabase.
 * Two methods load whole tables into code-keyed maps and close their cursors. The three place
 * queries return open cursors that the caller must close. close releases the shared handle, and
 * the next query reopens it.
 */
package lookup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minonor.visited.R;

import java.util.HashMap;

public class CityDatabase {

    // <editor-fold desc="Members">

    private BundledDatabase database;

    // </editor-fold>

    // <editor-fold desc="Constructors">

    public CityDatabase(Context context)
    {
        database = new BundledDatabase(context, "lookup.db", R.raw.lookup_db, 2);
    }

    // </editor-fold>

    // <editor-fold desc="Methods">

    public void close()
    {
        database.close();
    }

    HashMap<String, String> readContinents()
    {
        HashMap<String, String> mappings = new HashMap<String, String>();
        SQLiteDatabase db = database.getDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + "CONTINENTS", new String[] {});

        int colCountry = c.getColumnIndex("CONTINENTS.COUNTRY");
        int colContinent = c.getColumnIndex("CONTINENTS.CONTINENT");

        while (c.moveToNext())
        {
            String country = c.getString(colCountry);
            String continent = c.getString(colContinent);
            // A country listed twice keeps the value from its last row.
            mappings.put(country, continent);
        }
        c.close();
        return mappings;
    }

    HashMap<String, String> readCountryCodes()
    {
        HashMap<String, String> mappings = new HashMap<String, String>();
        SQLiteDatabase db = database.getDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + "CCMAP", new String[] {});

        int colCountry = c.getColumnIndex("CCMAP.CODE");
        int colCountryName = c.getColumnIndex("CCMAP.COUNTRYNAME");

        while (c.moveToNext())
        {
            String country = c.getString(colCountry);
            String name = c.getString(colCountryName);
            mappings.put(country, name);
        }
        c.close();
        return mappings;
    }

    public Cursor queryNearby(String lat, String lon)
    {
        SQLiteDatabase db = database.getDatabase();
        // DIST is the squared difference in degrees, so DIST < 10 keeps places within about 3.16
        // degrees. Each lat and lon string is bound twice, once per factor. The score is
        // 1+RANKING/DIST, so ranking 8 at DIST 2 scores 5 and comes before ranking 6 at DIST 3,
        // which scores 3. An exact match uses 1+RANKING instead, avoiding division by zero.
        return db.rawQuery("SELECT LOOKUP.CITY, LOOKUP.LATITUDE, LOOKUP.LONGITUDE, LOOKUP.COUNTRYCODE, LOOKUP.DISPLAY," +
                " (LOOKUP.LATITUDE-?)*(LOOKUP.LATITUDE-?) + (LOOKUP.LONGITUDE-?)*(LOOKUP.LONGITUDE-?) AS DIST" +
                " FROM LOOKUP" +
                " WHERE DIST < 10" +
                " ORDER BY CASE WHEN DIST = 0 THEN (1+LOOKUP.RANKING) ELSE (1+LOOKUP.RANKING/DIST) END DESC" +
                " LIMIT 25;",
                new String[] { lat, lat, lon, lon });
    }

    public Cursor searchPlaces(String q)
    {
        // Every argument is the text as a prefix pattern except the sixth, which matches DISPLAY
        // after a comma. For q = "Par", "%,Par%" matches "Springfield,Paris". Only places whose
        // code appears in CCMAP are returned.
        SQLiteDatabase db = database.getDatabase();
        // ranked places first, then by which column matches the prefix
        return db.rawQuery("SELECT LOOKUP.CITY, LOOKUP.LATITUDE, LOOKUP.LONGITUDE, LOOKUP.COUNTRYCODE, LOOKUP.DISPLAY, CCMAP.COUNTRYNAME" +
                " FROM LOOKUP INNER JOIN CCMAP ON LOOKUP.COUNTRYCODE = CCMAP.CODE" +
                " WHERE LOOKUP.CITY LIKE ? OR LOOKUP.DISPLAY LIKE ? OR CCMAP.COUNTRYNAME LIKE ?" +
                " ORDER BY CASE" +
                " WHEN LOOKUP.RANKING > 0 THEN 0" +
                " WHEN LOOKUP.CITY LIKE ? THEN 1" +
                " WHEN LOOKUP.DISPLAY LIKE ? THEN 2" +
                " WHEN LOOKUP.DISPLAY LIKE ? THEN 3" +
                " WHEN CCMAP.COUNTRYNAME LIKE ? THEN 4" +
                " ELSE 5 END;", new String[] { q+"%", q+"%", q+"%", q+"%", q+"%", "%,"+q+"%", q+"%"});
    }

    public Cursor queryBounds(double minLat, double maxLat, double minLon, double maxLon, int limit)
    {
        SQLiteDatabase db = database.getDatabase();
        // Values are bound as strings. Adding 0 to both sides makes SQLite compare them as
        // numbers, not text, where "10.5" would sort before "9.0". Bounds are exclusive, so a
        // place exactly on an edge is left out.
        return db.rawQuery("SELECT LOOKUP.CITY, LOOKUP.LATITUDE, LOOKUP.LONGITUDE, LOOKUP.COUNTRYCODE, LOOKUP.DISPLAY, LOOKUP.RANKING" +
                        " FROM LOOKUP" +
                        " WHERE LOOKUP.LATITUDE + 0 > ? + 0 AND LOOKUP.LATITUDE + 0 < ? + 0 AND LOOKUP.LONGITUDE + 0 > ? + 0 AND LOOKUP.LONGITUDE + 0 < ? + 0" +
                        " ORDER BY LOOKUP.RANKING DESC" +
                        " LIMIT ?;",
                new String[] {
                        String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLon), String.valueOf(maxLon),
                        String.valueOf(limit)
                });
    }

    // </editor-fold>
}
