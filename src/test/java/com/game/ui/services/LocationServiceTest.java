/*
 * Checks that signing in to the home screen saves the device location and starts LocationService,
 * which then keeps the user's document at
 * users_locations/users_locations/second_users_locations/<uid> current. MapsActivityTest.deviceAt
 * sets the device position, and saved reads the document back as a UserLocation after idle. The
 * test builds the queued service itself, moves the device, checks the saved point and user id,
 * then checks that a second start adds no listener and that destroy removes all of them.
 */
package com.game.ui.services;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.game.ui.TestUsers;
import com.game.ui.login.model.UserLocation;
import com.game.ui.map.MapsActivityTest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static UserLocation saved(String uid) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("users_locations").document("users_locations")
                .collection("second_users_locations").document(uid).get();
        idle();
        // toObject gives null when no document exists, so a location that was never saved makes
        // the caller's assertion throw.
        return task.getResult().toObject(UserLocation.class);
    }

    @Test
    public void homeStartsServiceThatKeepsSavedLocationCurrentUntilItStops() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Walker", null);
        MapsActivityTest.deviceAt(48.0, 2.0);

        TestUsers.signInHome(email);
        // The position set before sign-in is already saved before the service runs.
        assertEquals(48.0, saved(uid).getGeoPoint().getLatitude(), 1e-9);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Sign-in only queues the service, so the test creates and starts it with start id 1.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        // A foreground notification shows that the service moved itself into the foreground.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        MapsActivityTest.deviceAt(48.5, 2.5);

        // The move to 48.5, 2.5 reaches the saved document, together with the user's id.
        UserLocation location = saved(uid);
        assertEquals(48.5, location.getGeoPoint().getLatitude(), 1e-9);
        assertEquals(2.5, location.getGeoPoint().getLongitude(), 1e-9);
        assertEquals(uid, location.getUserInformation().getId());

        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        int listening = shadowOf(manager).getLocationUpdateListeners().size();
        controller.startCommand(0, 2);
        // A second start command, id 2, must not register another location listener.
        assertEquals(listening, shadowOf(manager).getLocationUpdateListeners().size());
        controller.destroy();
        // Destroying the service removes every listener it registered.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
