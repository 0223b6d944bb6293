/*
 * Robolectric tests of the account-deletion screen, reached through the app's real navigation.
 * open seeds a user and a location document, signs in, goes through settings and taps the delete
 * entry. delete types a password and presses the delete button. The success test expects four
 * things: the login screen starts with the task cleared, no user is signed in, the users and
 * location documents are gone, and the old password no longer signs in. The failure test expects a
 * dialog and expects all of them to stay in place.
 */
package com.game.ui.account;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.settings.AccountSettingsTest;
import com.game.ui.login.login.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.GeoPoint;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountDeleteTest {

    /** Seeds a user with a saved location, signs in and opens the delete screen from the settings. */
    private static AccountDelete open(String email) {
        // The location document is written after the user exists, and idle() follows, so the
        // document is present before the screen that must remove it opens.
        String uid = TestUsers.createUser(email, "Tess", null);
        AccountSettingsTest.location(uid).set(Map.of("userInformation", Map.of("id", uid), "geoPoint", new GeoPoint(1, 2)));
        idle();
        Activity settings = AccountSettingsTest.openSettings(email);
        settings.findViewById(R.id.activity_settings_text_view_delete_account).performClick();
        return TestUsers.next(settings);
    }

    private static void delete(AccountDelete screen, String password) {
        ((EditText) screen.findViewById(R.id.activity_account_delete_edit_text_password)).setText(password);
        screen.findViewById(R.id.activity_account_delete_button_delete).performClick();
        idle();
    }

    @Test
    public void accountProfileAndLocationAreDeletedThenLoginOpens() {
        String email = TestUsers.newEmail();
        AccountDelete screen = open(email);
        // The uid is read while the user is still signed in, because the Firestore checks after
        // deletion need it.
        String uid = FirebaseAuth.getInstance().getUid();

        delete(screen, TestUsers.PASSWORD);

        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccountProfileTest.user(uid));
        assertFalse(AccountSettingsTest.exists(AccountSettingsTest.location(uid)));
        // Signing in again with the old password must still leave no current user, so the auth
        // account itself was removed and not just the session.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, TestUsers.PASSWORD);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordDeletesNothing() {
        String email = TestUsers.newEmail();
        AccountDelete screen = open(email);
        String uid = FirebaseAuth.getInstance().getUid();

        delete(screen, "wrongPassword");

        // The dialog text is matched by its prefix only, so the rest of the message can change
        // without breaking this check.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("The password is not correct"));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(AccountProfileTest.user(uid));
        assertTrue(AccountSettingsTest.exists(AccountSettingsTest.location(uid)));
    }
}
