/*
 * Shows another user's profile, loaded from the Firestore users collection using the friend id
 * passed in the launching intent, and lets the viewer message, report or remove that friend.
 * onCreate binds the views, reads the extras, starts the asynchronous profile load and then
 * registers click listeners. Those listeners read the fields that the load fills in, so they see
 * null values until the load completes. Removing a friend runs a chain of Firestore reads in which
 * each completion listener calls the next step, deleting friend-list, conversation, message and
 * message-counter documents for both users before opening the friends screen. The three origin
 * flags taken from the extras decide how the back arrow and the back key leave this screen.
 */
package com.game.ui.friends;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.displays.ImageDisplay;
import com.game.ui.international.DiscoverInternationalPeople;
import com.game.ui.login.register.UserInformation;
import com.game.ui.map.MainActivity;
import com.game.ui.messages.ChatActivity;
import com.game.ui.messages.ConversationListDatabaseEntry;
import com.game.ui.messages.Message;
import com.game.ui.messages.MessageCounterDatabaseEntry;
import com.game.ui.notification.FriendsListDatabaseEntry;
import com.game.ui.report.ReportUserDatabaseEntry;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.Map;

/**
 * Profile values are kept in fields rather than locals because the Firestore callbacks fill them
 * after onCreate has returned, and the click listeners, dialogs and delete chain read them later.
 */
public class FriendProfileActivity extends AppCompatActivity {

    // --- FIREBASE ---
    private FirebaseFirestore mFirestore;

    // --- VARIABLES ---
    private String friendId;
    /**
     * Passed to ImageDisplay and ChatActivity and loaded by Glide; it stays null until the profile
     * load succeeds.
     */
    private String imageUrl;
    private String friendName;
    private String friendBiography;
    private String friendAge;
    private String friendHeight;
    private String friendGender;
    private String friendInstagramProfile;
    private String friendFacebookProfile;
    private String friendTiktokProfile;
    /**
     * Origin flags read from the intent extras, each false when absent. Both back paths test them
     * in the order chat, friends, connection request, so if several are true the first one
     * decides.
     */
    private boolean isRootChatActivity = false;
    private boolean isRootFriendsActivity = false;
    private boolean isRootConnectionRequest = false;
    /**
     * Set to false only when the user document cannot be mapped to a UserInformation. After that,
     * the Report menu item does nothing.
     */
    private boolean isFriendProfileActive = true;
    /**
     * Assigned only in deleteFriend from the signed-in user. Every later step of the delete chain
     * reads it as the current user's document key.
     */
    private String userId;

    // --- DIALOGS ---
    private AlertDialog alertDialog;

    // --- CHIP ---
    private ChipGroup chipGroupInterest;

    // --- MAP ---
    private Map<String, Object> friendInterest;

    // --- WIDGETS ---
    private TextView textViewInterest;
    private TextView textViewFriendName;
    private TextView textViewFriendGender;
    private TextView textViewFriendAge;
    private TextView textViewFriendBiography;
    private TextView textViewFriendHeight;
    private TextView textViewConnected;
    private TextView textViewPreviewDeleted;
    private ImageView imageViewInstagram;
    private ImageView imageViewFacebook;
    private ImageView imageViewTiktok;
    private ImageView imageViewFriendImage;
    private ImageView imageViewHeight;
    private Button buttonMessage;
    private ImageView arrowBack;
    private BottomNavigationView bottomNavigationView;



    @Override
         protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_profile);

        // --- FIREBASE ---
        mFirestore = FirebaseFirestore.getInstance();

        // --- WIDGETS ---
        //-- TOOLBAR --
        Toolbar toolbar = findViewById(R.id.activity_friend_profile_toolbar);
        // The toolbar becomes the action bar so the options menu appears in it. Its title is
        // hidden, and the null check covers getSupportActionBar returning no bar.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        //-- IMAGE VIEW --
        imageViewFriendImage = findViewById(R.id.activity_friend_profile_image_view);
        imageViewInstagram = findViewById(R.id.activity_friend_profile_image_view_instagram);
        imageViewFacebook = findViewById(R.id.activity_friend_profile_image_view_facebook);
        imageViewTiktok = findViewById(R.id.activity_friend_profile_image_view_tiktok);
        imageViewHeight = findViewById(R.id.activity_friend_profile_image_view_height);

        //-- TEXT VIEW --
        textViewFriendName = findViewById(R.id.activity_friend_profile_text_view_name);
        textViewFriendGender = findViewById(R.id.activity_friend_profile_text_view_gender);
        textViewFriendAge = findViewById(R.id.activity_friend_profile_text_view_age);
        textViewFriendBiography = findViewById(R.id.activity_friend_profile_text_view_biography);
        textViewFriendHeight = findViewById(R.id.activity_friend_profile_text_view_height);
        textViewConnected = findViewById(R.id.activity_friend_profile_text_view_status);
        textViewPreviewDeleted = findViewById(R.id.activity_friend_profile_text_view_preview);
        textViewInterest = findViewById(R.id.activity_friend_profile_text_view_interests);

        //-- CHIP --
        chipGroupInterest = findViewById(R.id.activity_friend_profile_chipGroup);

        //-- BUTTON --
        buttonMessage = findViewById(R.id.activity_friend_profile_button_message);

        //-- ARROW BACK --
        arrowBack = findViewById(R.id.activity_friend_profile_image_view_arrow_back);

        //-- NAVIGATION BAR --
        bottomNavigationView = findViewById(R.id.activity_friend_profile_bottom_navigation);
        // The item is selected before setBottomNavigationView attaches its listener, so this
        // selection does not trigger a navigation.
        bottomNavigationView.setSelectedItemId(R.id.connections);

        // --- METHODS ---
        getIntentExtras();
        // This must run after getIntentExtras, which sets friendId, the document key for the read.
        // The read is asynchronous, so the listeners registered below are already active while the
        // profile fields are still null.
        setFriendProfileWithDatabase();
        setBottomNavigationView();
        backArrowListener();
        openMessages();
        friendImageViewListener();
        facebookImageListener();
        instagramImageListener();
        tiktokImageListener();
    }
    
    /**
     * Opens the full-screen viewer with the current imageUrl. A tap before the profile has loaded
     * passes null.
     */
    private void friendImageViewListener() {
        imageViewFriendImage.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageDisplay.class);
            intent.putExtra("imageUrl", imageUrl);
            startActivity(intent);
        });
    }
    
    /**
     * Each social icon delegates to its launch method. The listeners are attached whether or not
     * the icons are visible yet.
     */
    private void facebookImageListener() {
        imageViewFacebook.setOnClickListener(v -> {
            launchFacebook();
        });
    }

    private void instagramImageListener() {
        imageViewInstagram.setOnClickListener(v -> {
            launchInstagram();
        });
    }

    private void tiktokImageListener() {
        imageViewTiktok.setOnClickListener(v -> {
            launchTiktok();
        });
    }

    // ----------------------------------------------------------

    private void launchTiktok() {
        if (friendTiktokProfile != null) {
            if (!friendTiktokProfile.startsWith("https://")) {
                friendTiktokProfile = "https://" + friendTiktokProfile;
            }
            // An ACTION_VIEW intent with a web URI lets the system choose an app that handles the
            // link.
            Uri tiktokUri = Uri.parse(friendTiktokProfile);
            Intent tiktokIntent = new Intent(Intent.ACTION_VIEW, tiktokUri);
            startActivity(tiktokIntent);
        } else {
            Toast.makeText(this, "It seems " + friendName + " has deleted the TikTok profile.", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchFacebook() {
        if (friendFacebookProfile != null) {
            if (!friendFacebookProfile.startsWith("https://")) {
                friendFacebookProfile = "https://" + friendFacebookProfile;
            }
            Uri facebookUri = Uri.parse(friendFacebookProfile);
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookUri);
            startActivity(facebookIntent);
        } else {
            Toast.makeText(this, "It seems " + friendName + " has deleted the Facebook profile.", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchInstagram() {
        // Same steps as launchTiktok, applied to the Instagram link.
        if (friendInstagramProfile != null) {
            if (!friendInstagramProfile.startsWith("https://")) {
                friendInstagramProfile = "https://" + friendInstagramProfile;
            }
            Uri instagramUri = Uri.parse(friendInstagramProfile);
            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, instagramUri);
            startActivity(instagramIntent);
        } else {
            Toast.makeText(this, "It seems " + friendName + " has deleted the Instagram profile.", Toast.LENGTH_SHORT).show();
        }
    }

    // ----------------------------------------------------------

    private void validateActivityNavigationRootOnBackPressed() {
        // Called from onBackPressed after super.onBackPressed has run. Coming from chat, the
        // screen slides out to the right. Coming from friends, it closes with no animation. Coming
        // from a connection request, MainActivity is started. In every other case it simply
        // finishes.
        if (isRootChatActivity) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (isRootFriendsActivity) {
            finish();
            overridePendingTransition(0, 0);
        } else if (isRootConnectionRequest) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP reuses a MainActivity already in the task and closes everything above it,
            // including this screen, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else  {
            finish();
        }
    }

    /**
     * Appends one purple chip per call. Chips appear in the order the calls are made.
     */
    private void addChipToGroup(String interest) {
        Chip chip = new Chip(this);
        chip.setText(interest);
        chip.setChipBackgroundColorResource(R.color.purple);
        chip.setChipStrokeColorResource(R.color.purple_light_v2);
        chip.setTextColor(ContextCompat.getColor(this, R.color.white));
        chipGroupInterest.addView(chip);
    }

    /**
     * Reads users/{friendId} once. On success it copies every profile field into the activity and
     * fills the views. A document that maps to null sends the screen to the inactive-friend dialog
     * instead.
     */
    private void setFriendProfileWithDatabase() {
        mFirestore.collection(getString(R.string.firestore_collection_users))
                .document(friendId)
                .get()
                .addOnCompleteListener(task -> {
                    // A failed read or a null result leaves the screen unfilled and shows no
                    // dialog. The fields stay null and isFriendProfileActive stays true.
                    if (task.isSuccessful() && task.getResult() != null) {
                        UserInformation userInformation = task.getResult().toObject(UserInformation.class);
                        // toObject returns null when the document does not exist, which is the
                        // case treated as an inactive friend.
                        if (userInformation != null) {
                            friendGender = userInformation.getGender();
                            friendBiography = userInformation.getBiography();
                            friendName = userInformation.getName();
                            friendAge = userInformation.getAge();
                            friendInstagramProfile = userInformation.getInstagramProfile();
                            friendFacebookProfile = userInformation.getFacebookProfile();
                            friendTiktokProfile = userInformation.getTiktokProfile();
                            friendHeight = userInformation.getHeight();
                            imageUrl = userInformation.getImage();
                            friendInterest = userInformation.getInterest();
                            // The interest label is shown only when the map exists. Each map value
                            // becomes one or more chips.
                            if (friendInterest != null) {
                                textViewInterest.setVisibility(View.VISIBLE);
                                for (Map.Entry<String, Object> entry : friendInterest.entrySet()) {
                                    // Each value is turned into text and split on comma-space.
                                    // Example: a list value prints as "[Music, Sports]", which
                                    // splits into "[Music" and "Sports]".
                                    String[] interests = entry.getValue().toString().split(", ");
                                    for (String interest : interests) {
                                        // Removing all Unicode punctuation strips the brackets, so
                                        // the chips read "Music" and "Sports". It also removes
                                        // characters inside words, so "Rock'n'roll" becomes
                                        // "Rocknroll".
                                        addChipToGroup(interest.replaceAll("\\p{P}",""));
                                    }
                                }
                            } else {
                                // With no interest map, a single red placeholder chip with a
                                // thumbs-down icon is added instead. textViewInterest keeps its
                                // layout visibility.
                                Chip chip = new Chip(this);
                                chip.setText(getString(R.string.user_with_no_interest));
                                chip.setChipBackgroundColorResource(R.color.tones_red);
                                chip.setChipStrokeColorResource(R.color.tones_red);
                                chip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.ic_round_thumb_down_24));
                                chip.setChipIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
                                chip.setTextColor(ContextCompat.getColor(this, R.color.white));
                                chipGroupInterest.addView(chip);
                            }
                            // Gender and age are inserted into format strings. Name and height are
                            // set as plain text.
                            textViewFriendGender.setText(getString(R.string.friend_profile_activity_Gender, friendGender));
                            textViewFriendName.setText(friendName);
                            textViewFriendAge.setText(getString(R.string.friend_profile_activity_age, friendAge));
                            // The image is loaded only while the activity is not finishing,
                            // because this callback can arrive after the user has already left.
                            // The error drawable replaces an image that cannot be loaded.
                            if (!isFinishing()) {
                                Glide.with(this).load(imageUrl)
                                        .error(R.drawable.ic_baseline_red_cancel_24)
                                        .into(imageViewFriendImage);
                            }
                            // The biography view is made visible and filled only for a non-empty
                            // biography. Otherwise it keeps its layout visibility.
                            if (!friendBiography.isEmpty()) {
                                textViewFriendBiography.setVisibility(View.VISIBLE);
                                textViewFriendBiography.setText(getString(R.string.friend_profile_activity_Biography, friendBiography));
                            }
                            // A missing height is shown as "?" rather than left blank.
                            if (friendHeight != null) {
                                textViewFriendHeight.setText(friendHeight);
                            } else {
                                textViewFriendHeight.setText("?");
                            }
                            // Each social icon is shown only when its link is non-null. This
                            // matches the null checks in the launch methods.
                            if (friendInstagramProfile != null) {
                                imageViewInstagram.setVisibility(View.VISIBLE);
                            }
                            if (friendFacebookProfile != null) {
                                imageViewFacebook.setVisibility(View.VISIBLE);
                            }
                            if (friendTiktokProfile != null) {
                                imageViewTiktok.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Marking the profile inactive first means the Report menu item is
                            // ignored from now on, even before the dialog is answered.
                            isFriendProfileActive = false;
                            alertDialogFriendNotActive();
                        }
                    }
                });
    }

    // --- DIALOGS ---

    private void alertDialogFriendNotActive() {
        // Skipped when the activity is finishing, because the profile read may complete after the
        // user has left.
        if (!isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled, so OK is the only way out. OK hides the profile
            // details and the message button and shows the deleted-profile preview text.
            dialog.setTitle("Oops!")
                    .setMessage("It seems your friend is not active on Zoom In anymore!\n\nYou may delete it from your friends list.")
                    .setCancelable(false)
                    .setPositiveButton("ok", (dialog1, which) -> {
                        imageViewFriendImage.setVisibility(View.INVISIBLE);
                        imageViewHeight.setVisibility(View.GONE);
                        textViewFriendHeight.setVisibility(View.GONE);
                        textViewConnected.setVisibility(View.GONE);
                        textViewFriendName.setVisibility(View.GONE);
                        textViewFriendGender.setVisibility(View.GONE);
                        textViewFriendAge.setVisibility(View.GONE);
                        buttonMessage.setVisibility(View.GONE);
                        textViewPreviewDeleted.setVisibility(View.VISIBLE);
                        dialog1.dismiss();
                    });
            // This local variable shadows the alertDialog field, so the field that
            // startFriendsActivity dismisses is not replaced here.
            final AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the Report and Delete actions into the toolbar.
        getMenuInflater().inflate(R.menu.menu_friend_profile_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Report is handled only while the profile is active. For an inactive profile it falls
        // through to return false. Delete is always offered, and the delete chain copes with
        // missing documents.
        int id = item.getItemId();
        if (id == R.id.report) {
            if (isFriendProfileActive) {
                reportUser();
                return true;
            }

        } else if (id == R.id.delete) {
            alertDialogDeleteFriend();
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation before sending a report. The button colour is set in the show listener
     * because the dialog's buttons are only available once it is shown.
     */
    private void reportUser() {
        if (!isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Report " + friendName + "?")
                    .setMessage("Report if you think " + friendName + " has insulted and/or is having an inappropriate conversation." +
                            " The Zoom In support desk will take a look into this as soon as possible.")
                    .setCancelable(false)
                    .setPositiveButton("report", (dialog1, which) -> {
                        sendUserReport();
                        dialog1.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss());
            final AlertDialog alertDialog = dialog.create();
            alertDialog.setOnShowListener(dialogInterface -> {
                // Colours the destructive "report" action red.
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.red));
            });
            alertDialog.show();
        }
    }

    /**
     * Nothing happens when no user is signed in. Reports are stored under the reporting user, one
     * document per reported friend.
     */
    private void sendUserReport() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // This local variable shadows the userId field, so sending a report does not change
            // the key that the delete chain uses.
            String userId = firebaseUser.getUid();
            ReportUserDatabaseEntry reportUserDatabaseEntry = new ReportUserDatabaseEntry();
            reportUserDatabaseEntry.setReportUserId(friendId);
            reportUserDatabaseEntry.setReportUserName(friendName);
            // The timestamp is written as null by this code.
            reportUserDatabaseEntry.setTimestamp(null);

            CollectionReference reportUserCollection = mFirestore.collection(getString(R.string.firestore_collection_users_report))
                    .document(userId)
                    .collection(getString(R.string.firestore_sub_collection_users_report));

            // Reads every earlier report by this user to stop a second report against the same
            // friend.
            reportUserCollection.get().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                        if (queryDocumentSnapshot != null) {
                            ReportUserDatabaseEntry reportUserDBEntry = queryDocumentSnapshot.toObject(ReportUserDatabaseEntry.class);
                            // The first entry whose reportUserId equals friendId shows a toast and
                            // returns before anything is written.
                            if (reportUserDBEntry.getReportUserId().equals(friendId)) {
                                Toast.makeText(FriendProfileActivity.this, "You have already reported " + friendName, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    // No match was found, so a new document with a generated id is added. The
                    // outcome is reported with a toast.
                    reportUserCollection.add(reportUserDatabaseEntry)
                            .addOnSuccessListener(documentReference -> Toast.makeText(FriendProfileActivity.this, "User reported successfully", Toast.LENGTH_SHORT).show())
                            .addOnFailureListener(e -> Toast.makeText(FriendProfileActivity.this, "Failed to report user!", Toast.LENGTH_SHORT).show());
                }
            }).addOnFailureListener(e -> Toast.makeText(FriendProfileActivity.this, "Failed to proceed!", Toast.LENGTH_SHORT).show());

        }

    }

    /**
     * Confirmation for removing the friend. The red positive button is coloured in the show
     * listener, as in reportUser.
     */
    private void alertDialogDeleteFriend() {
        if (!isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Are you sure you want to delete " + friendName + "?" + "\n\nThis will delete you from " +
                    friendName + "'s friends list together with all the messages.")
                    .setCancelable(false)
                    .setTitle("Delete Friend")
                    .setPositiveButton("Delete", (dialog12, which) -> {
                        // The progress dialog is created before deleteFriend starts, so the
                        // alertDialog field is already set when the chain reaches
                        // startFriendsActivity and dismisses it.
                        alertDialogDeleteFriendProgressbar();
                        deleteFriend();
                        dialog12.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialog1, which) -> dialog1.dismiss());

            final AlertDialog alertDialog = dialog.create();
            alertDialog.setOnShowListener(dialogInterface -> {
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.red));
            });
            alertDialog.show();
        }
    }

    /**
     * A non-cancellable dialog that uses the delete-progress layout. It is stored in the field so
     * that startFriendsActivity can dismiss it when the chain ends.
     */
    private void alertDialogDeleteFriendProgressbar() {
        if (!isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(R.layout.layout_friend_profile_activity_delete_friend);
            dialog.setCancelable(false);
            alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    /**
     * First step of the removal chain. It reads the current user's friend list, looking for the
     * entry whose friends value equals friendId.
     */
    private void deleteFriend() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // Later steps use this field as the current user's key. Nothing in the chain runs when
            // nobody is signed in.
            userId = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                    .document(userId)
                    .collection(getString(R.string.firestore_sub_collection_friends_list))
                    .get()
                    .addOnCompleteListener(task -> {
                        // There are three outcomes. A match continues the chain through the
                        // friend's side. A non-empty list with no match skips the friend's list
                        // and goes straight to conversations. An empty list or a failed read opens
                        // the friends screen without any further cleanup.
                        if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                            for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                FriendsListDatabaseEntry friendsListDBEntry = queryDocumentSnapshot.toObject(FriendsListDatabaseEntry.class);
                                String stringFriendId = friendsListDBEntry.getFriends();
                                if (stringFriendId.equals(friendId)) {
                                    // The delete is started but not awaited, so the next step
                                    // begins at once. The same holds for every delete in this
                                    // chain.
                                    queryDocumentSnapshot.getReference().delete();
                                    validateFriendAuthentication();
                                    return;
                                }
                            }
                            deleteConversation();
                        } else {
                            startFriendsActivity();
                        }
                    }).addOnFailureListener(e -> Toast.makeText(FriendProfileActivity.this, "Failed to delete " + friendName + "!", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Reads the friend's user document only to decide whether to continue. The document's content
     * is not used.
     */
    private void validateFriendAuthentication() {
        mFirestore.collection(getString(R.string.firestore_collection_users))
                .document(friendId)
                .get()
                .addOnCompleteListener(task -> {
                    // A successful get() returns a snapshot even when the document does not exist,
                    // so the chain continues whenever the read itself succeeds. A failed read shows
                    // the toast below and continues as well.
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            deleteFriendForOtherFriend();
                        }
                    }
                }).addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to validate friend!", Toast.LENGTH_SHORT).show();
                    deleteFriendForOtherFriend();
                });
    }

    /**
     * Removes the current user from the friend's friend list: the first entry whose friends value
     * equals userId is deleted.
     */
    private void deleteFriendForOtherFriend() {
        mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_friends_list))
                .get()
                .addOnCompleteListener(task -> {
                    // The chain continues whether the read fails or succeeds, and whether or not
                    // a match is found.
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            FriendsListDatabaseEntry friendsListDBEntry = queryDocumentSnapshot.toObject(FriendsListDatabaseEntry.class);
                            String stringFriendId = friendsListDBEntry.getFriends();
                            // Only the first match is deleted before moving on to conversations.
                            if (stringFriendId.equals(userId)) {
                                queryDocumentSnapshot.getReference().delete();
                                deleteConversation();
                                return;
                            }
                        }
                    }
                    deleteConversation();
                });
    }

    /**
     * Deletes the current user's conversation entry for this friend, matched by friendId. The
     * first match ends the search.
     */
    private void deleteConversation() {
        mFirestore.collection(getString(R.string.firestore_collection_conversations))
                .document(userId)
                .collection(getString(R.string.firestore_sub_collection_conversations))
                .get()
                .addOnCompleteListener(task -> {
                    // An empty list, a failed read or no match all continue to the friend's side,
                    // so the chain always advances.
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            ConversationListDatabaseEntry conversationListDBEntry = queryDocumentSnapshot.toObject(ConversationListDatabaseEntry.class);
                            String stringFriendId = conversationListDBEntry.getFriendId();
                            if (stringFriendId.equals(friendId)) {
                                queryDocumentSnapshot.getReference().delete();
                                deleteConversationForOtherFriend();
                                return;
                            }
                        }
                    }
                    deleteConversationForOtherFriend();
                });
    }

    /**
     * Mirror of deleteConversation: deletes the friend's conversation entry that points at userId,
     * then moves on to messages.
     */
    private void deleteConversationForOtherFriend() {
        mFirestore.collection(getString(R.string.firestore_collection_conversations))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_conversations))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            ConversationListDatabaseEntry conversationListDBEntry = queryDocumentSnapshot.toObject(ConversationListDatabaseEntry.class);
                            String stringFriendId = conversationListDBEntry.getFriendId();
                            if (stringFriendId.equals(userId)) {
                                queryDocumentSnapshot.getReference().delete();
                                deleteMessages();
                                return;
                            }
                        }
                    }
                    deleteMessages();
                });
    }

    /**
     * Deletes messages in the thread stored under messages/{userId}/…/{friendId}. Only messages
     * whose user field equals friendId are removed.
     */
    private void deleteMessages() {
        mFirestore.collection(getString(R.string.firestore_collection_messages))
                .document(userId)
                .collection(getString(R.string.firestore_sub_collection_messages))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_second_messages))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            Message messageDBEntry = queryDocumentSnapshot.toObject(Message.class);
                            String stringFriendId = messageDBEntry.getUser();
                            // Unlike the earlier steps there is no early return, so every matching
                            // message in the thread is deleted.
                            if (stringFriendId.equals(friendId)) {
                                queryDocumentSnapshot.getReference().delete();
                            }
                        }
                    }
                    deleteMessagesForFriend();
                });
    }

    /**
     * Mirror of deleteMessages for the thread stored under the friend. Here it deletes every
     * message whose user field equals userId.
     */
    private void deleteMessagesForFriend() {
        mFirestore.collection(getString(R.string.firestore_collection_messages))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_messages))
                .document(userId)
                .collection(getString(R.string.firestore_sub_collection_second_messages))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            Message messageDBEntry = queryDocumentSnapshot.toObject(Message.class);
                            String stringFriendId = messageDBEntry.getUser();
                            if (stringFriendId.equals(userId)) {
                                queryDocumentSnapshot.getReference().delete();
                            }
                        }
                    }
                    deleteMessageCounter();
                });
    }

    /**
     * Deletes the current user's message-counter entries whose senderId is the friend. All matches
     * are removed.
     */
    private void deleteMessageCounter() {
        mFirestore.collection(getString(R.string.firestore_collection_message_counter))
                .document(userId)
                .collection(getString(R.string.firestore_sub_collection_message_counter))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            MessageCounterDatabaseEntry messageCounterDBEntry = queryDocumentSnapshot.toObject(MessageCounterDatabaseEntry.class);
                            String senderId = messageCounterDBEntry.getSenderId();
                            if (senderId.equals(friendId)) {
                                queryDocumentSnapshot.getReference().delete();
                            }
                        }
                    }
                    deleteMessageCounterForOtherFriend();
                });
    }

    /**
     * Mirror step for the friend's counters: deletes those whose senderId is userId.
     */
    private void deleteMessageCounterForOtherFriend() {
        mFirestore.collection(getString(R.string.firestore_collection_message_counter))
                .document(friendId)
                .collection(getString(R.string.firestore_sub_collection_message_counter))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            MessageCounterDatabaseEntry messageCounterDBEntry = queryDocumentSnapshot.toObject(MessageCounterDatabaseEntry.class);
                            String senderId = messageCounterDBEntry.getSenderId();
                            if (senderId.equals(userId)) {
                                queryDocumentSnapshot.getReference().delete();
                            }
                        }
                    }
                    // Last step of the removal chain. It runs however many documents were found or
                    // deleted along the way.
                    startFriendsActivity();
                });
    }

    /**
     * Ends both removal outcomes. It dismisses the progress dialog, opens the friends screen and
     * closes this one with a slide-right animation.
     */
    private void startFriendsActivity() {
        alertDialog.dismiss();
        Intent intent = new Intent(this, FriendsActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // ----------------------------------------------------------

    private void openMessages() {
        // Starts a chat with this friend, passing the profile values held at the time of the tap.
        // They are null if the tap comes before the profile has loaded.
        buttonMessage.setOnClickListener(v -> {
            Intent intent = new Intent(FriendProfileActivity.this, ChatActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the existing task, so ChatActivity starts
            // as the root of a fresh task and this profile screen is removed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("imageUrl", imageUrl);
            intent.putExtra("friendName", friendName);
            intent.putExtra("friendBiography", friendBiography);
            intent.putExtra("friendAge", friendAge);
            intent.putExtra("friendGender", friendGender);
            intent.putExtra("friendId", friendId);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });
    }

    /**
     * Uses the same flag order as validateActivityNavigationRootOnBackPressed. For a connection
     * request it starts MainActivity without flags and finishes this screen itself.
     */
    private void backArrowListener() {
        arrowBack.setOnClickListener(v -> {
            if (isRootChatActivity) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if (isRootFriendsActivity) {
                finish();
                overridePendingTransition(0, 0);
            } else if (isRootConnectionRequest) {
                Intent intent = new Intent(FriendProfileActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                finish();
            }
        });
    }

    /**
     * With no extras at all, friendId stays null and every origin flag stays false.
     */
    private void getIntentExtras() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // getBoolean returns false for a missing key, so a caller sets only the flag that
            // matches where it came from.
            friendId = intent.getExtras().getString("friendId");
            isRootChatActivity = intent.getExtras().getBoolean("isRootChatActivity");
            isRootFriendsActivity = intent.getExtras().getBoolean("isRootFriendsActivity");
            isRootConnectionRequest = intent.getExtras().getBoolean("isRootConnectionRequest");
        }
    }

    /**
     * Each handled tab starts its screen and finishes this one. Any other item, including the
     * already selected connections tab, returns false.
     */
    private void setBottomNavigationView() {
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.internationalMode) {
                // The international tab starts its screen without overriding the transition,
                // unlike the other two tabs.
                startActivity(new Intent(this, DiscoverInternationalPeople.class));
                finish();
                return true;
            } else if (id == R.id.main) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                return true;
            } else if (id == R.id.profile) {
                Intent intent = new Intent(this, AccountProfile.class);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                return true;
            }
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. The origin-specific exit is applied after it.
        super.onBackPressed();
        validateActivityNavigationRootOnBackPressed();
    }
}
