/*
 * Robolectric tests of the settings screen, plus helpers that other tests share. openSettings goes
 * from home to profile to settings. location builds the reference to a user's document under
 * users_locations, and exists reads it back as a UserLocation. The tests check four things: each
 * switch acts when tapped and is restored on a fresh settings screen; each entry starts its own
 * screen; hiding the location stops LocationService, so a later device position writes nothing;
 * and the privacy entry leads to the terms while feedback text is stored under the user's id.
 */
package com.game.ui.account.settings;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.AccountDelete;
import com.game.ui.account.AccountProfileTest;
import com.game.ui.account.credential.AccountPasswordChange;
import com.game.ui.account.settings.feedback.ApplicationFeedback;
import com.game.ui.account.settings.privacy.ApplicationPrivacy;
import com.game.ui.account.settings.termsAndConditions.ApplicationTermsOfService;
import com.game.ui.login.model.UserLocation;
import com.game.ui.map.MapsActivityTest;
import com.game.ui.services.LocationService;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /** Signs in on the app's start and opens the settings from the profile. */
    public static AccountSettings openSettings(String email) {
        Activity profile = AccountProfileTest.openProfile(email);
        profile.findViewById(R.id.activity_account_profile_text_view_settings).performClick();
        return TestUsers.next(profile);
    }

    /** The location document the map screen saves for a user. */
    public static DocumentReference location(String uid) {
        // The path is a fixed users_locations document holding the second_users_locations
        // subcollection, whose documents are keyed by user id.
        return FirebaseFirestore.getInstance().collection("users_locations").document("users_locations")
                .collection("second_users_locations").document(uid);
    }

    public static boolean exists(DocumentReference doc) {
        boolean[] exists = new boolean[1];
        // The document counts as existing only if the snapshot maps to a UserLocation. A missing
        // document maps to null, so exists stays false, as it also does when the read fails and
        // the listener never runs.
        doc.get().addOnSuccessListener(snapshot -> exists[0] = snapshot.toObject(UserLocation.class) != null);
        idle();
        return exists[0];
    }

    /** A finger tap: the switches act only while pressed. */
    private static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        // The pressed state is cleared after the click so the next tap starts from the normal
        // state, and idle() lets any write the switch started finish before assertions.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    private static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void switchesActAndAreRestoredAndEntriesOpenTheirScreens() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Pia", null);
        // idle() makes sure this location document exists before the location switch is tapped, so
        // the later false from exists comes from the tap.
        location(uid).set(Map.of("userInformation", Map.of("id", uid), "geoPoint", new GeoPoint(1, 2), "timestamp", new Date()));
        idle();
        AccountSettings settings = openSettings(email);

        // Tapping the location switch removes the location document right away, before the screen
        // is left.
        tap(settings, R.id.activity_account_settings_switch_location);
        assertFalse(exists(location(uid)));
        tap(settings, R.id.activity_account_settings_switch_dark_mode);
        tap(settings, R.id.activity_account_settings_switch_active_users);
        tap(settings, R.id.activity_account_settings_switch_notifications);
        tap(settings, R.id.activity_account_settings_switch_notifications);
        // After the notifications switch has been tapped twice, the users document must hold the
        // token FirebaseMessaging reports now.
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
        idle();
        assertEquals(token[0], AccountProfileTest.user(uid).getToken());

        // A newly built AccountSettings shows only what was persisted, not what the old views
        // held. Location and dark mode are expected checked, and active users and notifications
        // unchecked.
        AccountSettings again = Robolectric.buildActivity(AccountSettings.class).setup().get();
        assertTrue(checked(again, R.id.activity_account_settings_switch_location));
        assertTrue(checked(again, R.id.activity_account_settings_switch_dark_mode));
        assertFalse(checked(again, R.id.activity_account_settings_switch_active_users));
        assertFalse(checked(again, R.id.activity_account_settings_switch_notifications));

        // Parallel arrays again: a click on entries[i] must start screens[i], so their order and
        // length must match.
        int[] entries = {R.id.activity_settings_text_view_change_password, R.id.activity_settings_text_view_delete_account,
                R.id.activity_settings_text_view_privacy, R.id.activity_settings_text_view_feedback};
        Class<?>[] screens = {AccountPasswordChange.class, AccountDelete.class, ApplicationPrivacy.class, ApplicationFeedback.class};
        for (int i = 0; i < entries.length; i++) {
            again.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), started(again));
        }
    }

    @Test
    public void hidingTheLocationStopsTheServiceSoNoLaterFixSavesIt() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Rae", null);
        // The device gets a position before settings open. Robolectric does not run started
        // services by itself, so the service intent recorded during navigation is run by hand
        // through create and startCommand.
        MapsActivityTest.deviceAt(47.0707, 15.4395);
        AccountSettings settings = openSettings(email);
        Application app = settings.getApplication();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        tap(settings, R.id.activity_account_settings_switch_location);
        // Hiding the location must stop LocationService. destroy then runs its teardown, and
        // moving the device afterwards must not recreate the location document.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        MapsActivityTest.deviceAt(47.08, 15.44);
        assertFalse(exists(location(uid)));
    }

    @Test
    public void privacyOpensTheTermsAndFeedbackIsStored() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Quin", null);
        AccountSettings settings = openSettings(email);

        settings.findViewById(R.id.activity_settings_text_view_privacy).performClick();
        ApplicationPrivacy privacy = TestUsers.next(settings);
        privacy.findViewById(R.id.activity_application_privacy_text_view_terms).performClick();
        ApplicationTermsOfService terms = TestUsers.next(privacy);
        terms.findViewById(R.id.activity_application_terms_conditions_image_view_arrow_back).performClick();
        // The back arrow finishes the terms screen instead of starting another activity.
        assertTrue(terms.isFinishing());

        settings.findViewById(R.id.activity_settings_text_view_feedback).performClick();
        ApplicationFeedback feedback = TestUsers.next(settings);
        ((EditText) feedback.findViewById(R.id.activity_application_feedback_edit_text)).setText("Nice map");
        feedback.findViewById(R.id.activity_application_feedback_button_submit).performClick();
        idle();
        int[] count = new int[1];
        // The collection names come from string resources read through the activity, and exactly
        // one document must sit in the user's feedback subcollection after a single submit.
        FirebaseFirestore.getInstance().collection(feedback.getString(R.string.firestore_collection_user_feedback_suggestion))
                .document(uid).collection(feedback.getString(R.string.firestore_sub_collection_user_feedback_suggestion))
                .get().addOnSuccessListener(result -> count[0] = result.size());
        idle();
        assertEquals(1, count[0]);
    }
}
