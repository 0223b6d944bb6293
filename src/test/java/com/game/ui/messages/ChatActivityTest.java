/*
 * Drives the chat screen end to end under Robolectric and exposes its steps as static helpers that
 * other test classes reuse. Each test makes two users, writes a conversation row for the first,
 * signs in and reaches ChatActivity by clicking through the home screen and the conversation list,
 * then acts on the UI and reads Firestore collections back. users returns {emailA, emailB, uidA,
 * uidB}, so indexes 2 and 3 are the uids used in every path. Every Firestore write or read here is
 * followed by idle before any result is checked. Each hop between activities is a click that
 * queues an intent, then started or forResult takes it from the shadow's queue and open builds the
 * target from it, so the click must come first.
 */
package com.game.ui.messages;

import static com.game.ui.TestUsers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.displays.ImageDisplay;
import com.game.ui.displays.ImageDisplayTest;
import com.game.ui.friends.FriendProfileActivity;
import com.game.ui.map.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric runs each test on a simulated Android runtime; Firestore data and activities are
 * reached only through the helpers below.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** The send sound: Robolectric's MediaPlayer plays only media it has been told about. */
    @Before
    public void knownSound() {
        // The provider returns a fresh default MediaInfo for every source, so no particular sound
        // URI has to be registered before a test runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Emails and uids {emailA, emailB, uidA, uidB}; friends if asked, with the entries ConnectionRequestInterface's accept writes. */
    public static String[] users(String nameA, String nameB, boolean friends) {
        String emailA = TestUsers.newEmail(), emailB = TestUsers.newEmail();
        // createUser returns the uid, stored at index 2 for A and 3 for B; neither user gets an
        // image.
        String[] u = {emailA, emailB, TestUsers.createUser(emailA, nameA, null), TestUsers.createUser(emailB, nameB, null)};
        if (friends) {
            // Both sides are written, so a friendship check from either user finds the other: A's
            // list names B with B's name, and B's list names A.
            seed("friends_list/" + u[2] + "/friends_list", map("friends", u[3], "name", nameB, "image", "", "timestamp", FieldValue.serverTimestamp()));
            seed("friends_list/" + u[3] + "/friends_list", map("friends", u[2], "name", nameA, "image", "", "timestamp", FieldValue.serverTimestamp()));
        }
        return u;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read as key, value pairs, and a repeated key keeps its last value;
        // map("a", 1, "b", 2) gives {a=1, b=2}. Keys must be Strings for the cast, and an odd
        // count makes kv[i + 1] go past the end of the array.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void seed(String collection, Map<String, Object> data) {
        // add gives each document a generated id, so repeated seeds never overwrite one another;
        // idle runs right after every write, before any check reads it.
        FirebaseFirestore.getInstance().collection(collection).add(data);
        idle();
    }

    /** A row of the owner's conversation list, as ChatActivity writes it. */
    public static void conversation(String owner, String friend, String friendName, String text, Date time) {
        // The time is stored as a Date, which MessagesActivityTest relies on for newest-first
        // order and the time label.
        seed("conversations/" + owner + "/conversations", map("friendId", friend, "friendName", friendName, "image", "", "text", text, "timestamp", time));
    }

    static List<String> texts(String collection) {
        Task<QuerySnapshot> t = FirebaseFirestore.getInstance().collection(collection).get();
        idle();
        List<String> texts = new ArrayList<>();
        for (DocumentSnapshot d : t.getResult()) texts.add(d.getString("text"));
        // Sorted so that assertions do not depend on the order in which documents come back; "one"
        // sorts before "two".
        Collections.sort(texts);
        return texts;
    }

    static int count(String collection) {
        Task<QuerySnapshot> t = FirebaseFirestore.getInstance().collection(collection).get();
        idle();
        // An empty or never-written collection gives 0, which the tests use to show that nothing
        // was written or that a copy was deleted.
        return t.getResult().size();
    }

    /** Signs in from the app's start and opens the conversation list through the home screen's message icon. */
    public static MessagesActivity messages(String email) {
        MainActivity main = TestUsers.signInHome(email);
        // The click only queues the start; open then builds MessagesActivity from the queued
        // intent.
        main.findViewById(R.id.activity_main_image_view_message).performClick();
        return open(main, MessagesActivity.class);
    }

    /** The intent of the earliest waiting start of {@code type} (other starts, e.g. permission requests, are skipped). */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        Intent found = null;
        // Every queued start is consumed, and each match replaces found, so the result is the last
        // matching intent; afterwards the queue is empty, and a second call for the same start
        // fails.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as implicit ones or permission requests, are
            // skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found = i;
        }
        if (found == null) throw new AssertionError(type.getSimpleName() + " was not started");
        return found;
    }

    static Intent forResult(Activity from, String action) {
        // Unlike started, this returns at the first match and leaves later for-result starts
        // queued; starts consumed before the match are lost.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(i.intent.getAction())) return i.intent;
        }
        throw new AssertionError(action + " was not started");
    }

    static <T extends Activity> T open(Activity from, Class<T> type) {
        // The intent is the one the source activity queued, so its extras, such as friendId, reach
        // the new activity; setup runs it through create, start and resume until it is visible.
        T activity = Robolectric.buildActivity(type, started(from, type)).setup().get();
        idle();
        return activity;
    }

    public static RecyclerView.ViewHolder row(RecyclerView rv, int position) {
        // A RecyclerView creates view holders only after layout, so it is measured and laid out at
        // 1000x2000 first; a position that does not fit in that area gives null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    static String text(RecyclerView rv, int position, int id) {
        // The id must name a TextView inside that row's layout.
        return ((TextView) row(rv, position).itemView.findViewById(id)).getText().toString();
    }

    static ChatActivity openChat(MessagesActivity list, int position) {
        // Tapping a row queues ChatActivity with that conversation's extras, which open then
        // consumes.
        row(list.findViewById(R.id.activity_messages_recycler_view), position).itemView.performClick();
        return open(list, ChatActivity.class);
    }

    static ChatActivity chatOf(String[] u) {
        // A's list gets one row, pointing at B and named "Ben", so it sits at position 0 when A
        // (u[0]) signs in.
        conversation(u[2], u[3], "Ben", "earlier", new Date());
        return openChat(messages(u[0]), 0);
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.send_message_edit_text)).setText(text);
        chat.findViewById(R.id.activity_chat_text_view_send).performClick();
        idle();
    }

    /** Makes an app answer {@code action} so that the chat finds a gallery or camera to launch. */
    static void installAppFor(String action, Uri data) {
        // The package and activity names are never started; only the action and data have to match
        // the intent the chat builds, for example ACTION_PICK with the images content URI.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.media";
        info.activityInfo.name = "com.example.media.Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action, data), info);
    }

    /** Sends the picture as the user does: the gallery icon, then the picked file coming back. */
    static void sendFromGallery(ChatActivity chat, File picture) {
        // The permission is granted before the click, so the chat starts the gallery pick that
        // forResult then looks for.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        installAppFor(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        chat.findViewById(R.id.activity_chat_image_view_gallery).performClick();
        // The picked file comes back as a file URI in a RESULT_OK result for the queued
        // ACTION_PICK intent.
        shadowOf(chat).receiveResult(forResult(chat, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
    }

    @Test
    public void sentMessageShowsOnceAndReachesTheFriend() {
        String[] u = users("Ann", "Ben", true);
        ChatActivity chat = chatOf(u);
        send(chat, "Hi Ben");
        RecyclerView thread = chat.findViewById(R.id.recycler_view_chat_id);
        // A single item shows that the sent text was added once and not echoed again.
        assertEquals(1, thread.getAdapter().getItemCount());
        assertEquals("Hi Ben", text(thread, 0, R.id.activity_chat_edit_text_sent_wrapped));
        chat.findViewById(R.id.chat_activity_image_view_arrow_back).performClick();
        // The back arrow leads to MessagesActivity.
        started(chat, MessagesActivity.class);

        // Ben signs in on his own; his list shows Ann's text with an unread count of 1.
        MessagesActivity list = messages(u[1]);
        RecyclerView rows = list.findViewById(R.id.activity_messages_recycler_view);
        assertEquals("Hi Ben", text(rows, 0, R.id.conversation_list_layout_message));
        assertEquals("1", text(rows, 0, R.id.conversation_list_unread_message_counter));
        ChatActivity friendChat = openChat(list, 0);
        assertEquals("Hi Ben", text(friendChat.findViewById(R.id.recycler_view_chat_id), 0, R.id.activity_chat_edit_text_received_wrapped));
        // Opening the chat cleared Ben's (u[3]) message_counter entries, so none are left.
        assertEquals(0, count("message_counter/" + u[3] + "/message_counter"));
    }

    @Test
    public void picturesFromGalleryAndCameraAreUploadedAndSent() throws IOException {
        String[] u = users("Ann", "Ben", true);
        ChatActivity chat = chatOf(u);
        File picture = new File(chat.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Three bytes are enough to upload; the content is never checked.
            out.write(new byte[]{1, 2, 3});
        }
        sendFromGallery(chat, picture);

        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installAppFor(MediaStore.ACTION_IMAGE_CAPTURE, null);
        chat.findViewById(R.id.activity_chat_image_view_camera).performClick();
        // The capture intent carries an EXTRA_OUTPUT URI; registering an input stream for that URI
        // makes the content resolver hand back bytes 4, 5, 6 as the photo, and the result is sent
        // with no data intent.
        Intent capture = forResult(chat, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(chat.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(new byte[]{4, 5, 6}));
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        idle();

        RecyclerView thread = chat.findViewById(R.id.recycler_view_chat_id);
        // Two messages, one for each picture, with the camera picture at position 1 showing its
        // sent-image view.
        assertEquals(2, thread.getAdapter().getItemCount());
        assertEquals(android.view.View.VISIBLE, row(thread, 1).itemView.findViewById(R.id.activity_chat_image_sent).getVisibility());
        // Ben's copy of the thread, messages/uidB/messages/uidA, holds both pictures.
        assertEquals(2, count("messages/" + u[3] + "/messages/" + u[2] + "/second_messages"));
        // One file per upload under storage/messages/<Ann's uid> in the app's files directory.
        assertEquals(2, new File(chat.getFilesDir(), "storage/messages/" + u[2]).list().length);
    }

    @Test
    public void aPictureSentThroughTheChatShowsFullScreenForTheFriend() throws Exception {
        String[] u = users("Ann", "Ben", true);
        sendFromGallery(chatOf(u), ImageDisplayTest.photo());

        ChatActivity friendChat = openChat(messages(u[1]), 0);
        // Tapping the received picture in Ben's chat starts ImageDisplay, and the test checks that
        // ImageDisplayTest.shown gives a value for its image view.
        row(friendChat.findViewById(R.id.recycler_view_chat_id), 0).itemView.findViewById(R.id.activity_chat_image_received).performClick();
        assertNotNull(ImageDisplayTest.shown(open(friendChat, ImageDisplay.class).findViewById(R.id.activity_image_view_display)));
    }

    @Test
    public void sendingToSomeoneNoLongerAFriendShowsTheDialogAndSendsNothing() {
        // Not friends: neither user has a friends_list entry.
        String[] u = users("Ann", "Ben", false);
        ChatActivity chat = chatOf(u);
        send(chat, "Still there?");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog leads back to MessagesActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        started(chat, MessagesActivity.class);
        // Neither side's copy of the thread received the text.
        assertEquals(0, count("messages/" + u[2] + "/messages/" + u[3] + "/second_messages"));
        assertEquals(0, count("messages/" + u[3] + "/messages/" + u[2] + "/second_messages"));
    }

    @Test
    public void menuOpensTheFriendsProfileAndDeletesOnlyOwnCopyOfTheChat() {
        String[] u = users("Ann", "Ben", true);
        ChatActivity chat = chatOf(u);
        send(chat, "Bye");

        shadowOf(chat).clickMenuItem(R.id.profile);
        // The profile item starts FriendProfileActivity with Ben's uid as friendId.
        assertEquals(u[3], started(chat, FriendProfileActivity.class).getStringExtra("friendId"));

        shadowOf(chat).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        started(chat, MessagesActivity.class);
        // Ann's conversation row and her copy of the thread are gone, while Ben's copy still has
        // the "Bye" message.
        assertEquals(0, count("conversations/" + u[2] + "/conversations"));
        assertEquals(0, count("messages/" + u[2] + "/messages/" + u[3] + "/second_messages"));
        assertEquals(1, count("messages/" + u[3] + "/messages/" + u[2] + "/second_messages"));
    }

    @Test
    public void twoQuickSendsEachDeliverTheirOwnText() {
        String[] u = users("Ann", "Ben", true);
        ChatActivity chat = chatOf(u);
        ((EditText) chat.findViewById(R.id.send_message_edit_text)).setText("one");
        // No idle runs between the two clicks, so the second send starts before the first send's
        // pending work is run; each copy must still hold "one" and "two", not one text twice.
        chat.findViewById(R.id.activity_chat_text_view_send).performClick();
        send(chat, "two");
        assertEquals(Arrays.asList("one", "two"), texts("messages/" + u[2] + "/messages/" + u[3] + "/second_messages"));
        assertEquals(Arrays.asList("one", "two"), texts("messages/" + u[3] + "/messages/" + u[2] + "/second_messages"));
    }

    /** In the stand-in a message that arrives while the chat is open rebuilds the thread's list. */
    @Test
    public void aClosedChatNoLongerFollowsTheThread() {
        String[] u = users("Ann", "Ben", true);
        conversation(u[2], u[3], "Ben", "earlier", new Date());
        MessagesActivity list = messages(u[0]);
        row(list.findViewById(R.id.activity_messages_recycler_view), 0).itemView.performClick();
        // Built through a controller instead of open, so the test can later pause, stop and
        // destroy this chat.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, started(list, ChatActivity.class)).setup();
        idle();
        RecyclerView thread = controller.get().findViewById(R.id.recycler_view_chat_id);
        String path = "messages/" + u[2] + "/messages/" + u[3] + "/second_messages";
        // The adapter in use before the message arrives; a new message makes the chat set a
        // different one.
        RecyclerView.Adapter<?> shown = thread.getAdapter();
        seed(path, map("text", "Hi Ann", "user", u[3], "type", "received", "messageTimestamp", "10:00", "timestamp", FieldValue.serverTimestamp()));
        assertNotSame(shown, thread.getAdapter());

        // After the chat is destroyed, a further message must leave the same adapter in place,
        // showing that the closed chat no longer reacts.
        controller.pause().stop().destroy();
        shown = thread.getAdapter();
        seed(path, map("text", "Still there?", "user", u[3], "type", "received", "messageTimestamp", "10:01", "timestamp", FieldValue.serverTimestamp()));
        assertSame(shown, thread.getAdapter());
    }
}
