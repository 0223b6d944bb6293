/*
 * Tests the connection-request screen reached from a request card on the home screen. request
 * writes what a request leaves in Firestore: a "sent" entry under the sender, a "received" entry
 * under the receiver, and a notification under the receiver holding the sender's profile fields
 * and note. sub builds the <collection>/<uid>/<collection> path these all use, and read loads such
 * a sub-collection into a typed list after idle. Each test signs in as the receiver, taps the
 * first card, presses accept or reject, then reads both users' friends lists, requests and
 * notifications and checks which activity started next.
 */
package com.game.ui.notification;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.friends.FriendProfileActivity;
import com.game.ui.map.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRequestInterfaceTest {

    static CollectionReference sub(String collection, String uid) {
        // A sub-collection named like its parent collection, for example
        // friends_list/<uid>/friends_list.
        return FirebaseFirestore.getInstance().collection(collection).document(uid).collection(collection);
    }

    static <T> List<T> read(String collection, String uid, Class<T> type) {
        Task<QuerySnapshot> task = sub(collection, uid).get();
        idle();
        List<T> list = new ArrayList<>();
        // toObject maps document fields onto the entry class's properties.
        for (QueryDocumentSnapshot doc : task.getResult()) list.add(doc.toObject(type));
        return list;
    }

    /** The entries International mode writes when {@code from} sends {@code to} a request with a note. */
    static void request(String from, String fromName, String to, String note) {
        ConnectionRequestDatabaseEntry entry = new ConnectionRequestDatabaseEntry();
        // One entry object is used twice: first it is added under the sender as "sent" to the
        // receiver, then changed to "received" from the sender and added under the receiver.
        entry.setRequestType("sent");
        entry.setUser(to);
        sub("connection_requests", from).add(entry);
        entry.setRequestType("received");
        entry.setUser(from);
        sub("connection_requests", to).add(entry);
        NotificationDatabaseEntry n = new NotificationDatabaseEntry();
        n.setFrom(from);
        n.setTo(to);
        n.setType("request");
        n.setSender(fromName);
        n.setAge("29");
        n.setGender("Female");
        n.setBiography("Hi");
        n.setStatus("");
        n.setImage("");
        n.setSocialMedia("no");
        n.setHeight("170");
        n.setInterest("Music");
        n.setNote(note);
        // The notification is stored under the receiver, whose home screen shows it as a card.
        sub("notifications", to).add(n);
        idle();
    }

    /** Signs in as {@code email} and taps the first request card on the home screen. */
    static ConnectionRequestInterface openCard(String email) {
        MainActivity main = TestUsers.signInHome(email);
        RecyclerView cards = main.findViewById(R.id.activity_main_recycle_view_requests_list);
        cards.measure(0, 0);
        // Laid out at 1000x400 so the first card exists as child 0 before it is clicked.
        cards.layout(0, 0, 1000, 400);
        cards.getChildAt(0).performClick();
        ConnectionRequestInterface request = TestUsers.next(main);
        // Clearing the request screen's queued starts means the later getNextStartedActivity calls
        // see only what accept or reject starts.
        shadowOf(request).clearNextStartedActivities();
        return request;
    }

    @Test
    public void acceptFromTheCardMakesFriendsAndClearsTheRequest() {
        String bobEmail = TestUsers.newEmail();
        String bob = TestUsers.createUser(bobEmail, "Bob", null);
        String ann = TestUsers.createUser(TestUsers.newEmail(), "Ann", null);
        request(ann, "Ann", bob, "Hello Bob");

        ConnectionRequestInterface request = openCard(bobEmail);
        request.findViewById(R.id.activity_connection_request_image_view_note).performClick();
        // The note icon opens SenderNoteDisplay, which shows the note stored in the notification.
        SenderNoteDisplay note = TestUsers.next(request);
        assertEquals("Hello Bob", ((TextView) note.findViewById(R.id.activity_sender_note_text_view)).getText().toString());

        request.findViewById(R.id.activity_connection_button_accept).performClick();
        idle();
        // Bob's list holds Ann's uid, and Ann's mirror entry holds Bob's uid and name.
        assertEquals(ann, read("friends_list", bob, FriendsListDatabaseEntry.class).get(0).getFriends());
        FriendsListDatabaseEntry mirror = read("friends_list", ann, FriendsListDatabaseEntry.class).get(0);
        assertEquals(bob + " Bob", mirror.getFriends() + " " + mirror.getName());
        // Both request entries and Bob's notification are removed, and Ann receives an acceptance
        // notification with Bob as sender.
        assertEquals(0, read("connection_requests", bob, ConnectionRequestDatabaseEntry.class).size());
        assertEquals(0, read("connection_requests", ann, ConnectionRequestDatabaseEntry.class).size());
        assertEquals(0, read("notifications", bob, NotificationDatabaseEntry.class).size());
        assertEquals("Bob", read("acceptance_notifications", ann, AcceptRequestDatabaseEntry.class).get(0).getSenderName());
        // After accepting, the next start is Ann's profile.
        Intent profile = shadowOf(request).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("friendId"));
    }

    @Test
    public void rejectRemovesTheNotificationAndBothRequests() {
        String bobEmail = TestUsers.newEmail();
        String bob = TestUsers.createUser(bobEmail, "Bob", null);
        String ann = TestUsers.createUser(TestUsers.newEmail(), "Ann", null);
        request(ann, "Ann", bob, "nothing");

        ConnectionRequestInterface request = openCard(bobEmail);
        request.findViewById(R.id.activity_connection_request_image_view_reject).performClick();
        idle();
        assertEquals(0, read("notifications", bob, NotificationDatabaseEntry.class).size());
        assertEquals(0, read("connection_requests", bob, ConnectionRequestDatabaseEntry.class).size());
        assertEquals(0, read("connection_requests", ann, ConnectionRequestDatabaseEntry.class).size());
        assertEquals(0, read("friends_list", bob, FriendsListDatabaseEntry.class).size());
        // Rejecting leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptFromAnExistingFriendIsRefused() {
        String bobEmail = TestUsers.newEmail();
        String bob = TestUsers.createUser(bobEmail, "Bob", null);
        String ann = TestUsers.createUser(TestUsers.newEmail(), "Ann", null);
        Map<String, Object> friend = new HashMap<>();
        friend.put("friends", ann);
        // Bob already lists Ann as a friend, in an entry with only the friends field.
        sub("friends_list", bob).add(friend);
        request(ann, "Ann", bob, "nothing");

        ConnectionRequestInterface request = openCard(bobEmail);
        request.findViewById(R.id.activity_connection_button_accept).performClick();
        idle();
        // Accept shows the toast and adds nothing to either list, yet it still opens the profile.
        assertEquals("You are already friends!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, read("friends_list", bob, FriendsListDatabaseEntry.class).size());
        assertEquals(0, read("friends_list", ann, FriendsListDatabaseEntry.class).size());
        assertEquals(FriendProfileActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
    }
}
