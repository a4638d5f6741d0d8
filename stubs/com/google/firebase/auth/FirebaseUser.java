// Stand-in for Firebase's FirebaseUser: an account, anonymous until a provider's credential is linked to it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    final Set<String> credentials = new HashSet<>();
    String email;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return credentials.isEmpty();
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }
}
