/*
 * Holds one follow relation and converts it to and from a stored document's field map, using the
 * same three keys both ways.
 */
package model;

import java.util.HashMap;
import java.util.Map;

/**
 * One document of the "follows" collection: status 0 is a pending request, 1 an accepted follow.
 */
public class FollowRecord {
    public String follower;
    public String followed;
    public long status;

    public FollowRecord(Map<String, Object> data) {
        // The status is cast to Long and unboxed, so a map with no status, or with a number that
        // is not a Long, throws instead of giving 0.
        this((String) data.get("follower"), (String) data.get("followed"), (Long) data.get("status"));
    }

    public FollowRecord(String follower, String followed, long status) {
        this.follower = follower;
        this.followed = followed;
        this.status = status;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("follower", follower);
        map.put("followed", followed);
        map.put("status", status);
        return map;
    }
}
