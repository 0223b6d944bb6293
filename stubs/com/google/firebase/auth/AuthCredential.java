/* Stand-in for Firebase Auth's AuthCredential: an email/password or Google credential, read by FirebaseAuth. */
package com.google.firebase.auth;

public class AuthCredential {
    final boolean google;
    final String email;
    final String password;

    AuthCredential(boolean google, String email, String password) {
        this.google = google;
        this.email = email;
        this.password = password;
    }
}
