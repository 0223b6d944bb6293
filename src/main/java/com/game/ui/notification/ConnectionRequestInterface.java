/*
 * Shows an incoming connection request with the sender's profile, passed in as intent extras, and
 * lets the signed-in receiver accept or reject it in Firestore. Accepting checks for a matching
 * "request" notification, adds a friends-list entry on each side, opens the friend's profile,
 * deletes both users' request entries and notifies the sender. Rejecting deletes the notification
 * and both request entries, then returns to the map screen. Each step runs in the callback of the
 * previous Firestore call, so a failed read stops the chain. The ids, the receiver's name and
 * image, and the accepted flag are shared across that chain.
 */
package com.game.ui.notification;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.displays.ImageDisplay;
import com.game.ui.friends.FriendProfileActivity;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.game.ui.map.MainActivity;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

public class ConnectionRequestInterface extends AppCompatActivity {

    private FirebaseFirestore mFirestore;

    private ImageView imageViewSenderImage, imageViewArrow, imageViewReject, imageViewSenderNote;
    private TextView textViewSenderName, textViewSenderGender, textViewSenderAge,
            textViewSenderBiography, textViewSenderStatus, textViewSenderSocialMedia, textViewSenderHeight, textViewInterest, textViewNote;
    private Button buttonAccept;
    private ChipGroup chipGroupInterest;

    /**
     * Sender profile fields copied from the intent extras; baitId ends up as the signed-in user's
     * id when one exists, otherwise it keeps the extra's value.
     */
    private String notificationMessageUnderImage, attackerName, attackerAge, attackerGender, attackerBiography, attackerStatus, attackerImage,
            attackerSocialMediaProfile, attackerHeight, attackerInterest, attackerNote, attackerId, baitId;

    /**
     * The receiver's own name and image, filled asynchronously by setUserInformation and written
     * into the sender's friends list and acceptance notification.
     */
    private String baitName, baitImage;

    /**
     * Set true only when validateNotification finds a matching request;
     * deleteSenderConnectionReqEntry reads it to choose between notifying the sender and returning
     * to the map, and sendAcceptNotification clears it once its write completes.
     */
    private boolean isFriendRequestAccepted = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_request_interface);
        mFirestore = FirebaseFirestore.getInstance();


        imageViewSenderImage = findViewById(R.id.activity_connection_request_image_view);
        imageViewArrow = findViewById(R.id.activity_connection_request_image_view_arrow_back);
        imageViewReject = findViewById(R.id.activity_connection_request_image_view_reject);
        imageViewSenderNote = findViewById(R.id.activity_connection_request_image_view_note);
        textViewSenderName = findViewById(R.id.activity_connection_request_text_view_sender);
        textViewSenderGender = findViewById(R.id.activity_connection_request_text_view_gender);
        textViewSenderAge = findViewById(R.id.activity_connection_request_text_view_age);
        textViewSenderBiography = findViewById(R.id.activity_connection_request_text_view_biography);
        textViewSenderStatus = findViewById(R.id.activity_connection_request_text_view_status);
        textViewSenderSocialMedia = findViewById(R.id.activity_connection_request_text_view_social_media_status);
        textViewSenderHeight = findViewById(R.id.activity_connection_request_text_view_height);
        textViewInterest = findViewById(R.id.activity_connection_request_text_view_interests);
        textViewNote = findViewById(R.id.activity_connection_request_text_view_note);
        buttonAccept = findViewById(R.id.activity_connection_button_accept);
        chipGroupInterest = findViewById(R.id.activity_connection_request_people_chipGroup);

        // Must run before the text and image setup below, because those steps read the fields it
        // fills.
        getIntentExtras();
        textViewSenderName.setText(notificationMessageUnderImage); // Notification message passed from the previous activity

        Glide.with(ConnectionRequestInterface.this).load(attackerImage)
                .error(R.drawable.ic_baseline_red_cancel_24)
                .into(imageViewSenderImage);

        // This read is asynchronous. baitName and baitImage stay null until the user document
        // arrives; the accept chain uses them, so accept only shows an error toast until then.
        setUserInformation();
        // Also sets the name text view to the formatted sender name, replacing the notification
        // message set just above.
        setSenderProfile();
        senderImageViewListener();
        senderNoteListener();
        acceptConnectionRequest();
        rejectConnectionRequest();
        backArrowListener();
    }

    private void senderNoteListener(){

        imageViewSenderNote.setOnClickListener(v -> {
            Intent intent = new Intent(this, SenderNoteDisplay.class);
            intent.putExtra("attackerNote", attackerNote);
            startActivity(intent); // Go to the note the sender attached to this request
        });
    }

    private void senderImageViewListener(){

        imageViewSenderImage.setOnClickListener(v -> {
            Intent intent = new Intent(ConnectionRequestInterface.this, ImageDisplay.class);
            intent.putExtra("imageUrl", attackerImage);
            startActivity(intent); // Go to sender's image when they click on imageViewSenderImage
        });
    }

    private void backArrowListener() {

        imageViewArrow.setOnClickListener(v -> startMainActivity());
    }

    private void acceptConnectionRequest() {

        buttonAccept.setOnClickListener(v -> {
            // The own name and image go into the sender's friends list and acceptance
            // notification, so accepting waits until the user document has loaded.
            if (baitName != null) {
                // Check that the sender really sent us a connection request before accepting it
                validateNotification();
            } else {
                Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void rejectConnectionRequest() {

        // Rejecting starts with the notification delete; deleteNotificationEntry then chains to
        // both request deletions and ends on the map screen, because the accepted flag is still
        // false.
        imageViewReject.setOnClickListener(v -> deleteNotificationEntry());

    }

    private void getIntentExtras() {

        Intent intent = getIntent();
        // Without extras every sender field stays null; setSenderProfile dereferences biography
        // and status, so those two extras are expected to be present.
        if (intent.getExtras() != null) {
            notificationMessageUnderImage = intent.getExtras().getString("notification_message");
            attackerName = intent.getExtras().getString("senderName");
            attackerAge = intent.getExtras().getString("senderAge");
            attackerGender = intent.getExtras().getString("senderGender");
            attackerBiography = intent.getExtras().getString("senderBiography");
            attackerStatus = intent.getExtras().getString("senderStatus");
            attackerImage = intent.getExtras().getString("senderImage");
            attackerSocialMediaProfile = intent.getExtras().getString("senderSocialMedia");
            attackerHeight = intent.getExtras().getString("senderHeight");
            attackerInterest = intent.getExtras().getString("senderInterest");
            attackerNote = intent.getExtras().getString("senderNote");
            attackerId = intent.getExtras().getString("senderId");
            baitId = intent.getExtras().getString("baitId");
        }

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            baitId = currentUser.getUid(); // The receiver is always the signed-in user
        }
    }

    private void setSenderProfile(){

        // Get name, age, gender, biography and status fields and display them to UI
        String name = attackerName;
        String biography = attackerBiography;
        String status = attackerStatus;
        String attackerAge = this.attackerAge;
        String attackerGender = this.attackerGender;
        String attackerSocialMedia = this.attackerSocialMediaProfile;

        // A value that is null, equal to the formatted not-shared text, or the literal "no" shows
        // the not-shared message; any other string shows the shared message.
        if(attackerSocialMedia != null && !attackerSocialMedia.equals(getString(R.string.connection_request_interface_social_media_not_shared, name))) {
            if(!attackerSocialMedia.equals("no")) {
                textViewSenderSocialMedia.setText(getString(R.string.connection_request_interface_social_media_shared, name));
            } else {
                textViewSenderSocialMedia.setText(getString(R.string.connection_request_interface_social_media_not_shared, name));
            }
        } else {
            textViewSenderSocialMedia.setText(getString(R.string.connection_request_interface_social_media_not_shared, name));
        }

        // An empty or missing height leaves the layout's own text in place.
        if(attackerHeight != null && !attackerHeight.isEmpty()){
            textViewSenderHeight.setText(attackerHeight);
        }

        // The literal "nothing" marks a request without a note, so the note icon and label keep
        // their layout visibility.
        if (attackerNote != null && !attackerNote.equals("nothing")){
            imageViewSenderNote.setVisibility(View.VISIBLE);
            textViewNote.setVisibility(View.VISIBLE);

        }

        if(attackerInterest != null && !attackerInterest.equals("nothing")){

            String[] interestArray = attackerInterest.split(","); // Split the comma-separated interests into an array

            for(String s : interestArray){
                // Only punctuation is stripped, not spaces: "music, art!" splits into "music" and
                // " art!" and yields chips "music" and " art".
                s = s.replaceAll("\\p{P}", ""); // Remove all punctuation
                addChipToGroup(s);
            }

        } else {
            // A null or "nothing" interest value gets a single red thumbs-down chip instead of
            // interest chips.
            Chip newChip = new Chip(this); // Create chip and set its content
            newChip.setText(getString(R.string.user_with_no_interest));
            newChip.setChipBackgroundColorResource(R.color.tones_red);
            newChip.setChipStrokeColorResource(R.color.tones_red);
            newChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.ic_round_thumb_down_24));
            newChip.setChipIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            newChip.setTextColor(ContextCompat.getColor(this, R.color.white));

            chipGroupInterest.addView(newChip);
        }

        textViewInterest.setVisibility(View.VISIBLE);

        // An empty biography leaves its view in its layout visibility, while an empty status is
        // replaced by the default status text below.
        if(!biography.isEmpty()){
            textViewSenderBiography.setVisibility(View.VISIBLE);
            textViewSenderBiography.setText(getString(R.string.friend_profile_activity_Biography, biography));
        }

        if(status.isEmpty()){
            status = getString(R.string.connection_request_interface_status_default);
            textViewSenderStatus.setText(getString(R.string.connection_request_interface_status, status));

        } else {
            textViewSenderStatus.setText(getString(R.string.connection_request_interface_status, status));
        }

        textViewSenderName.setText(getString(R.string.connection_request_interface_message, name));
        textViewSenderAge.setText(getString(R.string.friend_profile_activity_age, attackerAge));
        textViewSenderGender.setText(getString(R.string.friend_profile_activity_Gender, attackerGender));

        Glide.with(ConnectionRequestInterface.this).load(attackerImage).into(imageViewSenderImage);
    }

    /**
     * Each call appends one purple chip, so repeated interests in the list become repeated chips.
     */
    private void addChipToGroup(String item){

        Chip chip = new Chip(this); // Create Chip
        chip.setText(item); // Set text to chip
        chip.setChipBackgroundColorResource(R.color.purple); // Set chip background color
        chip.setChipStrokeColorResource(R.color.purple); // Set chip border color
        chip.setTextColor(ContextCompat.getColor(this, R.color.white));

        // add the chip to the chip group
        chipGroupInterest.addView(chip);
    }


    private void validateNotification(){// bait is the receiver (current user), attacker is the sender

        // The listener is bound to this activity, so Firestore removes it when the activity stops;
        // while attached it can fire more than once.
        mFirestore.collection(getString(R.string.firestore_collection_notifications))
                .document(baitId)
                .collection(getString(R.string.firestore_sub_collection_notifications))
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(this, (value, error) -> {

                    // Snapshots that still hold local uncommitted writes, such as the delete
                    // issued below, are skipped, so the loop only reacts to server-confirmed
                    // state.
                    if (value != null && !value.getMetadata().hasPendingWrites()) {
                        for (DocumentChange dc : value.getDocumentChanges()) {
                            // Only the first non-removed change from this sender with type
                            // "request" is acted on; the return ends the loop and skips the
                            // fallback below.
                            if (dc != null && dc.getType() != DocumentChange.Type.REMOVED) {
                                NotificationDatabaseEntry databaseEntry = dc.getDocument().toObject(NotificationDatabaseEntry.class);

                                if (databaseEntry.getFrom().equals(attackerId) && databaseEntry.getType().equals("request")) {
                                    dc.getDocument().getReference().delete(); // Delete the request notification because it served its purpose
                                    isFriendRequestAccepted = true;
                                    addSenderInFriendsList();
                                    return;
                                }
                            }
                        }

                        // With no matching request found, the accept goes no further and the user
                        // is sent back to the map.
                        if (!isFriendRequestAccepted) {
                            startMainActivity();
                        }
                    }
                });
    }

    private void addSenderInFriendsList(){

        // This entry goes into the receiver's own list and names the sender.
        FriendsListDatabaseEntry databaseEntry = new FriendsListDatabaseEntry();
        databaseEntry.setFriends(attackerId);
        databaseEntry.setName(attackerName);
        databaseEntry.setImage(attackerImage);
        databaseEntry.setTimestamp(null);

        mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                .document(baitId)
                .collection(getString(R.string.firestore_sub_collection_friends_list))
                .get()
                .addOnCompleteListener(task -> {
                    // A failed read ends the accept chain here, with nothing written on either
                    // side.
                    if (task.isSuccessful() && task.getResult() != null) {
                        if (task.getResult().size() > 0) {
                            for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                // If they are already friends no friends list entry is added on
                                // either side. The chain goes on as after the adds: the friend's
                                // profile opens and both request entries are deleted.
                                if (queryDocumentSnapshot != null && queryDocumentSnapshot.toObject(FriendsListDatabaseEntry.class).getFriends().equals(attackerId)) {
                                    Toast.makeText(ConnectionRequestInterface.this, "You are already friends!", Toast.LENGTH_SHORT).show();
                                    startFriendProfileActivity();
                                    deleteReceiverConnectionRequest();
                                    return;
                                }
                            }
                        }
                        // The receiver's entry is written first; the mirror entry under the
                        // sender's id is added only after this write succeeds.
                        mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                                .document(baitId)
                                .collection(getString(R.string.firestore_sub_collection_friends_list))
                                .add(databaseEntry)
                                .addOnSuccessListener(documentReference -> addReceiverInFriendsList());
                    }
                });

    }

    private void setUserInformation(){

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser != null){
            String userId = firebaseUser.getUid();

            DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);

            // A failed read or a missing user document leaves baitName null, so the accept button
            // keeps showing its error toast.
            documentReference.get().addOnCompleteListener(task -> {
                if(task.isSuccessful()) {
                    DocumentSnapshot documentSnapshot = task.getResult();

                    UserInformation userInformation = documentSnapshot.toObject(UserInformation.class);

                    if(userInformation != null){
                        ((UserClient) getApplicationContext()).setUser(userInformation);

                        baitImage = userInformation.getImage();
                        baitName = userInformation.getName();
                    }
                }
            });
        }

    }

    private void addReceiverInFriendsList(){

        FriendsListDatabaseEntry databaseEntry = new FriendsListDatabaseEntry();
        databaseEntry.setFriends(baitId);
        // Set by setUserInformation; accept is refused until it is.
        databaseEntry.setName(baitName);
        databaseEntry.setImage(baitImage);
        databaseEntry.setTimestamp(null);

            // Written under the sender's document, so the sender's friends list gains the
            // receiver.
            mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                    .document(attackerId)
                    .collection(getString(R.string.firestore_sub_collection_friends_list))
                    .add(databaseEntry)
                    .addOnSuccessListener(documentReference -> {
                        // After adding, open the new friend's profile
                        startFriendProfileActivity();

                        // startFriendProfileActivity does not finish this activity, so the
                        // deletion chain started here still runs its callbacks.
                        deleteReceiverConnectionRequest();
                    });

    }

    private void deleteReceiverConnectionRequest(){

        // Scans the receiver's connection-request entries for the one whose user is the sender.
        mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                .document(baitId)
                .collection(getString(R.string.firestore_sub_collection_connection_requests))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null){
                        for(QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()){
                            ConnectionRequestDatabaseEntry databaseEntry = queryDocumentSnapshot.toObject(ConnectionRequestDatabaseEntry.class);
                            // Only the first matching entry is deleted; each stored entry is
                            // expected to have a non-null user.
                            if (databaseEntry.getUser().equals(attackerId)){
                                queryDocumentSnapshot.getReference().delete();
                                break;
                            }
                        }
                        // Runs whether or not a receiver-side entry was found, so the sender-side
                        // cleanup follows every successful read.
                        deleteSenderConnectionReqEntry();
                    }
                });
    }

    private void deleteSenderConnectionReqEntry(){

        mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                .document(attackerId)
                .collection(getString(R.string.firestore_sub_collection_connection_requests))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            ConnectionRequestDatabaseEntry databaseEntry = queryDocumentSnapshot.toObject(ConnectionRequestDatabaseEntry.class);
                            // The sender-side entry that points at the receiver decides how the
                            // chain ends: with the accepted flag set it notifies the sender,
                            // otherwise it returns to the map.
                            if (databaseEntry.getUser().equals(baitId)) {
                                queryDocumentSnapshot.getReference().delete();
                                if (isFriendRequestAccepted){
                                    sendAcceptNotification();
                                } else {
                                    startMainActivity();
                                }
                                return;
                            }
                        }
                        // With no sender-side entry, the chain ends on the map screen, even after
                        // an accept.
                        startMainActivity();
                    }
                });
    }

    private void deleteNotificationEntry(){

        // On reject, reads all of the receiver's notifications without ordering and deletes the
        // first request from this sender.
        mFirestore.collection(getString(R.string.firestore_collection_notifications))
                .document(baitId)
                .collection(getString(R.string.firestore_sub_collection_notifications))
                .get()
                .addOnCompleteListener(task -> {
                    if(task.isSuccessful() && task.getResult() != null){
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()){
                            NotificationDatabaseEntry databaseEntry = queryDocumentSnapshot.toObject(NotificationDatabaseEntry.class);
                            if (databaseEntry.getFrom().equals(attackerId) && databaseEntry.getType().equals("request")){
                                queryDocumentSnapshot.getReference().delete();
                                // Request entries are removed only when such a notification
                                // existed; otherwise the user just returns to the map.
                                deleteReceiverConnectionRequest();
                                return;
                            }
                        }
                        // Decline notification and return user back to the map
                        startMainActivity();
                    }
                });

    }

    /**
     * Notifies the sender under their own id. senderName is the receiver's name, loaded before
     * accept is allowed. The flag is reset once the write completes, whether it succeeds or fails.
     */
    private void sendAcceptNotification (){

        AcceptRequestDatabaseEntry databaseEntry = new AcceptRequestDatabaseEntry();
        databaseEntry.setReceiverId(attackerId);
        databaseEntry.setSenderName(baitName);

        mFirestore.collection(getString(R.string.firestore_collection_acceptance_notifications))
                .document(attackerId)
                .collection(getString(R.string.firestore_sub_collection_acceptance_notifications))
                .add(databaseEntry)
                .addOnCompleteListener(task -> isFriendRequestAccepted = false);
    }

    private void clearAllNotifications(){

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null){
            // Called from onResume, so every notification this app has posted is cancelled each
            // time this screen comes to the front.
            notificationManager.cancelAll();
        }
    }

    private void startFriendProfileActivity(){
        Intent intent = new Intent(this, FriendProfileActivity.class);
        intent.putExtra("imageUrl", attackerImage);
        intent.putExtra("friendName", attackerName);
        intent.putExtra("friendBiography", attackerBiography);
        intent.putExtra("friendAge", attackerAge);
        intent.putExtra("friendGender", attackerGender);
        intent.putExtra("friendId", attackerId);
        // Tells the profile screen that it was opened from a connection request.
        intent.putExtra("isRootConnectionRequest", true);
        // Unlike startMainActivity, this start does not finish the current activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startMainActivity(){

        Intent i = new Intent(ConnectionRequestInterface.this, MainActivity.class);
        // Add flags to clear the task
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
        // Runs after finish so the slide animation plays as this screen is replaced by the map.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // The super call already finishes this activity; the map screen is then started explicitly
        // with its slide animation.
        super.onBackPressed();
        startMainActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        clearAllNotifications();
    }
}
