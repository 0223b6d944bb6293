/*
 * Stand-in for Firebase Auth's GoogleAuthProvider: makes Google credentials. Contract with the
 * Google sign-in stand-in: the id token of a GoogleSignInAccount is the Google account's email.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential(true, idToken, null);
    }
}
