/*
 * Connects Facebook login to LoginManager's AuthProvider contract. An access token tracker turns
 * token changes into onSignedOut, or into onSignedIn with a Firebase credential built from the
 * current token. createCredential needs isSignedIn to hold. requestToken fetches the user's name
 * with a Graph "me" request and passes it to the TokenCallback; on any error the exception is
 * recorded and the callback is not invoked.
 */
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
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null) {
                    crashlytics.log("Access token changed to null.");
                    FacebookAuthProvider.this.callback.onSignedOut();
                } else if(oldAccessToken == null || oldAccessToken.isExpired()) {
                    crashlytics.log("Successfully logged in to FB.");
                    FacebookAuthProvider.this.callback.onSignedIn(
                            createCredential(), FacebookAuthProvider.this
                    );
                }
            }
        };

    }

    @Override
    protected boolean isSignedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    @Override
    protected AuthCredential createCredential() {
        // Callers must check isSignedIn first; a missing or expired token throws.
        if (!isSignedIn()) {
            throw new IllegalArgumentException();
        }

        // Fully qualified because this class shares its simple name with Firebase's
        // FacebookAuthProvider.
        return com.google.firebase.auth.FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());
    }

    @Override
    protected void signOut() {
        // Logging out clears the current access token, which the tracker sees as null and reports
        // through onSignedOut.
        com.facebook.login.LoginManager.getInstance().logOut();
    }


    @Override
    protected void requestToken(LoginManager.TokenCallback tokenCallback) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                (object, response) -> onNameFetched(tokenCallback, object, response)
        );
        Bundle parameters = new Bundle();
        // Limits the Graph response to the name field.
        parameters.putString("fields", "name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private static void onNameFetched(LoginManager.TokenCallback tokenCallback, JSONObject object, GraphResponse response) {
        try {
            if (response.getError() != null) {
                // Throwing the response error sends it into the same catch as a missing "name"
                // field.
                throw response.getError().getException();
            }

            String name = object.getString("name");
            tokenCallback.onTokenReceived(name);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
