/*
 * Checks the login screen's three paths against Firebase Auth. Correct credentials land on
 * MainActivity showing the user's name; a wrong password leaves login open with no signed-in user;
 * an already signed-in user is sent straight to MainActivity. The @Before sign-out makes every
 * test start signed out, so a session left by an earlier test cannot send the login screen
 * straight home.
 */
package com.game.ui.login.login;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.map.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signInOpensMainActivityWithTheUsersName() {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Alice", null);

        MainActivity main = TestUsers.signInHome(email);

        assertEquals("Alice", ((TextView) main.findViewById(R.id.activity_main_text_view_name)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Bob", null);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_edit_text_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_edit_text_password)).setText("wrong-password");
        login.findViewById(R.id.activity_login_button_sign_in).performClick();
        idle();

        // A failed sign-in must start no activity, keep the login screen open and leave
        // FirebaseAuth with no current user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signedInUserGoesStraightHome() {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Carol", null);
        // Signs in directly, without the form, and idles before the activity is built so that it
        // starts with a session.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, TestUsers.PASSWORD);
        idle();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Only the started intent's class name is checked; MainActivity itself is not built here.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
