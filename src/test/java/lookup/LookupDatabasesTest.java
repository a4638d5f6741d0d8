/*
 * Tests, under Robolectric, the bundled lookup databases against their known contents: place
 * search and ranking, country and continent lookups, nearby and bounding-box queries, country
 * bounds, and when BundledDatabase copies its file. Each helper is built on the test application's
 * context. cities() drains a cursor into its LOOKUP.CITY values and closes it, so the asserts
 * compare plain lists in query order.
 */
package lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minonor.visited.R;

import java.util.ArrayList;
import java.util.List;

import model.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LookupDatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> cities(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            // The column is looked up by the qualified name LOOKUP.CITY, so the place queries must
            // return it under exactly that name.
            names.add(c.getString(c.getColumnIndex("LOOKUP.CITY")));
        }
        c.close();
        return names;
    }

    @Test
    public void searchNamesCountryAndContinentOfAPlace() {
        CityDatabase db = new CityDatabase(context);
        // Ranked places come first: Brussels before Bruges (ranking 0).
        assertEquals(List.of("Brussels", "Bruges"), cities(db.searchPlaces("Bru")));
        db.close();
        City paris = new City("Paris", "FR", "48.8566", "2.3522", 1);
        assertEquals("France", new CountryNameResolver(context).getCountryName(paris.countryCode));
        CityKeyExtractor continents = new CityKeyExtractor(context);
        assertEquals("EU", continents.getContinent(paris));
        assertEquals(14, continents.countCountriesInContinent("SA"));
        // SA gives a count of 14, while AN has no countries and gives zero rather than an error.
        assertEquals(0, continents.countCountriesInContinent("AN"));
    }

    @Test
    public void extractedOnceAndAgainOnlyOnAVersionRaise() {
        // At version 2, the first open copies R.raw.lookup_db to lookup.db.
        SQLiteDatabase db = new BundledDatabase(context, "lookup.db", R.raw.lookup_db, 2).getDatabase();
        assertEquals(2, db.getVersion());
        // Emptying the table lets the next opens tell a fresh copy (72 rows) from reuse of this
        // file (0 rows).
        db.execSQL("DELETE FROM LOOKUP");
        db.close();

        db = new BundledDatabase(context, "lookup.db", R.raw.lookup_db, 2).getDatabase();
        // At the same version the emptied file is reused, not copied again.
        assertEquals(0, count(db));
        db.close();

        db = new BundledDatabase(context, "lookup.db", R.raw.lookup_db, 3).getDatabase();
        // Raising the version to 3 copies the file again, so all 72 rows come back, and the new
        // version is stored.
        assertEquals(72, count(db));
        assertEquals(3, db.getVersion());
        db.close();
    }

    private static int count(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM LOOKUP", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void nearbyKeepsPlacesWithinAboutThreeDegrees() {
        CityDatabase db = new CityDatabase(context);
        // Centred on Brussels. Paris differs by about 2.0 degrees on each axis (50.85 - 48.8566
        // and 4.35 - 2.3522), and London by about 4.5 in longitude, so the cutoff lies between
        // them.
        List<String> near = cities(db.queryNearby("50.85", "4.35"));
        assertEquals("Brussels", near.get(0));
        assertTrue(near.contains("Paris"));    // 2 degrees south, 2 west
        assertFalse(near.contains("London"));         // 4.5 degrees west
        assertFalse(near.contains("Berlin"));
        db.close();
    }

    @Test
    public void boundsAreExclusiveAndRankedWithALimit() {
        CityDatabase db = new CityDatabase(context);
        // Amsterdam lies on the northern edge, so it is left out.
        List<String> inside = cities(db.queryBounds(50.0, 52.3676, 2.0, 7.0, 20));
        assertEquals("Brussels", inside.get(0));
        assertFalse(inside.contains("Amsterdam"));
        // A limit of 1 leaves a single row.
        assertEquals(1, cities(db.queryBounds(50.0, 52.3676, 2.0, 7.0, 1)).size());
        db.close();
    }

    @Test
    public void countryBoundsAndNames() {
        Cursor c = new CountryBoundsDb(context).queryBoundsByCountry("BE");
        c.moveToFirst();
        assertEquals(49.50, c.getDouble(c.getColumnIndex("minlat")), 1e-9);
        assertEquals(6.41, c.getDouble(c.getColumnIndex("maxlon")), 1e-9);
        assertEquals(6.41, c.getDouble(3), 1e-9); // each column once, so positions hold too
        c.close();
        c = new CountryBoundsDb(context).queryBoundsByCountry("XX");
        assertEquals(0, c.getCount());
        c.close();

        CountryNameResolver names = new CountryNameResolver(context);
        assertEquals("", names.getCountryName(""));
        // An empty code gives an empty string, but an unknown code gives null, so callers must
        // handle both.
        assertNull(names.getCountryName("XX"));
        assertEquals(244, names.getCountryCount());
    }
}
