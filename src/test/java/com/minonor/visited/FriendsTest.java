/*
 * Covers the friends tab of MainActivity, FollowRequestsActvity, and the notification a
 * follow-request push shows. Users and follows are written straight into Firestore in the shapes
 * the app reads. The static helpers are shared with FriendsMapViewTest: user and follow write
 * documents, followStatus reads one back, linkedUser signs in with a Google test account,
 * friendsTab opens the tab, and rows and action read the list by uid. Each test writes its
 * documents before building the activity.
 */
package com.minonor.visited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.RemoteMessage;
import com.minonor.visited.notifications.CitiesFirebaseMessagingService;
import com.minonor.visited.users.AuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.FollowRecord;

/** The friends tab and follow requests, with other users' documents in the Firestore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A users document as UserProfileRepository writes it. */
    static void user(String uid, String name, String username, boolean isPublic) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("name", name);
        if (username != null) doc.put("username", username);
        // The public flag is stored as the string "true" or "false", not a boolean. The username
        // field is left out when null, as in eve's document in the first test.
        doc.put("public", isPublic ? "true" : "false");
        FirebaseFirestore.getInstance().collection("users").document(uid).set(doc);
    }

    /** A follows document as FollowRepository writes it. */
    static void follow(String follower, String followed, long status) {
        // The id joins follower and followed around "-following-", so a pair has one document, and
        // writing it again replaces its status.
        FirebaseFirestore.getInstance().collection("follows").document(follower + "-following-" + followed)
                .set(new FollowRecord(follower, followed, status).toMap());
    }

    static Long followStatus(String follower, String followed) {
        // Returns the status of the first document matching both fields, or null when the pair has
        // no follow document. The value reads back as a Long.
        for (QueryDocumentSnapshot doc : FirebaseFirestore.getInstance().collection("follows")
                .whereEqualTo("follower", follower).whereEqualTo("followed", followed).get().getResult()) {
            return (Long) doc.getData().get("status");
        }
        return null;
    }

    /** A user who signed in with Google on an earlier run: a linked Firebase account and a profile. */
    static String linkedUser() {
        // The test account is set before the Firebase sign-in with its token. A private profile
        // with username "me" is then written under the resulting uid.
        GoogleSignIn.setTestAccount("Me", "google-me");
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-me", null));
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        user(me, "Me", "me", false);
        return me;
    }

    static Activity friendsTab() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Idled after setup and again after the bottom navigation's friends item is clicked, so
        // the tab's queued work has run before the list is read.
        main.findViewById(R.id.nav_friends).performClick();
        idle();
        return main;
    }

    static List<String> rows(ListView list) {
        List<String> uids = new ArrayList<>();
        // Each adapter item is a uid string, so the result is the uids in display order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) uids.add((String) list.getAdapter().getItem(i));
        return uids;
    }

    static TextView action(ListView list, String uid) {
        // getChildAt counts laid-out rows from the first visible one, so the index from rows()
        // matches only while the list sits at its top.
        return list.getChildAt(rows(list).indexOf(uid)).findViewById(R.id.friend_action);
    }

    @Test
    public void friendsTabListsFollowsSuggestionsAndRequestsOnce() throws Exception {
        TestApp.reset();
        String me = linkedUser();
        user("bob", "Bob", "bob", true);
        user("carol", "Carol", "carol", false);
        user("dave", "Dave", "dave", true);
        user("eve", "Eve", null, true);
        follow(me, "bob", 1);
        // The user follows bob with status 1, and dave has asked to follow the user with status 0.
        follow("dave", me, 0);

        Activity main = friendsTab();
        ListView list = main.findViewById(R.id.friend_list);
        // Bob is a friend, carol a suggestion and dave a request. Eve, whose document has no
        // username, is not listed.
        assertEquals(Arrays.asList("bob", "carol", "dave"), rows(list));
        assertEquals(View.GONE, main.findViewById(R.id.sign_in_layout).getVisibility());
        // The badge counts dave's pending request.
        assertEquals("1", ((TextView) main.findViewById(R.id.follow_request_number)).getText().toString());
        assertEquals("@carol", ((TextView) list.getChildAt(1).findViewById(R.id.friend_username)).getText().toString());
        // Bob is already followed, so his row shows no action.
        assertEquals(View.GONE, action(list, "bob").getVisibility());
        // Bob's row recycled for Carol keeps showing Carol when Bob's profile changes.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        // row came from getView reusing bob's row for position 1. The check below shows that bob's
        // profile update does not write into a row now bound to Carol.
        user("bob", "Bobby", "bob", true);
        idle();
        assertEquals("Carol", ((TextView) row.findViewById(R.id.friend_name)).getText().toString());

        action(list, "carol").performClick();   // private: a request
        idle();
        // Carol is private, so her action writes status 0 and turns into Requested.
        assertEquals(Long.valueOf(0), followStatus(me, "carol"));
        assertEquals("Requested", action(list, "carol").getText().toString());
        action(list, "carol").performClick();   // cancel
        idle();
        // A second click withdraws the request by deleting its document.
        assertNull(followStatus(me, "carol"));
        action(list, "dave").performClick();    // public: followed at once
        idle();
        // The follow is written with status 1 straight away.
        assertEquals(Long.valueOf(1), followStatus(me, "dave"));

        search(main, "Ca", Arrays.asList("carol"));
        // After the user follows dave he shows up once, among the friends, and not again as a
        // request.
        search(main, "", Arrays.asList("bob", "dave", "carol"));   // back to friends, suggestions, requests
    }

    /** Types in the search box and waits out its 300 ms debounce (a timer thread) for the list. */
    private static void search(Activity main, String query, List<String> expected) throws InterruptedException {
        ListView list = main.findViewById(R.id.friend_list);
        ((TextView) main.findViewById(R.id.friend_search)).setText(query);
        // Polls up to 40 times at 50 ms, about 2 s in all, idling after each sleep so the result
        // the timer posts is applied. The assertion after the loop shows the last rows if they
        // never match.
        for (int i = 0; i < 40 && !rows(list).equals(expected); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(expected, rows(list));
    }

    @Test
    public void signedOutTabIsDimmedUntilGoogleSignInLinksTheAccount() {
        TestApp.reset();
        Activity main = friendsTab();
        // With no linked user, the tab shows the sign-in layout, dims the list to 0.2 alpha and
        // disables the search box.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(0.2f, main.findViewById(R.id.friend_list).getAlpha(), 0.001);
        assertTrue(!main.findViewById(R.id.friend_search).isEnabled());

        main.findViewById(R.id.login_button).performClick();
        // The login button starts AuthenticationActivity, which is then built from that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        Activity auth = Robolectric.buildActivity(AuthenticationActivity.class, next).setup().get();
        auth.findViewById(R.id.google_login_button).performClick();
        Intent signIn = shadowOf(auth).getNextStartedActivityForResult().intent;
        // The Google test account is set before RESULT_OK is delivered, so the returning sign-in
        // finds it.
        GoogleSignIn.setTestAccount("Me", "google-me");
        shadowOf(auth).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        idle();

        // The tab in the first activity reflects the sign-in made in the second.
        assertEquals(View.GONE, main.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(1f, main.findViewById(R.id.friend_list).getAlpha(), 0.001);
        assertTrue(main.findViewById(R.id.friend_search).isEnabled());

        // The drawer's button follows the sign-in made from the tab
        Button drawer = main.findViewById(R.id.drawer_login_button);
        // The drawer button already reads Sign out after the tab's sign-in; clicking it signs out
        // and relabels it.
        assertEquals("Sign out", drawer.getText().toString());
        drawer.performClick();
        idle();
        assertEquals("Sign in", drawer.getText().toString());
    }

    @Test
    public void followRequestIsAcceptedFromItsScreenWhichThePushOpens() {
        TestApp.reset();
        String me = linkedUser();
        user("dave", "Dave", "dave", true);
        // Dave's pending request to the user.
        follow("dave", me, 0);
        Activity main = friendsTab();

        main.findViewById(R.id.follow_request_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The badge button started FollowRequestsActvity, and its intent builds the screen.
        Activity requests = Robolectric.buildActivity(FollowRequestsActvity.class, next).setup().get();
        idle();
        ListView list = requests.findViewById(R.id.request_list);
        assertEquals(Arrays.asList("dave"), rows(list));
        assertEquals("Accept", action(list, "dave").getText().toString());
        action(list, "dave").performClick();
        idle();
        // Accepting sets dave's follow to 1, empties the request list and hides the request button
        // in the main activity.
        assertEquals(Long.valueOf(1), followStatus("dave", me));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.follow_request_button).getVisibility());

        CitiesFirebaseMessagingService service = Robolectric.setupService(CitiesFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> push = new HashMap<>();
        push.put("type", "follow_request");
        push.put("name", "Dave");
        // The service is called directly with a data message of type follow_request that carries
        // the sender's name.
        service.onMessageReceived(new RemoteMessage(push));
        // The notification is looked up under id 1; its content intent opens the requests screen.
        Notification shown = shadowOf(nm).getNotification(1);
        assertNotNull(shown);
        assertEquals("Dave wants to follow you", shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(FollowRequestsActvity.class.getName(), opens.getComponent().getClassName());

        nm.cancelAll();
        push.remove("type");
        service.onMessageReceived(new RemoteMessage(push));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Without a type, nothing is shown. Instead, a log under the FirebaseCrashlytics tag is
        // expected, with a throwable whose message says the message type is missing.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().anyMatch(l ->
                l.throwable != null && String.valueOf(l.throwable.getMessage()).contains("doesn't contain message type")));
    }
}
