/*
 * Checks the conversation list with ChatActivityTest's static helpers. Conversation rows and
 * message_counter entries are written to Firestore under the signed-in user's uid, the list is
 * reached through the home screen, and row text is read from the laid-out RecyclerView. The tests
 * cover newest-first order, the label shown when a conversation's last text is a storage link,
 * unread counts per friend and their clearing, the back arrow, and the time label when the default
 * locale is not English.
 */
package com.game.ui.messages;

import static com.game.ui.TestUsers.idle;
import static com.game.ui.messages.ChatActivityTest.conversation;
import static com.game.ui.messages.ChatActivityTest.map;
import static com.game.ui.messages.ChatActivityTest.messages;
import static com.game.ui.messages.ChatActivityTest.openChat;
import static com.game.ui.messages.ChatActivityTest.row;
import static com.game.ui.messages.ChatActivityTest.seed;
import static com.game.ui.messages.ChatActivityTest.started;
import static com.game.ui.messages.ChatActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.game.ui.R;
import com.game.ui.map.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    @Test
    public void listsConversationsNewestFirstAndTheArrowGoesHome() {
        String[] u = ChatActivityTest.users("Ann", "Ben", true);
        // Three days old (3 × 86,400,000 ms), so it sorts after the row stamped now.
        conversation(u[2], u[3], "Ben", "Old news", new Date(System.currentTimeMillis() - 3 * 86_400_000L));
        // A text that is a storage download link shows the image label string instead of the link.
        conversation(u[2], "someone-else", "Cid", "https://firebasestorage.googleapis.com/v0/b/app/o/photo", new Date());

        MessagesActivity list = messages(u[0]);
        RecyclerView rows = list.findViewById(R.id.activity_messages_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Cid", text(rows, 0, R.id.conversation_list_layout_friend_name));
        assertEquals(list.getString(R.string.conversations_list_messages_image), text(rows, 0, R.id.conversation_list_layout_message));
        assertEquals("Old news", text(rows, 1, R.id.conversation_list_layout_message));
        // Position 1 is Ben's older row, and its chat gets Ben's uid as friendId.
        assertEquals(u[3], openChat(list, 1).getIntent().getStringExtra("friendId"));

        MessagesActivity again = messages(u[0]);
        // The back arrow on a freshly opened list starts MainActivity.
        again.findViewById(R.id.activity_messages_image_view_arrow_back).performClick();
        started(again, MainActivity.class);
    }

    /** Each row counts only its friend's counter entries; opening that chat clears them, others stay. */
    @Test
    public void unreadCountIsPerFriendAndOpeningTheChatClearsIt() {
        String[] u = ChatActivityTest.users("Ann", "Ben", true);
        conversation(u[2], u[3], "Ben", "one", new Date());
        // One minute older than Ben's row, so Ben's row is first and Cid's second.
        conversation(u[2], "cid-id", "Cid", "two", new Date(System.currentTimeMillis() - 60_000));
        // Two entries from Ben and one from Cid, all in Ann's counter collection; each row counts
        // only the entries whose senderId matches it.
        for (String sender : new String[]{u[3], u[3], "cid-id"}) {
            seed("message_counter/" + u[2] + "/message_counter", map("senderId", sender, "textMessage", "x", "timestamp", new Date()));
        }

        RecyclerView rows = messages(u[0]).findViewById(R.id.activity_messages_recycler_view);
        assertEquals("2", text(rows, 0, R.id.conversation_list_unread_message_counter));
        assertEquals("1", text(rows, 1, R.id.conversation_list_unread_message_counter));

        ChatActivity chat = openChat(messages(u[0]), 0);
        chat.findViewById(R.id.chat_activity_image_view_arrow_back).performClick();
        idle();
        rows = ChatActivityTest.open(chat, MessagesActivity.class).findViewById(R.id.activity_messages_recycler_view);
        // After Ben's chat is opened and left, his counter view is GONE instead of showing 0,
        // while Cid's still shows 1.
        assertEquals(View.GONE, row(rows, 0).itemView.findViewById(R.id.conversation_list_unread_message_counter).getVisibility());
        assertEquals("1", text(rows, 1, R.id.conversation_list_unread_message_counter));
    }

    /** A message from today shows its hour and minute also when the device is not set to English. */
    @Test
    public void todaysMessageShowsItsTimeInANonEnglishLocale() {
        Locale locale = Locale.getDefault();
        // Formatters that take no explicit locale now use French; finally puts the old default
        // back so later tests are unaffected.
        Locale.setDefault(Locale.FRANCE);
        try {
            String[] u = ChatActivityTest.users("Ann", "Ben", true);
            Date now = new Date();
            conversation(u[2], u[3], "Ben", "today", now);

            RecyclerView rows = messages(u[0]).findViewById(R.id.activity_messages_recycler_view);
            // The expected label is the 24-hour hour and minute of the stored time.
            assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(now), text(rows, 0, R.id.conversation_list_layout_time));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
