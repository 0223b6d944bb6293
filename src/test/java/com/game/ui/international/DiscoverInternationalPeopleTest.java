/*
 * Exercises the international discovery screen with users seeded straight into Firestore. person()
 * creates a user and writes a location document whose timestamp is one millisecond later than the
 * previous one; the first test shows that people appear newest first (Ann, Bea, Cleo, Dot, the
 * reverse of creation). me() creates the viewer, records every location saved so far in
 * not_interesting_users so people left by earlier tests stay hidden, grants location permission
 * and simulates a GPS fix. Tests therefore call me() before person(), and then browse() to reach
 * the cards.
 */
package com.game.ui.international;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.ads.GoogleNativeAds;
import com.game.ui.displays.ImageDisplay;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.model.UserLocation;
import com.game.ui.map.MainActivity;
import com.game.ui.notification.ConnectionRequestDatabaseEntry;
import com.game.ui.notification.NotificationDatabaseEntry;
import com.game.ui.report.ReportUserDatabaseEntry;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoverInternationalPeopleTest {
    /**
     * Shared by every test in the class and only ever incremented, so each new location timestamp
     * is later than all those written before it in the run.
     */
    private static long clock = System.currentTimeMillis();

    static CollectionReference sub(String collection, String uid) {
        return FirebaseFirestore.getInstance().collection(collection).document(uid).collection(collection);
    }

    /**
     * All locations sit in one fixed subcollection, one document per user id, as person() writes
     * them.
     */
    static CollectionReference locations() {
        return FirebaseFirestore.getInstance().collection("users_locations").document("users_locations")
                .collection("second_users_locations");
    }

    /**
     * Converts every document of the collection to the given type; idle() comes before getResult
     * because the Task must be complete before its result can be read.
     */
    static <T> List<T> read(CollectionReference ref, Class<T> type) {
        Task<QuerySnapshot> task = ref.get();
        idle();
        List<T> list = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) list.add(doc.toObject(type));
        return list;
    }

    /** A user (over the seeded defaults) with a saved location, newer than every earlier one. */
    static String person(String name, String gender, String age, String image) {
        // The map is passed to createUser as extra profile fields; then, with id, name, biography
        // and knockStatus added, it becomes the userInformation embedded in the location.
        Map<String, Object> info = new HashMap<>();
        info.put("gender", gender);
        info.put("age", age);
        info.put("image", image);
        String uid = TestUsers.createUser(TestUsers.newEmail(), name, info);
        // The id can only be added after createUser, which is what returns it.
        info.put("id", uid);
        info.put("name", name);
        info.put("biography", "Bio of " + name);
        info.put("knockStatus", "");
        Map<String, Object> location = new HashMap<>();
        location.put("userInformation", info);
        location.put("geoPoint", new GeoPoint(48.0, 2.0));
        // Pre-increment gives each call a strictly larger time; two calls in a row get clock+1 and
        // clock+2.
        location.put("timestamp", new Date(++clock));
        locations().document(uid).set(location);
        idle();
        return uid;
    }

    /** Signs in a new male user aged 30 who has already passed on everyone with a saved location. */
    static String me(String email) {
        String uid = TestUsers.createUser(email, "Max", null);
        // Reads the locations before the test's own person() calls, so only users created earlier
        // are marked as passed.
        for (UserLocation seen : read(locations(), UserLocation.class)) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("rejectedUser", seen.getUserInformation().getId());
            sub("not_interesting_users", uid).add(entry);
        }
        idle();
        Application app = RuntimeEnvironment.getApplication();
        // Granted permission, an enabled GPS provider and a simulated fix give the screen a
        // current location without a device.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        return uid;
    }

    /** From the home screen: International mode, the intro arrow, then Start. */
    static DiscoverInternationalPeople browse(String email) {
        // Signs in to the home screen, then reaches the cards with a bottom-navigation switch, the
        // intro arrow and Start, idling after each tap.
        MainActivity main = TestUsers.signInHome(email);
        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_navigation)).setSelectedItemId(R.id.internationalMode);
        DiscoverInternationalPeople discover = TestUsers.next(main);
        discover.findViewById(R.id.activity_international_people_image_view_arrow_next).performClick();
        idle();
        discover.findViewById(R.id.activity_international_people_button_start).performClick();
        idle();
        return discover;
    }

    static String shown(DiscoverInternationalPeople discover) {
        // Advances the main looper by one second so that any work posted within that time runs
        // before the name is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) discover.findViewById(R.id.activity_international_people_text_view_sender)).getText().toString();
    }

    /**
     * Returns the message of the newest dialog; callers match it by substring.
     */
    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void browseAcceptWithNoteRejectPhotoAndAdEveryThirdAction() {
        String email = TestUsers.newEmail();
        // Calls me() first, so the four people created next are not on the viewer's passed list.
        String max = me(email);
        person("Dot", "Female", "32", "");
        person("Cleo", "Female", "31", "");
        String bea = person("Bea", "Female", "28", "/pictures/bea.png");
        String ann = person("Ann", "Female", "29", "");
        DiscoverInternationalPeople discover = browse(email);
        // Ann was created last, so she has the newest timestamp and comes first.
        assertEquals("Ann", shown(discover));

        discover.findViewById(R.id.activity_international_people_image_view_add_note).performClick();
        UserNoteOnFriendRequest note = TestUsers.next(discover);
        ((EditText) note.findViewById(R.id.activity_add_note_edit_text_add_note)).setText("Hello Ann");
        note.findViewById(R.id.activity_add_note_button_add).performClick();
        // The note screen closes on Add, yet the later Add on the discovery screen still sends
        // "Hello Ann", as the notification check below shows.
        assertTrue(note.isFinishing());
        discover.findViewById(R.id.activity_international_people_button_add).performClick();
        idle();
        // Each request is stored twice: under the sender, naming the other user with type "sent",
        // and under the receiver, naming the sender with type "received".
        ConnectionRequestDatabaseEntry sent = read(sub("connection_requests", max), ConnectionRequestDatabaseEntry.class).get(0);
        ConnectionRequestDatabaseEntry received = read(sub("connection_requests", ann), ConnectionRequestDatabaseEntry.class).get(0);
        assertEquals(ann + " sent", sent.getUser() + " " + sent.getRequestType());
        assertEquals(max + " received", received.getUser() + " " + received.getRequestType());
        NotificationDatabaseEntry notification = read(sub("notifications", ann), NotificationDatabaseEntry.class).get(0);
        // from holds the sender's uid, sender holds the display name, and note holds the text
        // typed earlier.
        assertEquals(max + " Max Hello Ann", notification.getFrom() + " " + notification.getSender() + " " + notification.getNote());
        assertEquals("Bea", shown(discover));

        discover.findViewById(R.id.activity_international_people_image_view).performClick();
        Intent photo = shadowOf(discover).getNextStartedActivity();
        assertEquals(ImageDisplay.class.getName(), photo.getComponent().getClassName());
        // Bea's image path is passed unchanged as the imageUrl extra.
        assertEquals("/pictures/bea.png", photo.getStringExtra("imageUrl"));
        discover.findViewById(R.id.activity_international_people_image_view_reject).performClick();
        idle();
        assertEquals("Cleo", shown(discover));
        // Rejecting Bea sends her no notification.
        assertEquals(0, read(sub("notifications", bea), NotificationDatabaseEntry.class).size());
        List<String> passed = new ArrayList<>();
        for (InternationalRejectUsersDatabaseEntry e : read(sub("not_interesting_users", max), InternationalRejectUsersDatabaseEntry.class)) {
            passed.add(e.getRejectedUser());
        }
        // The accepted user and the rejected one both end up in not_interesting_users.
        assertTrue(passed.contains(ann) && passed.contains(bea));

        discover.findViewById(R.id.activity_international_people_image_view_reject).performClick();
        idle();
        assertEquals("Dot", shown(discover));
        // After the third action (add, reject, reject), an ad screen starts, and it is already
        // finishing.
        GoogleNativeAds ad = TestUsers.next(discover);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void onlyOtherGenderWithinFifteenYearsNotFriendNotRejectedWithPhotoIsShown() {
        String email = TestUsers.newEmail();
        // Max is male, aged 30. Against him, Eve (44) is 14 years apart and Old (45) is 15, so the
        // test fixes the cutoff between those two ages.
        String max = me(email);
        person("Eve", "Female", "44", "");
        person("Sam", "Male", "30", "");
        person("Old", "Female", "45", "");
        // An image ending in default-profile-picture.png counts as having no photo.
        person("Nopic", "Female", "30", "https://x/default-profile-picture.png");
        Map<String, Object> friend = new HashMap<>();
        friend.put("friends", person("Fay", "Female", "30", ""));
        // A friend is recorded with a "friends" field holding the friend's uid.
        sub("friends_list", max).add(friend);
        Map<String, Object> rejected = new HashMap<>();
        rejected.put("rejectedUser", person("Rita", "Female", "30", ""));
        sub("not_interesting_users", max).add(rejected);
        idle();

        DiscoverInternationalPeople discover = browse(email);
        assertEquals("Eve", shown(discover));
        discover.findViewById(R.id.activity_international_people_image_view_reject).performClick();
        idle();
        // Eve is the only person left, so rejecting her brings up the end-of-line dialog.
        assertTrue(dialogMessage().contains("you have reached the end of the line"));
    }

    @Test
    public void noOneToShowOpensNothingToSeeDialog() {
        String email = TestUsers.newEmail();
        me(email);
        browse(email);
        // Every saved location is on the viewer's passed list, so Start leads straight to the
        // nothing-to-show dialog.
        assertTrue(dialogMessage().contains("there is no one to show"));
    }

    @Test
    public void aSecondReportOfTheSamePersonIsRefused() {
        String email = TestUsers.newEmail();
        String max = me(email);
        String ida = person("Ida", "Female", "30", "");
        DiscoverInternationalPeople discover = browse(email);
        assertEquals("Ida", shown(discover));
        // The same report is confirmed twice. The second attempt is refused with a toast, and only
        // one document is stored.
        for (int i = 0; i < 2; i++) {
            shadowOf(discover).clickMenuItem(R.id.report);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("You have already reported Ida", ShadowToast.getTextOfLatestToast());
        List<ReportUserDatabaseEntry> reports = read(sub("users_report", max), ReportUserDatabaseEntry.class);
        assertEquals(1, reports.size());
        assertEquals(ida, reports.get(0).getReportUserId());
    }

    @Test
    public void nextTappedBeforeTheProfileLoadsWaitsForIt() {
        String email = TestUsers.newEmail();
        me(email);
        person("Gil", "Female", "30", "");
        MainActivity main = TestUsers.signInHome(email);
        // As after the system restarted the app: no profile is cached, so the screen loads it.
        ((UserClient) main.getApplication()).setUser(null);
        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_navigation)).setSelectedItemId(R.id.internationalMode);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Builds the activity from the intent MainActivity started, stepping through create, start
        // and resume, so the first arrow tap comes before any idle().
        DiscoverInternationalPeople discover = Robolectric.buildActivity(DiscoverInternationalPeople.class, intent).create().start().resume().get();
        discover.findViewById(R.id.activity_international_people_image_view_arrow_next).performClick();
        // The first tap comes while the profile is not loaded yet and only shows an error toast;
        // after idle() the second tap goes on as usual.
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        idle();
        discover.findViewById(R.id.activity_international_people_image_view_arrow_next).performClick();
        idle();
        discover.findViewById(R.id.activity_international_people_button_start).performClick();
        idle();
        assertEquals("Gil", shown(discover));
    }

    @Test
    public void acceptedLocationSettingsDialogSavesTheLocation() {
        String email = TestUsers.newEmail();
        String max = me(email);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With GPS off, the arrow tap opens a dialog asking to enable location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = TestUsers.signInHome(email);
        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_navigation)).setSelectedItemId(R.id.internationalMode);
        DiscoverInternationalPeople discover = TestUsers.next(main);
        discover.findViewById(R.id.activity_international_people_image_view_arrow_next).performClick();
        // This is the framework AlertDialog, not the AppCompat one used elsewhere; its positive
        // button accepts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The user turns location on in the settings dialog the app opened.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.1);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        // Delivers the settings result by hand, using the request code of the activity's last
        // IntentSender request; RESULT_OK stands for the user agreeing.
        discover.onActivityResult(shadowOf(discover).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        idle();
        Task<DocumentSnapshot> saved = locations().document(max).get();
        idle();
        UserLocation mine = saved.getResult().toObject(UserLocation.class);
        assertNotNull(mine);
        // A latitude of 51.5 comes from the fix taken after the settings change, not the 40.7 set
        // in me(), so the save follows the new fix.
        assertEquals(51.5, mine.getGeoPoint().getLatitude(), 0.001);
    }
}
