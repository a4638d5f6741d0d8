/*
 * Counts visited cities and the distinct continents and countries they fall in. Each method walks
 * the CitiesList once and tests each City's state with CityFlags.isVisited; the distinct counts
 * come from a HashSet, so repeated keys count once.
 */
package app.users;

import com.minonor.visited.users.CitiesList;

import java.util.HashSet;

import lookup.CityKeyExtractor;
import model.City;
import model.CityFlags;

public class CityStats {
    public static int countVisited(CitiesList cities) {
        int sum = 0;

        for (City city : cities) {
            if (CityFlags.isVisited(city.state)) {
                sum += 1;
            }
        }

        return sum;
    }

    public static int countVisitedContinents(CityKeyExtractor extractor,
                                          CitiesList allCities) {
        HashSet<String> detected = new HashSet<>();

        for (City city : allCities) {
            if (CityFlags.isVisited(city.state)) {
                // If getContinent returns null for some visited cities, that null goes into the
                // set as one entry and counts as one extra continent.
                detected.add(extractor.getContinent(city));
            }
        }

        return detected.size();
    }

    public static int countVisitedCountries(CitiesList allCities) {
        HashSet<String> detected = new HashSet<>();

        for (City city : allCities) {
            if (CityFlags.isVisited(city.state)) {
                detected.add(city.countryCode);
            }
        }

        return detected.size();
    }

    /**
     * Counts distinct country codes among visited cities whose continent key equals match. For
     * example, visited cities in two countries of that continent, one of them visited twice, give
     * 2.
     */
    public static int countVisitedCountriesIn(CityKeyExtractor extractor,
                                    CitiesList allCities, String match) {
        HashSet<String> detected = new HashSet<>();

        for (City city : allCities) {
            String key = extractor.getContinent(city);

            if (CityFlags.isVisited(city.state) && key != null && key.equals(match)) {
                detected.add(city.countryCode);
            }
        }

        return detected.size();
    }
}
