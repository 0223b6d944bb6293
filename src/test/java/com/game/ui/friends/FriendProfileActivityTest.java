/*
 * Drives the friend profile screen end to end against Firestore. Two users, Bob and Ann, are
 * linked by seeding on each side a friends_list entry, a conversation, a message thread and a
 * message counter document. Bob then signs in, opens Ann from the friends grid, follows her
 * Instagram link, reports her and deletes the friendship. After the delete, every seeded kind of
 * document must be gone for both users, and the screen must return to the friends list.
 */
package com.game.ui.friends;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.map.MainActivity;
import com.game.ui.notification.FriendsListDatabaseEntry;
import com.game.ui.report.ReportUserDatabaseEntry;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendProfileActivityTest {

    /**
     * Nested path collection/uid/collection, with the same name at both levels; for example,
     * sub("friends_list", bob) is friends_list/bob/friends_list.
     */
    static CollectionReference sub(String collection, String uid) {
        return FirebaseFirestore.getInstance().collection(collection).document(uid).collection(collection);
    }

    /**
     * The chat thread for one direction of a pair, at
     * messages/uid/messages/friend/second_messages, so Bob and Ann each have their own copy.
     */
    static CollectionReference thread(String uid, String friend) {
        return sub("messages", uid).document(friend).collection("second_messages");
    }

    /**
     * Calls idle() before getResult because a Task's result can only be read once the task has
     * completed.
     */
    static int count(CollectionReference ref) {
        Task<QuerySnapshot> task = ref.get();
        idle();
        return task.getResult().size();
    }

    static void add(CollectionReference ref, String field, String value) {
        Map<String, Object> doc = new HashMap<>();
        doc.put(field, value);
        ref.add(doc);
    }

    /** The documents a friendship with a chat leaves on one side. */
    static void side(String uid, String friend, String friendName) {
        FriendsListDatabaseEntry entry = new FriendsListDatabaseEntry();
        entry.setFriends(friend);
        entry.setName(friendName);
        entry.setImage("");
        sub("friends_list", uid).add(entry);
        add(sub("conversations", uid), "friendId", friend);
        add(thread(uid, friend), "user", friend);
        add(sub("message_counter", uid), "senderId", friend);
    }

    /**
     * Taps the menu item, then the positive button of the newest dialog; this only works for items
     * that open an AlertDialog confirmation.
     */
    static void confirm(FriendProfileActivity profile, int menuItem) {
        shadowOf(profile).clickMenuItem(menuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void friendsGridOpensProfileWithLinksReportAndDelete() {
        String bobEmail = TestUsers.newEmail();
        String bob = TestUsers.createUser(bobEmail, "Bob", null);
        Map<String, Object> links = new HashMap<>();
        links.put("instagramProfile", "instagram.com/ann");
        String ann = TestUsers.createUser(TestUsers.newEmail(), "Ann", links);
        // Seeded in both directions because the delete is expected to clear Bob's data and Ann's
        // alike.
        side(bob, ann, "Ann");
        side(ann, bob, "Bob");
        idle();

        MainActivity main = TestUsers.signInHome(bobEmail);
        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottom_navigation)).setSelectedItemId(R.id.connections);
        FriendsActivity friends = TestUsers.next(main);
        RecyclerView grid = friends.findViewById(R.id.recycler_view_Id);
        // Measuring and laying out at a fixed 1000x1000 makes the RecyclerView create its child
        // views; otherwise getChildAt(0) would find nothing to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(0).performClick();
        FriendProfileActivity profile = TestUsers.next(friends);
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.activity_friend_profile_text_view_name)).getText().toString());

        profile.findViewById(R.id.activity_friend_profile_image_view_instagram).performClick();
        Intent link = shadowOf(profile).getNextStartedActivity();
        // The stored link "instagram.com/ann" has no scheme, and the screen is expected to open it
        // as an https URL with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://instagram.com/ann", link.getAction() + " " + link.getDataString());

        confirm(profile, R.id.report);
        Task<QuerySnapshot> reports = sub("users_report", bob).get();
        idle();
        // Only the first report is read; Bob had no reports before, so it is the one just written.
        assertEquals(ann, reports.getResult().iterator().next().toObject(ReportUserDatabaseEntry.class).getReportUserId());

        confirm(profile, R.id.delete);
        // Each pair is (owner, friend), so every collection is checked on Bob's side and again on
        // Ann's.
        for (String[] pair : new String[][]{{bob, ann}, {ann, bob}}) {
            assertEquals(0, count(sub("friends_list", pair[0])));
            assertEquals(0, count(sub("conversations", pair[0])));
            assertEquals(0, count(thread(pair[0], pair[1])));
            assertEquals(0, count(sub("message_counter", pair[0])));
        }
        assertEquals(FriendsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
