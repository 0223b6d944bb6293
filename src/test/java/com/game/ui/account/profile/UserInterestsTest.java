/*
 * Robolectric tests of the interests editor, opened from the profile. Interests are chips spread
 * over several groups. Continue stores the checked labels as a list under
 * user_interest_in_all_fields inside the interest map, and saved reads that list back. The tests
 * cover four cases: saving two picks; keeping seeded picks that come back checked; removing the
 * whole interest field once every pick is unchecked; and refusing a selection of more than twelve.
 */
package com.game.ui.account.profile;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.AccountProfileTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInterestsTest {

    private static UserInterests open(String email) {
        Activity profile = AccountProfileTest.openProfile(email);
        profile.findViewById(R.id.activity_account_profile_text_view_interests).performClick();
        return TestUsers.next(profile);
    }

    /**
     * Returns null both when the interest map is missing and when it lacks the key, so callers
     * can't tell the two apart.
     */
    private static Object saved(String uid) {
        HashMap<String, Object> interest = AccountProfileTest.user(uid).getInterest();
        return interest == null ? null : interest.get("user_interest_in_all_fields");
    }

    @Test
    public void pickedChipsAreSaved() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Erin", null);
        UserInterests screen = open(email);

        screen.findViewById(R.id.activity_user_interests_chip_tennis).performClick();
        screen.findViewById(R.id.activity_user_interests_chip_cinema).performClick();
        screen.findViewById(R.id.activity_user_interest_button_continue).performClick();
        idle();

        // The chips' visible labels are stored, in the order asserted here.
        assertEquals(Arrays.asList("Tennis", "Cinema"), saved(uid));
    }

    @Test
    public void savedInterestsStayUntilUncheckedThenClear() {
        String email = TestUsers.newEmail();
        Map<String, Object> interest = new HashMap<>();
        interest.put("user_interest_in_all_fields", Arrays.asList("Tennis", "Cinema"));
        String uid = TestUsers.createUser(email, "Finn", Map.of("interest", interest));
        UserInterests screen = open(email);

        // Continue with no change must keep the seeded list. That also shows the seeded chips were
        // shown checked, which the unchecking clicks below rely on.
        screen.findViewById(R.id.activity_user_interest_button_continue).performClick();
        idle();
        assertEquals(Arrays.asList("Tennis", "Cinema"), saved(uid));

        screen.findViewById(R.id.activity_user_interests_chip_tennis).performClick();
        screen.findViewById(R.id.activity_user_interests_chip_cinema).performClick();
        screen.findViewById(R.id.activity_user_interest_button_continue).performClick();
        idle();
        // Once both picks are unchecked, the whole interest map is removed rather than left
        // holding an empty list.
        assertNull(AccountProfileTest.user(uid).getInterest());
    }

    @Test
    public void moreThanTwelveAreRefused() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Gail", null);
        UserInterests screen = open(email);

        int[] groups = {R.id.activity_user_interests_chip_group_sports, R.id.activity_user_interests_chip_group_goingout,
                R.id.activity_user_interests_chip_group_passion};
        // Every chip in the three groups is clicked, which this test relies on being more than
        // twelve; Continue then shows the refusal toast and writes nothing.
        for (int group : groups) {
            ViewGroup chips = screen.findViewById(group);
            for (int i = 0; i < chips.getChildCount(); i++) chips.getChildAt(i).performClick();
        }
        screen.findViewById(R.id.activity_user_interest_button_continue).performClick();
        idle();

        assertEquals("You can't add more than 12", ShadowToast.getTextOfLatestToast());
        assertNull(saved(uid));
    }
}
