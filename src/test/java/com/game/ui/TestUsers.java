package com.game.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.game.ui.login.login.LoginActivity;
import com.game.ui.map.MainActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;

/** Seeds users through the same Auth and Firestore stand-ins the app uses. */
public final class TestUsers {
    public static final String PASSWORD = "secret123";

    private TestUsers() { }

    /** Runs every task the main looper has, including the stand-ins' answers. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String newEmail() {
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Makes an account with a users document (extra fields over the defaults) and signs it out. */
    public static String createUser(String email, String name, Map<String, Object> fields) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.createUserWithEmailAndPassword(email, PASSWORD);
        idle();
        String uid = auth.getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("id", uid);
        user.put("name", name);
        user.put("email", email);
        user.put("gender", "Male");
        user.put("age", "30");
        user.put("ageDateFormat", "01011995");
        user.put("biography", "Hello");
        user.put("knockStatus", "");
        user.put("image", "");
        if (fields != null) user.putAll(fields);
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        idle();
        auth.signOut();
        return uid;
    }

    /** Builds and resumes the activity that {@code from} started last; fails if it started none. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getLocalClassName() + " started no activity");
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T started = (T) Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in on the app's start screen, as a user would, and returns that screen, which has started the home screen. */
    public static LoginActivity signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_edit_text_password)).setText(PASSWORD);
        login.findViewById(R.id.activity_login_button_sign_in).performClick();
        idle();
        return login;
    }

    /** Signs in on the app's start screen, as a user would, and returns the home screen. */
    public static MainActivity signInHome(String email) {
        return next(signIn(email));
    }
}
