// Stand-in for Firebase Remote Config: in-app defaults from an XML resource, then the values fetched and activated.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseApp app;
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    // What the server answers to a fetch.
    private Map<String, String> served = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (app != FirebaseApp.getInstance()) {
            app = FirebaseApp.getInstance();
            instance = new FirebaseRemoteConfig(app.getApplicationContext());
        }
        return instance;
    }

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** Reads a <defaultsMap> of <entry><key/><value/></entry> elements. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // Adds to earlier defaults; in Remote Config each setDefaultsAsync call replaces the whole
        // defaults set.
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry") && key != null) {
                        defaults.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        return Tasks.forResult(null);
    }

    /** Completes with true when the fetched values differ from the active ones they replace. */
    public Task<Boolean> fetchAndActivate() {
        boolean changed = !served.equals(active);
        active = new HashMap<>(served);
        return Tasks.forResult(changed);
    }

    public boolean getBoolean(String key) {
        // An active value neither true-like nor false-like gives false here; Remote Config falls
        // back to the default instead.
        return value(key).matches("(?i)1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        String value = value(key);
        // A non-numeric value throws NumberFormatException here; Remote Config falls back to the
        // default, then 0.
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    public String getString(String key) {
        return value(key);
    }

    /** For tests only: the values the server sends on the next fetch. */
    public void setServerValuesForTest(Map<String, String> values) {
        served = new HashMap<>(values);
    }

    private String value(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
