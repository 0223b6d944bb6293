/*
 * Robolectric tests of the height editor, opened from the profile. A chip picks centimetres or
 * feet, which decides which slider is used. dragToEnd moves that slider to its end, and Add saves
 * the formatted value to the users document: "2.30 m" at the end of the cm slider and "8 ft 0 in"
 * at the end of the feet slider. Removing the height clears the field. A second test seeds "1.80
 * m" and checks that Add changes nothing and ends disabled, even after toggling between units, as
 * long as no new value is picked.
 */
package com.game.ui.account.profile;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.AccountProfileTest;
import com.google.android.material.slider.Slider;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserHeightTest {

    private static UserHeight open(String email) {
        android.app.Activity profile = AccountProfileTest.openProfile(email);
        profile.findViewById(R.id.activity_account_profile_text_view_height).performClick();
        return TestUsers.next(profile);
    }

    /** Drags the slider's thumb to its right end, drawing it on the way as the screen would. */
    private static void dragToEnd(Slider slider) {
        // The slider gets an explicit 600 by 100 pixel size and position, so that x = 600, its
        // right edge, maps to the end of the track.
        slider.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 600, 100);
        long now = SystemClock.uptimeMillis();
        // Down and up both land at x = 600, y = 50, the right edge at half height, so the value
        // settles on the slider's maximum.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 50, 0));
        slider.draw(new Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888)));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 600, 50, 0));
    }

    @Test
    public void heightInCmAndFeetIsSavedAndRemoved() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Hana", null);
        UserHeight screen = open(email);

        screen.findViewById(R.id.activity_user_height_chip_cm).performClick();
        dragToEnd(screen.findViewById(R.id.activity_user_height_slider_height_cm));
        screen.findViewById(R.id.activity_user_height_button_add).performClick();
        idle();
        // The end of the cm slider is saved as metres with two decimals.
        assertEquals("2.30 m", AccountProfileTest.user(uid).getHeight());

        screen.findViewById(R.id.activity_user_height_chip_feet).performClick();
        dragToEnd(screen.findViewById(R.id.activity_user_height_slider_height_feet));
        screen.findViewById(R.id.activity_user_height_button_add).performClick();
        idle();
        // Switching to feet and dragging that slider to its end overwrites the same height field.
        assertEquals("8 ft 0 in", AccountProfileTest.user(uid).getHeight());

        screen.findViewById(R.id.activity_user_height_text_view_remove_height).performClick();
        idle();
        assertNull(AccountProfileTest.user(uid).getHeight());
    }

    @Test
    public void storedHeightIsChangedOnlyAfterANewValueIsPicked() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Ivan", Map.of("height", "1.80 m"));
        UserHeight screen = open(email);
        assertEquals("1.80 m", ((TextView) screen.findViewById(R.id.activity_user_height_text_view_current_height)).getText().toString());

        View add = screen.findViewById(R.id.activity_user_height_button_add);
        // With a stored height and no new pick, Add must save nothing: afterwards it is disabled
        // and the unit chips are still visible.
        add.performClick();
        idle();
        assertFalse(add.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_user_height_chip_cm).getVisibility());
        assertEquals("1.80 m", AccountProfileTest.user(uid).getHeight());

        // Toggling cm and then feet hides the cm slider, but Add stays disabled, because a unit
        // change alone is not a new value.
        screen.findViewById(R.id.activity_user_height_chip_cm).performClick();
        screen.findViewById(R.id.activity_user_height_chip_feet).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.activity_user_height_slider_height_cm).getVisibility());
        assertFalse(add.isEnabled());
    }
}
