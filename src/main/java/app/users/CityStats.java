package app.users;

import com.minonor.visited.users.CitiesList;

import java.util.HashSet;

import grouping.CityKeyExtractor;
import model.City;
import model.CityFlags;

public class CityStats {
    public static int countVisited(CitiesList cities) {
        int sum = 0;

        for (City city : cities) {
            if (CityFlags.isVisited(city.flags)) {
                sum += 1;
            }
        }

        return sum;
    }

    public static int countDistinctMapped(CityKeyExtractor extractor,
                                          CitiesList allCities) {
        HashSet<String> detected = new HashSet<>();

        for (City city : allCities) {
            if (CityFlags.isVisited(city.flags)) {
                detected.add(extractor.keyOf(city));
            }
        }

        return detected.size();
    }

    public static int countDistinctIds(CitiesList allCities) {
        HashSet<String> detected = new HashSet<>();

        for (City city : allCities) {
            if (CityFlags.isVisited(city.flags)) {
                detected.add(city.id);
            }
        }

        return detected.size();
    }

    public static int countMatching(CityKeyExtractor extractor,
                                    CitiesList allCities, String match) {
        HashSet<String> detected = new HashSet<>();

        for (City city : allCities) {
            String key = extractor.keyOf(city);

            if (key != null && key.equals(match)) {
                detected.add(city.id);
            }
        }

        return detected.size();
    }
}
