/*
 * Turns Firebase Cloud Messaging pushes into system notifications that open an activity when
 * tapped, and keeps the latest registration token in default shared preferences. onMessageReceived
 * chooses the branch by the notification title: "Zoom In" copies sender profile data and posts a
 * request notification, and any other title copies chat data and posts a message notification
 * unless that friend's chat is the one recorded as open. The instance fields carry the payload
 * from onMessageReceived to the send methods, so they must be filled before a send method is
 * called. Each send method builds an intent with those fields as extras, posts one child
 * notification under a time-based id, and then posts a group summary under a fixed id.
 */
package com.game.ui.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.game.ui.R;
import com.game.ui.login.model.UserClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ApplicationFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Chat payload fields. onMessageReceived writes them and the message send methods read them,
     * so they only ever hold the values of the most recent chat push.
     */
    private String friendId;
    private String imageUrl;
    private String friendName;
    /**
     * Request payload fields, copied from the data map. A key missing from the payload leaves the
     * field null.
     */
    private String senderName;
    private String notificationMessageUnderImage;
    private String senderAge;
    private String senderGender;
    private String senderBiography;
    private String senderStatus;
    /**
     * Click actions from the notification payload, used as the Intent action. The tap only opens
     * something if an activity declares a matching intent filter.
     */
    private String requestClickAction;
    private String chatClickAction;
    private String senderImage;
    private String senderSocialMedia;
    private String senderHeight;
    private String senderInterest;
    private String senderNote;
    private String senderId;
    private String baitId;

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        // Each new token overwrites the previous one under the resource-defined key. apply()
        // writes asynchronously, so a read made immediately afterwards in another process may
        // still see the old value.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor    = preferences.edit();
        editor.putString(getString(R.string.preferences_token_key),s);
        editor.apply();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only pushes with a notification part and a non-null title are handled. Data-only
        // messages and untitled notifications post nothing.
        if(remoteMessage.getNotification() != null){
            if(remoteMessage.getNotification().getTitle() != null){
                // The comparison is exact and case-sensitive. "zoom in" or "Zoom In " falls
                // through to the chat branch.
                if(remoteMessage.getNotification().getTitle().equals("Zoom In")){

                    // The fields are assigned before the send call because sendRequestNotification
                    // takes only title and body and reads everything else from these fields.
                    requestClickAction = remoteMessage.getNotification().getClickAction();
                    notificationMessageUnderImage =  remoteMessage.getData().get("notification_message");
                    senderName =  remoteMessage.getData().get("senderName");
                    senderAge =  remoteMessage.getData().get("senderAge");
                    senderGender =  remoteMessage.getData().get("senderGender");
                    senderBiography =  remoteMessage.getData().get("senderBiography");
                    senderStatus =  remoteMessage.getData().get("senderStatus");
                    senderImage =  remoteMessage.getData().get("senderImage");
                    senderSocialMedia =  remoteMessage.getData().get("senderSocialMedia");
                    senderHeight =  remoteMessage.getData().get("senderHeight");
                    senderInterest =  remoteMessage.getData().get("senderInterest");
                    senderNote =  remoteMessage.getData().get("senderNote");
                    senderId =  remoteMessage.getData().get("senderId");
                    baitId =  remoteMessage.getData().get("baitId");
                    // Title and body are passed separately from the data fields. The request
                    // notification shows the notification part, while the tap target receives the
                    // data map values as extras.
                    sendRequestNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());

                /*
                 * Sender sends a new message to the receiver
                 * */
                }else{

                    // Same pattern as the request branch: the chat fields are set first because
                    // sendMessageNotification reads them from the instance.
                    chatClickAction = remoteMessage.getNotification().getClickAction();
                    imageUrl =  remoteMessage.getData().get("imageUrl");
                    friendName =  remoteMessage.getData().get("friendName");
                    friendId =  remoteMessage.getData().get("friendId");
                    // The cast requires the application class to be UserClient, otherwise this
                    // throws ClassCastException. The returned id is compared with the sender's
                    // friendId to suppress a notification for a chat that is already on screen.
                    String currentUserId = ((UserClient) getApplicationContext()).getCurrentUserIdChatActivity();
                    if(currentUserId != null){
                        // Example: stored id "abc" and friendId "abc" posts nothing, while
                        // friendId "xyz" posts. A null friendId never equals a non-null id, so it
                        // always posts.
                        if(!currentUserId.equals(friendId)){
                            sendMessageNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
                        }
                    }else{
                        // No chat recorded as open, so every chat push is shown.
                        sendMessageNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
                    }
                }

            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void sendMessageNotification(String title, String message) {
        // API 26 and above take the channel path. Lower levels use the variant that creates no
        // channel.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            String CHANNEL_ID = "channel_01";
            String CHANNEL_NAME = "Messages";

            // Recreating the channel on every push is harmless. For an existing id the system
            // keeps the channel and the user's settings for it.
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Intent intent = new Intent(chatClickAction);
            intent.putExtra("imageUrl",imageUrl);
            intent.putExtra("friendName",friendName);
            intent.putExtra("friendId",friendId);
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK makes the
            // chat activity the root of a fresh task, discarding whatever was in it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The time-based request code makes each PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier, still-visible
            // notification. Casting the long keeps only its low 32 bits, which can be negative;
            // that is still a valid code. FLAG_IMMUTABLE fixes the extras once built.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,(int) System.currentTimeMillis(),intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The child id comes from the same clock. Two pushes in the same millisecond get the
            // same id, and the second replaces the first.
            int id = (int) System.currentTimeMillis();
            int groupId = 0;
            // Evaluates to "GroupMessages0". Every chat notification shares this key, so they
            // stack into one group.
            String GROUP_KEY_MESSAGES = "GroupMessages"+groupId;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setGroup(GROUP_KEY_MESSAGES)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setGroupSummary(false)
                    .setContentIntent(pendingIntent);

            // The summary copies the latest message's title, text and tap target. Tapping the
            // collapsed group therefore opens the newest chat. It has no sound of its own. On API
            // 26 and above the channel decides sound anyway.
            NotificationCompat.Builder builderSummary = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setGroup(GROUP_KEY_MESSAGES)
                    .setGroupSummary(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            // The child is posted before the summary so the group has a member when its summary
            // appears.
            notificationManagerCompat.notify(id,builder.build());

            // Summary id 0 here and 1 for requests keeps the two groups' summaries apart.
            notificationManagerCompat.notify(groupId,builderSummary.build()); // We use the same id, to replace the previous summary notification
        }else{
            sendMessageNotificationOlderDevice(title,message);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void sendRequestNotification(String title, String message) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            // A separate "Requests" channel lets the user control request alerts apart from chat
            // messages.
            String CHANNEL_ID = "channel_02";
            String CHANNEL_NAME = "Requests";

            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // requestClickAction may be null if the payload had no click action, in which case the
            // intent has no action to resolve.
            Intent intent = new Intent(requestClickAction);
            intent.putExtra("notification_message",notificationMessageUnderImage);
            intent.putExtra("senderName",senderName);
            intent.putExtra("senderAge",senderAge);
            intent.putExtra("senderGender",senderGender);
            intent.putExtra("senderBiography",senderBiography);
            intent.putExtra("senderStatus",senderStatus);
            intent.putExtra("senderImage",senderImage);
            // Optional extras are added only when present, so the target sees them as absent.
            // Fields such as senderName are put even when null.
            if(senderSocialMedia != null){
                intent.putExtra("senderSocialMedia",senderSocialMedia);
            }
            if(senderHeight != null){
                intent.putExtra("senderHeight",senderHeight);
            }

            if(senderInterest != null){
                intent.putExtra("senderInterest",senderInterest);
            }

            if(senderNote != null){
                intent.putExtra("senderNote",senderNote);
            }

            intent.putExtra("senderId",senderId);
            intent.putExtra("baitId",baitId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Same distinct-request-code scheme as the message path, so the profile extras of
            // earlier request notifications survive.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,(int) System.currentTimeMillis(),intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Example: two requests arriving 3 ms apart get ids differing by 3, so both stay
            // visible under the group.
            int id = (int) System.currentTimeMillis();
            int groupId = 1;
            // Evaluates to "groupRequests1". This is a different key from the message group, so
            // requests and chats never merge.
            final String GROUP_REQUESTS = "groupRequests"+groupId;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setGroup(GROUP_REQUESTS)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setGroupSummary(false)
                    .setContentIntent(pendingIntent);

            // Unlike the message summary, this one also sets the sound. On API 26 and above the
            // channel's sound applies instead.
            NotificationCompat.Builder builderSummary = new NotificationCompat.Builder(this,CHANNEL_ID)
                    .setGroup(GROUP_REQUESTS)
                    .setGroupSummary(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.notify(id,builder.build());

            // Summary id 1 is fixed, so each new request refreshes the one summary with the latest
            // title, text and tap target.
            notificationManagerCompat.notify(groupId,builderSummary.build()); // We use the same id, to replace the previous summary notification
        }else{
            sendRequestNotificationOlderDevice(title,message);
        }
    }

    /**
     * Pre-API-26 counterpart of sendMessageNotification, with the same extras, flags, ids and
     * group key. It creates no channel; NotificationCompat ignores the channel id below API 26.
     * Its PendingIntent carries no immutability flag.
     */
    private void sendMessageNotificationOlderDevice(String title, String message){
        Intent intent = new Intent(chatClickAction);
        intent.putExtra("imageUrl",imageUrl);
        intent.putExtra("friendName",friendName);
        intent.putExtra("friendId",friendId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The time-based request code keeps each notification's extras separate, as on the newer
        // path.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,(int) System.currentTimeMillis(),intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int id = (int) System.currentTimeMillis();
        int groupId = 0;
        String GROUP_KEY_MESSAGES = "GroupMessages"+groupId;
        // The channel id passed here only matters on API 26 and above, where this method is not
        // reached through the branch above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channelId")
                .setGroup(GROUP_KEY_MESSAGES)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                .setSound(soundUri)
                .setAutoCancel(true)
                .setGroupSummary(false)
                .setContentIntent(pendingIntent);

        // This summary sets a sound, which on these older levels comes from the builder rather
        // than a channel.
        NotificationCompat.Builder builderSummary = new NotificationCompat.Builder(this,"channelId")
                .setGroup(GROUP_KEY_MESSAGES)
                .setGroupSummary(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(id,builder.build());

        // Group id 0 matches the newer message path, so the summary slot is the same on every API
        // level.
        notificationManagerCompat.notify(groupId,builderSummary.build()); // We use the same id, to replace the previous summary notification
    }

    /**
     * Pre-API-26 counterpart of sendRequestNotification. It builds the same extras, again adding
     * the four optional ones only when non-null.
     */
    private void sendRequestNotificationOlderDevice(String title, String message){
        Intent intent = new Intent(requestClickAction);
        intent.putExtra("notification_message",notificationMessageUnderImage);
        intent.putExtra("senderName",senderName);
        intent.putExtra("senderAge",senderAge);
        intent.putExtra("senderGender",senderGender);
        intent.putExtra("senderBiography",senderBiography);
        intent.putExtra("senderStatus",senderStatus);
        intent.putExtra("senderImage",senderImage);
        if(senderSocialMedia != null){
            intent.putExtra("senderSocialMedia",senderSocialMedia);
        }
        if(senderHeight != null){
            intent.putExtra("senderHeight",senderHeight);
        }

        if(senderInterest != null){
            intent.putExtra("senderInterest",senderInterest);
        }

        if(senderNote != null){
            intent.putExtra("senderNote",senderNote);
        }

        intent.putExtra("senderId",senderId);
        intent.putExtra("baitId",baitId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Without a channel the builder's setSound decides the alert sound on these levels.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,(int) System.currentTimeMillis(),intent,PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Example: a push at time t gets child id (int) t, and group summary id 1 is reused for
        // every request.
        int id = (int) System.currentTimeMillis();
        int groupId = 1;
        String GROUP_REQUESTS = "groupRequests"+groupId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"channelId")
                .setGroup(GROUP_REQUESTS)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                .setSound(soundUri)
                .setAutoCancel(true)
                .setGroupSummary(false)
                .setContentIntent(pendingIntent);

        NotificationCompat.Builder builderSummary = new NotificationCompat.Builder(this,"channelId")
                .setGroup(GROUP_REQUESTS)
                .setGroupSummary(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.purple_protanomaly))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(id,builder.build());
        // The summary is posted after the child under id 1, replacing the earlier request summary.
        notificationManagerCompat.notify(groupId,builderSummary.build());
    }

}
