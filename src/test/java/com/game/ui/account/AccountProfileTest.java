/*
 * Robolectric tests of the profile screen, plus helpers that other tests reuse. openProfile
 * reaches the profile from the signed-in home screen, and user reads a uid's users document back
 * as a UserInformation. The test checks the shown name, age and gender. It checks that each of
 * seven entries starts its own screen, and that the first two pass the age and the gender as
 * extras. It also checks that a picked picture is stored as a file whose path the saved image
 * field points to.
 */
package com.game.ui.account;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.profile.ModifyUserBirthday;
import com.game.ui.account.profile.ModifyUserGender;
import com.game.ui.account.profile.SocialMediaProfiles;
import com.game.ui.account.profile.UserHeight;
import com.game.ui.account.profile.UserInterests;
import com.game.ui.account.profile.UserKnockStatus;
import com.game.ui.account.settings.AccountSettings;
import com.game.ui.login.register.UserInformation;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

    /** Signs in on the app's start and opens the profile through the home screen's bottom navigation. */
    public static AccountProfile openProfile(String email) {
        Activity main = TestUsers.signInHome(email);
        main.findViewById(R.id.profile).performClick();
        return TestUsers.next(main);
    }

    /**
     * Reads the users document synchronously for assertions. The success listener fills a
     * one-element array, because a lambda can only capture effectively final locals, and idle()
     * runs before the array is read. The result is null if the listener never ran, or if the
     * snapshot maps to no object, as with a deleted document.
     */
    public static UserInformation user(String uid) {
        UserInformation[] user = new UserInformation[1];
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
                .addOnSuccessListener(snapshot -> user[0] = snapshot.toObject(UserInformation.class));
        idle();
        return user[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUserOpensEveryEditorAndSetsAPicture() throws Exception {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Dana", null);
        AccountProfile profile = openProfile(email);

        assertEquals("Dana", text(profile, R.id.activity_account_profile_text_view_name));
        assertEquals("30", text(profile, R.id.activity_account_profile_text_view_age));
        assertEquals("Male", text(profile, R.id.activity_account_profile_text_view_gender));

        // entries and screens are parallel arrays: a click on entries[i] must start screens[i], so
        // both must keep the same order and length.
        int[] entries = {R.id.activity_account_profile_layout_age, R.id.activity_account_profile_layout_gender,
                R.id.activity_account_profile_text_view_height, R.id.activity_account_profile_text_view_interests,
                R.id.activity_account_profile_text_view_knock_status, R.id.activity_account_profile_text_view_social_media,
                R.id.activity_account_profile_text_view_settings};
        Class<?>[] screens = {ModifyUserBirthday.class, ModifyUserGender.class, UserHeight.class, UserInterests.class,
                UserKnockStatus.class, SocialMediaProfiles.class, AccountSettings.class};
        for (int i = 0; i < entries.length; i++) {
            profile.findViewById(entries[i]).performClick();
            Intent started = shadowOf(profile).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the birthday and gender editors get extras; "30" and "Male" match what the user
            // seeded by createUser shows, as asserted above.
            if (i == 0) assertEquals("30", started.getStringExtra("age"));
            if (i == 1) assertEquals("Male", started.getStringExtra("gender"));
        }

        // A temporary file with three known bytes becomes the picker's result, so the stored copy
        // can be compared byte for byte.
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        profile.findViewById(R.id.activity_account_profile_text_view_change_photo).performClick();
        // The change-photo click starts an activity for result; receiveResult answers that same
        // intent with RESULT_OK and the file's Uri, as a picker would.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // The saved image field is parsed as a Uri and its path is read from disk, so the bytes at
        // that path must equal the three picked bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(Uri.parse(user(uid).getImage()).getPath()).toPath()));
    }
}
