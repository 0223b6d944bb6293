/*
 * Runs the home screen after sign-in. It shows the signed-in user's name, photo and a
 * profile-completion bar, keeps live Firestore listeners for incoming connection requests and
 * unread-message counts, and routes to the map, messages, friends, profile and settings screens.
 * On resume, when location permission, Play services, GPS and the location preference allow it, a
 * chained sequence loads the user document, the friends list and the connection requests, then
 * saves the device location. That chain sets isDataFetched, which decides whether the find-people
 * button opens the map. Listeners, delayed checks and location callbacks are released in onPause
 * and onDestroy.
 */
package com.game.ui.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.account.profile.SocialMediaProfiles;
import com.game.ui.account.profile.UserKnockStatus;
import com.game.ui.account.settings.AccountSettings;
import com.game.ui.account.settings.feedback.ApplicationFeedback;
import com.game.ui.friends.FriendsActivity;
import com.game.ui.international.DiscoverInternationalPeople;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.model.UserLocation;
import com.game.ui.login.register.UserInformation;
import com.game.ui.messages.MessageCounterDatabaseEntry;
import com.game.ui.messages.MessagesActivity;
import com.game.ui.network.NetworkConnectionStatus;
import com.game.ui.notification.AcceptRequestDatabaseEntry;
import com.game.ui.notification.ConnectionRequestDatabaseEntry;
import com.game.ui.notification.FriendsListDatabaseEntry;
import com.game.ui.notification.NotificationDatabaseEntry;
import com.game.ui.recyclerViewAdapters.RequestsListRecyclerViewAdapter;
import com.game.ui.services.LocationService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cached profile fields, the parallel request lists and the flags below are written by
 * Firestore and location callbacks on the main thread and read by click handlers, so their values
 * depend on which asynchronous steps have finished.
 */
public class MainActivity extends AppCompatActivity {

    // Variables
    private String userId;
    private String userAge;
    private String userGender;
    private String userName;
    private String userImage;
    private String userBiography;
    private String userKnockStatus;
    private String userSocialMediaProfiles;
    private String userHeight;
    /**
     * Only its presence counts toward profile completion; this class never reads its entries.
     */
    private HashMap<String, Object> userInterests;
    /**
     * Filled from the server-side user count just before the info dialog is built, so the dialog
     * shows the total from the latest successful count.
     */
    private String numberOfActiveUsers;

    /**
     * Set to true by a grant result or by the resume check, and never set back to false in this
     * class; while it is false, the find-people button shows the permission-steps dialog instead
     * of checking location settings.
     */
    private boolean mLocationPermissionGranted = false;
    /**
     * Read from the launching intent's extras; when it is true, onCreate neither checks nor
     * requests location permission.
     */
    private boolean isRootMapsActivity = false;
    /**
     * Set to true only at the end of the user, friends and connection-request fetch chain. Until
     * then a tap on find people restarts that chain instead of opening the map.
     */
    private boolean isDataFetched = false;

    // Constants
    private static final int NETWORK_CONNECTION_STATUS_INTERVAL = 1200; // milliseconds
    /**
     * The four request codes are distinct so that onRequestPermissionsResult and onActivityResult
     * can tell the answers apart. Code 1 is passed to the Play services error dialog, and code 2
     * to the location-settings resolution.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
    private static final int GOOGLE_SERVICES_ERROR_DIALOG = 1;
    private static final int VALIDATE_LOCATION_SETTINGS = 2;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 3;

    /**
     * Compared for equality with the full message of a settings-check failure that has no
     * resolution; on a match the activity checks connectivity instead of showing a dialog.
     */
    private static final String DEVICE_SETTINGS_UNAVAILABLE = "8502: SETTINGS_CHANGE_UNAVAILABLE";

    /**
     * Bound to the main looper so the delayed network check can show a Snackbar on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the last posted network check so onPause can cancel it before it fires.
     */
    private Runnable mRunnable;

    // Arraylist
    private final ArrayList<FriendsListDatabaseEntry> mFriendsList = new ArrayList<>();
    /**
     * Together with mFriendsList above, filled by the fetch chain with case-insensitive duplicate
     * checks, so repeated chains on later resumes do not grow them. Both are passed to
     * MapsActivity as parcelable extras.
     */
    private final ArrayList<ConnectionRequestDatabaseEntry> mConnectionRequestsStatus = new ArrayList<>();

    // Notification counter arrayList
    private final ArrayList<String> notificationBadge = new ArrayList<>();

    // Recycle View Adapter arrayList
    private final ArrayList<String> mName = new ArrayList<>();
    /**
     * This list, mName above and the lists below are parallel: index i in each describes the same
     * incoming request. All of them are appended together in retrieveConnectionRequest, and the
     * adapter reads them by position, so they must only grow in step.
     */
    private final ArrayList<String> mAge = new ArrayList<>();
    private final ArrayList<String> mImageUrl = new ArrayList<>();
    private final ArrayList<String> mFriendId = new ArrayList<>();
    private final ArrayList<String> mBiography = new ArrayList<>();
    private final ArrayList<String> mStatus = new ArrayList<>();
    private final ArrayList<String> mGender = new ArrayList<>();
    private final ArrayList<String> mSocialMedia = new ArrayList<>();
    private final ArrayList<String> mHeight = new ArrayList<>();
    private final ArrayList<String> mInterest = new ArrayList<>();
    private final ArrayList<String> mNote = new ArrayList<>();
    /**
     * Repeats the signed-in user's id once per request so that its length matches the other lists.
     */
    private final ArrayList<String> mCurrentUser = new ArrayList<>();

    // Widgets
    private ProgressBar progressBarProfileCompletion;
    private ImageView profileImage;
    private TextView displayProfileName;
    private TextView textViewConnections;
    private Button buttonFindPeople;
    private ImageView imageViewStatus;
    private ImageView imageViewMessages;
    private ImageView imageViewArrowDown;
    private BottomNavigationView bottomNavigationView;
    /**
     * Toolbar title view; a tap on it, like a tap on the arrow, fetches the user count and then
     * opens the info dialog.
     */
    private TextView textViewZoomIn;
    /**
     * Made visible only when the message-counter listener has collected at least one added entry.
     */
    private TextView textviewMessageCounter;
    private View viewDivider;

    // Firebase
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Holds the callback last registered with the fused client, so it can be removed before a new
     * request and again in onPause.
     */
    private LocationCallback mLocationCallback;
    private FirebaseFirestore mFirestore;
    private ListenerRegistration mMessageCounterRegistration;

    // Shared preferences
    private SharedPreferences sharedPreferences;

    // Vars
    UserInformation userInformation;
    /**
     * Created in setUserInformationObject. getLastKnownLocation writes into it, so the location
     * steps must run only after that fetch has built it, which the chain order ensures.
     */
    UserLocation userLocation;

    /**
     * Firestore and the fused client are created first because later steps use them.
     * getIntentExtras runs before getLocationPermission so that isRootMapsActivity is already
     * read, and the views are found before setUserInformation and the listeners that touch them.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // The main activity keeps an instance of the UserInformation object
        // in memory with the information the current user needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Firebase
        mFirestore = FirebaseFirestore.getInstance();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(MainActivity.this);

        // Operations
        getIntentExtras();

        // Platform
        profileImage = findViewById(R.id.activity_main_image_view);
        displayProfileName = findViewById(R.id.activity_main_text_view_name);
        textViewConnections = findViewById(R.id.activity_main_text_view_connections);
        viewDivider = findViewById(R.id.activity_main_view_divider);
        buttonFindPeople = findViewById(R.id.activity_main_button_find);
        imageViewStatus = findViewById(R.id.activity_main_image_view_status);
        imageViewMessages = findViewById(R.id.activity_main_image_view_message);
        imageViewArrowDown = findViewById(R.id.activity_main_image_view_arrow_down);
        bottomNavigationView = findViewById(R.id.activity_main_bottom_navigation);
        textViewZoomIn = findViewById(R.id.activity_main_toolbar_title);
        textviewMessageCounter = findViewById(R.id.activity_main_text_view_message_counter);
        progressBarProfileCompletion = findViewById(R.id.activity_main_progress_bar_profile_completion);

        // Operations
        bottomNavigationView.setSelectedItemId(R.id.main);
        disableBottomNavigationShiftingMode();
        setUserInformation();
        setBottomNavigationView();

        // Listeners
        getLocationPermission();
        MapsActivityListener();
        deleteAcceptNotifications();
        // These two calls attach snapshot listeners that keep updating the unread badge and the
        // request list for as long as the screen lives.
        setMessageNotificationBadge();
        retrieveConnectionRequest();
        knockStatusListener();
        messageCounterListener();
        messagesListener();
        zoomInArrowListener();
        zoomInTextListener();

        // On back pressed callback
        onBackedPressed();
    }

    // ============================= On Back Pressed ====================================================================================
    private void onBackedPressed(){
        // Sends the user to the home screen and finishes this activity when back is pressed.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Starting the home intent sends the app to the background instead of returning to an
            // earlier screen, and finish() takes this activity off the back stack.
            @Override
            public void handleOnBackPressed() {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(homeIntent);
                finish();
            }
        });
    }

    // ============================= Bottom Navigation View ==============================================================================
    private void disableBottomNavigationShiftingMode(){
        // Looks up a field named mShiftingMode on the view's runtime class. If that class declares
        // no such field, the exception is caught and printed, and the bar keeps its default
        // behaviour.
        try {
            Field mShiftingMode = bottomNavigationView.getClass().getDeclaredField("mShiftingMode");
            mShiftingMode.setAccessible(true);
            mShiftingMode.setBoolean(bottomNavigationView, false);
            mShiftingMode.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // ============================= Zoom Info Center =====================================================================================
    private void calculateProfileCompletion() {
        /*
        * 1 - Name
        * 2 - Age
        * 3 - Gender
        * 4 - Biography
        * 5 - Knock Status
        * 6 - Image
        * 7 - Height
        * 8 - Interests
        * 9 - Social Media
        *
        * Total fields   - 9
        * One field value - (100 / 9)
        * */
        int counter = 0;
        // Each of nine fields adds one. Name, age, gender, height, interests and social media
        // count when they are non-null; biography and knock status must also be non-empty; an
        // image URL that contains the default avatar name counts as missing.
        if (userName != null) {counter++;}
        if (userAge != null) {counter++;}
        if (userGender != null) {counter++;}
        if (userBiography != null && !userBiography.equals("")) {counter++;}
        if (userKnockStatus != null && !userKnockStatus.equals("")) {counter++;}
        if (userImage != null && !userImage.contains("default-profile-avatar")) {counter++;}
        if (userHeight != null) {counter++;}
        if (userInterests != null) {counter++;}
        if (userSocialMediaProfiles != null) {counter++;}

        // Integer division truncates. For example, 5 filled fields give 500 / 9 = 55, all 9 give
        // 100, and none give 0.
        int totalFieldsPercentage = (counter * 100) / 9;
        progressBarProfileCompletion.setProgress(totalFieldsPercentage);
    }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never reach
     * the request.
     */
    private boolean isBuildSdk33(){return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;}
    /**
     * Stores false under the same string, which serves as both file name and key; from then on,
     * getNotificationPermission stops asking.
     */
    private void storeUserChoiceNotificationRejected(){
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_notification_permission), MODE_PRIVATE);
        sharedPreferences.edit()
                .putBoolean(getString(R.string.shared_preferences_notification_permission), false)
                .apply();
    }
    /**
     * The default of true means that no recorded choice counts as not rejected; only an explicit
     * false, stored after a denial, makes this return true.
     */
    private boolean isNotificationPermissionRejected(){
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_notification_permission), MODE_PRIVATE);
        return !sharedPreferences.getBoolean(getString(R.string.shared_preferences_notification_permission), true);
    }
    /**
     * Asks only when all three conditions hold: API 33 or later, no stored denial, and the
     * permission currently denied. After a grant this is called again and does nothing, because
     * the permission is then held.
     */
    private void getNotificationPermission() {
        if (isBuildSdk33()
                &&
                !isNotificationPermissionRejected()
                &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_NOTIFICATION);
        }
    }

    private void zoomInTextListener(){
        // The count query runs on every tap, so the dialog's total is refreshed each time it
        // opens.
        textViewZoomIn.setOnClickListener(view -> getNumberOfZoomInActiveUsers());
    }
    private void zoomInArrowListener() {
        imageViewArrowDown.setOnClickListener(view -> getNumberOfZoomInActiveUsers());
    }
    /**
     * The four items map to indices 0 to 3. Index 3, the live user count, has no case, so tapping
     * it only closes the list.
     */
    private void alertDialogZoomInInfoCenter(){

        // Each dialog builder in this class checks isFinishing first, because it can be reached
        // from an asynchronous callback after the screen has begun to close.
        if (!MainActivity.this.isFinishing()){

            final String[] infoCenter = {
                    "Remove location",
                    "Add photo and social media profile",
                    "Let us know what we should improve",
                    "Live: " + numberOfActiveUsers + " people have joined Zoom In"
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogRoundedCorner);
            builder.setTitle("Read me")
                    .setItems(infoCenter, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                alertDialogInfoUserLocation();
                                break;
                            case 1:
                                alertDialogInfoPhoto();
                                break;
                            case 2:
                                alertDialogAskForFeedback();
                                break;
                        }
                    });
            builder.show();

        }
    }
    /**
     * Only a positive button is set, so cancelling or tapping outside just dismisses the dialog.
     */
    private void alertDialogAskForFeedback(){

        if (!MainActivity.this.isFinishing()) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Give us feedback")
                    .setMessage("Would you like to let us know how we can improve Zoom In?")
                    .setCancelable(true)
                    .setPositiveButton("Yes", (dialog, id) -> startActivityApplicationFeedback());
            final androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

        }
    }
    /**
     * The only action is opening the social-media profile screen; cancelling leaves the user here.
     */
    private void alertDialogInfoPhoto(){

        if (!MainActivity.this.isFinishing()) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Show who you are!")
                    .setMessage("You can only have 1 photo in Zoom In and that's your profile picture. " +
                            "It's a good idea to upload one. \n\n" +
                            "You can also share your social media profiles so people can see more of you.")
                    .setPositiveButton("Add", (dialog, id) -> startActivitySocialMediaProfiles())
                    .setCancelable(true);
            final androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

        }
    }
    /**
     * "Later" is the positive button and "Settings" the negative one, so navigation to account
     * settings happens in the negative handler.
     */
    private void alertDialogInfoUserLocation(){

        if (!MainActivity.this.isFinishing()) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Remove location");
            builder.setMessage("When you're not active or in places where you don't want to show your location, " +
                            "you can remove it on the map. \n\n" +
                            "Go to Settings and select:\nRemove my location on the map")
                    .setCancelable(true)
                    .setPositiveButton("Later", (dialog, which) -> dialog.dismiss())
                    .setNegativeButton("Settings", (dialog, which) -> {
                        navigateToSettingsActivity();
                        dialog.dismiss();
                    });
            final androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

        }
    }
    /**
     * Runs a server-side count aggregation over the whole users collection, so the number counts
     * user documents rather than people currently online. The dialog opens only after a successful
     * count.
     */
    private void getNumberOfZoomInActiveUsers() {
        Query q = mFirestore.collection(getString(R.string.firestore_collection_users));
        q.count().get(AggregateSource.SERVER)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Long result = task.getResult().getCount();
                        // Turns the Long into its decimal string and then into a double for
                        // DecimalFormat; in a locale that groups with commas, 12345 becomes
                        // 12,345.
                        double parsedToDoubleResult = Double.parseDouble(Long.toString(result));
                        numberOfActiveUsers = new DecimalFormat("#,###").format(parsedToDoubleResult);
                        alertDialogZoomInInfoCenter();
                    }
                }).addOnFailureListener(e -> {
                    // The complete listener also runs on failure but does nothing then; this
                    // failure listener shows the toast and sends the report.
                    Toast.makeText(getApplicationContext(), "Oh, try again!", Toast.LENGTH_SHORT).show();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to retrieve the" +
                            "total number of active users in Zoom In.");
                });
    }

    // ============================= Message Counter Listener ========================================================================
    private void messageCounterListener() {
        // Tapping the counter opens the messages screen and finishes this one, just as the
        // messages icon does below.
        textviewMessageCounter.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, MessagesActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        });
    }

    // ============================= Messages Activity Listener ==========================================================================
    private void messagesListener(){
        imageViewMessages.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, MessagesActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        });
    }

    // ============================= Knock Status Listener ===============================================================================
    private void knockStatusListener() {
        imageViewStatus.setOnClickListener(view -> startUserKnockStatusActivity());
    }
    // ============================= Start User Knock status activity =================================================================
    private void startUserKnockStatusActivity() {
        Intent intent = new Intent(MainActivity.this, UserKnockStatus.class);
        // NEW_TASK with CLEAR_TOP clears any activities above an existing knock-status instance
        // before that instance is shown.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // ============================= Social Media Profiles Activity ====================================================================
    private void startActivitySocialMediaProfiles() {
        Intent intent = new Intent(MainActivity.this, SocialMediaProfiles.class);
        startActivity(intent);
    }

    // ============================= Application Feedback Activity ======================================================================
    private void startActivityApplicationFeedback() {
        Intent intent = new Intent(MainActivity.this, ApplicationFeedback.class);
        startActivity(intent);
    }

    // ============================= Connection Requests ============================================================================
    private void initRecyclerView() {
        // Builds a new adapter over the same backing lists on every call, so each snapshot rebinds
        // the whole horizontal list.
        RecyclerView recyclerView = findViewById(R.id.activity_main_recycle_view_requests_list);
        RequestsListRecyclerViewAdapter requestsListRecyclerViewAdapter = new RequestsListRecyclerViewAdapter(mImageUrl, mName, mAge, mGender, mSocialMedia, mHeight, mInterest, mNote, mBiography, mStatus, mFriendId, mCurrentUser, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(requestsListRecyclerViewAdapter);
    }

    // =============================== Retrieve Connection Request ========================================================
    private void retrieveConnectionRequest() {
        // Firestore detaches this activity-scoped snapshot listener when the activity stops and
        // attaches it again from onCreate only. Entries arrive newest first by timestamp.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            String currentUserId = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_notifications))
                    .document(currentUserId)
                    .collection(getString(R.string.firestore_sub_collection_notifications))
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .addSnapshotListener(MainActivity.this, (queryDocumentSnapshots, e) -> {
                        // Snapshots that still hold local pending writes are skipped, so only
                        // states confirmed by the server add requests.
                        if (queryDocumentSnapshots != null && !queryDocumentSnapshots.getMetadata().hasPendingWrites()) {
                            for (DocumentChange documentChange : queryDocumentSnapshots.getDocumentChanges()) {
                                if (documentChange != null) {
                                    if (documentChange.getType() != DocumentChange.Type.REMOVED) {

                                        NotificationDatabaseEntry notificationDatabaseEntry =
                                                documentChange.getDocument().toObject(NotificationDatabaseEntry.class);

                                        // A request is listed only when its sender is not yet in
                                        // mFriendId and the entry is addressed to the signed-in
                                        // user. The first test stops a sender that is reported
                                        // again, for example when the listener attaches again,
                                        // from getting a second card.
                                        if (isUserNotListed(notificationDatabaseEntry.getFrom()) && notificationDatabaseEntry.getTo().equals(currentUserId)) {
                                            // The header and divider appear with the first listed
                                            // request and are not hidden again in this class.
                                            textViewConnections.setVisibility(View.VISIBLE);
                                            viewDivider.setVisibility(View.VISIBLE);
                                            String userName = notificationDatabaseEntry.getSender();
                                            String userImage = notificationDatabaseEntry.getImage();
                                            String userId = notificationDatabaseEntry.getFrom();
                                            String userAges = notificationDatabaseEntry.getAge();
                                            String userBio = notificationDatabaseEntry.getBiography();
                                            String userStatus = notificationDatabaseEntry.getStatus();
                                            String userGender = notificationDatabaseEntry.getGender();
                                            String userSocialMedia = notificationDatabaseEntry.getSocialMedia();
                                            String userHeight = notificationDatabaseEntry.getHeight();
                                            String userInterests = notificationDatabaseEntry.getInterest();
                                            String userNotes = notificationDatabaseEntry.getNote();
                                            // All twelve lists are appended in this one step so
                                            // that their indices stay aligned.
                                            mImageUrl.add(userImage);
                                            mName.add(userName);
                                            mFriendId.add(userId);
                                            mAge.add(userAges);
                                            mBiography.add(userBio);
                                            mStatus.add(userStatus);
                                            mGender.add(userGender);
                                            mSocialMedia.add(userSocialMedia);
                                            mHeight.add(userHeight);
                                            mInterest.add(userInterests);
                                            mNote.add(userNotes);
                                            mCurrentUser.add(currentUserId);
                                        }
                                    }
                                }
                            }
                            // Runs after every snapshot without pending writes, even when no new
                            // entry was added.
                            initRecyclerView();
                        }
                    });
        }
    }
    /**
     * Linear scan with an exact, case-sensitive match; returns true for an empty list.
     */
    private boolean isUserNotListed(String userId) {
        for (int j = 0; j < mFriendId.size(); j++) {
            if (mFriendId.get(j).equals(userId)) {
                return false;
            }
        }
        return true;
    }

    // =============================== Message Notification Badge =================================================================
    private void setMessageNotificationBadge() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String userId = user.getUid();
            // The listener lives as long as this activity and is removed in onDestroy.
            mMessageCounterRegistration = mFirestore.collection(getString(R.string.firestore_collection_message_counter))
                    .document(userId)
                    .collection(getString(R.string.firestore_sub_collection_message_counter))
                    .addSnapshotListener((queryDocumentSnapshots, e) -> {
                        if (queryDocumentSnapshots != null) {
                            for (DocumentChange documentChange : queryDocumentSnapshots.getDocumentChanges()) {
                                // Only ADDED changes count, so modified or removed documents
                                // neither raise nor lower the number. The first snapshot reports
                                // every existing document as added, which gives the starting
                                // count.
                                if (documentChange.getType() == DocumentChange.Type.ADDED) {
                                    MessageCounterDatabaseEntry messageCounterDatabaseEntry = documentChange.getDocument().toObject(MessageCounterDatabaseEntry.class);
                                    notificationBadge.add(messageCounterDatabaseEntry.getTextMessage());
                                }
                            }
                            // With zero entries nothing changes, so the counter keeps its layout
                            // visibility; three added documents, for example, show "3" in white.
                            if (notificationBadge.size() > 0) {
                                textviewMessageCounter.setVisibility(View.VISIBLE);
                                textviewMessageCounter.setTextColor(Color.WHITE);
                                textviewMessageCounter.setText(String.valueOf(notificationBadge.size()));
                            }
                        }
                    });
        }
    }

    // ============================= Location Settings =========================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the cancelled answer to the location-settings resolution is handled. When the user
        // turns location on, nothing here opens the map, so the button has to be tapped again.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VALIDATE_LOCATION_SETTINGS) {
            switch (resultCode) {
                case RESULT_CANCELED:
                    Toast.makeText(getApplicationContext(), "Zoom In needs your device location to find people nearby.",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
    /**
     * Checks the device settings against a high-accuracy request. Success leads to
     * startMapsActivity, and a resolvable failure shows the system dialog, whose answer comes back
     * through onActivityResult with VALIDATE_LOCATION_SETTINGS.
     */
    private void validateLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(MainActivity.this).checkLocationSettings(builder.build());
        task.addOnSuccessListener(MainActivity.this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startMapsActivity();
            }
        });
        task.addOnFailureListener(MainActivity.this, e -> {
            // A resolvable failure means the system can offer a dialog to change the settings; if
            // that dialog cannot be started, the error is only reported.
            if (e instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                try {
                    resolvable.startResolutionForResult(MainActivity.this, VALIDATE_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    FirebaseCrashlytics.getInstance().recordException(sendEx);
                    FirebaseCrashlytics.getInstance().log("FATAL ERROR: Something went wrong with location settings dialog");
                }
            } else {
                // Other failures are ignored unless their message equals the settings-unavailable
                // text, in which case the network check runs.
                if (e.getMessage() != null) {
                    if (e.getMessage().equals(DEVICE_SETTINGS_UNAVAILABLE)) {
                        checkNetworkConnectionStatus();
                    }
                }
            }
        });
    }
    /**
     * The dialog cannot be cancelled, so the user must pick a button; "Ok" opens this app's system
     * details page, where location permission is switched on.
     */
    private void alertDialogLocationPermissionSteps() {
        if (!MainActivity.this.isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Zoom In needs your location permission.\n\nPlease go to Permissions -> Location and allow location access.")
                    .setTitle("Location permission")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, which) -> {
                        // The package URI built from getPackageName tells the settings screen
                        // which app's details to open.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    })
                    .setNegativeButton("No, thanks", (dialog, which) -> dialog.dismiss());
            final androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * This click is the only route to the map. A granted permission leads to the settings check,
     * and otherwise to the steps dialog; a grant made in system settings sets the flag on the next
     * resume.
     */
    private void MapsActivityListener() {
        buttonFindPeople.setOnClickListener(view -> {
            if (mLocationPermissionGranted) {
                validateLocationSettings();
            } else {
                alertDialogLocationPermissionSteps();
            }
        });
    }
    /**
     * Shown when the stored preference says the user removed their location; "Ok" opens account
     * settings, where it can be turned back on.
     */
    private void alertDialogLocationPreferenceReminder() {
        if (!MainActivity.this.isFinishing()) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setMessage("You have removed your photo and location on the map.\n\nGo to settings and put them back on again?")
                    .setCancelable(false)
                    .setTitle("Location settings")
                    .setPositiveButton("Ok", (dialog, which) -> {
                        navigateToSettingsActivity();
                        dialog.dismiss();

                    }).setNegativeButton("No, thanks", (dialog, which) -> dialog.dismiss());
            final androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

        }
    }
    private void navigateToSettingsActivity() {
        Intent intent = new Intent(MainActivity.this, AccountSettings.class);
        startActivity(intent);
    }

    // ================================== GetUserInformation ============================================================
    private boolean isUserClientSet() {
        // Reads the cached profile from the application object, which must be a UserClient or the
        // cast throws; the result is null when nothing has been cached.
        userInformation = ((UserClient) (getApplicationContext())).getUserInformation();
        return userInformation != null;
    }
    /**
     * With no extras the flag stays false, and getBoolean also returns false when the key is
     * absent.
     */
    private void getIntentExtras() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            isRootMapsActivity = intent.getExtras().getBoolean("isRootMapsActivity");
        }
    }
    /**
     * Uses the cached profile when there is one; otherwise it fetches the user document, caches it
     * in UserClient, and fills the same fields and views inside the callback.
     */
    private void setUserInformation() {

        if (isUserClientSet()) {

            userName = userInformation.getName();
            userId = userInformation.getId();
            userAge = userInformation.getAge();
            userImage = userInformation.getImage();
            userGender = userInformation.getGender();
            userBiography = userInformation.getBiography();
            userKnockStatus = userInformation.getKnockStatus();
            userHeight = userInformation.getHeight();
            userInterests = userInformation.getInterest();
            userSocialMediaProfiles = userInformation.getSocialMedia();

            // Set profile image
            Glide.with(getApplicationContext()).load(userImage).into(profileImage);

            // Set the profile name
            displayProfileName.setText(userName);

            // Calculate profile completion
            calculateProfileCompletion();

        } else {
            // Retrieve the user information from the database.
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                String currentUserId = firebaseUser.getUid();
                DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users)).document(currentUserId);
                documentReference.get().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        userInformation = task.getResult().toObject(UserInformation.class);
                        if (userInformation != null) {

                            // Caching comes first so that later calls and other screens see the
                            // fetched profile; any exception while filling the views is reported
                            // and swallowed.
                            try {
                                ((UserClient) (getApplicationContext())).setUser(userInformation);
                                userName = userInformation.getName();
                                userId = userInformation.getId();
                                userAge = userInformation.getAge();
                                userImage = userInformation.getImage();
                                userGender = userInformation.getGender();
                                userBiography = userInformation.getBiography();
                                userKnockStatus = userInformation.getKnockStatus();
                                userHeight = userInformation.getHeight();
                                userInterests = userInformation.getInterest();
                                userSocialMediaProfiles = userInformation.getSocialMedia();

                                // Set profile image
                                Glide.with(getApplicationContext()).load(userImage).into(profileImage);

                                // Set the profile name
                                displayProfileName.setText(userName);

                                // Calculate profile completion
                                calculateProfileCompletion();

                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to set user information");
                            }

                        } else {Toast.makeText(MainActivity.this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                        }
                    } else {Toast.makeText(MainActivity.this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Without a signed-in user nothing is loaded; only a report is recorded.
                FirebaseCrashlytics.getInstance().recordException(new Throwable("FATAL ERROR: User id is null after initialising. User cannot proceed."));
            }
        }
    }

    // ================================== Update Token ======================================================
    private void getNewTokenGenerated() {
        // Reads the pending token from the default preferences and writes it to the token field of
        // the user's document. On success the whole default preferences file is cleared, not just
        // the token key, so isNewTokenGenerated finds it empty on the next start.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            String newToken = sharedPreferences.getString(getString(R.string.preferences_token_key), "");
            if (newToken != null) {
                String userId = user.getUid();
                DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);

                documentReference.update("token", newToken).addOnSuccessListener(aVoid -> sharedPreferences.edit().clear().apply()).addOnFailureListener(e -> Toast.makeText(getApplicationContext(), "Token generation failed.", Toast.LENGTH_SHORT).show());

            }
        }
    }

    // ================================== Bottom Navigation View ======================================================
    private void setBottomNavigationView() {
        // Each handled item starts its screen and finishes this one, and the connections and
        // profile switches turn off the transition animation. Any other item returns false, which
        // leaves the selection unchanged.
        bottomNavigationView.setOnItemSelectedListener(menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.internationalMode) {
                startActivity(new Intent(MainActivity.this, DiscoverInternationalPeople.class));
                finish();
                return true;
            }
            if (itemId == R.id.connections) {
                startActivity(new Intent(MainActivity.this, FriendsActivity.class));
                finish();
                overridePendingTransition(0,0);
                return true;
            }
            if (itemId == R.id.profile) {
                startActivity(new Intent(MainActivity.this, AccountProfile.class));
                finish();
                overridePendingTransition(0,0);
                return true;
            }
            return false;
        });
    }

    // ================================== RequestLocationPermission ========================================================
    public void getLocationPermission() {
        // When permission is already granted, the flag is set; when it is missing, the system
        // prompt appears and its answer arrives in onRequestPermissionsResult.
        if (!isRootMapsActivity) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true;
            } else {ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
    }

    // ================================== MAKE LOCATION REQUEST ============================================================
    private void makeLocationRequest() {
        // Returns without requesting anything when neither fine nor coarse location is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Only the priority is set; every other parameter keeps the request's defaults.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Results arrive on the main looper, so the callback can touch the UI and fields directly.
        // A new request replaces the previous callback, and onPause removes it; the fetch chain of
        // the next resume requests again. A chain that ends after the screen has paused requests
        // nothing, since no onPause would remove that callback.
        if (mLocationCallback != null) mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        // Each delivered result triggers a fresh getLastLocation read, which saves
                        // the point. Updates keep arriving until the callback is removed.
                        if (locationResult != null) {
                            getLastKnownLocation();
                        } else {Toast.makeText(getApplicationContext(), "Failed to access location", Toast.LENGTH_LONG).show();
                        }
                    }
                }, Looper.getMainLooper());
    }
    /**
     * Uses the fused provider's cached fix. When none is cached it falls back to
     * makeLocationRequest, whose callback calls this method again once a fix arrives, so the loop
     * ends as soon as a fix exists.
     */
    @SuppressLint("MissingPermission")
    private void getLastKnownLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                Location location = task.getResult();
                GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                // Fills the object built in setUserInformationObject, which already holds the
                // profile, so one document write saves both the profile and the new point.
                userLocation.setGeoPoint(geoPoint);
                userLocation.setTimestamp(null);
                saveUserLocation();
            } else {makeLocationRequest();
            }
        }).addOnFailureListener(e -> Toast.makeText(getApplicationContext(), "Failed to retrieve location!", Toast.LENGTH_SHORT).show());
    }

    // ================================== Location Request Result ===========================================================
    private void shouldShowRequestAlertDialog() {

        // Reached only when the system says a rationale should be shown after a denial. "Allow"
        // asks again with the same request code, and "Don't Want" moves on to the notification
        // request.
        if (!MainActivity.this.isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Zoom In works with GPS.\n\nIf you keep it off you will not be able to find people nearby.");
            builder.setCancelable(false);
            builder.setPositiveButton("Allow", (dialog, which) -> ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION));
            builder.setNegativeButton("Don't Want", (dialog, which) -> {
                dialog.dismiss();
                getNotificationPermission();
            });
            final AlertDialog alert = builder.create();
            alert.show();

        }
    }

    // ============================= Permission Results =======================================================================================
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A location grant also starts the notification request, so the two prompts appear one
        // after the other. The location case has no break, so control continues into the
        // notification block, whose own requestCode tests keep it from acting on a location
        // answer.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    getNotificationPermission();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    shouldShowRequestAlertDialog();
                }
            }
            case PERMISSION_REQUEST_NOTIFICATION:
            {
                // A grant calls getNotificationPermission again, which asks nothing because the
                // permission is now held; a denial is stored, so this screen does not ask again.
                if (requestCode == PERMISSION_REQUEST_NOTIFICATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getNotificationPermission();
                } else if (requestCode == PERMISSION_REQUEST_NOTIFICATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    storeUserChoiceNotificationRejected();
                }
            }
        }
    }

    // ============================= GetConnection Request And Friend List ==================================================================
    private void retrieveAllConnectionRequestStatus() {
        // Last step of the fetch chain. It reads the userId field filled by setUserInformation,
        // which ran in onCreate before any chain could start.
        mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                .document(userId)
                .collection(getString(R.string.firestore_sub_collection_connection_requests))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                            ConnectionRequestDatabaseEntry connectionRequestDatabaseEntry = queryDocumentSnapshot.toObject(ConnectionRequestDatabaseEntry.class);
                            // Entries whose user already appears, compared without regard to case,
                            // are skipped, so repeated chains do not add duplicates.
                            if (hasNoConnectionRequest(connectionRequestDatabaseEntry.getUser())) {
                                mConnectionRequestsStatus.add(connectionRequestDatabaseEntry);
                            }
                        }
                        // Setting the flag lets the next button tap open the map, the button is
                        // enabled again if a tap had disabled it, and saving the location starts
                        // only now.
                        isDataFetched = true;
                        buttonFindPeople.setEnabled(true);
                        getLastKnownLocation();
                    }
                });
    }
    /**
     * Second step of the chain, called from setUserInformationObject. Only a successful read goes
     * on to the connection requests, so a failed read leaves isDataFetched false and the button
     * disabled if a tap had disabled it.
     */
    private void retrieveFriendsList() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            String userId = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                    .document(userId)
                    .collection(getString(R.string.firestore_sub_collection_friends_list))
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()) {
                                FriendsListDatabaseEntry friendsListDatabaseEntry = queryDocumentSnapshot.toObject(FriendsListDatabaseEntry.class);
                                if (isNotFriend(friendsListDatabaseEntry.getFriends())) {
                                    mFriendsList.add(friendsListDatabaseEntry);
                                }
                            }
                            retrieveAllConnectionRequestStatus();
                        }
                    });
        }
    }

    // ============================= Save User Location =========================================================================
    private void saveUserLocation() {
        // Writes the whole UserLocation object with set, replacing the document keyed by the user
        // id; a failed write shows a toast and the chain does not retry.
        if (userLocation != null) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                String userId = firebaseUser.getUid();
                DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users_locations))
                        .document(getString(R.string.firestore_sub_collection_users_locations))
                        .collection(getString(R.string.firestore_sub_collection_second_users_locations))
                        .document(userId);
                documentReference.set(userLocation)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Toast.makeText(MainActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(e -> {
                            Toast.makeText(MainActivity.this, "Failed to save user location", Toast.LENGTH_SHORT).show();
                        });

            }
        }
    }

    // ============================= Set User Information ========================================================================
    private void setUserInformationObject() {
        // First step of the fetch chain. It goes on only if the read succeeded and userInformation
        // was already set; it then replaces that with the fresh document, wraps it in a new
        // UserLocation, caches it, starts LocationService and loads the friends list.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            String userId = firebaseUser.getUid();
            DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);
            documentReference.get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null && userInformation != null) {
                            userLocation = new UserLocation();
                            userInformation = task.getResult().toObject(UserInformation.class);
                            userLocation.setUserInformation(userInformation);
                            ((UserClient) (getApplicationContext())).setUser(userInformation);
                            startService(new Intent(getApplicationContext(), LocationService.class));
                            retrieveFriendsList();
                        }
                    });
        }
    }

    // ===========================================================================================================================
    private boolean hasNoConnectionRequest(String user) {
        // Compares, without regard to case, against the user field of each stored request; an
        // empty list gives true.
        for (int i = 0; i < mConnectionRequestsStatus.size(); i++) {
            if (mConnectionRequestsStatus.get(i).getUser().equalsIgnoreCase(user)) {
                return false;
            }
        }
        return true;
    }
    private boolean isNotFriend(String friend) {
        // Same scan over the friends field of stored entries, also ignoring case.
        for (int i = 0; i < mFriendsList.size(); i++) {
            if (mFriendsList.get(i).getFriends().equalsIgnoreCase(friend)) {
                return false;
            }
        }
        return true;
    }

    // ================================== Start Maps Activity ======================================================================
    private void startMapsActivity() {
        // The preference check comes first, and a removed location shows the reminder dialog. With
        // data fetched, the map opens with both lists; otherwise the button is disabled while
        // setUserInformationObject runs the chain again, and retrieveAllConnectionRequestStatus
        // enables it when the chain completes.
        boolean isUserLocationActive = isLocationPreferenceEnabled();
        if (isUserLocationActive) {
            if (isDataFetched){
                Intent intent = new Intent(MainActivity.this, MapsActivity.class);
                // NEW_TASK with CLEAR_TOP clears any activities above an existing map instance, so
                // repeated taps do not stack map screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putParcelableArrayListExtra(getString(R.string.parcelable_friends_list), mFriendsList);
                intent.putParcelableArrayListExtra(getString(R.string.parcelable_connection_requests), mConnectionRequestsStatus);
                intent.putExtras(intent);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                buttonFindPeople.setEnabled(false);
                Toast.makeText(this, "Calculating distance..", Toast.LENGTH_SHORT).show();
                setUserInformationObject();
            }

        } else {alertDialogLocationPreferenceReminder();
        }
    }

    // ============================= Clear All Notifications ====================================================================
    private void clearAllNotifications() {
        // Cancels every notification this app has posted; onResume calls it, so opening the screen
        // clears the tray.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    // ============================= GoogleService Availability ====================================================================
    private boolean isGooglePlayServicesAvailable() {
        // Returns true only on SUCCESS. A user-resolvable error shows the Play services dialog
        // with request code 1, which onActivityResult does not handle, and any other error shows a
        // toast.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int availableError = googleApiAvailability.isGooglePlayServicesAvailable(MainActivity.this);
        if (availableError == ConnectionResult.SUCCESS) {
            return true;
        } else if (googleApiAvailability.isUserResolvableError(availableError)) {
            Dialog dialog = googleApiAvailability.getErrorDialog(MainActivity.this, availableError, GOOGLE_SERVICES_ERROR_DIALOG);
            if (dialog != null) {
                dialog.show();
            }
        } else {Toast.makeText(MainActivity.this, "Failed to make map", Toast.LENGTH_SHORT).show();
        }
        return false;
    }
    private boolean isGoogleMapsServicesReady() {
        // Checks Play services first, then whether the GPS provider is enabled; with GPS off, the
        // chain does not start even if network location is on.
        if (isGooglePlayServicesAvailable()) {return isLocationEnabled();
        }
        return false;
    }
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    private void requiredPermissions() {
        // Resume entry point of the fetch chain; it needs both the permission flag and ready
        // services.
        if (mLocationPermissionGranted && isGoogleMapsServicesReady()) {setUserInformationObject();
        }
    }
    private boolean isPermissionGranted() {
        // Only ever sets the flag to true; when permission is missing it returns false and leaves
        // the flag as it is.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
            return true;
        }
        return false;
    }

    // ============================= Check if new token generated ==================================================
    private void isNewTokenGenerated() {
        // The flag in the notifications file defaults to false, which means notifications are on;
        // only then is a stored non-empty token pushed through getNewTokenGenerated.
        SharedPreferences notificationsPreferences = getSharedPreferences(getString(R.string.shared_preferences_notifications), MODE_PRIVATE);
        boolean areNotificationsTurnedOff = notificationsPreferences.getBoolean(getString(R.string.shared_preferences_notifications), false);
        if (!areNotificationsTurnedOff) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            String newToken = sharedPreferences.getString(getString(R.string.preferences_token_key), "");
            if (newToken != null) {
                if (!newToken.isEmpty()) {getNewTokenGenerated();
                }
            }
        }
    }
    // ============================= Delete acceptance notification ==================================================
    private void deleteAcceptNotifications(){
        // A single read, made once at creation, that deletes every acceptance notification
        // addressed to the signed-in user; the deletes are not awaited and their results are not
        // checked.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null){
            String userId = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_acceptance_notifications))
                    .document(userId)
                    .collection(getString(R.string.firestore_sub_collection_acceptance_notifications))
                    .get().addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (QueryDocumentSnapshot queryDocumentSnapshot : task.getResult()){
                                AcceptRequestDatabaseEntry acceptRequestDatabaseEntry = queryDocumentSnapshot.toObject(AcceptRequestDatabaseEntry.class);
                                if (acceptRequestDatabaseEntry.getReceiverId().equals(userId)){
                                    queryDocumentSnapshot.getReference().delete();
                                }
                            }
                        }
                    });
        }
    }

    // ============================= Location Preference Enabled ==========================================
    private boolean isLocationPreferenceEnabled(){
        // The stored flag means the user removed their location, so its negation is returned: no
        // stored value gives true, which reports the preference as enabled.
        SharedPreferences settingsSharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_location), MODE_PRIVATE);
        boolean preferenceEnabled = settingsSharedPreferences.getBoolean(getString(R.string.shared_preferences_location), false);
        return !preferenceEnabled;
    }

    // ============================= Check Network Connection Status ============================================================
    private void checkNetworkConnectionStatus() {
        // A single connectivity check that shows a short Snackbar when there is no internet
        // connection.
        NetworkConnectionStatus networkConnectionStatus = new NetworkConnectionStatus(MainActivity.this);
        boolean hasInternetConnection = networkConnectionStatus.isInternetConnectionAvailable();
        if (!hasInternetConnection) {
            Snackbar.make(findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_SHORT).show();
        }
    }
    private void startNetworkConnectionRunnable() {
        // Posts one check 1200 ms later. It does not repeat, so each resume produces exactly one
        // check unless onPause cancels it first.
        mHandler.postDelayed(mRunnable = this::checkNetworkConnectionStatus, NETWORK_CONNECTION_STATUS_INTERVAL);
    }
    public void stopNetworkConnectionCallback() {
        mHandler.removeCallbacks(mRunnable);
    }

    // ============================= Check User Review Status ==============================================
    private void checkUserReviewStatus(){
        // Check local preferences and the intent extras
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_ask_for_review), MODE_PRIVATE);
        // Asks only when the launching intent carries shouldAskForReview as true and no earlier
        // ask has been stored; once the flag is stored as true, no more asks follow.
        boolean hasAlreadyAskForReview = sharedPreferences.getBoolean(getString(R.string.shared_preferences_ask_for_review), false);
        Intent intent = getIntent();
        if (intent.getExtras() != null){
            if (intent.getExtras().getBoolean("shouldAskForReview")){
                if (!hasAlreadyAskForReview){
                    askUserForReview();
                }
            }
        }

    }
    private void askUserForReview(){
        // The flag is stored when the launch task completes, whatever its outcome. If requesting
        // the flow fails, nothing is stored, and a later resume can try again.
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                reviewManager.launchReviewFlow(MainActivity.this, task.getResult())
                        .addOnCompleteListener(task1 -> {
                            // Update the shared preferences to make
                            // sure this will be called only one time.
                            getSharedPreferences(getString(R.string.shared_preferences_ask_for_review), MODE_PRIVATE)
                                    .edit().putBoolean(getString(R.string.shared_preferences_ask_for_review), true)
                                    .apply();
                        });
            }
        });
    }

    @Override
    protected void onStart(){ super.onStart();
        // Runs on every start, so a token saved while the screen was away is pushed when it comes
        // back.
        isNewTokenGenerated();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Order on resume: notifications are cleared, the fetch chain starts when permission and
        // preference allow it, a delayed network check is posted, and the review prompt is
        // considered.
        clearAllNotifications();
        if (isPermissionGranted() && isLocationPreferenceEnabled()) {requiredPermissions();
        }
        startNetworkConnectionRunnable();
        checkUserReviewStatus();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending network check and stops location updates that makeLocationRequest
        // registered.
        stopNetworkConnectionCallback();
        if (mLocationCallback != null) mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The request listener is scoped to the activity and detaches itself, but this
        // registration has no scope, so it must be removed here.
        if (mMessageCounterRegistration != null) mMessageCounterRegistration.remove();
    }
}
