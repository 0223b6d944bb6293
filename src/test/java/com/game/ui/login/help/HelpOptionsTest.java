/*
 * Walks the help menu from the login screen. Password recovery rejects an unknown email with a
 * toast and, for a registered one, shows a confirmation naming that email. The wrong-credentials
 * and contact-support options each open a screen that shows a string resource and closes, with a
 * slide-out-right exit animation, when its back arrow is tapped. click() idles after every tap,
 * and shows() searches the whole view tree, so the check does not depend on which view holds the
 * text.
 */
package com.game.ui.login.help;

import static com.game.ui.TestUsers.idle;
import static com.game.ui.TestUsers.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.login.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpOptionsTest {

    /**
     * Every tap is followed by idle(), so the steps after it see what the tap started.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; subclasses such
     * as Button and EditText also match. It stops at the first match and returns false for an
     * empty tree.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Opens the option from the help menu, checks the screen shows the text, and leaves it by the arrow. */
    private static void openShowAndGoBack(HelpOptions help, int option, int text, int arrow) {
        click(help, option);
        Activity screen = next(help);
        assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(text)));
        click(screen, arrow);
        // The back arrow both finishes the screen and sets its exit animation, which the next line
        // checks.
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_out_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void helpMenuRecoversPasswordAdvisesAndShowsSupport() {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Fay", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.activity_login_text_view_help);
        HelpOptions help = next(login);

        click(help, R.id.activity_help_options_text_view_recover_password);
        Activity recover = next(help);
        EditText field = recover.findViewById(R.id.activity_account_recover_edit_text_email);
        // A freshly generated address has no account, so the reset is refused with a toast.
        field.setText(TestUsers.newEmail());
        click(recover, R.id.activity_account_recover_button_reset);
        assertEquals("This email cannot be found", ShadowToast.getTextOfLatestToast());
        // Reuses the same field, now holding the registered email, for a second attempt.
        field.setText(email);
        click(recover, R.id.activity_account_recover_button_reset);
        TextView confirm = recover.findViewById(R.id.activity_account_recover_text_view_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        // The confirmation is the formatted string resource with the email inserted, and it only
        // becomes visible after a successful reset.
        assertEquals(recover.getString(R.string.account_recover_confirm, email), confirm.getText().toString());

        openShowAndGoBack(help, R.id.activity_help_options_text_view_wrong_credentials, R.string.wrong_credentials_recover,
                R.id.activity_educate_user_about_wrong_credentials_image_view_arrow_back);
        openShowAndGoBack(help, R.id.activity_help_options_text_view_contact_support, R.string.support_contact_email,
                R.id.activity_contact_support_image_view_arrow_back);
    }
}
