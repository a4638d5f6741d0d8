/*
 * Maps a city's country code to a continent and counts how many countries share a continent. It
 * uses a continent table read once per process, on the first construction.
 */
package lookup;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import model.City;

public class CityKeyExtractor {

    private static HashMap<String, String> continentsByCountry;
    private static HashMap<String, Integer> frequencyCache;

    public CityKeyExtractor(Context context)
    {
        // The count cache is static but replaced by each new instance, while the continent map is
        // loaded only once.
        frequencyCache = new HashMap<String, Integer>();
        if (continentsByCountry == null)
        {
            CityDatabase db = new CityDatabase(context);
            continentsByCountry = db.readContinents();
            db.close();
        }
    }

    public String getContinent(City city)
    {
        return continentsByCountry.get(city.countryCode);
    }

    public int countCountriesInContinent(String continent)
    {
        Integer i = frequencyCache.get(continent);
        if (i != null)
        {
            return i;
        }
        // If three codes map to "EU", this returns 3 and caches it; an unknown continent counts 0.
        i = Collections.frequency(new ArrayList<String>(continentsByCountry.values()), continent);
        frequencyCache.put(continent, i);
        return i;
    }
}
