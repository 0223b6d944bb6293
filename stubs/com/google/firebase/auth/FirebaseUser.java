/* Stand-in for Firebase Auth's FirebaseUser: an in-memory account of FirebaseAuth. */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseUser {
    private final String uid;
    private final String email;
    String password; // null for an account made by a Google credential

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.getInstance().checkExists(this);
            // This only logs; unlike the real call, no verification email is sent.
            Log.i("FirebaseAuth", "Verification email sent to " + email);
            return null;
        });
    }

    /** Succeeds when the credential belongs to this account (right password for an email credential). */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            FirebaseUser user = FirebaseAuth.getInstance().find(credential);
            if (user != this) throw new FirebaseException("The supplied credentials do not correspond to the previously signed in user.");
            return null;
        });
    }

    /**
     * No recent sign-in is required here; the real updatePassword and delete can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.getInstance().checkExists(this);
            FirebaseAuth.checkStrength(newPassword);
            password = newPassword;
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.getInstance().remove(this);
            return null;
        });
    }
}
