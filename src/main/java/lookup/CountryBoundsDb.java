/*
 * Looks up a country's bounding box, with minimum and maximum latitude and longitude, in the
 * bundled overlay_bounds.db at version 1. The cursor is left open for the caller and has no row
 * for an unknown code.
 */
package lookup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minonor.visited.R;

public class CountryBoundsDb {

    private BundledDatabase database;

    public CountryBoundsDb(Context context)
    {
        database = new BundledDatabase(context, "overlay_bounds.db", R.raw.overlay_bounds_db, 1);
    }

    public Cursor queryBoundsByCountry(String cc)
    {
        SQLiteDatabase db = database.getDatabase();
        return db.rawQuery("SELECT minlat, minlon, maxlat, maxlon" +
                        " FROM BOUNDS" +
                        " WHERE cc = ?",
                new String[] { cc });
    }
}
