/*
 * Shows nearby app users as clustered photo markers on a Google Map and lets the signed-in user
 * send them connection requests. onCreate reads the friends and request lists passed in the intent
 * and loads the user's own profile, and onMapReady styles the map, sets up clustering and centres
 * the camera on the cached location. Each onResume checks permission and connectivity, gets a
 * position either from the cache or from one fresh fix, then reads every saved user location,
 * drops friends, users already loaded and users with a request, and places markers for those
 * within 311 miles. A 20-second handler loop then moves or removes those markers, and onPause
 * stops it along with any pending location request. Tapping a marker runs Firestore checks for
 * existing requests and friendship before offering an Add dialog, which writes a sent entry, a
 * received entry and a notification in that order.
 */
package com.game.ui.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.game.ui.R;
import com.game.ui.login.model.ClusterManagerRenderer;
import com.game.ui.login.model.ClusterMarker;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.model.UserLocation;
import com.game.ui.login.register.UserInformation;
import com.game.ui.network.NetworkConnectionStatus;
import com.game.ui.notification.ConnectionRequestDatabaseEntry;
import com.game.ui.notification.FriendsListDatabaseEntry;
import com.game.ui.notification.NotificationDatabaseEntry;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as its own callback for the maps SDK initializer, the map fragment and cluster item taps.
 * setUpClusterer routes map marker clicks to the cluster manager, which forwards taps on single
 * items to onClusterItemClick.
 */
public class MapsActivity extends FragmentActivity
        implements OnMapsSdkInitializedCallback,
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        ClusterManager.OnClusterItemClickListener<ClusterMarker> {

    /**
     * Zoom 12 is used for the first camera move in updateLocationUI; zoom 10 is used for the wider
     * animated view after the markers load or the intro dialog's OK button.
     */
    private static final int CAMERA_START_ZOOM = 12;
    private static final int CAMERA_DEFAULT_ZOOM = 10;
    /**
     * Custom Snackbar duration in milliseconds, so the count message stays up for 13 seconds.
     */
    private static final int SNACK_BAR_DURATION = 13000;
    /**
     * Bundle key under which onSaveInstanceState stores the current camera position.
     */
    private static final String KEY_CAMERA_POSITION = "camera_position";
    /**
     * Both intervals are in milliseconds for the fused location request; the callback removes
     * itself after its first result, so in practice only one fix is used.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 2000;
    private static final int LOCATION_UPDATE_FAST_INTERVAL = 2000;
    /**
     * Delay in milliseconds both before the first marker refresh and between later ones, so
     * markers move at most every 20 seconds.
     */
    private static final int RUNNABLE_LOCATION_UPDATE_FAST_INTERVAL = 20000;

    /**
     * Cleared once the count snackbar has shown, so it appears at most once per activity instance.
     */
    private boolean shouldShowSnackbarActiveUsers = true;
    /**
     * Becomes true once updateLocationUI has centred the camera; the location callback checks it
     * to run updateLocationUI again when no cached location existed at map-ready time.
     */
    private boolean isLocationUIUpdated = false;
    /**
     * True from onPause until the next onResume; both user-loading methods skip their Firestore
     * query while it is set.
     */
    private boolean isActivityPaused = false;
    private boolean shouldCameraAnimate = false;
    private boolean hasSeenMapIntro = false;

    /**
     * Assigned only in updateLocationUI's completion listener; the intro dialog's OK button and
     * the camera animation in addMapMarkers read it, so both rely on a cached location having been
     * found.
     */
    private Location mLastKnownLocation;
    private GoogleMap mMap;
    private ClusterManager<ClusterMarker> mClusterManager;
    private ClusterManagerRenderer mClusterManagerRenderer;
    /**
     * Markers currently on the map, at most one per user id as enforced by isMarkerDuplicate;
     * retrieveUserLocations moves these and removes those whose location document is gone.
     */
    private final ArrayList<ClusterMarker> mClusterMarkers = new ArrayList<>();
    /**
     * Candidate users loaded from Firestore after the three filters; addMapMarkers turns the ones
     * within range into markers.
     */
    private final ArrayList<UserLocation> mUsersLocations = new ArrayList<>();
    /**
     * Both lists come from the intent extras and are used only to filter candidates by id.
     */
    private final ArrayList<FriendsListDatabaseEntry> mFriendsList = new ArrayList<>();
    private final ArrayList<ConnectionRequestDatabaseEntry> mConnectionRequestsStatus = new ArrayList<>();

    /**
     * These fields hold the signed-in user's own profile, filled by setUserInformation from
     * UserClient or Firestore, and are copied into the notification written by
     * createReceiveConnectionRequest; they can still be null while the Firestore read is in
     * flight.
     */
    private String attackerId;
    private String attackerName;
    private Map<String, Object> attackerInterest;
    /**
     * Concatenated interest values from convertHashMapValuesToStrings; stays null when the profile
     * has no interest map, and the notification then carries the text nothing.
     */
    private String attackerInterestInFormatOfStrings;
    private String attackerAge;
    private String attackerGender;
    private String attackerBiography;
    private String attackerStatus;
    private String attackerImage;
    private String attackerSocialMediaStatus;
    private String attackerHeight;
    private String attackerNote;

    /**
     * Describe the user whose marker was tapped last. onClusterItemClick fills them and the
     * dialogs and request writes read them later, so they always reflect only the most recent tap.
     */
    private String baitId;
    private String baitName;
    private String baitAge;
    private String baitGender;
    private String baitBiography;
    private String baitKnockStatus;
    private String baitHeight;

    /**
     * Holds the self-reposting refresh task so stopLocationUpdates can remove it from mHandler.
     */
    private Runnable mRunnable;

    private AlertDialog alertDialogInternetConnection;
    /**
     * Bound to the main looper so the refresh runs on the UI thread, where markers may be changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private FirebaseFirestore mFirestore;
    /**
     * One object serves both request writes: createSendConnectionRequest fills it as sent, and
     * createReceiveConnectionRequest switches its type and user before the second write.
     */
    private ConnectionRequestDatabaseEntry connectionRequestDatabaseEntry;
    private NotificationDatabaseEntry notificationDatabaseEntry;
    /**
     * Counts Add presses in this activity instance; onBackPressed passes whether it reached two.
     */
    private int numberOfSentRequests;

    /**
     * This device's position as a GeoPoint. addMapMarkers measures every distance from it, so
     * isLastLocationAvailable or the location callback must set it before markers are placed.
     */
    UserLocation mUserLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Kept so the one-shot request can be cancelled from its own result or from onPause.
     */
    LocationCallback mLocationCallback;
    UserInformation userInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Asks for the latest map renderer and reports back to onMapsSdkInitialized on this
        // activity.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        // Arms the single camera animation that addMapMarkers performs on visits after the first.
        shouldCameraAnimate = true;
        mFirestore = FirebaseFirestore.getInstance();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mUserLocation = new UserLocation();
        // Lets the layout extend under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // The lists are filled here, before onResume starts the user load whose filters read them.
        getIntentExtras();
        // The profile may arrive only after an asynchronous Firestore read, so its fields can
        // still be null right after this call.
        setUserInformation();
        try {
            // If the fragment is not found the cast yields null and getMapAsync throws; the catch
            // records the error to Crashlytics and onMapReady then never runs, leaving mMap null.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to create maps");
        }
    }

    /**
     * The preference holds true once the intro dialog has been shown, and defaults to false. The
     * method returns true while it is unset. It also stores the raw preference value in
     * hasSeenMapIntro, which addMapMarkers reads.
     */
    private boolean isUserFirstTimeOpeningMap() {
        SharedPreferences preferences = getSharedPreferences(
                getString(R.string.shared_preferences_first_time_open_map),
                Context.MODE_PRIVATE
        );
        hasSeenMapIntro = preferences.getBoolean(getString(R.string.shared_preferences_first_time_open_map), false);
        return !hasSeenMapIntro;
    }

    /**
     * Shown instead of a plain addMapMarkers call on the first visit. It saves the seen flag,
     * shows a dialog the user must confirm, places the markers itself, and leaves the camera zoom
     * and count snackbar to the OK button.
     */
    private void alertDialogFirstTimeOpenMap() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);
            // Not cancelable, so OK is the only way to close it, and that button performs the zoom
            // and snackbar.
            builder.setCancelable(false);
            builder.setTitle("How does the map work?")
                    .setMessage("You can see people nearby on the map within 500 km or 311 miles.\n\nZoom in and zoom out to find them and if you want to send a request, just click on the image.")
                    .setPositiveButton("ok", (dialog, which) -> {
                        // Reads mLastKnownLocation, which updateLocationUI sets; zoom 10 widens
                        // the view from the starting zoom of 12.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude()),
                                CAMERA_DEFAULT_ZOOM));
                        snackbarNumberOfUsers();
                    });
            SharedPreferences preferences = getSharedPreferences(
                    getString(R.string.shared_preferences_first_time_open_map),
                    Context.MODE_PRIVATE
            );
            // Saved before the dialog appears, so the intro is marked as seen even if the activity
            // goes away while the dialog is still open.
            preferences.edit().putBoolean(getString(R.string.shared_preferences_first_time_open_map), true).apply();
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Cleared before addMapMarkers so its own camera animation is skipped and only the OK
            // button animates.
            shouldCameraAnimate = false;
            addMapMarkers();
        }
    }

    /**
     * Stores the application's UserInformation in userInformation and reports whether it exists;
     * the application context is cast to UserClient, so any other application class would throw
     * ClassCastException.
     */
    private boolean isUserClientSet() {
        userInformation = ((UserClient) (getApplicationContext())).getUserInformation();
        return userInformation != null;
    }

    /**
     * Fills the profile fields at once when UserClient already holds the user. Otherwise it reads
     * the users document for the signed-in uid, stores the result in UserClient and fills the
     * fields when the read completes.
     */
    private void setUserInformation() {
        if (isUserClientSet()) {
            UserInformation user = ((UserClient) (getApplicationContext())).getUserInformation();
            attackerId = user.getId();
            attackerName = user.getName();
            attackerAge = user.getAge();
            attackerGender = user.getGender();
            attackerBiography = user.getBiography();
            attackerStatus = user.getKnockStatus();
            attackerImage = user.getImage();
            attackerSocialMediaStatus = user.getSocialMedia();
            attackerHeight = user.getHeight();
            attackerInterest = user.getInterest();

            if (attackerInterest != null) {
                convertHashMapValuesToStrings(attackerInterest);
            }
        } else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                String userId = user.getUid();
                mFirestore.collection(getString(R.string.firestore_collection_users))
                        .document(userId)
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    DocumentSnapshot snapshot = task.getResult();
                                    // toObject returns null for a missing document, which leads to
                                    // the failure toast and leaves the fields unset.
                                    UserInformation information = snapshot.toObject(UserInformation.class);
                                    if (information != null) {
                                        try {
                                            ((UserClient) getApplicationContext()).setUser(information);
                                            attackerId = information.getId();
                                            attackerName = information.getName();
                                            attackerAge = information.getAge();
                                            attackerGender = information.getGender();
                                            attackerBiography = information.getBiography();
                                            attackerStatus = information.getKnockStatus();
                                            attackerImage = information.getImage();
                                            attackerSocialMediaStatus = information.getSocialMedia();
                                            attackerHeight = information.getHeight();
                                            attackerInterest = information.getInterest();

                                            if (attackerInterest != null) {
                                                convertHashMapValuesToStrings(attackerInterest);
                                            }
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            FirebaseCrashlytics.getInstance().log("FATAL ERROR: "
                                                    + "Failed to set user information");
                                        }
                                    } else {
                                        Toast.makeText(this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }).addOnFailureListener(e -> Toast.makeText(this, "Failed to retrieve data", Toast.LENGTH_SHORT).show());
            } else {
                // With no signed-in user nothing is loaded and the profile fields stay null; the
                // condition is only recorded to Crashlytics.
                FirebaseCrashlytics.getInstance().recordException(
                        new Throwable("FATAL ERROR: "
                                + "User id is null after initialising. User cannot proceed."));
            }
        }
    }


    /**
     * Appends each value's toString in the map's iteration order with no separator, saving the
     * running text after every entry. Example: values music and art give musicart, or artmusic if
     * the map yields them in the other order. An empty map leaves the field as it was.
     */
    private void convertHashMapValuesToStrings(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            builder.append(entry.getValue().toString());
            attackerInterestInFormatOfStrings = builder.toString();
        }
    }

    /**
     * Copies the friends list and connection request list supplied by the caller into the member
     * lists; missing extras or empty lists leave those lists empty, so no candidate is filtered on
     * those grounds.
     */
    private void getIntentExtras() {
        Intent intent = getIntent();
        ArrayList<FriendsListDatabaseEntry> friendsList;
        ArrayList<ConnectionRequestDatabaseEntry> connectionRequestsStatus;

        if (intent.getExtras() != null) {
            // API 33 added the class-typed overload; older versions use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                friendsList = intent.getParcelableArrayListExtra(getString(R.string.parcelable_friends_list), FriendsListDatabaseEntry.class);
                connectionRequestsStatus = intent.getParcelableArrayListExtra(getString(R.string.parcelable_connection_requests), ConnectionRequestDatabaseEntry.class);
            } else {
                friendsList = intent.getParcelableArrayListExtra(getString(R.string.parcelable_friends_list));
                connectionRequestsStatus = intent.getParcelableArrayListExtra(getString(R.string.parcelable_connection_requests));
            }
            if (friendsList != null && friendsList.size() > 0) {
                mFriendsList.addAll(friendsList);
            }
            if (connectionRequestsStatus != null && connectionRequestsStatus.size() > 0) {
                mConnectionRequestsStatus.addAll(connectionRequestsStatus);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Before onMapReady there is no map and so no camera position to save.
        if (mMap != null) {
            outState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Needs mMap, so it runs from onMapReady. As camera-idle listener the cluster manager
     * re-clusters after each pan or zoom, and as marker click listener it routes taps on single
     * items to onClusterItemClick.
     */
    private void setUpClusterer() {
        mClusterManager = new ClusterManager<>(this, mMap);
        mClusterManagerRenderer = new ClusterManagerRenderer(
                this,
                mMap,
                mClusterManager
        );
        mClusterManager.setRenderer(mClusterManagerRenderer);
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterItemClickListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The style, the clusterer and the camera move all need mMap, so it is assigned first.
        mMap = googleMap;
        mapThemeMode();
        setUpClusterer();
        updateLocationUI();
    }

    /**
     * Applies the raw JSON style only when the dark-map preference is true, which defaults to
     * false; if the resource is missing a toast appears and the default style remains.
     */
    private void mapThemeMode() {
        if (isMapThemeDark()) {
            try {
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,
                        R.raw.style_json));
            } catch (Resources.NotFoundException e) {
                Toast.makeText(this, "Failed to load dark theme", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        MapsInitializer.Renderer latestRenderer = MapsInitializer.Renderer.LATEST;
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        // Returning false keeps the map's default marker handling.
        return false;
    }

    /**
     * Builds the display strings for the profile dialog. A status of hi becomes Status: hi; an
     * empty status becomes the name followed by has no status., so baitName must already be set,
     * as onClusterItemClick does. An empty biography stays empty, and a null height becomes an
     * empty string.
     */
    private void validateUserStatusAndBiography(ClusterMarker item) {
        if (item.getUser().getKnockStatus().isEmpty()) {
            baitKnockStatus = baitName + " has no status.";
        } else {
            baitKnockStatus = "Status: " + item.getUser().getKnockStatus();
        }
        if (item.getUser().getBiography().isEmpty()) {
            baitBiography = item.getUser().getBiography();
        } else {
            baitBiography = "Bio: " + item.getUser().getBiography();
        }
        if (item.getUser().getHeight() != null) {
            baitHeight = "Height: " + item.getUser().getHeight();
        } else {
            baitHeight = "";
        }
    }

    @Override
    public boolean onClusterItemClick(ClusterMarker item) {
        // Copies the tapped user's details, then starts the asynchronous checks that end in at
        // most one of four dialogs.
        baitId = item.getUser().getId();
        baitName = item.getUser().getName();
        baitGender = item.getUser().getGender();
        baitAge = item.getUser().getAge();
        baitHeight = item.getUser().getHeight();
        validateUserStatusAndBiography(item);
        isFriendRequestAlreadySent();
        // Returning false does not consume the tap, so the cluster manager's default handling
        // still runs.
        return false;
    }

    /**
     * First link of a chain: adds a sent entry under this user's request subcollection, and only
     * after that succeeds writes the mirror entry for the other user. A failed write ends the
     * chain without any message.
     */
    private void createSendConnectionRequest() {
        connectionRequestDatabaseEntry = new ConnectionRequestDatabaseEntry();
        connectionRequestDatabaseEntry.setRequestType("sent");
        connectionRequestDatabaseEntry.setUser(baitId);
        mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                .document(attackerId)
                .collection(getString(R.string.firestore_sub_collection_connection_requests))
                .add(connectionRequestDatabaseEntry)
                .addOnSuccessListener(documentReference -> createReceiveConnectionRequest());
    }

    /**
     * Reuses the same entry object, now marked received and pointing at this user, and adds it
     * under the tapped user's document. Only when that succeeds is a request notification carrying
     * this user's profile added to the tapped user's notifications.
     */
    private void createReceiveConnectionRequest() {
        connectionRequestDatabaseEntry.setRequestType("received");
        connectionRequestDatabaseEntry.setUser(attackerId);
        mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                .document(baitId)
                .collection(getString(R.string.firestore_sub_collection_connection_requests))
                .add(connectionRequestDatabaseEntry)
                .addOnSuccessListener(documentReference -> {
                    notificationDatabaseEntry = new NotificationDatabaseEntry();
                    notificationDatabaseEntry.setFrom(attackerId);
                    notificationDatabaseEntry.setTo(baitId);
                    notificationDatabaseEntry.setType("request");
                    notificationDatabaseEntry.setSender(attackerName);
                    notificationDatabaseEntry.setAge(attackerAge);
                    notificationDatabaseEntry.setGender(attackerGender);
                    notificationDatabaseEntry.setBiography(attackerBiography);
                    notificationDatabaseEntry.setStatus(attackerStatus);
                    notificationDatabaseEntry.setImage(attackerImage);
                    notificationDatabaseEntry.setTimestamp(null);

                    // Null profile values are replaced with placeholder text: no for social media,
                    // ? for height and nothing for interests.
                    if (attackerSocialMediaStatus != null) {
                        notificationDatabaseEntry.setSocialMedia(attackerSocialMediaStatus);
                    } else {
                        notificationDatabaseEntry.setSocialMedia("no");
                    }
                    if (attackerHeight != null) {
                        notificationDatabaseEntry.setHeight(attackerHeight);
                    } else {
                        notificationDatabaseEntry.setHeight("?");
                    }
                    if (attackerInterestInFormatOfStrings != null) {
                        notificationDatabaseEntry.setInterest(attackerInterestInFormatOfStrings);
                    } else {
                        notificationDatabaseEntry.setInterest("nothing");
                    }

                    notificationDatabaseEntry.setNote("nothing");
                    mFirestore.collection(getString(R.string.firestore_collection_notifications))
                            .document(baitId)
                            .collection(getString(R.string.firestore_sub_collection_notifications))
                            .add(notificationDatabaseEntry)
                            .addOnSuccessListener(documentReference1 -> {});
                });
    }

    /**
     * True once Add has been pressed two or more times in this activity instance; onBackPressed
     * passes the result on to MainActivity.
     */
    private boolean shouldAskForReview() {
        int REQUEST_NUMBER = 2;
        return numberOfSentRequests >= REQUEST_NUMBER;
    }

    /**
     * Centres the camera at zoom 12 on the cached location and enables the my-location layer and
     * button. When no location is cached nothing changes and isLocationUIUpdated stays false, so
     * the location callback tries again after a fresh fix arrives. A SecurityException from the
     * request is recorded and shown as a toast.
     */
    @SuppressLint("MissingPermission")
    private void updateLocationUI() {
        try {
            mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        mLastKnownLocation = task.getResult();
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude()),
                                CAMERA_START_ZOOM));

                        mMap.setMyLocationEnabled(true);
                        mMap.getUiSettings().setMyLocationButtonEnabled(true);
                        mMap.getUiSettings().setCompassEnabled(false);
                        mMap.getUiSettings().setMapToolbarEnabled(false);
                        isLocationUIUpdated = true;
                    }
                }
            });
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("FATAL ERROR: "
                    + "Something went wrong with FusedLocationProviderClient in updateLocationUI.");
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns mUsersLocations into markers. It skips null entries and this user's own entry,
     * measures each user's distance from mUserLocation, keeps those within 311 miles and adds only
     * ids that are not already marked. Example: a user 200 miles away gets a marker, and one 400
     * miles away does not.
     */
    private void addMapMarkers() {
        if (mMap != null) {
            mUsersLocations.forEach(userWithLocationFromDb -> {
                // Nothing is placed while the list holds one entry or none.
                if (userWithLocationFromDb != null && mUsersLocations.size() > 1) {
                    if (!userWithLocationFromDb.getUserInformation().getId().equals(FirebaseAuth.getInstance().getUid())) {
                        String avatar = "";
                        Location locationFromDb = new Location("");
                        locationFromDb.setLatitude(userWithLocationFromDb.getGeoPoint().getLatitude());
                        locationFromDb.setLongitude(userWithLocationFromDb.getGeoPoint().getLongitude());

                        // mUserLocation's GeoPoint is set before addNewUsersToMapV2 runs, which is
                        // the only shown path that reaches this method, so it is available here.
                        double distanceInMiles = distance(mUserLocation.getGeoPoint().getLatitude(),
                                mUserLocation.getGeoPoint().getLongitude(),
                                locationFromDb.getLatitude(),
                                locationFromDb.getLongitude());
                        // 311 miles is roughly 500 km, the range named in the intro dialog and the
                        // snackbar.
                        final double maxDistanceInMiles = 311.0;
                        boolean isUserWithinTheSetRange = distanceInMiles <= maxDistanceInMiles;

                        if (isUserWithinTheSetRange) {
                            try {
                                if (!userWithLocationFromDb.getUserInformation().getId().equals(FirebaseAuth.getInstance().getUid())) {
                                    avatar = userWithLocationFromDb.getUserInformation().getImage();
                                }
                            } catch (NumberFormatException e) {
                                Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                            }
                            // The marker carries the stored position, the image string as avatar
                            // and the full profile that the click handler reads.
                            ClusterMarker newClusterMarker = new ClusterMarker(
                                    new LatLng(userWithLocationFromDb
                                            .getGeoPoint()
                                            .getLatitude(), userWithLocationFromDb
                                            .getGeoPoint()
                                            .getLongitude()),
                                    avatar,
                                    userWithLocationFromDb.getUserInformation()
                            );
                            // Keeps one marker per user id when the same user is loaded more than
                            // once.
                            if (!isMarkerDuplicate(newClusterMarker)) {
                                mClusterManager.addItem(newClusterMarker);
                                mClusterMarkers.add(newClusterMarker);
                            }
                        }
                    }
                }
            });
            // Re-clusters once after all the additions rather than once per item.
            mClusterManager.cluster();
            // The placed markers follow their users' saved locations until the map pauses. A new
            // load restarts the refresh rather than adding a second one.
            stopLocationUpdates();
            startUserLocationsRunnable();
            // Both flags must be true. shouldCameraAnimate is set in onCreate and cleared after
            // one animation or by the intro dialog. hasSeenMapIntro holds the stored "dialog
            // already shown" value, so this branch runs only on visits after the first, and once
            // per activity instance.
            if (shouldCameraAnimate && hasSeenMapIntro) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                                        mLastKnownLocation.getLatitude(),
                                        mLastKnownLocation.getLongitude()),
                                CAMERA_DEFAULT_ZOOM));
                shouldCameraAnimate = false;
                snackbarNumberOfUsers();
            }
        }
    }

    /**
     * Defaults to true, so the count snackbar shows unless the user turned it off.
     */
    private boolean isActiveUsersPreferenceEnabled() {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences_active_users), Context.MODE_PRIVATE);
        return preferences.getBoolean(getString(R.string.shared_preferences_active_users), true);
    }

    private boolean isMapThemeDark() {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences_map_dark_mode), Context.MODE_PRIVATE);
        return preferences.getBoolean(getString(R.string.shared_preferences_map_dark_mode), false);
    }

    /**
     * Shows the marker count once per activity instance, and only when the preference is on and at
     * least one marker exists; with seven markers the text begins Within 500 km: 7 people on map.
     */
    private void snackbarNumberOfUsers() {
        if (isActiveUsersPreferenceEnabled()) {
            if (shouldShowSnackbarActiveUsers && mClusterMarkers.size() > 0) {
                Snackbar.make(findViewById(android.R.id.content),
                        "Within 500 km: " + mClusterMarkers.size() + " people on map.\nYou can zoom in and zoom out.",
                        SNACK_BAR_DURATION).show();
                shouldShowSnackbarActiveUsers = false;
            }
        }
    }

    /**
     * Linear scan by user id. Ids are compared exactly here, while the list filters below ignore
     * case.
     */
    private boolean isMarkerDuplicate(@NonNull ClusterMarker clusterMarker) {
        for (int i = 0; i < mClusterMarkers.size(); i++) {
            if (mClusterMarkers.get(i).getUser().getId().equals(clusterMarker.getUser().getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Haversine great-circle distance in miles, using an earth radius of 3958.75. Example: two
     * points one degree of latitude apart on the same meridian give 3958.75 × π/180, about 69.1
     * miles.
     */
    private double distance(double LatitudeOne, double LongitudeOne, double LatitudeTwo, double LongitudeTwo) {
        double earthRadius = 3958.75; // miles
        double latDifference = Math.toRadians(LatitudeTwo - LatitudeOne);
        double lngDifference = Math.toRadians(LongitudeTwo - LongitudeOne);
        double first = Math.sin(latDifference / 2) * Math.sin(latDifference / 2)
                + Math.pow(Math.sin(lngDifference / 2), 2) * Math.cos(Math.toRadians(LatitudeOne)) * Math.cos(Math.toRadians(LatitudeTwo));
        double second = 2 * Math.atan2(Math.sqrt(first), Math.sqrt(1 - first));
        return earthRadius * second;
    }

    /**
     * mRunnable is assigned before postDelayed is called, so the lambda can repost itself by that
     * field and stopLocationUpdates can remove it. The first run happens 20 seconds after the
     * call, and each run schedules the next one 20 seconds later.
     */
    private void startUserLocationsRunnable() {
        mHandler.postDelayed(mRunnable = () -> {
            retrieveUserLocations();
            mHandler.postDelayed(mRunnable, RUNNABLE_LOCATION_UPDATE_FAST_INTERVAL);
        }, RUNNABLE_LOCATION_UPDATE_FAST_INTERVAL);
    }

    /**
     * Removes the pending marker refresh; the fused location request is cancelled separately by
     * stopLocationRequestCallback.
     */
    public void stopLocationUpdates() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Issues one Firestore read per marker. Each reply either moves the marker with the matching
     * id to its stored position, or removes the marker when the location document no longer maps
     * to a UserLocation.
     */
    private void retrieveUserLocations() {
        try {
            for (final ClusterMarker clusterMarker : mClusterMarkers) {
                DocumentReference userLocationRef = FirebaseFirestore.getInstance()
                        .collection(getString(R.string.firestore_collection_users_locations))
                        .document(getString(R.string.firestore_sub_collection_users_locations))
                        .collection(getString(R.string.firestore_sub_collection_second_users_locations))
                        .document(clusterMarker.getUser().getId());

                userLocationRef.get().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        if (task.getResult().toObject(UserLocation.class) != null) {
                            DocumentSnapshot snapshot = task.getResult();
                            final UserLocation updateUserLocation = snapshot.toObject(UserLocation.class);

                            if (updateUserLocation != null) {
                                for (int i = 0; i < mClusterMarkers.size(); i++) {
                                    final ClusterMarker firestoreClusterMarker = mClusterMarkers.get(i);
                                    if (firestoreClusterMarker.getUser().getId().equals(updateUserLocation.getUserInformation().getId())) {
                                        LatLng updatedLatLng = new LatLng(updateUserLocation.getGeoPoint().getLatitude(),
                                                updateUserLocation.getGeoPoint().getLongitude());
                                        firestoreClusterMarker.setPosition(updatedLatLng);
                                        // The renderer redraws the marker at its new position.
                                        mClusterManagerRenderer.updateMarkerOnMap(mClusterMarkers.get(i));
                                    }
                                }
                            }
                        } else {
                            // This runs in a later callback after the for loop has finished, so
                            // removing from mClusterMarkers does not disturb that iteration.
                            mClusterMarkers.remove(clusterMarker);
                            mClusterManagerRenderer.removeMarkerOnMap(clusterMarker);
                            // Re-clustering makes the removed marker's cluster count update on the
                            // map.
                            mClusterManager.cluster();
                        }
                    }
                });
            }
        } catch (IllegalStateException e) {
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads every saved location once. Each entry with user information is kept when its id is not
     * already loaded, does not belong to a friend and has no connection request. The first-visit
     * dialog or addMapMarkers then places the markers.
     */
    private void addNewUsersToMapV2() {
        CollectionReference usersRef = mFirestore
                .collection(getString(R.string.firestore_collection_users_locations))
                .document(getString(R.string.firestore_sub_collection_users_locations))
                .collection(getString(R.string.firestore_sub_collection_second_users_locations));
        // Skipped while the activity is paused. The listener is registered with the activity,
        // so it is removed when the activity stops.
        if (!isActivityPaused) {
            usersRef.get().addOnCompleteListener(MapsActivity.this, task -> {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            UserLocation updatedUserLocation = document.toObject(UserLocation.class);

                            if (updatedUserLocation.getUserInformation() != null) {
                                // All three checks compare ids ignoring case.
                                boolean notListed = isUserNotListed(updatedUserLocation.getUserInformation().getId());
                                boolean notFriends = isNotFriend(updatedUserLocation.getUserInformation().getId());
                                boolean noRequest = hasNoConnectionRequest(updatedUserLocation.getUserInformation().getId());

                                if (notListed && notFriends && noRequest) {
                                    mUsersLocations.add(updatedUserLocation);
                                }
                            }
                        }
                        // This check also loads hasSeenMapIntro, which addMapMarkers reads next.
                        if (isUserFirstTimeOpeningMap()) {
                            alertDialogFirstTimeOpenMap();
                        } else {
                            addMapMarkers();
                        }
                    }
                }
            });
        }
    }

    /**
     * Live-listener form of the load. ADDED changes pass the same three filters, while a REMOVED
     * change drops the matching entry and returns from the lambda, so later changes in that
     * snapshot and the addMapMarkers call are skipped for it.
     */
    private void addNewUsersToMap() {
        CollectionReference userRef = mFirestore
                .collection(getString(R.string.firestore_collection_users_locations))
                .document(getString(R.string.firestore_sub_collection_users_locations))
                .collection(getString(R.string.firestore_sub_collection_second_users_locations));

        if (!isActivityPaused) {
            userRef.addSnapshotListener(MapsActivity.this, (queryDocumentSnapshots, e) -> {
                if (queryDocumentSnapshots != null) {
                    for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()) {
                        if (doc != null) {
                            if (doc.getType() == DocumentChange.Type.ADDED) {
                                UserLocation addedUserLocation = doc.getDocument().toObject(UserLocation.class);

                                if (addedUserLocation.getUserInformation().getId() != null) {
                                    boolean notListed = isUserNotListed(addedUserLocation.getUserInformation().getId());
                                    boolean notFriends = isNotFriend(addedUserLocation.getUserInformation().getId());
                                    boolean noRequest = hasNoConnectionRequest(addedUserLocation.getUserInformation().getId());

                                    if (notListed && notFriends && noRequest) {
                                        mUsersLocations.add(addedUserLocation);
                                    }
                                }
                            }
                            if (doc.getType() == DocumentChange.Type.REMOVED) {
                                UserLocation removedUserLocation = doc.getDocument().toObject(UserLocation.class);
                                if (removedUserLocation.getUserInformation().getId() != null) {
                                    UserLocation foundUserLocation = getUserLocationFromList(removedUserLocation
                                            .getUserInformation().getId());
                                    if (foundUserLocation != null) {
                                        mUsersLocations.remove(foundUserLocation);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    addMapMarkers();
                }
            });
        }
    }

    /**
     * True when no loaded location has this id, ignoring case.
     */
    private boolean isUserNotListed(String id) {
        for (int i = 0; i < mUsersLocations.size(); i++) {
            if (mUsersLocations.get(i).getUserInformation().getId().equalsIgnoreCase(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no connection request entry names this id, ignoring case.
     */
    private boolean hasNoConnectionRequest(String id) {
        for (int i = 0; i < mConnectionRequestsStatus.size(); i++) {
            if (mConnectionRequestsStatus.get(i).getUser().equalsIgnoreCase(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no friends entry names this id, ignoring case.
     */
    private boolean isNotFriend(String id) {
        for (int i = 0; i < mFriendsList.size(); i++) {
            if (mFriendsList.get(i).getFriends().equalsIgnoreCase(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first loaded entry whose id matches ignoring case, or null when none does.
     */
    private UserLocation getUserLocationFromList(String id) {
        for (int i = 0; i < mUsersLocations.size(); i++) {
            if (mUsersLocations.get(i).getUserInformation().getId().equalsIgnoreCase(id)) {
                return mUsersLocations.get(i);
            }
        }
        return null;
    }

    /**
     * The tapped user's profile card, reached only when no request exists in either direction and
     * the two are not friends. Add counts the press and starts the write chain.
     */
    private void alertDialogConnectionRequest() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);
            builder.setTitle(baitName)
                    .setMessage(
                            "\n" +
                                    baitGender + ", " +
                                    baitAge +
                                    "                     " +
                                    baitHeight +
                                    "\n\n" +
                                    baitKnockStatus +
                                    "\n\n" +
                                    baitBiography
                    )
                    .setCancelable(true)
                    .setPositiveButton("Add", (dialog, which) -> {
                        numberOfSentRequests++;
                        createSendConnectionRequest();
                        dialog.dismiss();
                    });

            AlertDialog alertDialog = builder.create();

            // The button colour is set in the show listener because the dialog's buttons become
            // available only once it is shown.
            alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(MapsActivity.this, R.color.good_blue)));

            alertDialog.show();
        }
    }

    /**
     * Informational dialog only; no data changes.
     */
    private void alertDialogAlreadyFriends() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this, R.style.AlertDialogRoundedCorner);
            builder.setMessage("You and " + baitName + " are friends.")
                    .setCancelable(true)
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MapsActivity.this, R.color.good_blue)));
            alertDialog.show();
        }
    }

    private void alertDialogAlreadySentRequest() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this, R.style.AlertDialogRoundedCorner);
            builder.setMessage("You have already sent a request.")
                    .setCancelable(true)
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MapsActivity.this, R.color.good_blue)));
            alertDialog.show();
        }
    }

    /**
     * Not cancelable, so the user has to press Ok to close it.
     */
    private void alertDialogAlreadyReceivedRequest() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this, R.style.AlertDialogRoundedCorner);
            builder.setMessage(baitName + " has already sent you a friend request.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MapsActivity.this, R.color.good_blue)));
            alertDialog.show();
        }
    }

    /**
     * Reads this user's connection request entries. An entry naming the tapped id with type
     * received or sent shows the matching dialog and stops; if none matches it moves on to the
     * friendship check. A failed read shows nothing at all.
     */
    private void isFriendRequestAlreadySent() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String userId = user.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                    .document(userId)
                    .collection(getString(R.string.firestore_sub_collection_connection_requests))
                    .get()
                    .addOnCompleteListener(connectionRequestsTask -> {
                        if (connectionRequestsTask.isSuccessful() && connectionRequestsTask.getResult() != null) {
                            for (QueryDocumentSnapshot documentSnapshot : connectionRequestsTask.getResult()) {
                                String userRequestsId = documentSnapshot.getString("user");
                                String requestType = documentSnapshot.getString("requestType");

                                if (userRequestsId != null && userRequestsId.equals(baitId)) {
                                    if (requestType != null && requestType.equals("received")) {
                                        alertDialogAlreadyReceivedRequest();
                                        return;
                                    }
                                }
                                if (userRequestsId != null && userRequestsId.equals(baitId)) {
                                    if (requestType != null && requestType.equals("sent")) {
                                        alertDialogAlreadySentRequest();
                                        return;
                                    }
                                }
                            }
                            isAlreadyFriend();
                        }
                    });
        }
    }

    /**
     * Scans this user's friends list entries. A match on the tapped id shows the already-friends
     * dialog, and otherwise the Add dialog appears.
     */
    private void isAlreadyFriend() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            String userId = user.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_friends_list))
                    .document(userId)
                    .collection(getString(R.string.firestore_sub_collection_friends_list))
                    .get()
                    .addOnCompleteListener(friendsTask -> {
                        if (friendsTask.isSuccessful() && friendsTask.getResult() != null) {
                            for (QueryDocumentSnapshot documentSnapshot : friendsTask.getResult()) {
                                String friendsId = documentSnapshot.getString("friends");
                                if (friendsId != null && friendsId.equals(baitId)) {
                                    alertDialogAlreadyFriends();
                                    return;
                                }
                            }
                            alertDialogConnectionRequest();
                        }
                    });
        }
    }

    /**
     * Checks only the GPS provider, so a device with only network location reports location as
     * off.
     */
    private boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks fine location only, while makeLocationRequest also accepts coarse.
     */
    private boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests high-accuracy updates every 2 seconds, but the callback removes itself on the first
     * result, so this yields a single fix. It returns without any request when neither fine nor
     * coarse permission is held.
     */
    private void makeLocationRequest() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
        locationRequest.setFastestInterval(LOCATION_UPDATE_FAST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationProviderClient.requestLocationUpdates(
                locationRequest, mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult != null) {
                            Location location = locationResult.getLastLocation();
                            GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                            mUserLocation.setGeoPoint(geoPoint);
                            // Removing the callback here makes the request one-shot.
                            if (mLocationCallback != null) {
                                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                            }
                            // Repeats the camera setup when onMapReady found no cached location.
                            if (!isLocationUIUpdated) {
                                updateLocationUI();
                            }
                            // The fresh fix then drives the user load, just as a cached one does.
                            addNewUsersToMapV2();
                        } else {
                            Toast.makeText(getApplicationContext(), "Failed to find your location", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Looper.getMainLooper());
    }

    /**
     * Called from onResume once permission is confirmed; either path sets mUserLocation before
     * addNewUsersToMapV2, which addMapMarkers depends on.
     */
    private void isLastLocationAvailable() {
        try {
            mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                // A cached location is used directly. A fresh update is requested when the task
                // fails or succeeds without one.
                if (!task.isSuccessful() || task.getResult() == null) {
                    makeLocationRequest();
                } else {
                    Location location = task.getResult();
                    GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                    mUserLocation.setGeoPoint(geoPoint);
                    addNewUsersToMapV2();
                }
            });
        } catch (SecurityException e) {
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built with the framework AlertDialog, unlike the other dialogs; Ok sends the user to
     * MainActivity.
     */
    private void alertDialogPermissionRequired() {
        if (!isFinishing()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);
            builder.setMessage("Please turn on location permission for this app in your phone's settings and try again.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", (dialog, which) -> {
                startMainActivity();
                dialog.dismiss();
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Returns false only when fine location permission is missing. No internet or GPS turned off
     * only shows a notice and still returns true, so onResume goes on to the location step.
     */
    private boolean requiredPermissions() {
        if (!isPermissionGranted()) {
            alertDialogPermissionRequired();
            return false;
        } else {
            if (!isInternetConnectionAvailable()) {
                alertDialogInternetNotAvailable();
            } else {
                if (!isLocationEnabled()) {
                    Snackbar.make(findViewById(android.R.id.content), "Your location is off", Snackbar.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    }

    private void alertDialogInternetNotAvailable() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);
            builder.setMessage("It seems you do not have internet connection.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", (dialog, which) -> {
                startMainActivity();
                dialog.dismiss();
            });
            // Kept in a field so setThingsOnPause can dismiss it.
            alertDialogInternetConnection = builder.create();
            alertDialogInternetConnection.show();
        }
    }

    /**
     * Returns NetworkConnectionStatus's result. requiredPermissions shows the no-internet dialog
     * when this returns false.
     */
    public boolean isInternetConnectionAvailable() {
        NetworkConnectionStatus network = new NetworkConnectionStatus(this);
        return network.isInternetConnectionAvailable();
    }

    /**
     * Opens MainActivity with the isRootMapsActivity extra and a slide transition; this activity
     * itself is not finished here.
     */
    private void startMainActivity() {
        Intent mapIntent = new Intent(MapsActivity.this, MainActivity.class);
        mapIntent.putExtra("isRootMapsActivity", true);
        startActivity(mapIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Cancels the one-shot request if it is still pending, for instance when the activity pauses
     * before a fix arrives.
     */
    private void stopLocationRequestCallback() {
        if (mLocationCallback != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * After the default back handling, starts MainActivity with clear-top and new-task flags so an
     * existing instance is brought forward, passing whether two or more requests were sent.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent mapIntent = new Intent(MapsActivity.this, MainActivity.class);
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mapIntent.putExtra("shouldAskForReview", shouldAskForReview());
        startActivity(mapIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Marks the activity paused so both loaders skip their queries, and dismisses the internet
     * dialog if one was created.
     */
    private void setThingsOnPause() {
        isActivityPaused = true;
        if (alertDialogInternetConnection != null) {
            alertDialogInternetConnection.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume loads the map users again, after the pause that stopped the loads.
        isActivityPaused = false;
        // The location step, and therefore the user load, starts only when fine location
        // permission is held.
        if (requiredPermissions()) {
            isLastLocationAvailable();
        }
    }

    @Override
    protected void onPause() {
        // Stops location updates and the marker refresh and dismisses the internet dialog, so no
        // callback or window outlives the paused screen.
        super.onPause();
        stopLocationRequestCallback();
        stopLocationUpdates();
        setThingsOnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
