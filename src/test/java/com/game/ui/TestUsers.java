package com.game.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
}
