/*
 * Robolectric tests of the home screen, MainActivity, opened by signing in through TestUsers after
 * Firestore data and preferences have been seeded. They check the name, the profile-completion bar
 * and the unread-message badge it shows, the push token it uploads, its request cards, the "Read
 * me" dialog and the bottom navigation. They also check that a closed home screen neither saves a
 * location nor updates its badge. MapsActivityTest supplies the seeding and device-placing
 * helpers, and AccountSettingsTest supplies the check for whether a location document exists.
 */
package com.game.ui.map;

import static com.game.ui.TestUsers.idle;
import static com.game.ui.account.settings.AccountSettingsTest.exists;
import static com.game.ui.account.settings.AccountSettingsTest.location;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.account.settings.AccountSettings;
import com.game.ui.account.settings.feedback.ApplicationFeedback;
import com.game.ui.account.profile.SocialMediaProfiles;
import com.game.ui.friends.FriendsActivity;
import com.game.ui.notification.ConnectionRequestInterface;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Consumes the next started intent; if the screen started nothing, this throws a
     * NullPointerException.
     */
    private static String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** Picks an item of the "Read me" list and presses the given button of the dialog it opens. */
    private static String infoCentre(MainActivity main, int item, int button) {
        // The list is opened anew on each call. item is a list position, and button is a
        // DialogInterface button constant.
        main.findViewById(R.id.activity_main_toolbar_title).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        // Returns the class name of the screen the chosen button started.
        return started(main);
    }

    /** Allows location with the GPS on, signs in on the start screen and builds the home screen it opened. */
    private static ActivityController<MainActivity> homeWithLocationAllowed(String email) {
        // The permission is granted and GPS turned on before the home screen exists, so location
        // is already available when it first resumes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The controller is built from the intent the start screen fired after sign-in. It is
        // returned without setup, so each caller drives the lifecycle steps itself.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(TestUsers.signIn(email)).getNextStartedActivity());
    }

    @Test
    public void homeShowsProfileRequestsBadgeInfoCentreAndUploadsToken() {
        String email = TestUsers.newEmail();
        String me = TestUsers.createUser(email, "Mia", null);
        // The request's from, sender, note and to fields come back as the card's senderId,
        // senderName, senderNote and baitId extras.
        Map<String, Object> request = new HashMap<>();
        request.put("from", "sender-1");
        request.put("to", me);
        request.put("sender", "Sam");
        request.put("age", "28");
        request.put("note", "hi");
        request.put("timestamp", FieldValue.serverTimestamp());
        MapsActivityTest.sub("notifications", me).add(request);
        // One message_counter document is what makes the badge read "1".
        MapsActivityTest.seed("message_counter", me, "textMessage", "hello", null);
        // The token is saved in the default preferences before the screen opens, and is expected
        // in the users document's "token" field afterwards.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("token", "token-1").apply();

        MainActivity main = TestUsers.signInHome(email);

        assertEquals("Mia", ((TextView) main.findViewById(R.id.activity_main_text_view_name)).getText().toString());
        // 55 is 5 of 9 counted fields: 500 / 9 = 55.5, truncated. The same rule gives 77 in the
        // next test.
        assertEquals(55, ((ProgressBar) main.findViewById(R.id.activity_main_progress_bar_profile_completion)).getProgress());
        assertEquals("1", ((TextView) main.findViewById(R.id.activity_main_text_view_message_counter)).getText().toString());
        Task<DocumentSnapshot> user = FirebaseFirestore.getInstance().collection("users").document(me).get();
        idle();
        assertEquals("token-1", user.getResult().getString("token"));

        RecyclerView cards = main.findViewById(R.id.activity_main_recycle_view_requests_list);
        // Tapping the first card must open ConnectionRequestInterface, carrying the request's data
        // as extras.
        cards.getChildAt(0).performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectionRequestInterface.class.getName(), card.getComponent().getClassName());
        assertEquals("sender-1", card.getStringExtra("senderId"));
        assertEquals("Sam", card.getStringExtra("senderName"));
        assertEquals("hi", card.getStringExtra("senderNote"));
        assertEquals(me, card.getStringExtra("baitId"));

        main.findViewById(R.id.activity_main_toolbar_title).performClick();
        idle();
        // Item 3 of the list is a live count of joined people. Items 0 to 2 are then each picked
        // with the button that leads on: the negative one for AccountSettings and the positive one
        // for the other two.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(3).toString().matches("Live: \\d+ people have joined Zoom In"));
        assertEquals(AccountSettings.class.getName(), infoCentre(main, 0, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(SocialMediaProfiles.class.getName(), infoCentre(main, 1, DialogInterface.BUTTON_POSITIVE));
        assertEquals(ApplicationFeedback.class.getName(), infoCentre(main, 2, DialogInterface.BUTTON_POSITIVE));

        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_navigation)).setSelectedItemId(R.id.connections);
        // Choosing the connections tab opens FriendsActivity.
        assertEquals(FriendsActivity.class.getName(), started(main));
    }

    @Test
    public void completionCountsOnlyFilledFieldsAndNotTheDefaultAvatar() {
        String email = TestUsers.newEmail();
        Map<String, Object> fields = new HashMap<>();
        fields.put("image", "https://example.com/default-profile-avatar.png");
        fields.put("knockStatus", "");
        fields.put("height", "180");
        fields.put("socialMedia", "yes");
        fields.put("interest", new HashMap<>(Map.of("1", "Chess")));
        // The stored avatar link is counted as unfilled, as is the empty knockStatus, so a default
        // picture adds nothing. That leaves 7 × 100 / 9 = 77.7, shown as 77.
        TestUsers.createUser(email, "Ann", fields);

        MainActivity main = TestUsers.signInHome(email);

        // name, age, gender, biography, height, interests, social media: 7 of 9
        assertEquals(77, ((ProgressBar) main.findViewById(R.id.activity_main_progress_bar_profile_completion)).getProgress());
    }

    @Test
    public void hiddenLocationSendsUserToSettingsInsteadOfMap() {
        String email = TestUsers.newEmail();
        String me = TestUsers.createUser(email, "Hal", null);
        MapsActivityTest.deviceAt(51.0, 0.0);
        // The "location" preference is set to true. With it set, tapping find and confirming the
        // dialog must open AccountSettings only: no map, no started service and no saved location.
        app().getSharedPreferences("location", Context.MODE_PRIVATE).edit().putBoolean("location", true).apply();

        MainActivity main = TestUsers.signInHome(email);
        main.findViewById(R.id.activity_main_button_find).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(AccountSettings.class.getName(), started(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(exists(location(me)));
    }

    @Test
    public void reviewIsAskedAfterTwoRequestsFromTheMap() throws Exception {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Rex", null);
        // Ava and Bea stand 0.1 degree north of the device, so both get markers.
        String ava = MapsActivityTest.userAt("Ava", 60.1, 10.0);
        String bea = MapsActivityTest.userAt("Bea", 60.1, 10.0);
        MapsActivityTest.deviceAt(60.0, 10.0);
        MapsActivity maps = MapsActivityTest.openMap(email);
        // The positive button of each marker's dialog sends one request, two in all.
        for (String uid : new String[]{ava, bea}) {
            MapsActivityTest.tap(maps, uid).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }

        // After back is pressed, next(maps) moves on to the screen that follows the map. By then
        // the "ask_for_review" flag must be true, and it reads as false if it is missing.
        maps.onBackPressed();
        TestUsers.next(maps);

        assertTrue(app().getSharedPreferences("ask_for_review", Context.MODE_PRIVATE).getBoolean("ask_for_review", false));
    }

    @Test
    public void closedHomeScreenNeitherSavesLocationNorCountsMessages() {
        String email = TestUsers.newEmail();
        String me = TestUsers.createUser(email, "Lea", null);
        ActivityController<MainActivity> home = homeWithLocationAllowed(email).setup();
        idle();
        // The badge text is recorded while the screen is live, and the view is kept so it can be
        // read again after destroy.
        TextView badge = home.get().findViewById(R.id.activity_main_text_view_message_counter);
        String shown = badge.getText().toString();
        // After destroy, a new device location and a new message arrive. Neither may save a
        // location or change the badge.
        home.pause().stop().destroy();

        MapsActivityTest.deviceAt(45.0, 7.0);
        MapsActivityTest.seed("message_counter", me, "textMessage", "hello", null);

        assertFalse(exists(location(me)));
        assertEquals(shown, badge.getText().toString());
    }

    @Test
    public void homeScreenClosedBeforeItsReadsReturnLeavesNoLocationRequest() {
        String email = TestUsers.newEmail();
        String me = TestUsers.createUser(email, "Liv", null);
        // Closed before the reads that its resume started have returned; they answer afterwards.
        homeWithLocationAllowed(email).create().start().resume().pause().stop().destroy();
        // The pending reads answer only here, after destroy. deviceAt then feeds a location that
        // must not be saved.
        idle();

        MapsActivityTest.deviceAt(45.0, 7.0);

        assertFalse(exists(location(me)));
    }
}
