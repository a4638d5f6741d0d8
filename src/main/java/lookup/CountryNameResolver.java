/*
 * Resolves country codes to names from the CCMAP table, which is loaded once per process into a
 * static map shared by every instance.
 */
package lookup;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

public class CountryNameResolver {

    private static HashMap<String, String> countryNames;

    public CountryNameResolver(Context context)
    {
        if (countryNames == null)
        {
            CityDatabase db = new CityDatabase(context);
            countryNames = db.readCountryCodes();
            db.close();
        }
    }

    public String getCountryName(String cc)
    {
        // An empty code gives an empty name, an unknown code gives null, and a null code throws.
        if (cc.isEmpty()) return "";
        return countryNames.get(cc);
    }

    public Set<String> getCountryCodes()
    {
        return countryNames.keySet();
    }

    public int getCountryCount()
    {
        return countryNames.size();
    }
}
