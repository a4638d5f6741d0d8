/*
 * Keeps the signed-in user's cities in memory, mirrors each change to the Firestore "cities"
 * collection and publishes the list through citiesLiveData. loadForUser resets the list and
 * queries the documents whose uid matches. The completion handler fills the list, marks it loaded
 * and then applies any merge that arrived earlier. mergeCities, addCity, setCityState and the
 * photo methods edit the in-memory list first and then write to Firestore without waiting for the
 * write. clearCities drops the list, the uid and any pending merge on logout.
 */
package com.minonor.visited.users;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.Map;
import java.util.Objects;
import java.util.Random;

import analytics.AlbumNames;

import model.City;
import model.CityFlags;

/**
 * Contains all of the logic related to user interaction with their cities list (modifying, adding,
 * browsing, and querying).
 *
 * Keeps the list in sync with the "cities" collection of the Firestore backend.
 */
public class CitiesRepository {

    /** Field representing the CitiesList object stored in the class. Cleared when the user logs
     * out and recreated when a user's list is loaded.
     * */
    private CitiesList cities = null;
    /**
     * False from loadForUser or clearCities until a successful query has been processed; while it
     * is false, mergeCities only stores its argument in pendingList.
     */
    private boolean loaded;
    private final MutableLiveData<CitiesList> citiesLiveData;
    /**
     * Owner uid of the loaded list; it is written into new city documents and compared in
     * queryBackend to discard replies meant for another user.
     */
    private String uid;
    /**
     * Holds one deferred merge; a second mergeCities call before loading replaces it rather than
     * adding to it.
     */
    private CitiesList pendingList;

    private final FirebaseCrashlytics crashlytics;
    private final FirebaseAnalytics analytics;
    private final FirebaseFirestore firestore;

    public CitiesRepository(Context app) {

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Initializing CitiesList...");

        analytics = FirebaseAnalytics.getInstance(app);
        firestore = FirebaseFirestore.getInstance();
        // Starts with an empty list, so observers get a list before the first load.
        citiesLiveData = new MutableLiveData<>(new CitiesList());
    }

    private void onQueryFailure(Exception exception) {
        crashlytics.log("Backend query failed! Exception: " + exception.getMessage());
    }

    /**
     * Runs from a completion listener, so it also runs after a failed query, which onQueryFailure
     * has logged and which leaves the list unloaded.
     */
    private void onQueryComplete(int requestNum, Task<QuerySnapshot> task) {
        // requestNum is the random id logged by queryBackend, so the request and reply lines can
        // be matched in the log.
        crashlytics.log("Backend returned from query (" + requestNum + ").");
        if (!task.isSuccessful()) return;
        QuerySnapshot querySnapshot = task.getResult();
        Objects.requireNonNull(querySnapshot);

        //Load the downloaded data into the cities list
        for (QueryDocumentSnapshot doc : querySnapshot) {
            Map<String, Object> data = doc.getData();
            // state is stored in Firestore as a whole number, read back as a Long and narrowed to
            // int.
            City city = new City(
                    (String)data.get("name"),
                    (String)data.get("country"),
                    (String)data.get("lat"),
                    (String)data.get("lon"),
                    ((Long)data.get("state")).intValue(),
                    (String)data.get("uid"),
                    doc.getId(),
                    (String)data.get("photos")
            );
            // The uid check in queryBackend discards replies that arrive after clearCities, so a
            // null list here is recorded as unexpected and then replaced.
            if(cities == null) {
                crashlytics.recordException(new NullPointerException());
                cities = new CitiesList();
            }
            cities.putCity(city);
        }

        // The pending merge runs only after the downloaded cities are in the list, so it can match
        // them and update the existing documents instead of creating duplicates.
        loaded = true;
        if(pendingList != null) {
            mergeCities(pendingList);
        }

        crashlytics.log("Downloaded " + querySnapshot.size() + " cities from the Firestore backend.");

        // An empty result publishes nothing new, so observers keep the empty list from loadForUser
        // unless the pending merge has already published.
        if(querySnapshot.size() > 0) {
            citiesLiveData.setValue(cities);
        }
    }

    private void queryBackend() {
        // The random number only tags the log lines for this request.
        int rand = new Random().nextInt();
        crashlytics.log("Querying backend for the cities list (" + rand + ").");
        // A reply that comes after the uid changed belongs to the previous user and is dropped.
        String requestUid = uid;
        firestore.collection("cities")
                .whereEqualTo("uid", uid)
                .get()
                .addOnFailureListener(this::onQueryFailure)
                .addOnCompleteListener((task) -> {
                    // If clearCities has set uid to null, equals returns false and the reply is
                    // dropped.
                    if (requestUid.equals(uid)) onQueryComplete(rand, task);
                });
    }

    /**
     * The new City gets 0 as its last argument, and setCityState creates a new document when
     * city.state is 0, storing the city with state 1.
     */
    public void addCity(String cityName, String lat, String lon, String countryCode) {
        setCityState(new City(cityName, countryCode, lat, lon, 0), 1);
    }

    public void addPhoto(City city, String url) {
        // photos is a comma-separated list of urls; for example, "a" plus url "b" becomes "a,b",
        // and an empty list plus "b" becomes "b".
        city = cities.getCity(city);
        if(city.photos.isEmpty()) {
            city.photos = url;
        } else {
            city.photos += "," + url;
        }
        cities.replaceCity(city);
        // The Firestore update is not awaited, so the local list and the LiveData change even if
        // the write fails.
        firestore
                .collection("cities")
                .document(city.docId)
                .update("photos", city.photos);

        citiesLiveData.setValue(cities);

    }

    /**
     *
     * @return Never returns null.
     */
    public CitiesList getCities() {
        // After clearCities this recreates, publishes and records an empty list, so callers such
        // as the conflict handler in AppController get an empty list instead of null.
        if(cities == null) {
            cities = new CitiesList();
            citiesLiveData.setValue(cities);
            crashlytics.log("List was null!");
            crashlytics.recordException(new NullPointerException());
        }
        return cities;
    }

    public LiveData<CitiesList> getCitiesLiveData() {
        return citiesLiveData;
    }

    /**
     * A null or empty uid is treated like a logout.
     */
    public void loadForUser(String uid) {
        if(uid == null || uid.isEmpty()) {
            crashlytics.recordException(new RuntimeException("null or empty uid."));
            clearCities();
            return;
        }
        // Both the published list and the working list are replaced with fresh empty lists, so the
        // previous user's cities disappear before the query returns.
        citiesLiveData.setValue(new CitiesList());
        cities = new CitiesList();
        loaded = false;
        this.uid = uid;
        queryBackend();
    }

    public void clearCities() {
        crashlytics.log("Invalidating the current CitiesList.");
        cities = null;
        loaded = false;
        uid = null;
        // Dropping the pending merge keeps cities held from the previous session from being
        // written under the next uid.
        pendingList = null;
        citiesLiveData.setValue(new CitiesList());
    }

    /**
     * When the list is not loaded yet, newCities is parked and replayed by onQueryComplete.
     * Otherwise each incoming city either updates the matching local document or becomes a new
     * document owned by the current uid, and the writes are grouped into batches.
     */
    public void mergeCities(CitiesList newCities) {
        if(!loaded) {
            pendingList = newCities;
            return;
        }
        pendingList = null;
        if (newCities == null || newCities.size() == 0) return;

        WriteBatch batch = firestore.batch();
        int state;
        DocumentReference doc;

        int operations = 0;
        for (City city : newCities) {
            if(cities.containsCity(city)) {
                City localCity = cities.getCity(city);
                doc = firestore.collection("cities").document(localCity.docId);
                state = city.state;

                // An incoming 3 replaces any other state, an incoming 1 replaces anything except
                // 3, and an incoming 2 never replaces a local state. For example, local 2 with
                // incoming 1 becomes 1, while local 3 with incoming 1 stays 3.
                if( state != localCity.state) {
                    if (state == 3
                    || (state == 1
                            && localCity.state != 3)) {
                        localCity.state = state;
                        batch.update(doc, "state", city.state);
                        operations++;
                    }
                }

                // Incoming photo urls are appended to the local ones with a comma between them;
                // for example, local "a" and incoming "b,c" give "a,b,c".
                if (!city.photos.isEmpty()) {
                    if (!localCity.photos.isEmpty()) {
                        localCity.photos += ",";
                    }
                    localCity.photos += city.photos;
                    batch.update(doc, "photos", localCity.photos);
                    operations++;
                }
                cities.replaceCity(localCity);
            } else {
                // document() with no path creates a random id locally, so the city can be stored
                // in the list with its docId before the batch is committed.
                doc = firestore.collection("cities").document();
                city.uid = uid;
                city.docId = doc.getId();
                cities.putCity(city);
                batch.set(doc, city.toMap());
                operations++;
            }

            // Committing once the count passes 450 keeps each batch under the limit, since one
            // city adds at most two operations, so a batch never exceeds 452.
            if(operations > 450) { // up to 500 operations allowed per batch write
                batch.commit();
                batch = firestore.batch();
                operations = 0;
            }
        }
        // Commits the remaining operations of the last partial batch; no commit in this method is
        // awaited.
        if (operations > 0) batch.commit();

        crashlytics.log("Merge completed.");
        citiesLiveData.setValue(cities);
    }

    /**
     * Removing a url leaves a stray comma, which is trimmed at the start, at the end or in the
     * middle. For example, "a,b,c" minus "b" gives "a,,c" and then "a,c". "a,b,c" minus "a" gives
     * ",b,c" and then "b,c".
     */
    public void removePhoto(City city, String url) {
        city = cities.getCityEntry(city);
        city.photos = city.photos.replace(url, "");
        if(!city.photos.isEmpty()) {
            if (city.photos.charAt(0) == ',') {
                city.photos = city.photos.substring(1);
            } else if (city.photos.charAt(city.photos.length() - 1) == ',') {
                city.photos = city.photos.substring(0, city.photos.length() - 1);
            } else {
                city.photos = city.photos.replace(",,", ",");
            }

        }
        cities.replaceCity(city);
        firestore
                .collection("cities")
                .document(city.docId)
                .update("photos", city.photos);

        citiesLiveData.setValue(cities);
    }

    /**
     * city.state is the state before the change. 0 means the city is not stored yet, so a document
     * is created. Otherwise a target state of 0 deletes the document, and any other value updates
     * it. A missing docId is taken from the stored entry so the right document is written.
     */
    public void setCityState(City city, int state) {
        Objects.requireNonNull(city);

        crashlytics.log("Setting " + city.name + " state to " + state + ".");

        if(city.state != 0) {
            if(city.docId == null) {
                city.docId = cities.getCityEntry(city).docId;
            }
            crashlytics.log("docId is " + city.docId);

            if (state == 0) {
                cities.removeCity(city);
                firestore.collection("cities").document(city.docId).delete();
                city.docId = null;
            } else {
                City cityToModify = cities.getCity(city);
                cityToModify.state = state;
                cities.replaceCity(cityToModify);
                firestore
                        .collection("cities")
                        .document(cityToModify.docId)

                        .update("state", state);
            }
        } else {
            DocumentReference docRef = firestore.collection("cities").document();
            city.docId = docRef.getId();
            city.uid = uid;
            city.state = state;
            docRef.set(city.toMap());
            cities.putCity(city);
        }

        // The count is taken after the add or remove, so the analytics property reports the new
        // size.
        int citiesCount = cities.size();

        Bundle bundle = new Bundle();
        // A state outside 0 to 3 is logged with an empty city_state.
        String stateString = "";
        switch (state) {
            case 0: stateString = "deleted"; break;
            case 1: stateString = "visited"; break;
            case 2: stateString = "wishlist"; break;
            case 3: stateString = "lived"; break;
        }
        bundle.putString("city_state", stateString);
        bundle.putString("origin", "none");
        analytics.logEvent("city_edit", bundle);

        // For album states, AlbumNames maps the current list size to an extra event name, and no
        // event is logged when it returns null.
        if (CityFlags.isAlbumState(state)) {
            String event = AlbumNames.nameFor(cities.size());
            if (event != null) analytics.logEvent(event, bundle);
        }

        analytics.setUserProperty("cities_count", String.valueOf(citiesCount));
        citiesLiveData.setValue(cities);
    }

}
