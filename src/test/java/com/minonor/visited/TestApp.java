package com.minonor.visited;

import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.FirebaseApp;
import com.minonor.visited.users.AppController;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import app.premium.PremiumHelper;
import app.premium.PremiumStore;

/**
 * Test support: Robolectric keeps static fields between tests, so each test starts from a new
 * process state: empty Firebase stand-ins (made as FirebaseInitProvider makes them on a phone), no
 * app singletons, nobody signed in to Google or Facebook, no purchases.
 */
public final class TestApp {
    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        // FirebaseApp keeps its instances statically. Clearing and initialising again gives each
        // test a new default app.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        try {
            // Each of these classes holds its singleton in a static field named "instance".
            // Nulling it drops the previous test's object.
            for (Class<?> c : new Class<?>[]{AppController.class, PremiumStore.class, PremiumHelper.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
            // The purchase list is static and is emptied in place.
            Field purchases = BillingClient.class.getDeclaredField("purchases");
            purchases.setAccessible(true);
            ((List<?>) purchases.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once, instead of letting state leak
            // into later tests.
            throw new AssertionError(e);
        }
        GoogleSignIn.setTestAccount(null, null);
        AccessToken.setTestToken(null);
        return app;
    }
}
