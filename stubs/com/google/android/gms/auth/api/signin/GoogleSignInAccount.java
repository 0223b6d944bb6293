/* Stand-in for Play services' GoogleSignInAccount: a signed-in Google account; its id token is its email (what the Auth stand-in expects). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return email;
    }
}
