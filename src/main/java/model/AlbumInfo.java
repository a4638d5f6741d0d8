package model;

import java.util.Map;

/**
 * A user profile, read from a document of the "users" collection. The uid is the document id and
 * is set by the reader.
 */
public class AlbumInfo {
    public String uid;
    public String name;
    public String username;
    public String photo;
    /** The name offered by the login provider, used until the user sets one. */
    public String fallbackName;
    public boolean isPublic;

    public AlbumInfo() {
    }

    /**
     * A missing document gives a null map, read as an empty profile.
     */
    public AlbumInfo(Map<String, Object> data) {
        if (data == null) return;
        // Each field must be a String or absent; any other stored type throws ClassCastException.
        name = (String) data.get("name");
        username = (String) data.get("username");
        photo = (String) data.get("pic");
        fallbackName = (String) data.get("suggested_name");
        // Only the string "true" makes the profile public; a Boolean true or a missing value reads
        // as false.
        isPublic = "true".equals(data.get("public"));
    }

    /**
     * Both name and username must be non-empty; fallbackName does not count.
     */
    public boolean isComplete() {
        return name != null && !name.isEmpty() && username != null && !username.isEmpty();
    }
}
