package model;

import java.util.HashMap;
import java.util.Map;

import compat.CompatObjects;

/**
 * One place in a user's list, as stored in the "cities" collection. Two cities are the same place
 * when name, country and coordinates match, whatever their state, owner or photos.
 */
public class City {
    /** toString() fields are joined with this; the name goes last so it may contain it. */
    private static final String SEPARATOR = ";";

    public String name;
    public String countryCode;
    public String latitude;
    public String longitude;
    public int state;
    public String uid;
    public String docId;
    /** Comma-separated photo ids, "" when there are none. */
    public String photos;

    public City(String name, String countryCode, String latitude, String longitude, int state) {
        this(name, countryCode, latitude, longitude, state, null, null, "");
    }

    public City(String name, String countryCode, String latitude, String longitude, int state,
                String uid, String docId, String photos) {
        this.name = name;
        this.countryCode = countryCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.state = state;
        this.uid = uid;
        this.docId = docId;
        this.photos = photos != null ? photos : "";
    }

    /**
     * Reads back what toString() writes; an empty uid or docId reads as null.
     */
    public City(String s) {
        // Limit 8 keeps separators inside the name in the last field. It also keeps trailing empty
        // fields, which a plain split would drop.
        String[] f = s.split(SEPARATOR, 8);
        this.countryCode = f[0];
        this.latitude = f[1];
        this.longitude = f[2];
        // A non-numeric state throws NumberFormatException.
        this.state = Integer.parseInt(f[3]);
        this.uid = f[4].isEmpty() ? null : f[4];
        this.docId = f[5].isEmpty() ? null : f[5];
        this.photos = f[6];
        this.name = f[7];
    }

    public String[] getPhotos() {
        // "".split(",") gives one empty id, so an empty string is handled here as no photos.
        return photos.isEmpty() ? new String[0] : photos.split(",");
    }

    /**
     * docId is left out of the map; uid is put even when it is null.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("country", countryCode);
        map.put("lat", latitude);
        map.put("lon", longitude);
        map.put("state", state);
        map.put("uid", uid);
        map.put("photos", photos);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof City)) return false;
        City c = (City) o;
        return CompatObjects.equalsCompat(name, c.name)
                && CompatObjects.equalsCompat(countryCode, c.countryCode)
                && CompatObjects.equalsCompat(latitude, c.latitude)
                && CompatObjects.equalsCompat(longitude, c.longitude);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal cities hash alike.
        return CompatObjects.hashOf(name, countryCode, latitude, longitude);
    }

    /**
     * "country;lat;lon;state;uid;docId;photos;name", e.g. "FR;48.85;2.35;1;u1;d1;p1,p2;Paris".
     */
    @Override
    public String toString() {
        // Null uid and docId are written as empty strings and read back as null. A null name or
        // coordinate is written as the text "null".
        return countryCode + SEPARATOR + latitude + SEPARATOR + longitude + SEPARATOR + state
                + SEPARATOR + CompatObjects.toStringOrDefault(uid, "")
                + SEPARATOR + CompatObjects.toStringOrDefault(docId, "")
                + SEPARATOR + photos + SEPARATOR + name;
    }
}
