/*
 * Seeds a fresh repository for user u1 with five cities and checks the continent counts of
 * CityStats through a CityKeyExtractor built from the test app. Paris (visited) and Lille (lived)
 * share France, so Europe counts two countries, France and Belgium. Nairobi and Cairo are only on
 * the wishlist and add nothing to Africa.
 */
package app.users;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.minonor.visited.TestApp;
import com.minonor.visited.users.CitiesList;
import com.minonor.visited.users.CitiesRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lookup.CityKeyExtractor;
import model.City;

/** The stats rules: the continent pies count distinct visited countries, lived included. */
@RunWith(RobolectricTestRunner.class)
public class CityStatsTest {

    @Test
    public void continentPiesCountVisitedCountriesOnly() {
        Application app = TestApp.reset();
        CitiesRepository repo = new CitiesRepository(app);
        repo.loadForUser("u1");
        repo.setCityState(new City("Paris", "FR", "48.8566", "2.3522", 0), 1);
        repo.setCityState(new City("Lille", "FR", "50.6292", "3.0573", 0), 3);
        repo.setCityState(new City("Brussels", "BE", "50.8503", "4.3517", 0), 1);
        repo.setCityState(new City("Nairobi", "KE", "-1.2921", "36.8219", 0), 2);
        repo.setCityState(new City("Cairo", "EG", "30.0444", "31.2357", 0), 2);
        CitiesList cities = repo.getCities();
        CityKeyExtractor continents = new CityKeyExtractor(app);

        assertEquals(2, CityStats.countVisitedCountriesIn(continents, cities, "EU"));
        assertEquals(0, CityStats.countVisitedCountriesIn(continents, cities, "AF"));
        assertEquals(0, CityStats.countVisitedCountriesIn(continents, cities, "AS"));
        // Europe is the only continent with a visited country, so the count is one.
        assertEquals(1, CityStats.countVisitedContinents(continents, cities));
    }
}
