/*
 * Stand-in for Firebase Auth's FirebaseAuth: in-memory email/password and Google accounts for the
 * whole process, one signed-in user. Tasks complete on the main looper after the call returns.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private final Map<String, FirebaseUser> users = new HashMap<>(); // by lower-case email
    /**
     * Accounts and the signed-in user live only in memory, so they are gone when the process ends;
     * the real FirebaseAuth keeps the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        requireText(email);
        requireText(password);
        return later(() -> {
            // Failures here are plain FirebaseException. The real API throws subclasses such as
            // FirebaseAuthUserCollisionException and FirebaseAuthWeakPasswordException, so
            // instanceof checks on those never match in this stub.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw new FirebaseException("The email address is badly formatted.");
            checkStrength(password);
            if (users.containsKey(key(email))) throw new FirebaseException("The email address is already in use by another account.");
            return signIn(add(email, password));
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireText(email);
        requireText(password);
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    /** A Google credential signs in to the account of its email, making it if there is none. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return later(() -> {
            FirebaseUser user = credential.google && credential.email != null && !users.containsKey(key(credential.email))
                    ? add(credential.email, null) : find(credential);
            return signIn(user);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        requireText(email);
        return later(() -> {
            if (!users.containsKey(key(email))) throw new FirebaseException(NO_USER);
            // This only logs; unlike the real call, no email is sent.
            Log.i("FirebaseAuth", "Password reset email sent to " + email);
            return null;
        });
    }

    /** The account the credential opens; throws if there is none or the password is wrong. */
    FirebaseUser find(AuthCredential credential) throws FirebaseException {
        FirebaseUser user = credential.email == null ? null : users.get(key(credential.email));
        if (user == null) throw new FirebaseException(NO_USER);
        if (!credential.google && (user.password == null || !user.password.equals(credential.password))) {
            throw new FirebaseException("The password is invalid or the user does not have a password.");
        }
        return user;
    }

    void checkExists(FirebaseUser user) throws FirebaseException {
        if (users.get(key(user.getEmail())) != user) throw new FirebaseException(NO_USER);
    }

    void remove(FirebaseUser user) throws FirebaseException {
        checkExists(user);
        users.remove(key(user.getEmail()));
        if (currentUser == user) currentUser = null;
    }

    private FirebaseUser add(String email, String password) {
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        FirebaseUser user = new FirebaseUser(uid, email, password);
        users.put(key(email), user);
        return user;
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        return new AuthResult();
    }

    static void checkStrength(String password) throws FirebaseException {
        if (password == null || password.length() < 6) {
            throw new FirebaseException("The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static void requireText(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }

    /** A task completed on the main looper, after the caller returns, with the work's result or exception. */
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
