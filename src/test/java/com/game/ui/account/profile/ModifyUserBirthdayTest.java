/*
 * Robolectric tests of the birthday editor, reached from the profile's age row. confirm types a
 * day, month and year into three fields and presses Confirm. The tests then read the stored age
 * and the digit-only birthday string back through AccountProfileTest.user. A valid date forty
 * years back is saved as age 40, and the profile opened next shows it. An impossible month, a 31
 * February, a very early year and an age of 17 are each rejected without changing the stored
 * values.
 */
package com.game.ui.account.profile;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.AccountProfile;
import com.game.ui.account.AccountProfileTest;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ModifyUserBirthdayTest {

    private static ModifyUserBirthday open(String email) {
        Activity profile = AccountProfileTest.openProfile(email);
        profile.findViewById(R.id.activity_account_profile_layout_age).performClick();
        return TestUsers.next(profile);
    }

    private static void confirm(ModifyUserBirthday screen, String day, String month, int year) {
        ((EditText) screen.findViewById(R.id.activity_modify_user_birthday_edit_text_birthday_day)).setText(day);
        ((EditText) screen.findViewById(R.id.activity_modify_user_birthday_edit_text_birthday_month)).setText(month);
        ((EditText) screen.findViewById(R.id.activity_modify_user_birthday_edit_text_birthday_year)).setText(String.valueOf(year));
        screen.findViewById(R.id.activity_modify_user_birthday_button_confirm).performClick();
        idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newBirthdayIsSavedAndTheProfileShowsTheNewAge() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Jane", null);
        ModifyUserBirthday screen = open(email);
        // Deriving the year from the current calendar keeps the expected age fixed. The first of
        // January forty years back has already been reached in any current year, so the age is
        // exactly 40.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 40;

        confirm(screen, "01", "01", year);

        assertEquals("40", AccountProfileTest.user(uid).getAge());
        // The birthday is stored as day, month and year digits with no separators, so day 01 and
        // month 01 give the prefix "0101", followed by the four-digit year.
        assertEquals("0101" + year, AccountProfileTest.user(uid).getAgeDateFormat());
        AccountProfile profile = TestUsers.next(screen);
        assertEquals("40", ((TextView) profile.findViewById(R.id.activity_account_profile_text_view_age)).getText().toString());
    }

    @Test
    public void underageOrInvalidDatesAreNotSaved() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Kim", null);
        ModifyUserBirthday screen = open(email);
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Month 13 and, below, 31 February are refused through the in-screen validation view,
        // while the early year is refused through a dialog that names the DD/MM/YYYY format.
        confirm(screen, "01", "13", year - 30);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.activity_modify_user_birthday_validation_error).getVisibility());
        confirm(screen, "01", "01", 1920);
        assertTrue(dialogMessage().contains("DD/MM/YYYY"));
        confirm(screen, "31", "02", year - 30);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.activity_modify_user_birthday_validation_error).getVisibility());
        // The first of January seventeen years back gives exactly 17, and the refusal dialog
        // reports that age.
        confirm(screen, "01", "01", year - 17);
        assertTrue(dialogMessage().contains("now you are 17"));
        // The stored values are still the ones createUser seeded, so none of the four attempts
        // wrote anything.
        assertEquals("30", AccountProfileTest.user(uid).getAge());
        assertEquals("01011995", AccountProfileTest.user(uid).getAgeDateFormat());
    }
}
