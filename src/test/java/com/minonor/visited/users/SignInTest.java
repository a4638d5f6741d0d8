/*
 * Tests LoginManager through the drawer's login button and AuthenticationActivity. It covers the
 * anonymous start, Google and Facebook sign-ins, email conflicts, offline sign-ins, sign-out, and
 * how CitiesRepository handles queries for a uid. start() resets the app, builds MainActivity and
 * caches the AppController whose loginManager and citiesRepository the tests read. googleSignIn()
 * clicks login, opens the AuthenticationActivity that was started, clicks its Google button and
 * answers the account picker with RESULT_OK. A Facebook sign-in happens by setting an access token
 * and idling, with no screen in between.
 */
package com.minonor.visited.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.minonor.visited.MainActivity;
import com.minonor.visited.R;
import com.minonor.visited.TestApp;
import com.minonor.visited.UserEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import model.City;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Set by start(), or by hand in the offline test. Every helper reads them.
     */
    private Activity main;
    private AppController app;

    private void start() {
        TestApp.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        app = AppController.getInstance(main);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String uid() {
        // The current value of the uid live data. In the offline test it is "NETWORK_ERROR" rather
        // than a uid.
        return app.loginManager.getUid().getValue();
    }

    /** The login button opens AuthenticationActivity; its Google button's result signs in. */
    private AuthenticationActivity googleSignIn(String idToken) {
        main.findViewById(R.id.drawer_login_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, next).setup().get();
        // Sets the account the Google picker returns. idToken selects which provider identity
        // signs in.
        GoogleSignIn.setTestAccount("Ann Lee", idToken);
        auth.findViewById(R.id.google_login_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(auth).getNextStartedActivityForResult();
        // The picker is answered with RESULT_OK and an empty intent. Idling lets the credential
        // exchange and the link finish before the caller asserts.
        shadowOf(auth).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        idle();
        return auth;
    }

    @Test
    public void googleSignInLinksAnonymousUserAndSignOutGivesNewAnonymousUser() {
        start();
        String anonymous = uid();
        Button login = main.findViewById(R.id.drawer_login_button);
        // An anonymous user sees "Sign in".
        assertEquals("Sign in", login.getText().toString());

        AuthenticationActivity auth = googleSignIn("g-1");
        // Linking keeps the anonymous uid and makes the user non-anonymous.
        assertEquals(LoginManager.STATE_LINKED, app.loginManager.getState().getValue());
        assertEquals(anonymous, uid());
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // social_enabled and no username yet: on to the profile editor
        assertEquals(UserEditActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sign out", login.getText().toString());

        // Once linked, the same button signs out and a new anonymous user with a different uid
        // follows.
        login.performClick();
        idle();
        assertEquals(LoginManager.STATE_ANONYMOUS, app.loginManager.getState().getValue());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertNotEquals(anonymous, uid());
        assertEquals("Sign in", login.getText().toString());
    }

    @Test
    public void facebookAccountOfAnotherUserSignsInAsThatUserAndMergesCities() {
        start();
        // Signs in with Facebook token fb-1 and records that account's uid as owner, which then
        // gets Paris at state 3 and Rome at state 2.
        AccessToken.setTestToken("fb-1");
        idle();
        String owner = uid();
        app.citiesRepository.addCity("Paris", "48.85", "2.35", "FR");
        app.citiesRepository.addCity("Rome", "41.89", "12.48", "IT");
        app.citiesRepository.setCityState(app.citiesRepository.getCities().getCity(paris()), 3);
        app.citiesRepository.setCityState(app.citiesRepository.getCities().getCity(rome()), 2);
        // Clicking while signed in signs out, leaving a new anonymous uid.
        main.findViewById(R.id.drawer_login_button).performClick();
        idle();
        assertNotEquals(owner, uid());

        // The new anonymous user adds cities, then logs in with the same Facebook account.
        app.citiesRepository.addCity("Paris", "48.85", "2.35", "FR");
        app.citiesRepository.addCity("Rome", "41.89", "12.48", "IT");
        app.citiesRepository.addCity("Oslo", "59.91", "10.75", "NO");
        // fb-1 already belongs to owner, so this sign-in switches to owner instead of linking the
        // anonymous user, and merges its cities.
        AccessToken.setTestToken("fb-1");
        idle();

        assertEquals(owner, uid());
        assertEquals(LoginManager.STATE_LINKED, app.loginManager.getState().getValue());
        CitiesList cities = app.citiesRepository.getCities();
        // Three cities after the merge. Oslo exists only on the anonymous side and is stored under
        // owner's uid.
        assertEquals(3, cities.size());
        assertEquals(3, cities.getCity(paris()).state); // lived stays lived
        assertEquals(1, cities.getCity(rome()).state);  // wishlist becomes visited
        assertEquals(owner, cities.getCity(new City("Oslo", "NO", "59.91", "10.75", 1)).uid);
    }

    @Test
    public void emailConflictShowsTheAlertOfTheProviderTriedAndStaysAnonymous() {
        start();
        // Both provider tokens report the same email, so a Google sign-in after the Facebook
        // account exists conflicts with it.
        FirebaseAuth.getInstance().setProviderEmailForTest("fb-1", "ann@example.com");
        FirebaseAuth.getInstance().setProviderEmailForTest("g-1", "ann@example.com");
        AccessToken.setTestToken("fb-1");
        idle();
        // Signs out of Facebook so the Google attempt starts from a new anonymous user.
        main.findViewById(R.id.drawer_login_button).performClick();
        idle();
        String anonymous = uid();

        AuthenticationActivity auth = googleSignIn("g-1");
        assertEquals(LoginManager.STATE_ANONYMOUS, app.loginManager.getState().getValue());
        assertEquals(anonymous, uid());
        // The failed attempt leaves no Google account signed in. The alert fills both placeholders
        // of email_already_used with "Google".
        assertNull(GoogleSignIn.getLastSignedInAccount(auth));
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(auth.getString(R.string.email_already_used, "Google", "Google"), message.getText().toString());
    }

    @Test
    public void offlineSignInsNeitherCrashNorLinkUntilOnline() {
        TestApp.reset();
        // Offline before MainActivity starts, so no anonymous user is created at launch.
        FirebaseAuth.getInstance().setOfflineForTest(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        app = AppController.getInstance(main);
        // With no user at all, uid() yields the "NETWORK_ERROR" marker.
        assertEquals("NETWORK_ERROR", uid());

        // Back online, a Google sign-in first makes the anonymous user, then links it.
        FirebaseAuth.getInstance().setOfflineForTest(false);
        googleSignIn("g-1");
        assertEquals(LoginManager.STATE_LINKED, app.loginManager.getState().getValue());
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());

        // Signed out, then offline: the link fails and the new user stays anonymous.
        main.findViewById(R.id.drawer_login_button).performClick();
        idle();
        String anonymous = uid();
        // Going offline after the new anonymous user exists makes the link fail while that user
        // stays.
        FirebaseAuth.getInstance().setOfflineForTest(true);
        googleSignIn("g-2");
        assertEquals(LoginManager.STATE_ANONYMOUS, app.loginManager.getState().getValue());
        assertEquals(anonymous, uid());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void aFailedOrStaleCitiesQueryLoadsNothing() {
        start();
        String owner = uid();
        app.citiesRepository.addCity("Paris", "48.85", "2.35", "FR");
        // The reply for a uid that was left before it came is dropped.
        app.citiesRepository.loadForUser(owner);
        // The owner reply arrives after the switch to another uid and is dropped. The other uid
        // has no cities, so the size is 0 though Paris exists for owner.
        app.citiesRepository.loadForUser("someone-else");
        idle();
        assertEquals(0, app.citiesRepository.getCities().size());

        // With reads of the cities collection denied, the owner query fails and loads nothing.
        FirebaseFirestore.getInstance().denyReadsForTest("cities");
        app.citiesRepository.loadForUser(owner);
        idle();
        assertEquals(0, app.citiesRepository.getCities().size());
    }

    /**
     * Lookup keys for the cities the tests add. The state passed here does not decide the match,
     * since the same key finds Paris at state 3.
     */
    private static City paris() {
        return new City("Paris", "FR", "48.85", "2.35", 1);
    }

    private static City rome() {
        return new City("Rome", "IT", "41.89", "12.48", 1);
    }
}
