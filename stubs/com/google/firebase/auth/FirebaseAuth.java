// Stand-in for Firebase Authentication: the accounts and the signed-in user held in memory for the app.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseNetworkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseApp app;
    private static FirebaseAuth instance;

    private final List<FirebaseUser> users = new ArrayList<>();
    // What each provider reports as the e-mail address of the account behind a token.
    private final Map<String, String> providerEmails = new HashMap<>();
    private FirebaseUser currentUser;
    private boolean offline;

    public static synchronized FirebaseAuth getInstance() {
        if (app != FirebaseApp.getInstance()) {
            app = FirebaseApp.getInstance();
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        if (offline) {
            return offline();
        }
        currentUser = newUser();
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** Signs in as the user who holds the credential, or as a new user made with it. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (offline) {
            return offline();
        }
        FirebaseUser user = holderOf(credential);
        if (user == null) {
            user = newUser();
            user.credentials.add(credential.key());
            user.email = providerEmails.get(credential.token);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        currentUser = null;
    }

    /** For tests only: the e-mail address the provider reports for the account behind token. */
    public void setProviderEmailForTest(String token, String email) {
        providerEmails.put(token, email);
    }

    /** For tests only: while offline, every call that needs the server fails for lack of network. */
    public void setOfflineForTest(boolean offline) {
        this.offline = offline;
    }

    private static Task<AuthResult> offline() {
        return Tasks.forException(new FirebaseNetworkException("A network error has occurred."));
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (offline) {
            return offline();
        }
        // A credential the user already holds links again here; Firebase fails that with
        // ERROR_PROVIDER_ALREADY_LINKED.
        FirebaseUser holder = holderOf(credential);
        if (holder != null && holder != user) {
            return Tasks.forException(new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
        }
        String email = providerEmails.get(credential.token);
        for (FirebaseUser other : users) {
            if (other != user && email != null && email.equals(other.email)) {
                return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
        }
        user.credentials.add(credential.key());
        if (email != null) {
            user.email = email;
        }
        return Tasks.forResult(new AuthResult(user));
    }

    private FirebaseUser holderOf(AuthCredential credential) {
        for (FirebaseUser user : users) {
            if (user.credentials.contains(credential.key())) {
                return user;
            }
        }
        return null;
    }

    private FirebaseUser newUser() {
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""));
        users.add(user);
        return user;
    }
}
