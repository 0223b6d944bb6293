/*
 * Robolectric tests that hand raw messaging Intents to the app's Firebase messaging service and
 * check the outcome. The first sends a connection-request push, follows the posted notification's
 * tap Intent to the screen it resolves to, and checks the extras it carries; it then opens that
 * screen to see the sender's name. The second delivers a new token before sign-in and expects to
 * find it in the user's Firestore document after the home screen starts.
 */
package com.game.ui.services;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.login.register.UserInformation;
import com.game.ui.notification.ConnectionRequestInterface;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestPushTest {

    /**
     * Runs onCreate, then onStartCommand with this Intent (flags 0, start id 1), which is the path
     * the system takes for an incoming message.
     */
    static void deliver(Intent intent) {
        Robolectric.buildService(ApplicationFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void requestPushNotificationOpensTheRequestScreenWithTheSendersExtras() {
        String bobEmail = TestUsers.newEmail();
        String bob = TestUsers.createUser(bobEmail, "Bob", null);
        String ann = TestUsers.createUser(TestUsers.newEmail(), "Ann", null);
        TestUsers.signInHome(bobEmail);
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The gcm.notification.* extras carry the payload's title, body and click action; the
        // click action is the Intent action that a tap on the notification fires.
        push.putExtra("gcm.notification.title", "Zoom In");
        push.putExtra("gcm.notification.body", "Ann wants to connect");
        push.putExtra("gcm.notification.click_action", "com.game.ui.OPEN_CONNECTION_REQUEST");
        // Key/value pairs laid out flat and read two at a time below, so data[0] "senderName" gets
        // data[1] "Ann"; baitId holds Bob's uid.
        String[] data = {"senderName", "Ann", "senderId", ann, "baitId", bob, "senderAge", "29", "senderGender", "Female",
                "senderBiography", "Hi", "senderStatus", "", "senderImage", "", "senderNote", "Hello Bob"};
        for (int i = 0; i < data.length; i += 2) push.putExtra(data[i], data[i + 1]);
        deliver(push);

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Resolving the implicit tap Intent checks that the manifest maps the click action to the
        // request screen.
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(ConnectionRequestInterface.class.getName(), target.activityInfo.name);
        assertEquals(ann, tap.getStringExtra("senderId"));
        assertEquals("Hello Bob", tap.getStringExtra("senderNote"));

        tap.setClassName(app, target.activityInfo.name);
        ConnectionRequestInterface screen = Robolectric.buildActivity(ConnectionRequestInterface.class, tap).setup().get();
        idle();
        assertTrue(((TextView) screen.findViewById(R.id.activity_connection_request_text_view_sender)).getText().toString().contains("Ann"));
    }

    @Test
    public void newTokenIsStoredAndUploadedByTheHomeScreen() {
        String email = TestUsers.newEmail();
        String uid = TestUsers.createUser(email, "Cleo", null);
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN");
        newToken.putExtra("token", "token-" + uid);
        deliver(newToken);

        // The token arrives before anyone is signed in, so the assertion expects it in Cleo's
        // document only after the home screen has started and queued work has run.
        TestUsers.signInHome(email);
        Task<DocumentSnapshot> user = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        idle();
        assertEquals("token-" + uid, user.getResult().toObject(UserInformation.class).getToken());
    }
}
