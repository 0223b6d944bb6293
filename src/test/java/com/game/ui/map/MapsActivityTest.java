/*
 * Robolectric tests of the map screen reached through the home screen's "Find people" button, plus
 * static helpers that the home-screen tests also use. Users are seeded with a saved location under
 * users_locations/users_locations/second_users_locations, and relationships are seeded under
 * {collection}/{uid}/{collection}. The device is placed by a simulated GPS fix. The map's marker
 * list, cluster manager and renderer are read by reflection through field, and tap sends marker
 * clicks through the cluster manager. The tests cover the distance limit, hiding friends and
 * pending requests, sending a request, live updates, markers without a picture and reloading on
 * return.
 */
package com.game.ui.map;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.login.model.ClusterManagerRenderer;
import com.game.ui.login.model.ClusterMarker;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /** Grants fine location, turns GPS on and puts the device at lat/lng. */
    public static void deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is stamped with the current time rather than left at zero.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** A user with a location saved where the app saves it. */
    static String userAt(String name, double lat, double lng) {
        Map<String, Object> info = new HashMap<>();
        // When createUser receives the map it holds only the image. The remaining keys are added
        // afterwards for the userInformation stored next to the location.
        info.put("image", "file:///none/" + name + ".png");
        String uid = TestUsers.createUser(TestUsers.newEmail(), name, info);
        info.put("id", uid);
        info.put("name", name);
        info.put("age", "30");
        info.put("gender", "Female");
        info.put("biography", "");
        info.put("knockStatus", "");
        Map<String, Object> location = new HashMap<>();
        // The location document holds the geoPoint and the user-info map. Firestore set replaces
        // any document already stored at that uid.
        location.put("geoPoint", new GeoPoint(lat, lng));
        location.put("userInformation", info);
        FirebaseFirestore.getInstance().collection("users_locations").document("users_locations")
                .collection("second_users_locations").document(uid).set(location);
        idle();
        return uid;
    }

    /** Adds a document to {collection}/{uid}/{collection}. */
    static void seed(String collection, String uid, String field, String value, String type) {
        Map<String, Object> doc = new HashMap<>();
        doc.put(field, value);
        // requestType is written only when type is non-null, so friends_list seeds carry just
        // their one field.
        if (type != null) doc.put("requestType", type);
        sub(collection, uid).add(doc);
        idle();
    }

    static CollectionReference sub(String collection, String uid) {
        // The same name is used twice in the path: sub("notifications", "u1") is
        // notifications/u1/notifications.
        return FirebaseFirestore.getInstance().collection(collection).document(uid).collection(collection);
    }

    /** The given field of every document in {collection}/{uid}/{collection}, joined as "a|b". */
    static List<String> read(String collection, String uid, String... fields) {
        Task<QuerySnapshot> task = sub(collection, uid).get();
        idle();
        List<String> out = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) {
            StringBuilder row = new StringBuilder();
            // The separator goes only before the second and later fields. A missing field is
            // appended as "null", so user "u2" with requestType "sent" gives "u2|sent", and with
            // no requestType gives "u2|null".
            for (String f : fields) row.append(row.length() > 0 ? "|" : "").append(doc.getString(f));
            out.add(row.toString());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses, and
        // throws NoSuchFieldException otherwise. The cast to T is unchecked, so a wrong type
        // surfaces later at the caller as a ClassCastException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Signs in, taps "Find people" on the home screen and returns the map it opens. */
    static MapsActivity openMap(String email) {
        // The find tap must start the map as the home screen's next activity, which TestUsers.next
        // then returns.
        MainActivity main = TestUsers.signInHome(email);
        main.findViewById(R.id.activity_main_button_find).performClick();
        idle();
        return TestUsers.next(main);
    }

    static List<String> markerIds(MapsActivity maps) throws Exception {
        List<String> ids = new ArrayList<>();
        // Ids are listed in the order of the map's own marker list, which the equality checks
        // below depend on.
        for (ClusterMarker m : MapsActivityTest.<List<ClusterMarker>>field(maps, "mClusterMarkers")) ids.add(m.getUser().getId());
        return ids;
    }

    /** Taps the map marker of the user, as the map routes marker clicks, and returns the dialog shown. */
    static AlertDialog tap(MapsActivity maps, String uid) throws Exception {
        ClusterManager<ClusterMarker> manager = field(maps, "mClusterManager");
        ClusterManagerRenderer renderer = field(maps, "mClusterManagerRenderer");
        for (ClusterMarker m : MapsActivityTest.<List<ClusterMarker>>field(maps, "mClusterMarkers")) {
            // Every marker whose user id matches is clicked through its renderer marker. If none
            // matches, nothing is clicked and the returned dialog is whichever dialog was shown
            // last.
            if (m.getUser().getId().equals(uid)) manager.onMarkerClick(renderer.getMarker(m));
        }
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // Reads the text of the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void findPeopleShowsNearbyUserAndAddSendsRequest() throws Exception {
        String email = TestUsers.newEmail();
        String me = TestUsers.createUser(email, "Me", null);
        // Nina stands 0.1 degree north of the device, well within range.
        String near = userAt("Nina", 40.1, -74.0);
        deviceAt(40.0, -74.0);

        MapsActivity maps = openMap(email);
        assertTrue(markerIds(maps).contains(near));
        tap(maps, near).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // One request writes "sent" on the sender's side, "received" on the other user's side, and
        // a "request" notification for the other user. Tapping the same marker again then gives
        // the already-sent message.
        assertEquals(List.of(near + "|sent"), read("connection_requests", me, "user", "requestType"));
        assertEquals(List.of(me + "|received"), read("connection_requests", near, "user", "requestType"));
        assertEquals(List.of(me + "|" + near + "|Me|request"), read("notifications", near, "from", "to", "sender", "type"));
        assertEquals("You have already sent a request.", message(tap(maps, near)));
    }

    @Test
    public void userWithoutPictureGetsAHiddenMarker() throws Exception {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Me", null);
        String pictured = userAt("Pictured", 60.1, 10.0);
        String bare = userAt("Bare", 60.1, 10.0);
        // The image key is deleted from Bare's saved location info only; Bare's marker must exist
        // but be hidden.
        FirebaseFirestore.getInstance().collection("users_locations").document("users_locations")
                .collection("second_users_locations").document(bare).update("userInformation.image", FieldValue.delete());
        deviceAt(60.0, 10.0);

        MapsActivity maps = openMap(email);

        ClusterManagerRenderer renderer = field(maps, "mClusterManagerRenderer");
        for (ClusterMarker m : MapsActivityTest.<List<ClusterMarker>>field(maps, "mClusterMarkers")) {
            String id = m.getUser().getId();
            // The renderer marker's "visible" field must be true for Pictured and false for Bare.
            // Other nearby users are skipped.
            if (id.equals(pictured) || id.equals(bare)) assertEquals(id.equals(pictured), field(renderer.getMarker(m), "visible"));
        }
        assertTrue(markerIds(maps).containsAll(List.of(pictured, bare)));
    }

    @Test
    public void mapShowsUsersWithin311MilesButNotSelfFriendsOrPendingRequests() throws Exception {
        String email = TestUsers.newEmail();
        String me = TestUsers.createUser(email, "Me", null);
        String inside = userAt("Inside", 14.4, 20.0);   // about 304 miles north
        String outside = userAt("Outside", 14.6, 20.0); // about 318 miles north
        // Friend, Sent and Received stand 0.1 degree from the device, so only the seeded
        // relationships can be what hides them.
        String friend = userAt("Friend", 10.1, 20.0);
        String sent = userAt("Sent", 10.1, 20.0);
        String received = userAt("Received", 10.1, 20.0);
        seed("friends_list", me, "friends", friend, null);
        seed("connection_requests", me, "user", sent, "sent");
        seed("connection_requests", me, "user", received, "received");
        deviceAt(10.0, 20.0);

        List<String> ids = markerIds(openMap(email));

        assertTrue(ids.contains(inside));
        for (String hidden : new String[]{outside, friend, sent, received, me}) assertFalse(ids.contains(hidden));
    }

    @Test
    public void markersFollowMovedUsersAndDropRemovedOnesWhileTheMapIsOpen() throws Exception {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Me", null);
        String mover = userAt("Mover", 52.3906, 13.0645);
        String leaver = userAt("Leaver", 52.4, 13.1);
        deviceAt(52.4, 13.0);
        MapsActivity maps = openMap(email);
        CollectionReference saved = FirebaseFirestore.getInstance().collection("users_locations").document("users_locations")
                .collection("second_users_locations");
        // Both changes are made after the map has opened, so only live updates can reach it.
        saved.document(mover).update("geoPoint", new GeoPoint(52.45, 13.2));
        saved.document(leaver).delete();

        // The main looper's clock is moved on 20 seconds, so any delayed or repeating work the map
        // has scheduled gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        idle();

        assertEquals(List.of(mover), markerIds(maps));
        ClusterManagerRenderer renderer = field(maps, "mClusterManagerRenderer");
        ClusterMarker moved = MapsActivityTest.<List<ClusterMarker>>field(maps, "mClusterMarkers").get(0);
        // The surviving marker must sit at the new point, not at the one it was loaded with.
        assertEquals(new LatLng(52.45, 13.2), renderer.getMarker(moved).getPosition());
    }

    @Test
    public void tapOnUserWhoBecameFriendOrSentRequestShowsMessage() throws Exception {
        String email = TestUsers.newEmail();
        String me = TestUsers.createUser(email, "Me", null);
        String asker = userAt("Asker", -30.1, 150.0);
        String pal = userAt("Pal", -30.1, 150.0);
        deviceAt(-30.0, 150.0);
        MapsActivity maps = openMap(email);
        // The relationships are seeded after the map has loaded, so the messages show they are
        // read when the marker is tapped.
        seed("connection_requests", me, "user", asker, "received");
        seed("friends_list", me, "friends", pal, null);

        assertEquals("Asker has already sent you a friend request.", message(tap(maps, asker)));
        assertEquals("You and Pal are friends.", message(tap(maps, pal)));
    }

    @Test
    public void mapLoadsUsersAgainWhenTheUserComesBack() throws Exception {
        String email = TestUsers.newEmail();
        TestUsers.createUser(email, "Me", null);
        String first = userAt("First", 35.1, 139.0);
        deviceAt(35.0, 139.0);
        MainActivity main = TestUsers.signInHome(email);
        main.findViewById(R.id.activity_main_button_find).performClick();
        idle();
        // The map is built as a controller from the home screen's intent, so the test can later
        // pause, stop and restart it.
        ActivityController<MapsActivity> map = Robolectric.buildActivity(MapsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        assertEquals(List.of(first), markerIds(map.get()));

        map.pause().stop();
        // Later is added while the map is stopped.
        String later = userAt("Later", 35.1, 139.0);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, TestUsers.PASSWORD); // userAt signed out
        idle();
        // Restart and resume must load users again, giving First then Later.
        map.restart().resume();
        idle();

        assertEquals(List.of(first, later), markerIds(map.get()));
    }
}
