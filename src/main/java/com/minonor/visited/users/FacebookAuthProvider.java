package com.minonor.visited.users;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import social.SocialSdk;

/**
 * Bridges Facebook login to Firebase; token changes report sign-in and sign-out through callback.
 */
public class FacebookAuthProvider extends LoginManager.AuthProvider {

    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    LoginManager.AuthListener callback;
    Context context;
    AccessTokenTracker tokenTracker;

    public FacebookAuthProvider(Context context, LoginManager.AuthListener callback) {
        this.callback = callback;
        this.context = context;

        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void d(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null) {
                    crashlytics.c("Access token changed to null.");
                    FacebookAuthProvider.this.callback.onSignedOut();
                } else if(oldAccessToken == null || oldAccessToken.t()) {
                    crashlytics.c("Successfully logged in to FB.");
                    FacebookAuthProvider.this.callback.onSignedIn(
                            createCredential(), FacebookAuthProvider.this
                    );
                }
            }
        };

    }

    @Override
    protected boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.d();
        return accessToken != null && !accessToken.t();
    }

    @Override
    protected AuthCredential createCredential() {
        // Callers must check isLoggedIn first; a missing or expired token throws.
        if (!isLoggedIn()) {
            throw new IllegalArgumentException();
        }

        return com.minonor.visited.users.FacebookAuthProvider.a(AccessToken.d().q());
    }

    @Override
    protected void signOut() {
        SocialSdk.getInstance().logOut();
    }


    @Override
    protected void fetchUserName(LoginManager.TokenCallback tokenCallback) {
        GraphRequest request = GraphRequest.z(
                AccessToken.d(),
                (object, response) -> onNameFetched(tokenCallback, object, response)
        );
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name");
        request.F(parameters);
        request.j();
    }

    /**
     * Errors, including a missing name field, are recorded in Crashlytics and the callback is
     * never called.
     */
    private static void onNameFetched(LoginManager.TokenCallback tokenCallback, JSONObject object, GraphResponse response) {
        try {
            if (response.b() != null) {
                throw response.b().e();
            }

            String name = object.getString("name");
            tokenCallback.onTokenReceived(name);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().d(e);
        }
    }
}
