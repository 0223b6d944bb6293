/*
 * Each test sends a push through push, which starts ApplicationFirebaseMessagingService under
 * Robolectric with a MESSAGING_EVENT intent. That intent carries a notification title, body and
 * click action together with the data fields friendName, friendId and an image URL. posted reads
 * every notification the shadow NotificationManager holds. One test follows a notification's
 * content intent into ChatActivity; the other keeps a chat with Ben open through a controller and
 * checks which pushes are posted before and after that chat is destroyed.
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
import android.widget.TextView;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.messages.ChatActivity;
import com.game.ui.messages.ChatActivityTest;
import com.game.ui.messages.MessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

/** The chat part of the push service: a chat push becomes a notification that opens the chat, unless that chat is open. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

    /** Delivers a chat push as the messaging service receives it. */
    static void push(String friendId, String friendName) {
        // Keys starting with gcm.notification. form the notification part of the message; the
        // remaining extras are its data fields.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", friendName)
                .putExtra("gcm.notification.body", "Hello")
                .putExtra("gcm.notification.click_action", "com.game.ui.OPEN_CHAT")
                .putExtra("imageUrl", "https://example.com/p.jpg")
                .putExtra("friendName", friendName)
                .putExtra("friendId", friendId);
        // startCommand passes flags 0 and start id 1, delivering the intent to the service as a
        // received message.
        Robolectric.buildService(ApplicationFirebaseMessagingService.class, event).create().startCommand(0, 1);
    }

    static List<Notification> posted() {
        Context app = RuntimeEnvironment.getApplication();
        // All notifications posted so far in the test, not only the latest one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void chatPushNotificationOpensTheChat() {
        String[] u = ChatActivityTest.users("Ann", "Ben", true);
        TestUsers.signInHome(u[0]);
        push(u[3], "Ben");

        // getSavedIntent gives the intent wrapped in the PendingIntent; it is resolved through the
        // package manager and not read from its component, so the check also holds for an intent
        // that names only an action.
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        assertEquals("https://example.com/p.jpg", tap.getStringExtra("imageUrl"));
        // A chat built from the tapped intent shows friendName as its title and keeps friendId.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, tap).setup().get();
        idle();
        assertEquals("Ben", ((TextView) chat.findViewById(R.id.friend_name_chat_activity)).getText().toString());
        assertEquals(u[3], chat.getIntent().getStringExtra("friendId"));
    }

    @Test
    public void noNotificationWhileThatChatIsOpen() {
        String[] u = ChatActivityTest.users("Ann", "Ben", true);
        ChatActivityTest.conversation(u[2], u[3], "Ben", "hi", new Date());
        MessagesActivity list = ChatActivityTest.messages(u[0]);
        ChatActivityTest.row(list.findViewById(R.id.activity_messages_recycler_view), 0).itemView.performClick();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, ChatActivityTest.started(list, ChatActivity.class)).setup();
        idle();

        // While Ben's chat is open, his push posts nothing, but a push from another sender is
        // posted.
        push(u[3], "Ben");
        assertTrue(posted().isEmpty());
        push("someone-else", "Cid");
        assertEquals("Cid", posted().get(0).extras.getString(Notification.EXTRA_TITLE));

        chat.get().findViewById(R.id.chat_activity_image_view_arrow_back).performClick();
        // Ben's push is posted once his chat is closed; anyMatch is used because Cid's
        // notification is also present.
        chat.pause().stop().destroy();
        push(u[3], "Ben");
        assertTrue(posted().stream().anyMatch(n -> "Ben".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }
}
