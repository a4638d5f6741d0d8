/*
 * Tests FriendsMapView, the screen showing another user's map, either reached from a row of the
 * friends tab or started with a uid extra. Cities are written straight into Firestore's cities
 * collection, and users and follows through FriendsTest's helpers. The tests then check the
 * screen's title, counts, map fragment, gallery button and follow and block buttons as the follow
 * records between the signed-in user and the other user change.
 */
package com.minonor.visited;

import static com.minonor.visited.FriendsTest.follow;
import static com.minonor.visited.FriendsTest.followStatus;
import static com.minonor.visited.FriendsTest.idle;
import static com.minonor.visited.FriendsTest.linkedUser;
import static com.minonor.visited.FriendsTest.rows;
import static com.minonor.visited.FriendsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import model.City;

/** A friend's map, opened from a row of the friends tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendsMapViewTest {

    private static void city(String uid, String name, String country, String lat, String lon, int state, String photos) {
        // Writes an auto-id document built from City.toMap. The uid ties the city to a user, and
        // photos is a text such as "p1,p2", or empty for none.
        FirebaseFirestore.getInstance().collection("cities").document()
                .set(new City(name, country, lat, lon, state, uid, null, photos).toMap());
    }

    private static FriendsMapView open(String uid) {
        // The extra name has to be the key FriendsMapView reads the uid from; the last test leaves
        // it out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsMapView.class)
                .putExtra("com.minonor.visitedapp.UID", uid);
        FriendsMapView view = Robolectric.buildActivity(FriendsMapView.class, intent).setup().get();
        idle();
        return view;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void friendRowOpensTheirProfileCountsAndMap() {
        TestApp.reset();
        String me = linkedUser();
        user("bob", "Bob", "bob", true);
        // Bob is public, and the user follows him with status 1.
        follow(me, "bob", 1);
        city("bob", "Paris", "FR", "48.85", "2.35", 1, "p1,p2");
        city("bob", "Berlin", "DE", "52.52", "13.40", 3, "");
        city("bob", "Lyon", "FR", "45.76", "4.83", 1, "");
        // Tokyo has state 2 and is left out of the counts: Paris, Berlin and Lyon make 3 cities,
        // FR and DE make 2 countries, and both lie in one continent.
        city("bob", "Tokyo", "JP", "35.68", "139.69", 2, "");

        ListView list = FriendsTest.friendsTab().findViewById(R.id.friend_list);
        int row = rows(list).indexOf("bob");
        // The row index is also passed as the item id. The click starts FriendsMapView, and that
        // intent is read back to build the screen.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        FriendsMapView map = Robolectric.buildActivity(FriendsMapView.class, next).setup().get();
        idle();

        assertEquals("Bob", map.getSupportActionBar().getTitle().toString());
        assertEquals("@bob", text(map, R.id.friend_username));
        assertEquals("3 cities", text(map, R.id.count_cities));
        assertEquals("2 countries", text(map, R.id.count_countries));
        assertEquals("1 continents", text(map, R.id.count_continents));
        Fragment fragment = map.getSupportFragmentManager().findFragmentById(R.id.map);
        assertTrue(fragment instanceof CitiesMapFragment);
        // The embedded map fragment is handed bob's uid under "uid_key".
        assertEquals("bob", fragment.getArguments().getString("uid_key"));
        // Paris has photos, so the gallery button is shown. Bob follows no one here, so the block
        // button is gone.
        assertEquals(View.VISIBLE, map.findViewById(R.id.gallery_open).getVisibility());
        assertTrue(map.findViewById(R.id.gallery_open).isEnabled());
        assertEquals("Unfollow", text(map, R.id.button_follow));
        assertEquals(View.GONE, map.findViewById(R.id.button_block).getVisibility());

        map.findViewById(R.id.button_follow).performClick();
        idle();
        // Unfollowing deletes the follow document rather than changing its status.
        assertNull(followStatus(me, "bob"));
        assertEquals("Follow", text(map, R.id.button_follow));
        // Bob's profile is public, so the gallery stays enabled without a follow.
        assertTrue(map.findViewById(R.id.gallery_open).isEnabled());   // still public
    }

    @Test
    public void privateProfileGalleryAndButtonsFollowTheRelation() {
        TestApp.reset();
        String me = linkedUser();
        user("carol", "Carol", "carol", false);
        // Carol is private, and her follow of the user has status 0, a pending request.
        follow("carol", me, 0);
        city("carol", "Quito", "EC", "-0.18", "-78.47", 1, "a,b");

        FriendsMapView map = open("carol");
        // Private and not followed: the gallery is disabled even though Quito has photos.
        assertTrue(!map.findViewById(R.id.gallery_open).isEnabled());
        assertEquals("Accept", text(map, R.id.button_block));
        map.findViewById(R.id.button_follow).performClick();   // private: a request
        idle();
        // For a private profile the follow button writes status 0 and its label changes to
        // Requested.
        assertEquals(Long.valueOf(0), followStatus(me, "carol"));
        assertEquals("Requested", text(map, R.id.button_follow));
        assertTrue(!map.findViewById(R.id.gallery_open).isEnabled());

        follow(me, "carol", 1);   // carol accepts
        // With carol's request pending, this button reads Accept; clicking it sets her follow of
        // the user to 1.
        map.findViewById(R.id.button_block).performClick();   // accept hers
        idle();
        assertEquals("Unfollow", text(map, R.id.button_follow));
        // With the user's follow of carol at status 1, the button reads Unfollow and the gallery
        // opens.
        assertTrue(map.findViewById(R.id.gallery_open).isEnabled());
        assertEquals(Long.valueOf(1), followStatus("carol", me));
        assertEquals("Block", text(map, R.id.button_block));
        // Once carol follows, the same button blocks. The click deletes her follow document and
        // hides the button.
        map.findViewById(R.id.button_block).performClick();
        idle();
        assertNull(followStatus("carol", me));
        assertEquals(View.GONE, map.findViewById(R.id.button_block).getVisibility());

        // The user's own profile is private too, yet its gallery is enabled.
        assertTrue(open(me).findViewById(R.id.gallery_open).isEnabled());   // own private profile
    }

    @Test
    public void missingUidToastsAndCloses() {
        TestApp.reset();
        // Only create() runs. With no uid extra the activity is already finishing afterwards, and
        // the latest toast is error_try_again.
        AppCompatActivity map = Robolectric.buildActivity(FriendsMapView.class,
                new Intent(RuntimeEnvironment.getApplication(), FriendsMapView.class)).create().get();
        assertTrue(map.isFinishing());
        assertEquals(map.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
    }
}
