/*
 * Robolectric test of the gender editor, opened from the profile's gender row. Choosing the gender
 * already stored is refused with a toast. Choosing another one saves it and returns to the
 * profile.
 */
package com.game.ui.account.profile;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.AccountProfile;
import com.game.ui.account.AccountProfileTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyUserGenderTest {

    @Test
    public void newGenderIsSavedAndTheCurrentOneIsRefused() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Lee", null);
        Activity profile = AccountProfileTest.openProfile(email);
        profile.findViewById(R.id.activity_account_profile_layout_gender).performClick();
        ModifyUserGender screen = TestUsers.next(profile);

        // The seeded user shows as Male, so picking Male and continuing must only show the toast
        // and write nothing.
        screen.findViewById(R.id.activity_modify_gender_radio_male).performClick();
        screen.findViewById(R.id.activity_modify_gender_button_continue).performClick();
        assertEquals("This is your current gender!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.activity_modify_gender_radio_female).performClick();
        screen.findViewById(R.id.activity_modify_gender_button_continue).performClick();
        // idle() lets the Firestore write finish before user reads the document back; the next
        // started activity must then be the profile.
        idle();
        assertEquals("Female", AccountProfileTest.user(uid).getGender());
        assertEquals(AccountProfile.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
