/*
 * Robolectric tests of the social-media links screen, opened from the profile. Each network has a
 * button that opens an AlertDialog. dialog types a link into that dialog's text field and presses
 * the chosen dialog button, and the tests then read the users document back. Adding an Instagram
 * link stores it, sets socialMedia to "yes", relabels the button and lets the icon open the link.
 * Removing the link clears both fields. The invalid links tried are refused, and the document
 * fields and the Facebook button label stay unchanged.
 */
package com.game.ui.account.profile;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.AccountProfileTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialMediaProfilesTest {

    private static SocialMediaProfiles open(String email) {
        Activity profile = AccountProfileTest.openProfile(email);
        profile.findViewById(R.id.activity_account_profile_text_view_social_media).performClick();
        return TestUsers.next(profile);
    }

    /**
     * Depth-first search for the first EditText under view, used because the dialog's text field
     * is found by type rather than by id. It returns null when the tree holds none. The loop
     * condition checks instanceof before each cast, so a leaf view simply skips the loop.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Opens a network's dialog, types the link (if any) and presses Add or Remove. */
    private static void dialog(Activity screen, int button, String link, int which) {
        screen.findViewById(button).performClick();
        // The latest dialog is the one the click just opened; the cast requires the screen to use
        // the androidx AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null link skips typing, as for Remove, where no text is entered.
        if (link != null) editText(dialog.getWindow().getDecorView()).setText(link);
        dialog.getButton(which).performClick();
        idle();
    }

    private static String label(Activity screen, int button) {
        return ((TextView) screen.findViewById(button)).getText().toString();
    }

    @Test
    public void linkIsAddedOpenedAndRemoved() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Nora", null);
        SocialMediaProfiles screen = open(email);

        dialog(screen, R.id.activity_social_media_profiles_button_instagram, "instagram.com/nora", DialogInterface.BUTTON_POSITIVE);
        assertEquals("instagram.com/nora", AccountProfileTest.user(uid).getInstagramProfile());
        assertEquals("yes", AccountProfileTest.user(uid).getSocialMedia());
        assertEquals("Instagram profile added", label(screen, R.id.activity_social_media_profiles_button_instagram));

        screen.findViewById(R.id.activity_social_media_profile_image_view_instagram).performClick();
        assertEquals("https://instagram.com/nora", shadowOf(screen).getNextStartedActivity().getDataString());

        dialog(screen, R.id.activity_social_media_profiles_button_instagram, null, DialogInterface.BUTTON_NEGATIVE);
        assertNull(AccountProfileTest.user(uid).getInstagramProfile());
        assertNull(AccountProfileTest.user(uid).getSocialMedia());
    }

    @Test
    public void invalidLinksAreRefused() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Omar", null);
        SocialMediaProfiles screen = open(email);

        // Only the first refusal's toast is checked. The TikTok link containing a space and the
        // Instagram link on example.com are judged by the null fields below.
        dialog(screen, R.id.activity_social_media_profiles_button_facebook, "facebook.com", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid profile", ShadowToast.getTextOfLatestToast());
        dialog(screen, R.id.activity_social_media_profiles_button_tiktok, "https://tiktok.com/@o mar", DialogInterface.BUTTON_POSITIVE);
        dialog(screen, R.id.activity_social_media_profiles_button_instagram, "https://example.com/omar", DialogInterface.BUTTON_POSITIVE);

        assertNull(AccountProfileTest.user(uid).getFacebookProfile());
        assertNull(AccountProfileTest.user(uid).getTiktokProfile());
        assertNull(AccountProfileTest.user(uid).getInstagramProfile());
        assertEquals("Add Facebook profile", label(screen, R.id.activity_social_media_profiles_button_facebook));
    }
}
