/*
 * Opens a bundled SQLite asset database through SQLiteAssetHelper and answers whether a city has
 * been visited. isVisited joins game rows to cities rows by ID and matches the city's name,
 * country code, latitude and longitude, all bound as string parameters.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import model.City;

public class DatabaseHelper extends SQLiteAssetHelper {
	private static final String DATABASE_NAME = "cities15000.db";
	private static final int DATABASE_VERSION = 7;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public boolean isVisited(City city) {
		boolean isVisited = false;

		String query = "SELECT * FROM game " +
			"INNER JOIN cities ON cities.ID = game.ID " +
			"WHERE cities.CITY = ? " +
			"AND cities.COUNTRY = ? " +
			"AND cities.LAT = ? " +
			"AND cities.LONG = ?;";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(query, new String[] {city.name, city.countryCode, city.latitude, city.longitude});
		// The city counts as visited when it has a row in the game table
		if (cursor.moveToNext()) {
			isVisited = true;
		}
		// The cursor is closed before returning; the database itself stays open and is owned by
		// the helper.
		cursor.close();
		return isVisited;
	}

}
