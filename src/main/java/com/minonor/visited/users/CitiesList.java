/*
 * Holds City objects in a SparseArray keyed by each city's hashCode, so lookups match by hash
 * alone. getCity throws CityNotFoundException after logging every stored city to Crashlytics,
 * while getCityState returns 0 for an unknown city. The mutators are protected, and iteration
 * walks the entries in ascending key order, with removal through the iterator.
 */
package com.minonor.visited.users;

import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;

import model.City;

public class CitiesList implements Iterable<City> {
    private SparseArray<City> cities;
    private FirebaseCrashlytics logger;

    CitiesList() {
        this.cities = new SparseArray<>();
        this.logger = FirebaseCrashlytics.getInstance();
    }

    protected void putCity(City city) {
        // Two cities with the same hash share one slot, and the later put overwrites the earlier.
        cities.put(city.hashCode(), city);
    }

    public boolean containsCity(City city) {
        return getCityEntry(city) != null;
    }

    public Iterator<City> iterator() {
        return new CityIterator();
    }

    protected City getCityEntry(City city) {
        // Returns null when no entry has this hash.
        return cities.get(city.hashCode());
    }

    public City getCity(City city) {
        if (!containsCity(city)) {
            // Logs every stored city before throwing, so the crash report shows what the list
            // held.
            for (City c : this) {
                logger.log("City in list: " + c.toString());
            }
            throw new CityNotFoundException("Requested city not found: " + city.toString());
        }

        return getCityEntry(city);
    }

    public int getCityState(City city) {
        // Return 0 if the city was never explored.
        if (!containsCity(city)) {
            return 0;
        } else {
            // The state of the stored entry, which can differ from the state field of the city
            // passed in.
            return getCityEntry(city).state;
        }
    }

    protected void removeCity(City city) {
        cities.remove(city.hashCode());
    }

    protected void replaceCity(City city) {
        // Remove and put use the same hash key, so the new object takes the old one's slot.
        this.removeCity(city);
        this.putCity(city);
    }

    public int size() {
        return cities.size();
    }

    private class CityIterator implements Iterator<City> {
        private int index = 0;

        public City next() {
            if (this.hasNext()) {
                // Returns null rather than throwing once the entries are exhausted.
                return cities.valueAt(index++);
            } else {
                return null;
            }
        }

        public boolean hasNext() {
            return index < cities.size();
        }

        /**
         * Removes the element that next() returned last.
         */
        public void remove() {
            // Stepping index back keeps it pointing at the element that shifts into the freed
            // slot. For example, after next() returned slot 0, index is 1, and remove() deletes
            // slot 0 and resets index to 0.
            cities.removeAt(--index);
        }
    }

    public static class CityNotFoundException extends RuntimeException {
        CityNotFoundException(String message) {
            super(message);
        }
    }
}
