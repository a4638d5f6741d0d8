/*
 * Wraps the Google Sign-In client for LoginManager. It builds the sign-in intent, turns a
 * successful result into a Firebase credential, and reports sign-in and sign-out through the
 * AuthListener. isSignedIn, createCredential and requestToken all read the last signed-in Google
 * account kept by the Sign-In library, so they depend on that account still being present.
 */
package com.minonor.visited.users;

import android.content.Context;
import android.content.Intent;

import com.minonor.visited.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Google sign in provider used by LoginManager to obtain credentials for the Firebase account.
 */
class GoogleLoginProvider extends LoginManager.AuthProvider {
    GoogleSignInClient signInClient;
    LoginManager.AuthListener listener;

    protected GoogleLoginProvider(Context context, LoginManager.AuthListener callbacks) {

        // The ID token is requested with the app's OAuth client id, and createCredential passes
        // that token to Firebase.
        signInClient = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.oauth_client_id))
                        .requestEmail()
                        .build());
        listener = callbacks;
    }

    private void onSignOutComplete(Task<Void> task) {
        listener.onSignedOut();
    }

    /**
     * Throws when no Google account is signed in; linkProvider checks isSignedIn before calling
     * this.
     */
    @Override
    protected AuthCredential createCredential() {
        GoogleSignInAccount googleAccount =
                GoogleSignIn.getLastSignedInAccount(signInClient.getApplicationContext());
        if (googleAccount == null) {
            throw new RuntimeException();
        }
        return GoogleAuthProvider.getCredential(googleAccount.getIdToken(), null);
    }

    /**
     * Hands the account display name to the callback, which AppController stores as the suggested
     * name.
     */
    @Override
    void requestToken(LoginManager.TokenCallback callback) {
        GoogleSignInAccount googleAccount =
                GoogleSignIn.getLastSignedInAccount(signInClient.getApplicationContext());
        callback.onTokenReceived(googleAccount.getDisplayName());
    }

    @Override
    protected boolean isSignedIn() {
        GoogleSignInAccount googleAccount =
                GoogleSignIn.getLastSignedInAccount(signInClient.getApplicationContext());
        return googleAccount != null;
    }

    @Override
    protected void signOut() {
        // The listener is told once the sign-out task completes, whether it succeeded or failed.
        signInClient.signOut().addOnCompleteListener(this::onSignOutComplete);
    }

    protected Intent getSignInIntent() {
        return signInClient.getSignInIntent();
    }

    /**
     * Returns true only for a successful result, after onSignedIn has received the new credential;
     * failures are recorded and return false.
     */
    protected boolean handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        if(task.isSuccessful()) {
            listener.onSignedIn(createCredential(), this);
            FirebaseCrashlytics.getInstance().log("User signed in successfully.");
            return true;
        } else {
            if (task.getException() != null)
                FirebaseCrashlytics.getInstance().recordException(task.getException());
            return false;
        }
    }
}
