/*
 * Keeps the device signed in to Firebase, anonymously at first, and links that anonymous user to a
 * Facebook or Google account once one is signed in. The constructor calls checkAuthState, which
 * signs in anonymously if there is no Firebase user and otherwise links a signed-in provider.
 * Providers report through authListener. A link result sets STATE_LINKED on success, switches to
 * the existing Firebase account when the credential already belongs to one, or stores an error
 * code. AppController reads uid and state as LiveData, and SessionCallbacks lets it save and merge
 * cities around an account switch.
 */
package com.minonor.visited.users;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class LoginManager {
    public static final Integer STATE_ANONYMOUS = 0;
    public static final Integer STATE_SIGNED_IN = 1;
    public static final Integer STATE_LINKED = 2;


    /**
     * "" means no Firebase user yet and "NETWORK_ERROR" means the anonymous sign-in failed
     * offline; any other value is the Firebase uid.
     */
    private final MutableLiveData<String> uid = new MutableLiveData<>("");
    MutableLiveData<Integer> state = new MutableLiveData<>(STATE_ANONYMOUS);
    /**
     * Reset to 0 on each anonymous sign-in attempt; otherwise 1 or 2 for an email already used by
     * another account, 3 for offline, or 4 for an auth error during anonymous sign-in.
     */
    private int errorCode = 0;
    private final ArrayList<AuthProvider> providers;
    private final FirebaseCrashlytics crashlytics;
    private final FirebaseAnalytics analytics;
    private final FirebaseAuth auth;
    private final SessionCallbacks callbacks;

    /**
     * The uid changes to the existing account, so AppController loads that account's cities.
     * onLinked then merges the cities saved by onConflict, and the merge waits in CitiesRepository
     * until that list has loaded.
     */
    private void onAccountMerged(AuthResult result) {
        uid.setValue(auth.getCurrentUser().getUid());
        state.setValue(STATE_LINKED);
        callbacks.onLinked();
    }

    /**
     * A successful link keeps the anonymous uid, so only the state changes, and the data already
     * loaded for that uid stays in place.
     */
    private void onLinkComplete(AuthProvider provider, Task<AuthResult> task) {
        if (task.isSuccessful()) {
            crashlytics.log("Firebase and FB linked successfully.");
            state.setValue(STATE_LINKED);
            analytics.logEvent("login_success", null);
        } else if (!(task.getException() instanceof FirebaseAuthException)) {
            // Not an auth error (e.g. offline): the user stays anonymous, and the next auth check
            // links again while the provider is signed in.
            state.setValue(STATE_ANONYMOUS);
        } else {
            String authErrorCode = ((FirebaseAuthException)task.getException()).getErrorCode();
            // The credential already has its own Firebase user, so onConflict captures the
            // anonymous user's cities before signing in with the credential replaces the current
            // user.
            if (authErrorCode.equals("ERROR_CREDENTIAL_ALREADY_IN_USE")) {
                callbacks.onConflict();
                FirebaseAuth.getInstance()
                        .signInWithCredential(provider.createCredential())
                        .addOnSuccessListener(this::onAccountMerged);
            } else if (authErrorCode.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                // 2 for Google, 1 for any other provider; the provider is signed out so the
                // conflict is not retried on the next auth check.
                errorCode = provider instanceof GoogleLoginProvider ? 2 : 1;
                if (provider.isSignedIn()) {
                    provider.signOut();
                }
            } else {
                throw new RuntimeException(task.getException());
            }
        }
    }

    /**
     * The providers are checked in the order the constructor adds them, Facebook before Google,
     * and the loop stops at the first signed-in one.
     */
    private void onAnonymousSignIn(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            crashlytics.log("Anonymous sign in succeeded.");
            uid.setValue(auth.getCurrentUser().getUid());
            state.setValue(STATE_ANONYMOUS);
            for(AuthProvider provider : providers) {
                if (provider.isSignedIn()) {
                    linkProvider(provider);
                    return;
                }
            }
        } else { // Anonymous login failed
            crashlytics.log("Error during anonymous sign in.");
            Exception exception = task.getException();
            crashlytics.log("Error msg: " +  exception.getMessage());
            // An auth error is recorded and then rethrown. A network error sets uid to
            // NETWORK_ERROR, which onLoginState neither loads nor clears.
            if (exception instanceof FirebaseAuthException) {
                FirebaseAuthException authException = (FirebaseAuthException)exception;
                crashlytics.log("Error code: " + authException.getErrorCode());
                errorCode = 4;
                crashlytics.recordException(exception);
                throw new RuntimeException();
            } else if (exception instanceof FirebaseNetworkException) {
                // User is probably offline
                errorCode = 3;
                uid.setValue("NETWORK_ERROR");
            }
        }
    }

    /**
     * Throws when there is no Firebase user or the provider is not signed in; a user that is not
     * anonymous is left as it is.
     */
    private void linkProvider(AuthProvider provider) {
        crashlytics.log("Requesting to link the current Firebase user with a Facebook token.");
        FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            crashlytics.log("Error: user is not signed in to Firebase.");
            throw new IllegalArgumentException();
        }

        if (!user.isAnonymous()) {
            crashlytics.log("The user account is already linked to FB.");
            return;
        }

        if (!provider.isSignedIn()) {
            throw new IllegalArgumentException("Sign in expired.");
        }

        user.linkWithCredential(provider.createCredential())
                .addOnCompleteListener(task -> onLinkComplete(provider, task));
    }

    /**
     * Every signed-in provider is asked, so the callback can run once per provider.
     */
    protected void requestTokens(TokenCallback callback) {
        for(AuthProvider provider : providers) {
            if(provider.isSignedIn()) {
                provider.requestToken(callback);
            }
        }
    }

    /**
     * errorCode is reset before each attempt, so an error from an earlier try is not reported
     * again.
     */
    private void signInAnonymously() {
        errorCode = 0;
        crashlytics.log("Requesting anonymous sign in.");
        auth.signInAnonymously()
                .addOnCompleteListener(this::onAnonymousSignIn);
    }

    /**
     * Shared by both providers: onSignedIn links the new credential to the current Firebase user,
     * and onSignedOut decides whether to leave Firebase as well.
     */
    private final AuthListener authListener = new AuthListener() {
        @Override
        public void onSignedIn(AuthCredential credential, AuthProvider provider) {
            analytics.logEvent("login_success", null);
            // Stays STATE_SIGNED_IN until the link result moves it to linked or back to anonymous.
            state.setValue(STATE_SIGNED_IN);
            // With no Firebase user (the anonymous sign-in failed offline), signing in
            // anonymously links the provider once it succeeds.
            if (auth.getCurrentUser() == null) {
                signInAnonymously();
            } else {
                linkProvider(provider);
            }
        }

        @Override
        public void onSignedOut() {
            // A linked or missing Firebase user is fully signed out and replaced by a new
            // anonymous one; an anonymous user only returns to STATE_ANONYMOUS.
            if(auth.getCurrentUser() == null || !auth.getCurrentUser().isAnonymous()) {
                crashlytics.log("The user has logged out of the linked account. Signing out.");
                signOut();
            } else {
                crashlytics.log("User signed out when it was anonymous or null.");
                state.setValue(STATE_ANONYMOUS);
            }
        }
    };

    /**
     * Both providers are created before checkAuthState, because it may link one of them straight
     * away.
     */
    LoginManager(Context context, SessionCallbacks callbacks) {

        this.callbacks = callbacks;
        crashlytics = FirebaseCrashlytics.getInstance();
        analytics = FirebaseAnalytics.getInstance(context);
        auth = FirebaseAuth.getInstance();
        providers = new ArrayList<>();
        // This order decides which provider is linked and which is signed out first when both are
        // signed in.
        providers.add(new FacebookAuthProvider(context, authListener));
        providers.add(new GoogleLoginProvider(context, authListener));

        this.checkAuthState();
    }

    public LiveData<Integer> getState() {
        return state;
    }

    protected interface SessionCallbacks {
        void onConflict();
        void onLinked();
    }

    protected static abstract class AuthProvider {
        abstract AuthCredential createCredential();
        abstract void requestToken(TokenCallback callback);
        abstract boolean isSignedIn();
        abstract void signOut();
    }

    protected interface AuthListener {
        void onSignedIn(AuthCredential credential, AuthProvider provider);
        void onSignedOut();
    }

    protected interface TokenCallback {
        void onTokenReceived(String token);
    }


    /**
     * Finds the provider by type and throws if the list holds no Google provider.
     */
    public Intent getGoogleSignInIntent() {
        for(AuthProvider provider : providers) {
            if (provider instanceof GoogleLoginProvider) {
                return ((GoogleLoginProvider)provider).getSignInIntent();
            }
        }
        throw new RuntimeException("Google provider manager was not found.");
    }




    public int getErrorCode() {
        return errorCode;
    }


    public LiveData<String> getUid() {
        return uid;
    }


    public boolean handleGoogleSignInResult(Intent data) {
        for(AuthProvider provider : providers) {
            if (provider instanceof GoogleLoginProvider) {
                return ((GoogleLoginProvider)provider).handleSignInResult(data);
            }
        }
        throw new RuntimeException("Google provider manager was not found.");
    }




    /**
     * Publishing "" first makes AppController clear the cities and stop its listeners before the
     * uid is set again, so each check reloads the user's data.
     */
    public void checkAuthState() {
        uid.setValue("");
        if(auth.getCurrentUser() == null) {
            crashlytics.log("The user is not authenticated.");
            signInAnonymously();
        } else {
            crashlytics.log("The user is already logged in to Firebase.");
            uid.setValue(auth.getCurrentUser().getUid());
            // While anonymous, only the first signed-in provider is linked, as in
            // onAnonymousSignIn: linking a second one at the same time could sign in elsewhere.
            state.setValue(auth.getCurrentUser().isAnonymous() ? STATE_ANONYMOUS : STATE_LINKED);
            if(auth.getCurrentUser().isAnonymous()) {
                for(AuthProvider provider : providers) {
                    if (provider.isSignedIn()) {
                        linkProvider(provider);
                        return;
                    }
                }
            }
        }
    }

    /**
     * A null argument never matches, and while signed out only an empty string matches.
     */
    public boolean isCurrentUid(String otherUid) {
        return (otherUid != null) && otherUid.equals(uid.getValue());
    }

    /**
     * Only the first signed-in provider is signed out per call. For a linked user, that provider's
     * completion reaches onSignedOut, which calls this method again. Once no provider reports
     * being signed in, the Firebase user is replaced by a new anonymous one.
     */
    public void signOut() {
        for(AuthProvider provider : providers) {
            if(provider.isSignedIn()) {
                provider.signOut();
                return;
            }
        }
        //If nothing was signed in by the sessionmanagers, then there was a Firebase account but no
        // session manager account found. Sign out of Firebase.
        uid.setValue("");
        state.setValue(STATE_ANONYMOUS);
        auth.signOut();
        signInAnonymously();
    }
}
