/*
 * Robolectric tests of the password-change screen, opened from settings. type fills the current,
 * new and repeated password fields and reports whether Confirm is enabled; this is how the tests
 * observe the screen's validation. signsIn signs out and tries a fresh sign-in, which shows which
 * password the account accepts. One test changes the password and expects the success dialog. The
 * other covers three refused inputs (a short new password, a mismatched repeat, a new password
 * equal to the current one) and a wrong current password that shows an error and leaves the old
 * password working.
 */
package com.game.ui.account.credential;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.settings.AccountSettingsTest;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountPasswordChangeTest {

    private static AccountPasswordChange open(String email) {
        Activity settings = AccountSettingsTest.openSettings(email);
        settings.findViewById(R.id.activity_settings_text_view_change_password).performClick();
        return TestUsers.next(settings);
    }

    /** Types the three passwords and tells whether Confirm is enabled. */
    private static boolean type(Activity screen, String current, String password, String repeat) {
        ((EditText) screen.findViewById(R.id.activity_change_password_edit_text_current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.activity_change_password_edit_text_new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.activity_change_password_edit_text_new_password_repeat)).setText(repeat);
        // The enabled state is read right after setText, so it reflects the screen's reaction to
        // text changes and not to any click.
        return screen.findViewById(R.id.activity_change_password_button_confirm).isEnabled();
    }

    private static boolean signsIn(String email, String password) {
        // Signing out first makes the result depend only on this attempt. ok stays false on
        // failure, because only the success listener sets it.
        FirebaseAuth.getInstance().signOut();
        boolean[] ok = new boolean[1];
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnSuccessListener(r -> ok[0] = true);
        idle();
        return ok[0];
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void passwordIsChangedAfterReauthentication() {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Rosa", null);
        AccountPasswordChange screen = open(email);

        assertTrue(type(screen, TestUsers.PASSWORD, "newPassword1", "newPassword1"));
        screen.findViewById(R.id.activity_change_password_button_confirm).performClick();
        idle();

        assertEquals("Your password has been successfully updated.", dialogMessage());
        assertTrue(signsIn(email, "newPassword1"));
    }

    @Test
    public void weakMismatchedOrWrongPasswordsChangeNothing() {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Sam", null);
        AccountPasswordChange screen = open(email);

        // Each type call overwrites all three fields, so the cases don't leak into one another.
        // The eight-character "short123" is still refused, a differing repeat is refused, and a
        // new password equal to the current one is refused.
        assertFalse(type(screen, TestUsers.PASSWORD, "short123", "short123"));
        assertFalse(type(screen, TestUsers.PASSWORD, "newPassword1", "newPassword2"));
        assertFalse(type(screen, "samePassword1", "samePassword1", "samePassword1"));
        // A wrong current password passes the local checks, so Confirm is enabled and only the
        // reauthentication on click can reject it.
        assertTrue(type(screen, "wrongPassword", "newPassword1", "newPassword1"));
        screen.findViewById(R.id.activity_change_password_button_confirm).performClick();
        idle();

        assertTrue(dialogMessage().startsWith("You may have mistaken your old password"));
        assertTrue(signsIn(email, TestUsers.PASSWORD));
    }
}
