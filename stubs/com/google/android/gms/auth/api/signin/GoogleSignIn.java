/* Stand-in for Play services' GoogleSignIn: reads the sign-in answer and keeps the last signed-in account in process memory. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    private static final int SIGN_IN_CANCELLED = 12501;
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    static synchronized void setLastAccount(GoogleSignInAccount account) {
        lastAccount = account;
    }

    /** Signs in the account named by the result's "email" extra; without one the sign-in was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra("email") : null;
        GoogleSignInAccount account = email != null ? new GoogleSignInAccount(email) : null;
        if (account != null) setLastAccount(account);
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account != null) source.setResult(account);
            else source.setException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        });
        return source.getTask();
    }
}
