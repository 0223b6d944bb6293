/*
 * Robolectric test of the knock-status editor. The seeded status is shown with the done icon
 * hidden, and an edit reveals the icon. Tapping the icon saves the text trimmed of surrounding
 * spaces and shows the pencil icon again.
 */
package com.game.ui.account.profile;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.AccountProfileTest;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserKnockStatusTest {

    @Test
    public void editedStatusIsSavedWithNoAdToShow() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Mia", Map.of("knockStatus", "Hi"));
        Activity profile = AccountProfileTest.openProfile(email);
        profile.findViewById(R.id.activity_account_profile_text_view_knock_status).performClick();
        UserKnockStatus screen = TestUsers.next(profile);
        EditText status = screen.findViewById(R.id.activity_knock_status_edit_text);
        View done = screen.findViewById(R.id.activity_knock_status_image_view_knock_done);
        assertEquals("Hi", status.getText().toString());
        assertEquals(View.INVISIBLE, done.getVisibility());

        // The surrounding spaces are typed so that the stored value can only match "Coffee
        // anyone?" if both ends were trimmed.
        status.setText("  Coffee anyone?  ");
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        idle();

        assertEquals("Coffee anyone?", AccountProfileTest.user(uid).getKnockStatus());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_knock_status_image_view_pencil_knock).getVisibility());
    }
}
