/*
 * Runs a card-style browse of other users' profiles from anywhere in the world, from an intro
 * screen through a search to accept-or-reject decisions stored in Firestore. On create it loads
 * the signed-in user's profile, either from the UserClient application object or from Firestore,
 * and then chains the friend-list and rejected-user loads that later filter the candidates. The
 * next arrow checks location permission, GPS, a stored location preference and a non-default
 * profile picture, then saves the device location and reveals the Start button. Start reads every
 * saved location newest first, keeps people of another gender who pass the age rule and are
 * neither friends nor rejected, shows the first match and iterates over the rest. Accept writes a
 * sent request, a received request and a notification; both accept and reject then record the
 * person as rejected before the next card is shown.
 */
package com.game.ui.international;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.account.settings.AccountSettings;
import com.game.ui.ads.GoogleMobileAdsConsentManager;
import com.game.ui.ads.GoogleNativeAds;
import com.game.ui.displays.ImageDisplay;
import com.game.ui.helper.VersionChecker;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.model.UserLocation;
import com.game.ui.login.register.UserInformation;
import com.game.ui.map.MainActivity;
import com.game.ui.notification.ConnectionRequestDatabaseEntry;
import com.game.ui.notification.FriendsListDatabaseEntry;
import com.game.ui.notification.NotificationDatabaseEntry;
import com.game.ui.report.ReportUserDatabaseEntry;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiscoverInternationalPeople extends AppCompatActivity {

    /**
     * Request code that ties the answer in onRequestPermissionsResult back to the fine location
     * request; getLocationPermission and the rationale dialog both ask with it.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private FirebaseFirestore mFirestore;
    private ImageView imageViewRocket;
    private ImageView imageViewBaitImage;
    private ImageView imageViewMagnifier;
    private ImageView imageViewRejectConfirm;
    private ImageView imageViewArrowBack;
    private ImageView imageViewReject;
    private ImageView imageViewAddNote;
    private ImageView imageViewArrowNext;
    private ImageView imageViewAddConfirm;
    private ImageView imageViewLocation;
    private ImageView imageViewHeight;
    private TextView textViewWelcome;
    private TextView textViewHowTo;
    private TextView textViewDescriptionTwo;
    private TextView textViewDescriptionHowTo;
    private TextView textViewDescriptionThree;
    private TextView textViewDescriptionFour;
    private TextView textViewSearchPeople;
    private TextView textViewViewHoldOn;
    private TextView textViewBaitName;
    private TextView textViewBaitStatus;
    private TextView textViewBaitAge;
    private TextView textViewBaitBio;
    private TextView textViewBaitGender;
    private TextView textviewBaitDistance;
    private TextView textViewHeight;
    private TextView textViewInterest;
    private TextView textViewNote;
    private View viewDivider;
    private Button buttonAcceptBait;
    private Button buttonStart;
    private ChipGroup chipGroupInterest;
    private Toolbar toolbar;
    /**
     * Reads the last known position and, when none is cached, requests live updates until onPause
     * removes the callback.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    //vars
    private boolean hasBaitBio = false;
    /**
     * True when the person on screen has a non-empty status; like hasBaitBio, it only decides
     * visibility and is reset for each card by setBaitInfo.
     */
    private boolean hasBaitStatus = false;
    /**
     * Set by the accept button and consumed once by setBaitInfo to play the added confirmation; it
     * is checked before isRejected, so only one confirmation plays per card.
     */
    private boolean isAccepted = false;
    /**
     * Set by the reject button and consumed once by setBaitInfo to play the rejected confirmation,
     * then reset to false.
     */
    private boolean isRejected = false;
    /**
     * Becomes true on the first match in getAllUsersInternational; that person is shown straight
     * away and kept out of mUsersLocations, and the search transition uses this flag alone to
     * choose between showing the card and the no-one dialog.
     */
    private boolean isFirstUserChosen = false;
    /**
     * Written by calculateUserDistance as a whole number of miles rounded to thousands, so "0"
     * means the distance was under 500 miles.
     */
    private String locationDistance;
    /**
     * Id of the person on screen; accept, reject, report and the note screen all act on these
     * current fields, so each new card overwrites them before its buttons become visible again.
     */
    private String currentBaitId;
    private String currentBaitName;
    private String currentBaitImageUrl;
    private String attackerName;
    private String attackerGender;
    private String attackerAge;
    private String attackerStatus;
    private String attackerBiography;
    private String attackerImage;
    private String attackerId;
    private String attackerSocialMediaStatus;
    private String attackerInterestInFormatOfStrings;
    private String attackerHeight;
    /**
     * Interest map of the signed-in user; its values are flattened into
     * attackerInterestInFormatOfStrings, which is what the notification carries.
     */
    private Map<String, Object> attackerInterest;
    /**
     * Counts accept taps on this screen; from three on, startActivityMain asks MainActivity for a
     * review prompt.
     */
    private int numberOfSentRequests;
    /**
     * Counts both accept and reject taps; when it reaches three, the delayed reveal in setBaitInfo
     * opens the native ad screen and sets it back to zero.
     */
    private int showAdCounter;
    /**
     * Handler bound to the looper of the thread that constructs the activity; setBaitInfo posts
     * the delayed card reveal to it so the reveal runs on that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Holder shared with UserNoteOnFriendRequest for the optional note; the received-request
     * notification reads it, and it is cleared after each recorded decision and when leaving to
     * MainActivity.
     */
    UserNoteSingleton userNoteOnRequest = UserNoteSingleton.getInstance();

    UserInformation userInformation;
    UserLocation userLocation;
    /**
     * The first match of the search, shown by showFirstPersonForStart; it stays null when no one
     * passes the filters, which leads to the no-one dialog.
     */
    UserLocation firstUserObjectToShow;
    /**
     * Matches found after the first one, in query order (newest saved location first);
     * internationalUsers walks them one card at a time.
     */
    private final ArrayList<UserLocation> mUsersLocations = new ArrayList<>();
    /**
     * People the signed-in user has already passed on or sent a request to; loaded once on create
     * and used by isNotRejected to filter the search.
     */
    private final ArrayList<InternationalRejectUsersDatabaseEntry> mRejectedUsersList = new ArrayList<>();
    /**
     * Friends of the signed-in user, loaded once on create; isNotFriend compares candidate ids
     * against each entry.
     */
    private final ArrayList<FriendsListDatabaseEntry> mFriendsList = new ArrayList<>();
    /**
     * Created only after the search query completes, so showNextBait depends on the search having
     * finished; it never restarts, so each candidate is shown at most once per visit.
     */
    Iterator<UserLocation> internationalUsers;
    /**
     * Only ever set to true, by the initial check, by a granted permission result or by the
     * re-check in onResume.
     */
    private boolean mLocationPermissionGranted = false;
    /**
     * Request code for the system dialog that asks to change location settings; its answer comes
     * back in onActivityResult.
     */
    private static final int VALIDATE_LOCATION_SETTINGS = 2;
    /**
     * Kept in a field so onPause can pass the same callback to removeLocationUpdates.
     */
    LocationCallback mLocationCallback;
    NotificationDatabaseEntry notificationDatabaseEntry;
    /**
     * One object is reused: it is written as "sent" under the signed-in user's id, then changed to
     * "received" with the sender's id and written under the other person's id.
     */
    ConnectionRequestDatabaseEntry connectionRequestDatabaseEntry;

    // SHOW ADS:
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * getAndSet makes the SDK start and banner load happen at most once, even when both the
     * immediate consent check and the consent callback allow ads.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private AdView adView;

    // The rate of load timeout will determine how much time will take
    // to load pictures and buttons.
    private static final int LOAD_DELAY = 700;
    private static final int SEARCH_DELAY = 1000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every binding method has to run before setUserInformation and the listener methods,
        // since those dereference the view fields and would throw a NullPointerException on
        // unbound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_international_people);

        mFirestore = FirebaseFirestore.getInstance();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        imageViewBindings();
        textViewBindings();
        viewBindings();
        buttonBindings();
        chipGroupBindings();
        toolbarBinding();
        // When the profile is not cached in UserClient this returns before the data arrives; the
        // Firestore callback fills the fields later and then starts the friend and rejected-user
        // loads.
        setUserInformation();
        // Ads start in parallel with the rest of the setup; the screen works without them when
        // consent is not given or loading fails.
        initializeBannerAds();
        // Only asks here; the next arrow checks the flag again and sends the user to the app
        // settings when permission is still missing.
        getLocationPermission();
        // The listener methods below only attach click handlers; nothing runs until the user taps,
        // so their order here does not matter.
        acceptBait();
        rejectBait();
        addNoteListener();
        imageViewRocketAnimate();
        nextArrowListener();
        buttonStartListener();
        arrowBackListener();
        baitImageListener();
        onBackedPressed();
    }

    /**
     * canRequestAds is checked right away, for consent kept from an earlier session, and again
     * inside the consent callback; the atomic guard in initializeMobileAdsSdk keeps the SDK start
     * from running twice.
     */
    private void initializeBannerAds() {
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        googleMobileAdsConsentManager.gatherConsent(
                this, consentError -> {
                    // A consent error is only logged; whether ads load still depends on
                    // canRequestAds below.
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        FirebaseCrashlytics.getInstance().log(String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
                    }
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        initializeMobileAdsSdk();
                    }
                });
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so a true result means an earlier call already
        // started the SDK and loaded the banner.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // The banner request is made right after initialize without waiting for the completion
        // listener, which is empty.
        loadAd();
    }

    /**
     * Loads a standard banner into the layout's ad view; a failed load is only logged to
     * Crashlytics and leaves the rest of the screen working.
     */
    private void loadAd() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
        adView = findViewById(R.id.activity_international_people_ad_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // The LoadAdError text carries the error code and message, which is all that is
                // recorded about the failure.
                FirebaseCrashlytics.getInstance().log(loadAdError.toString());

            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the user opens an ad.
            }
        });
    }


    //--------------------------------------------------------------
    // start of view bindings
    private void chipGroupBindings() {
        // Holds one chip per interest of the person on screen; setBaitInfo clears it before each
        // new card.
        chipGroupInterest = findViewById(R.id.activity_international_people_chipGroup);
    }

    private void toolbarBinding() {
        toolbar = findViewById(R.id.activity_discover_international_people_toolbar);
        // Setting the toolbar as the action bar is what makes onCreateOptionsMenu add the report
        // item to it.
        setSupportActionBar(toolbar);
        // Hidden until the first card appears, so the report item cannot be reached before a
        // person is on screen.
        toolbar.setVisibility(View.INVISIBLE);
    }

    private void viewBindings() {
        viewDivider = findViewById(R.id.activity_international_people_view_divider);
    }

    private void buttonBindings() {
        buttonAcceptBait = findViewById(R.id.activity_international_people_button_add);
        buttonStart = findViewById(R.id.activity_international_people_button_start);
    }

    private void textViewBindings() {
        textViewWelcome = findViewById(R.id.activity_international_people_text_view_welcome);
        textViewHowTo = findViewById(R.id.activity_international_people_text_view_description_one);
        textViewDescriptionTwo = findViewById(R.id.activity_international_people_text_view_description_two);
        textViewDescriptionHowTo = findViewById(R.id.activity_international_people_text_view_how_to);
        textViewDescriptionThree = findViewById(R.id.activity_international_people_text_view_description_three);
        textViewDescriptionFour = findViewById(R.id.activity_international_people_text_view_description_four);
        textViewSearchPeople = findViewById(R.id.activity_international_people_text_view_searching);
        textViewViewHoldOn = findViewById(R.id.activity_international_people_text_view_hold_on);

        textViewBaitName = findViewById(R.id.activity_international_people_text_view_sender);
        textViewBaitStatus = findViewById(R.id.activity_international_people_text_view_status);
        textViewBaitAge = findViewById(R.id.activity_international_people_text_view_age);
        textViewBaitBio = findViewById(R.id.activity_international_people_text_view_biography);
        textViewBaitGender = findViewById(R.id.activity_international_people_text_view_gender);
        textviewBaitDistance = findViewById(R.id.activity_international_people_text_view_distance);
        textViewHeight = findViewById(R.id.activity_international_people_text_view_height);
        textViewInterest = findViewById(R.id.activity_international_people_text_view_interests);
        textViewNote = findViewById(R.id.activity_international_people_text_view_note);
    }

    private void imageViewBindings() {
        imageViewRocket = findViewById(R.id.activity_international_people_image_view_rocket);
        imageViewBaitImage = findViewById(R.id.activity_international_people_image_view);
        imageViewMagnifier = findViewById(R.id.activity_international_people_image_view_magnifier);
        imageViewRejectConfirm = findViewById(R.id.activity_international_people_image_view_rejected_confirm);
        imageViewArrowBack = findViewById(R.id.activity_international_people_image_view_arrow_back);
        imageViewReject = findViewById(R.id.activity_international_people_image_view_reject);
        imageViewAddNote = findViewById(R.id.activity_international_people_image_view_add_note);
        imageViewArrowNext = findViewById(R.id.activity_international_people_image_view_arrow_next);
        imageViewAddConfirm = findViewById(R.id.activity_international_people_image_view_added_confirm);
        imageViewLocation = findViewById(R.id.activity_international_people_image_view_location);
        imageViewHeight = findViewById(R.id.activity_international_people_image_view_height);
    }
    // end of view bindings
    //--------------------------------------------------------------

    public void getLocationPermission() {
        // When permission already exists only the flag is set; otherwise the system dialog opens
        // and its answer arrives in onRequestPermissionsResult.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }


    //--------------------------------------------------------------
    // start of click methods
    private void baitImageListener() {
        // Reads currentBaitImageUrl at tap time, so the full-screen view always shows whoever is
        // on the card when tapped.
        imageViewBaitImage.setOnClickListener(view -> {

            Intent imageIntent = new Intent(DiscoverInternationalPeople.this, ImageDisplay.class);
            imageIntent.putExtra("imageUrl", currentBaitImageUrl);
            startActivity(imageIntent);

        });
    }

    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            // Leaves to MainActivity through startActivityMain, which also clears any pending note
            // and finishes this activity.
            startActivityMain();
        });
    }

    private void nextArrowListener() {
        imageViewArrowNext.setOnClickListener(view -> {
            // Until the profile has loaded (or when loading it failed) there is no picture to
            // check and no location to save.
            if (attackerImage == null || userLocation == null) {
                Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The checks run in this order and the first failing one shows its own dialog and
            // stops; only when all four pass is the location validated and the intro shown.
            if (mLocationPermissionGranted) {
                if (isLocationEnabled()) {
                    if (isLocationPreferenceEnabled()) {
                        if (hasUserProfilePicture()) {
                            // The settings check and location save run asynchronously while the
                            // intro transition starts at once on the next line.
                            validateLocationSettings();
                            handleImageViewsTransition();
                        } else {
                            alertDialogRemindUserForProfilePicture();
                        }
                    } else {
                        alertDialogLocationPreferenceReminder();
                    }
                } else {
                    alertDialogWarnUserLocationDisabled();
                }
            } else {
                alertDialogLocationPermissionSteps();
            }

        });
    }

    //users whose profile picture is still the default one cannot use the international mode.
    private void alertDialogRemindUserForProfilePicture() {
        // Showing a dialog on an activity that is finishing would fail because its window is going
        // away, so every dialog builder here first checks isFinishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);

            builder.setMessage("If you want to use the International mode you need to have a profile picture.")
                    .setCancelable(false)
                    .setTitle("Profile picture missing")
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        // navigateToAccountProfileActivity finishes this activity, so the user
                        // returns to the profile screen rather than here.
                        navigateToAccountProfileActivity();
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton("No, thanks", (dialogInterface, i) -> {
                        startActivityMain();
                        dialogInterface.dismiss();
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //helper method
    private boolean hasUserProfilePicture() {
        // Called only after the next arrow has checked attackerImage for null; an image URL
        // containing either default marker counts as no picture, so a URL ending in
        // "default-profile-avatar.png" returns false.
        return !attackerImage.contains("default-profile-avatar")
                && !attackerImage.contains("default-profile-picture");
    }

    private void buttonStartListener() {
        // Swaps the intro text for the search view; the magnifier swings for 2000 ms, repeated six
        // times, while getAllUsersInternational runs, and that search later hides these views
        // again.
        buttonStart.setOnClickListener(view -> {
            textViewDescriptionHowTo.setVisibility(View.INVISIBLE);
            textViewDescriptionTwo.setVisibility(View.INVISIBLE);
            textViewDescriptionThree.setVisibility(View.INVISIBLE);
            textViewDescriptionFour.setVisibility(View.INVISIBLE);
            buttonStart.setVisibility(View.INVISIBLE);
            imageViewArrowBack.setVisibility(View.INVISIBLE);

            imageViewRocket.setVisibility(View.INVISIBLE);

            imageViewMagnifier.setVisibility(View.VISIBLE);
            textViewSearchPeople.setVisibility(View.VISIBLE);
            textViewViewHoldOn.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.Swing).duration(2000)
                    .repeat(6)
                    .playOn(findViewById(R.id.activity_international_people_image_view_magnifier));

            // Relies on mFriendsList and mRejectedUsersList, filled by the chain started in
            // setUserInformation, to filter the results.
            getAllUsersInternational();
        });
    }

    /**
     * Both branches copy the same profile fields and build userLocation around the profile; the
     * fetched branch also stores the profile in UserClient so other screens can read it from
     * there. The location inside userLocation is added later by getLastKnownLocation.
     */
    private void setUserInformation() {
        // isUserClientSet has already assigned userInformation as a side effect, so this reads the
        // same object again.
        if (isUserClientSet()) {
            userInformation = ((UserClient) (getApplicationContext())).getUserInformation();
            attackerId = userInformation.getId();
            attackerName = userInformation.getName();
            attackerGender = userInformation.getGender();
            attackerAge = userInformation.getAge();
            attackerBiography = userInformation.getBiography();
            attackerStatus = userInformation.getKnockStatus();
            attackerImage = userInformation.getImage();
            attackerSocialMediaStatus = userInformation.getSocialMedia();
            attackerHeight = userInformation.getHeight();
            attackerInterest = userInformation.getInterest();
            if (attackerInterest != null) {
                // Only called when the map is present; otherwise attackerInterestInFormatOfStrings
                // stays null and the notification carries "nothing".
                convertHashMapValuesToStrings(attackerInterest);
            }
            // userLocation is what saveUserLocation writes, so the profile copied here is what
            // other users see on their cards.
            userLocation = new UserLocation();
            userLocation.setUserInformation(userInformation);
            textViewWelcome.setText(getString(R.string.international_people_welcome, userInformation.getName()));
            // Starts retrieveFriendsList, which in turn starts retrieveInternationalRejectedUsers,
            // so both filter lists fill one after the other.
            retrieveFriendsList();
        } else {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                String uid = firebaseUser.getUid();
                DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users))
                        .document(uid);
                documentReference.get().addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    // toObject maps the document onto UserInformation and yields
                                    // null when the document does not exist, which leads to the
                                    // failure toast below.
                                    UserInformation userInfo = task.getResult().toObject(UserInformation.class);
                                    if (userInfo != null) {
                                        // If anything here throws, it is recorded in Crashlytics;
                                        // userLocation may then still be null, and the next arrow
                                        // answers with its error toast.
                                        try {
                                            ((UserClient) (getApplicationContext())).setUser(userInfo);
                                            attackerId = userInfo.getId();
                                            attackerName = userInfo.getName();
                                            attackerGender = userInfo.getGender();
                                            attackerAge = userInfo.getAge();
                                            attackerBiography = userInfo.getBiography();
                                            attackerStatus = userInfo.getKnockStatus();
                                            attackerImage = userInfo.getImage();
                                            attackerSocialMediaStatus = userInfo.getSocialMedia();
                                            attackerHeight = userInfo.getHeight();
                                            attackerInterest = userInfo.getInterest();
                                            if (attackerInterest != null) {
                                                convertHashMapValuesToStrings(attackerInterest);
                                            }
                                            userLocation = new UserLocation();
                                            userLocation.setUserInformation(userInfo);
                                            textViewWelcome.setText(getString(R.string.international_people_welcome, userInfo.getName()));
                                            retrieveFriendsList();
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to set user information");
                                        }
                                    } else {
                                        Toast.makeText(DiscoverInternationalPeople.this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                ).addOnFailureListener(e -> {
                    Toast.makeText(DiscoverInternationalPeople.this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                });
            } else {
                // With no signed-in user nothing is loaded; attackerImage stays null, so the next
                // arrow only shows its error toast.
                FirebaseCrashlytics.getInstance().recordException(new Throwable("FATAL ERROR: User id is null after initialising. User cannot proceed."));
            }

        }

    }


    //This method shows an alert dialog that lets the user report the current person,
    //e.g. if the account might be fake or has an inappropriate profile picture.
    //A report stores the reported user's id and name in firestore.
    private void reportUser() {
        // The positive button is coloured red in the show listener because the button only exists
        // once the dialog is shown.
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);
            alertDialogBuilder
                    .setTitle("Report?")
                    .setMessage("Report if you think this user is fake or has an inappropriate profile picture.")
                    .setCancelable(false)
                    .setPositiveButton("report", (dialog, i) -> {
                        sendUserReport();
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancel", (dialog, i) -> {
                        dialog.dismiss();
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setOnShowListener(dialog -> {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextColor(ContextCompat.getColor(this, R.color.red));
            });
            alertDialog.show();
        }
    }

    //helper method
    private void sendUserReport() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // This local id, taken from FirebaseAuth, hides the field of the same name; reports
            // are stored under the signed-in user's own id.
            String attackerId = firebaseUser.getUid();
            ReportUserDatabaseEntry reportUserDatabaseEntry = new ReportUserDatabaseEntry();
            reportUserDatabaseEntry.setReportUserId(currentBaitId);
            reportUserDatabaseEntry.setReportUserName(currentBaitName);
            // The timestamp is left null here when the entry is created.
            reportUserDatabaseEntry.setTimestamp(null);
            CollectionReference collectionReference = mFirestore.collection(getString(R.string.firestore_collection_users_report))
                    .document(attackerId).collection(getString(R.string.firestore_sub_collection_users_report));
            //check if the user has been reported already
            collectionReference.get().addOnCompleteListener(task -> {
                        // Every earlier report is scanned before adding; the return inside the
                        // loop only leaves this listener, so a person already reported is not
                        // added a second time. A failed read skips the add and shows the failure
                        // toast instead.
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                if (documentSnapshot != null) {
                                    ReportUserDatabaseEntry reportUser = documentSnapshot.toObject(ReportUserDatabaseEntry.class);
                                    if (reportUser.getReportUserId().equals(currentBaitId)) {
                                        Toast.makeText(DiscoverInternationalPeople.this, "You have already reported " + currentBaitName, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            //send data to firestore if they are not reported already.
                            collectionReference
                                    .add(reportUserDatabaseEntry)
                                    .addOnSuccessListener(documentReference -> {
                                        Toast.makeText(DiscoverInternationalPeople.this, "User reported successfully", Toast.LENGTH_SHORT).show();
                                    })
                                    .addOnFailureListener(e -> {
                                        Toast.makeText(DiscoverInternationalPeople.this, "Failed to report user!", Toast.LENGTH_SHORT).show();
                                    });
                        }
                    }
            ).addOnFailureListener(e -> {
                Toast.makeText(DiscoverInternationalPeople.this, "Failed to proceed!", Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the report item; the toolbar carrying it stays hidden until a card is shown.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_international_people_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the report item is handled; any other item returns false so the default menu
        // handling still runs.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.report:
                reportUser();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Shown only after a denial where the system still allows asking again; Allow repeats the
     * request, and its answer comes back through onRequestPermissionsResult once more.
     */
    private void shouldShowRequestAlertDialog() {
        if (!isFinishing()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage("Zoom In works with GPS.\n\nIf you keep it off you will not be able to see people.");
            builder.setCancelable(false);
            builder.setPositiveButton("Allow", (dialog, id) -> {
                String[] strings = {Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(DiscoverInternationalPeople.this,
                        strings,
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            });
            builder.setNegativeButton("Don't Want", (dialog, id) -> {
                dialog.dismiss();
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Cancelable, so the user can dismiss it; Ok runs the settings check, which may open the
     * system dialog to turn location on.
     */
    private void alertDialogWarnUserLocationDisabled() {
        if (!isFinishing()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Enable location");
            builder.setMessage("If you want to see people around the world you need to turn on location.");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", (dialog, id) -> {
                validateLocationSettings();
                dialog.dismiss();
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //checks that the device location settings allow a high accuracy request
    private void validateLocationSettings() {
        // Asks whether the device settings allow a high-accuracy request without waiting for an
        // accurate position; success reads the location, and a resolvable failure opens the system
        // dialog whose answer returns in onActivityResult.
        LocationRequest locationRequestHighAccuracy = LocationRequest.create();
        locationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequestHighAccuracy.setWaitForAccurateLocation(false);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequestHighAccuracy);
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
        // Listeners registered with the activity are removed when it stops, so a late answer does
        // not call into a stopped screen.
        task.addOnSuccessListener(this, locationSettingsResponse -> getLastKnownLocation());
        task.addOnFailureListener(this, e -> {
            if (e instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                try {
                    resolvable.startResolutionForResult(
                            DiscoverInternationalPeople.this,
                            VALIDATE_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    FirebaseCrashlytics.getInstance().recordException(sendEx);
                    FirebaseCrashlytics.getInstance().log("FATAL ERROR: Something went wrong with location settings dialog");
                }
            }
        });

    }

    private void getLastKnownLocation() {
        //return if no location permission has been granted.
        if (ActivityCompat.checkSelfPermission(DiscoverInternationalPeople.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(DiscoverInternationalPeople.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A cached position is saved at once; a null one starts a live request whose callback
        // comes back here to read and save again.
        mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(this, task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location location = task.getResult();
                        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                        // userLocation was built in setUserInformation; the next arrow only gets
                        // here after checking it is not null.
                        userLocation.setGeoPoint(geoPoint);
                        // The timestamp is left null before writing; the search orders saved
                        // locations by this field.
                        userLocation.setTimestamp(null);
                        saveUserLocation();
                    } else {
                        makeLocationRequest();
                    }
                }
        ).addOnFailureListener(e -> {
            Toast.makeText(getApplicationContext(), "Failed to retrieve location!", Toast.LENGTH_SHORT).show();
        });
    }

    private void makeLocationRequest() {
        if (ActivityCompat.checkSelfPermission(DiscoverInternationalPeople.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(DiscoverInternationalPeople.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Each delivered update calls getLastKnownLocation again, which re-reads the cached
        // position and saves it, so saving repeats with each update until onPause removes the
        // callback.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setWaitForAccurateLocation(false);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    getLastKnownLocation();
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to access location", Toast.LENGTH_LONG).show();
                }

            }
        };
        // Delivered on the main looper, so the callback can show toasts and touch views directly.
        mFusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
    }

    /**
     * Writes the whole userLocation under the signed-in user's id in the same collection
     * getAllUsersInternational reads; this is what makes the user appear in other people's
     * searches, and set replaces any earlier document.
     */
    private void saveUserLocation() {
        if (userLocation != null) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                String attackerId = firebaseUser.getUid();
                DocumentReference userLocationDocumentReference = mFirestore
                        .collection(getString(R.string.firestore_collection_users_locations))
                        .document(getString(R.string.firestore_sub_collection_users_locations))
                        .collection(getString(R.string.firestore_sub_collection_second_users_locations))
                        .document(attackerId);
                userLocationDocumentReference.set(userLocation)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Toast.makeText(DiscoverInternationalPeople.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                            }
                        }).addOnFailureListener(e -> {
                    Toast.makeText(DiscoverInternationalPeople.this, "Failed to save location", Toast.LENGTH_SHORT).show();
                });
            }
        }

    }

    private void alertDialogLocationPermissionSteps() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Zoom In needs your location permission.\n\nPlease go to Permissions -> Location and allow location access.")
                    .setTitle("Location permission")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        // Opens this app's details page in the system settings; onResume re-checks
                        // the permission when the user comes back.
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton("No, thanks", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shown when the stored preference is true, meaning the user has hidden their photo and
     * location; Ok opens AccountSettings to change it.
     */
    private void alertDialogLocationPreferenceReminder() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You have removed your photo and location on the map.\n\nGo to settings and put them back on again?")
                    .setCancelable(false)
                    .setTitle("Location settings")
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        navigateToSettingsActivity();
                        dialogInterface.dismiss();
                    })
                    .setNegativeButton("No, thanks", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Appends the string form of each value with no separator, so values "[Music]" and "[Travel]"
     * give "[Music][Travel]"; the field is refreshed on each pass and holds the full text after
     * the loop, and an empty map leaves it unchanged.
     */
    private void convertHashMapValuesToStrings(Map<String, Object> interestHashMap) {
        StringBuilder currentUserInterestsString = new StringBuilder();
        for (Map.Entry<String, Object> entry : interestHashMap.entrySet()) {
            currentUserInterestsString.append(entry.getValue().toString());
            attackerInterestInFormatOfStrings = currentUserInterestsString.toString();
        }
    }

    //helper method
    private void navigateToSettingsActivity() {
        // Opens AccountSettings on top of this activity, which stays in the back stack.
        Intent intent = new Intent(this, AccountSettings.class);
        startActivity(intent);
    }

    private void navigateToAccountProfileActivity() {
        // Opens the profile screen, finishes this one and turns off the transition animation; on
        // API 34 and later overrideActivityTransition is used, before that
        // overridePendingTransition.
        VersionChecker versionChecker = new VersionChecker();
        Intent intent = new Intent(this, AccountProfile.class);
        startActivity(intent);
        finish();
        if (versionChecker.isBuildSdk34()) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    private void imageViewRocketAnimate() {
        // Plays once on create as the rocket's entry; handleImageViewsTransition later plays a
        // second animation on the same view.
        YoYo.with(Techniques.BounceInUp)
                .duration(1200)
                .playOn(findViewById(R.id.activity_international_people_image_view_rocket));
    }


    private boolean isUserClientSet() {
        // Assigns userInformation as a side effect, so a true result leaves the field already
        // filled for the caller.
        userInformation = ((UserClient) (getApplicationContext())).getUserInformation();
        return userInformation != null;
    }

    /**
     * Adds one entry per friend document; retrieveInternationalRejectedUsers starts whenever this
     * read completes, even when it failed. Without a signed-in user neither list is loaded.
     */
    private void retrieveFriendsList() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            String attackerId = firebaseUser.getUid();
            CollectionReference collectionReferenceFriendsList = mFirestore
                    .collection(getString(R.string.firestore_collection_friends_list))
                    .document(attackerId).collection(getString(R.string.firestore_sub_collection_friends_list));
            collectionReferenceFriendsList.get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                    FriendsListDatabaseEntry friendsListDatabaseEntry = documentSnapshot.toObject(FriendsListDatabaseEntry.class);
                                    this.mFriendsList.add(friendsListDatabaseEntry);
                                }
                            }
                        }
                        retrieveInternationalRejectedUsers();
                    }
            );
        }
    }

    /**
     * Reads every saved location, keeps only candidates that pass all the filters, shows the first
     * one and builds the iterator for the rest.
     */
    private void getAllUsersInternational() {
        CollectionReference collectionReference = mFirestore.collection(getString(R.string.firestore_collection_users_locations))
                .document(getString(R.string.firestore_sub_collection_users_locations))
                .collection(getString(R.string.firestore_sub_collection_second_users_locations));
        // Newest saved location first, so the people shown first are those who saved their
        // location most recently.
        Query query = collectionReference.orderBy("timestamp", Query.Direction.DESCENDING);
        query.get().addOnCompleteListener(DiscoverInternationalPeople.this, task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                UserLocation user = documentSnapshot.toObject(UserLocation.class);
                                // obviously remove results that are null. Also lets not show users with a generic picture.
                                if (user.getUserInformation() != null
                                        && !user.getUserInformation().getGender().equals(attackerGender)
                                        && !user.getUserInformation().getImage().contains("default-profile-picture")
                                        && !user.getUserInformation().getImage().contains("default-profile-avatar")) {
                                    // Example: at age 25, a candidate of 39 gives a difference of
                                    // 14 and is kept, while one of 40 gives 15 and is dropped.
                                    boolean notFriends = isNotFriend(user.getUserInformation().getId());
                                    boolean notRejected = isNotRejected(user.getUserInformation().getId());
                                    boolean ageOk = isAgeDifferenceOk(user.getUserInformation().getAge());
                                    if (notFriends && notRejected && ageOk) {
                                        // The list is still empty when the first match arrives, so
                                        // removing index 0 takes out exactly that person; they
                                        // become firstUserObjectToShow and are not shown again by
                                        // the iterator.
                                        mUsersLocations.add(user);
                                        if (!isFirstUserChosen) {
                                            mUsersLocations.remove(0);//remove the first result so the user will not see it again.
                                            isFirstUserChosen = true;
                                            firstUserObjectToShow = user;
                                        }

                                    }
                                }
                            }
                            // Only reached when the query succeeds; on failure nothing here runs
                            // and the search view stays on screen.
                            internationalUsers = mUsersLocations.iterator();
                            // Passes null when no one matched, which ends in the no-one dialog.
                            showFirstPersonForStart(firstUserObjectToShow);
                        }
                    }
                }
        );
    }

    /**
     * Hides the search view and then shows either the first card or, when no first person was
     * chosen, the no-one dialog.
     */
    private void handleSearchingPeopleImageViewsTransition() {
        //make the searching people invisible
        imageViewMagnifier.setVisibility(View.INVISIBLE);
        textViewSearchPeople.setVisibility(View.INVISIBLE);
        textViewViewHoldOn.setVisibility(View.INVISIBLE);

        // Both halves require isFirstUserChosen, so the condition is true exactly when a first
        // person was chosen, whatever the list size; with one match the list is empty but the card
        // is still shown.
        if (mUsersLocations.size() == 0 && isFirstUserChosen ||
                mUsersLocations.size() > 0 && isFirstUserChosen) {
            toolbar.setVisibility(View.VISIBLE);
            imageViewArrowBack.setVisibility(View.VISIBLE);
            imageViewBaitImage.setVisibility(View.VISIBLE);
            textViewBaitName.setVisibility(View.VISIBLE);
            textviewBaitDistance.setVisibility(View.VISIBLE);
            imageViewLocation.setVisibility(View.VISIBLE);
            textViewHeight.setVisibility(View.VISIBLE);
            imageViewHeight.setVisibility(View.VISIBLE);
            // Status and biography stay hidden when the person left them empty, as set in
            // showFirstPersonForStart.
            if (hasBaitStatus) {
                textViewBaitStatus.setVisibility(View.VISIBLE);
            }
            if (hasBaitBio) {
                textViewBaitBio.setVisibility(View.VISIBLE);
            }
            textViewBaitGender.setVisibility(View.VISIBLE);
            textViewBaitAge.setVisibility(View.VISIBLE);
            buttonAcceptBait.setVisibility(View.VISIBLE);
            imageViewReject.setVisibility(View.VISIBLE);
            viewDivider.setVisibility(View.VISIBLE);
            textViewInterest.setVisibility(View.VISIBLE);
            imageViewAddNote.setVisibility(View.VISIBLE);
        } else {
            // No first person: the dialog that follows sends the user back to MainActivity.
            imageViewMagnifier.setVisibility(View.INVISIBLE);
            textViewSearchPeople.setVisibility(View.INVISIBLE);
            textViewViewHoldOn.setVisibility(View.INVISIBLE);
            alertDialogNoUserToShow();
        }
    }

    /**
     * Great-circle distance in miles from latitude and longitude in degrees. Example: two points
     * on the equator at longitudes 0 and 20 give about 1382 miles, which is stored as "1000".
     */
    private void calculateUserDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        // This is the value to be used in the equation below.
        double earthRadiusMiles = 3958.75;
        //the result will be in miles.

        double dLat = Math.toRadians(endLatitude - startLatitude);
        double dLon = Math.toRadians(endLongitude - startLongitude);

        // Converted only after the differences are taken, because the differences above need
        // degrees turned into radians themselves.
        startLatitude = Math.toRadians(startLatitude);
        endLatitude = Math.toRadians(endLatitude);

        // svalue lies between 0 and 1 for real coordinates, so both square roots in the next line
        // are defined.
        double svalue = Math.pow(Math.sin(dLat / 2), 2) + Math.pow(Math.sin(dLon / 2), 2) *
                Math.cos(startLatitude) * Math.cos(endLatitude);
        double cvalue = 2 * Math.atan2(Math.sqrt(svalue), Math.sqrt(1 - svalue));
        double dvalue = earthRadiusMiles * cvalue;

        if (dvalue >= 0) {
            // Math.round returns a long, so 1382 becomes round(1.382) = 1, then 1000; 499 becomes
            // 0 and 500 becomes 1000, so "0" stands for under 500 miles.
            dvalue = Math.round(dvalue / 1000) * 1000; //to the nearest thousand
        } else {
            //will return a negative number if that occurs
            dvalue = Math.round(dvalue / -1000) * -1000; //to the nearest thousand
        }
        // The "0" pattern prints no decimals and no grouping, so 12000 becomes "12000".
        DecimalFormat newFormat = new DecimalFormat("0");
        locationDistance = newFormat.format(dvalue);
    }


    /**
     * Fills the first card from the chosen person and then runs the search transition; any
     * exception while filling it leads to the error dialog.
     */
    private void showFirstPersonForStart(UserLocation user) {
        if (!isFinishing()) {
            try {
                // No match at all: the transition's else branch shows the "Nothing to see!" dialog.
                if (user == null) handleSearchingPeopleImageViewsTransition();
                else if (user.getUserInformation() != null && user.getGeoPoint() != null) {
                    // Uses the user's own saved position; if it has not been stored yet,
                    // getGeoPoint returns null and the exception is caught below.
                    calculateUserDistance(userLocation.getGeoPoint().getLatitude(), userLocation.getGeoPoint().getLongitude(),
                            user.getGeoPoint().getLatitude(), user.getGeoPoint().getLongitude());
                    //This is to load the first user's profile picture
                    Glide.with(this)
                            .load(user.getUserInformation().getImage())
                            .into(imageViewBaitImage);

                    currentBaitId = user.getUserInformation().getId();
                    currentBaitName = user.getUserInformation().getName();
                    currentBaitImageUrl = user.getUserInformation().getImage();


                    textViewBaitName.setText(user.getUserInformation().getName());
                    // The field itself is replaced with a phrase here, while the view shows the
                    // string resource for nearby distances.
                    if (locationDistance.equals("0")) {
                        locationDistance = "Less than 500 miles";
                        textviewBaitDistance.setText(getString(R.string.international_people_distance_near));
                    } else {
                        textviewBaitDistance.setText(getString(R.string.international_people_distance_far, locationDistance));
                    }

                    if (user.getUserInformation().getHeight() != null) {
                        textViewHeight.setText(user.getUserInformation().getHeight());
                    } else {
                        textViewHeight.setText("?");
                    }


                    // Both flags start false and are only set to true here, so an empty status or
                    // biography stays hidden in the transition.
                    if (!user.getUserInformation().getKnockStatus().isEmpty()) {
                        textViewBaitStatus.setText(getString(R.string.connection_request_interface_status, user.getUserInformation().getKnockStatus()));
                        hasBaitStatus = true;
                    }
                    if (!user.getUserInformation().getBiography().isEmpty()) {
                        textViewBaitBio.setText(getString(R.string.friend_profile_activity_Biography, user.getUserInformation().getBiography()));
                        hasBaitBio = true;
                    }
                    // Adds the interest chips for this person, or a single "no interest" chip when
                    // the map is null.
                    retrieveUserInterest(user.getUserInformation().getInterest());

                    textViewBaitGender.setText(getString(R.string.friend_profile_activity_Gender, user.getUserInformation().getGender()));
                    textViewBaitAge.setText(getString(R.string.friend_profile_activity_age, user.getUserInformation().getAge()));

                    // Called last so the views become visible only after every text is set.
                    handleSearchingPeopleImageViewsTransition();
                }
            } catch (Exception e) {
                // The dialog's only button returns to MainActivity, so a person who cannot be
                // shown ends this screen.
                alertDialogSomethingWentWrong();
            }
        }
    }

    private void addChipToGroup(String interest) {
        // One purple chip per interest; addChipToGroup is called once for each piece that
        // retrieveUserInterest splits out.
        Chip chip = new Chip(this);
        chip.setText(interest);
        chip.setChipBackgroundColorResource(R.color.purple);
        chip.setChipStrokeColorResource(R.color.purple_light_v2);
        chip.setTextColor(ContextCompat.getColor(this, R.color.white));
        chipGroupInterest.addView(chip);
    }

    /**
     * Not cancelable, and its only button leaves for MainActivity, so the user cannot stay on a
     * screen that failed to load.
     */
    private void alertDialogSomethingWentWrong() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);
            builder.setMessage("Something went wrong. Please try again.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        startActivityMain();
                        dialogInterface.dismiss();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * Uses the attackerId field, which setUserInformation sets before starting this chain; entries
     * are read from the signed-in user's own subcollection.
     */
    private void retrieveInternationalRejectedUsers() {
        CollectionReference collectionReference = mFirestore.collection(getString(R.string.firestore_collection_not_interesting_users))
                .document(attackerId).collection(getString(R.string.firestore_sub_collection_not_interesting_users));
        collectionReference.get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                InternationalRejectUsersDatabaseEntry rejectedUser =
                                        documentSnapshot.toObject(InternationalRejectUsersDatabaseEntry.class);
                                // isNotRejected returns true only for ids that are not yet in the
                                // list, so duplicate rejection documents are stored just once.
                                if (isNotRejected(rejectedUser.getRejectedUser())) {
                                    mRejectedUsersList.add(rejectedUser);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Used after both reject and a completed accept, so anyone the user has acted on is skipped in
     * later searches. Only a successful write clears the note and shows the next card; a failed
     * write leaves the current card on screen.
     */
    private void createRejectUserDatabase(String rejectedUser) {
        InternationalRejectUsersDatabaseEntry rejectUser = new InternationalRejectUsersDatabaseEntry();
        rejectUser.setRejectedUserId(rejectedUser);
        CollectionReference blackListReference = mFirestore.collection(getString(R.string.firestore_collection_not_interesting_users))
                .document(attackerId).collection(getString(R.string.firestore_sub_collection_not_interesting_users));
        blackListReference.add(rejectUser)
                .addOnSuccessListener(documentReference -> {
                    userNoteOnRequest.setNote(null);
                    showNextBait();
                });
    }


    /**
     * Any existing request document naming the current person, sent or received, skips sending a
     * new one and only records the person and moves on. A failed read does nothing, so the card
     * stays.
     */
    private void retrieveAllConnectionRequestStatus() {
        CollectionReference connectionRequestReference = mFirestore
                .collection(getString(R.string.firestore_collection_connection_requests))
                .document(attackerId).collection(getString(R.string.firestore_sub_collection_connection_requests));
        connectionRequestReference.get().addOnCompleteListener(task ->
                {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                                ConnectionRequestDatabaseEntry connectionRequest = documentSnapshot.toObject(ConnectionRequestDatabaseEntry.class);
                                if (connectionRequest.getUser() != null) {
                                    if (connectionRequest.getUser().equals(currentBaitId)) {
                                        createRejectUserDatabase(currentBaitId);
                                        return;
                                    }
                                }
                            }
                            // Reached only when no request to or from the current person exists.
                            createSendConnectionRequest();
                        }
                    }

                }
        );
    }

    /**
     * The sent copy goes under the signed-in user's id; the received copy is written only after
     * this write succeeds.
     */
    private void createSendConnectionRequest() {
        connectionRequestDatabaseEntry = new ConnectionRequestDatabaseEntry();
        connectionRequestDatabaseEntry.setRequestType("sent");
        connectionRequestDatabaseEntry.setUser(currentBaitId);
        mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                .document(attackerId).collection(getString(R.string.firestore_sub_collection_connection_requests))
                .add(connectionRequestDatabaseEntry)
                .addOnSuccessListener(documentReference -> createReceiveConnectionRequest());
    }

    private void createReceiveConnectionRequest() {
        // Reuses the same entry object: the type and user are overwritten, so the other person's
        // copy names the sender.
        connectionRequestDatabaseEntry.setRequestType("received");
        connectionRequestDatabaseEntry.setUser(attackerId);
        mFirestore.collection(getString(R.string.firestore_collection_connection_requests))
                .document(currentBaitId).collection(getString(R.string.firestore_sub_collection_connection_requests))
                .add(connectionRequestDatabaseEntry)
                .addOnSuccessListener(documentReference -> {
                    // Built only after the received request is stored, and addressed from the
                    // signed-in user to the person on the card.
                    notificationDatabaseEntry = new NotificationDatabaseEntry();
                    notificationDatabaseEntry.setFrom(attackerId);
                    notificationDatabaseEntry.setTo(currentBaitId);
                    notificationDatabaseEntry.setType("request");
                    notificationDatabaseEntry.setSender(attackerName);
                    notificationDatabaseEntry.setAge(attackerAge);
                    notificationDatabaseEntry.setGender(attackerGender);
                    notificationDatabaseEntry.setBiography(attackerBiography);
                    notificationDatabaseEntry.setStatus(attackerStatus);
                    notificationDatabaseEntry.setImage(attackerImage);
                    notificationDatabaseEntry.setTimestamp(null);
                    // to make sure that if the attacker does not have this info set then handle it.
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
                    // The note comes from the shared holder filled by UserNoteOnFriendRequest; it
                    // is cleared after createRejectUserDatabase succeeds.
                    if (userNoteOnRequest.getNote() != null) {
                        notificationDatabaseEntry.setNote(userNoteOnRequest.getNote());
                    } else {
                        notificationDatabaseEntry.setNote("nothing");
                    }
                    // The notification goes under the receiver's id. A missing social media,
                    // height, interest or note value is replaced with a fixed placeholder
                    // string.
                    mFirestore.collection(getString(R.string.firestore_collection_notifications))
                            .document(currentBaitId).collection(getString(R.string.firestore_sub_collection_notifications))
                            .add(notificationDatabaseEntry).addOnSuccessListener(notificationReference -> {
                                // Recording the person and advancing happens only when the
                                // notification write succeeds, completing the chain sent,
                                // received, notification, record, next card.
                                createRejectUserDatabase(currentBaitId);
                            });
                });
    }

    //helper methods
    private boolean shouldAskForReview() {
        // Example: after three accepts this is true, and MainActivity receives true in the
        // shouldAskForReview extra.
        return (numberOfSentRequests >= 3);
    }

    private boolean shouldShowAd() {
        // Three taps in total, accepts and rejects together, trigger the ad.
        return (showAdCounter >= 3);
    }

    private void addNoteListener() {
        // Passes the current name for display; the typed note comes back through the shared
        // holder, and onResume then shows the note marker.
        imageViewAddNote.setOnClickListener(view -> {
            Intent startNoteInputActivity = new Intent(DiscoverInternationalPeople.this, UserNoteOnFriendRequest.class);
            startNoteInputActivity.putExtra("baitName", currentBaitName);
            startActivity(startNoteInputActivity);
        });
    }

    private void checkUserNoteOnRequest() {
        // Run from onResume, so the marker appears as soon as the user returns from the note
        // screen with a note set.
        if (userNoteOnRequest.getNote() != null) {
            textViewNote.setVisibility(View.VISIBLE);
        } else {
            textViewNote.setVisibility(View.INVISIBLE);
        }
    }


    private void acceptBait() {
        // The counters go up at tap time, before any Firestore write has succeeded.
        buttonAcceptBait.setOnClickListener(view -> {
            isAccepted = true;
            showAdCounter++;
            numberOfSentRequests++;
            retrieveAllConnectionRequestStatus();
        });
    }


    private void rejectBait() {
        // Counts toward the ad and records the person; the next card follows only when the record
        // is written.
        imageViewReject.setOnClickListener(view -> {
                    showAdCounter++;
                    isRejected = true;
                    if (currentBaitId != null) {
                        createRejectUserDatabase(currentBaitId);
                    } else {
                        Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                    }

                }
        );
    }


    private void showNextBait() {
        // Example: with three matches, the first is shown by showFirstPersonForStart and the
        // iterator yields the other two; a third decision reaches the end dialog.
        if (internationalUsers.hasNext()) {
            UserLocation nextUser = internationalUsers.next();
            // Recomputes locationDistance before it is copied into distance below, so each card
            // shows its own distance.
            calculateUserDistance(userLocation.getGeoPoint().getLatitude(), userLocation.getGeoPoint().getLongitude(),
                    nextUser.getGeoPoint().getLatitude(), nextUser.getGeoPoint().getLongitude());

            currentBaitId = nextUser.getUserInformation().getId();
            currentBaitName = nextUser.getUserInformation().getName();
            currentBaitImageUrl = nextUser.getUserInformation().getImage();

            String userName = nextUser.getUserInformation().getName();
            String knockStatus = nextUser.getUserInformation().getKnockStatus();
            String distance = locationDistance;
            String height = nextUser.getUserInformation().getHeight();
            String biography = nextUser.getUserInformation().getBiography();
            String age = nextUser.getUserInformation().getAge();
            String gender = nextUser.getUserInformation().getGender();
            Map<String, Object> interests = nextUser.getUserInformation().getInterest();

            setBaitInfo(currentBaitImageUrl, userName, knockStatus, distance, height, biography, age, gender, interests);
        } else {
            // Reached once the iterator is exhausted; the dialog returns to MainActivity.
            alertDialogInternationalListFinished();
        }
    }

    private void checkShowAdStatus() {
        VersionChecker versionChecker = new VersionChecker();

        // When the counter has reached three it is reset and the ad screen opens on top of this
        // one.
        if (shouldShowAd()) {
            showAdCounter = 0;
            Intent intent = new Intent(DiscoverInternationalPeople.this, GoogleNativeAds.class);
            startActivity(intent);
        }
    }

    /**
     * Hides the whole card, fills it with the next person, plays the accept or reject confirmation
     * and reveals the card again after LOAD_DELAY milliseconds.
     */
    private void setBaitInfo(String image, String name, String status, String distance, String height, String bio,
                             String age, String gender, Map<String, Object> interests) {
        //make the bait info invisible while transition happens
        imageViewArrowBack.setVisibility(View.INVISIBLE);
        imageViewBaitImage.setVisibility(View.INVISIBLE);
        textViewBaitName.setVisibility(View.INVISIBLE);
        textviewBaitDistance.setVisibility(View.INVISIBLE);
        imageViewLocation.setVisibility(View.INVISIBLE);
        textViewHeight.setVisibility(View.INVISIBLE);
        imageViewHeight.setVisibility(View.INVISIBLE);
        textViewBaitStatus.setVisibility(View.INVISIBLE);
        textViewBaitBio.setVisibility(View.INVISIBLE);
        textViewBaitGender.setVisibility(View.INVISIBLE);
        textViewBaitAge.setVisibility(View.INVISIBLE);
        textViewInterest.setVisibility(View.INVISIBLE);
        viewDivider.setVisibility(View.INVISIBLE);
        chipGroupInterest.setVisibility(View.INVISIBLE);
        // Clears the previous person's chips before retrieveUserInterest adds the new ones.
        chipGroupInterest.removeAllViews();
        buttonAcceptBait.setVisibility(View.INVISIBLE);
        imageViewReject.setVisibility(View.INVISIBLE);
        imageViewAddNote.setVisibility(View.INVISIBLE);
        // The note marker is hidden because the note was cleared before this card was requested.
        textViewNote.setVisibility(View.INVISIBLE);

        //This is to load the bait's profile picture
        if (!isFinishing()) {
            Glide.with(this)
                    .load(image)
                    .into(imageViewBaitImage);
        }
        textViewBaitName.setText(name);

        // Here "0" stays as set by calculateUserDistance and selects the nearby string; the far
        // string receives the rounded number.
        if (distance.equals("0")) {
            textviewBaitDistance.setText(getString(R.string.international_people_distance_near));
        } else {
            textviewBaitDistance.setText(getString(R.string.international_people_distance_far, distance));
        }

        if (height != null) {
            textViewHeight.setText(height);
        } else {
            textViewHeight.setText("?");
        }
        // Both flags are set either way, so an empty value from the previous person does not carry
        // over.
        if (!status.isEmpty()) {
            textViewBaitStatus.setText(getString(R.string.connection_request_interface_status, status));
            hasBaitStatus = true;
        } else {
            hasBaitStatus = false;
        }
        if (!bio.isEmpty()) {
            textViewBaitBio.setText(getString(R.string.friend_profile_activity_Biography, bio));
            hasBaitBio = true;
        } else {
            hasBaitBio = false;
        }

        retrieveUserInterest(interests);

        textViewBaitGender.setText(getString(R.string.friend_profile_activity_Gender, gender));
        textViewBaitAge.setText(getString(R.string.friend_profile_activity_age, age));

        // Accept is checked first; each flag is reset once used, so the confirmation plays only
        // for the decision that led to this card.
        if (isAccepted) {
            isAccepted = false;
            imageViewAddConfirm.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.ZoomIn)
                    .duration(400)
                    .playOn(findViewById(R.id.activity_international_people_image_view_added_confirm));
        } else if (isRejected) {
            isRejected = false;
            imageViewRejectConfirm.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.ZoomOut)
                    .duration(900)
                    .playOn(findViewById(R.id.activity_international_people_image_view_rejected_confirm));
        }

        // After 700 ms the confirmations are hidden and the card is shown; the ad check runs at
        // this point, so the ad opens over the new card.
        mHandler.postDelayed(() -> {
            imageViewRejectConfirm.setVisibility(View.INVISIBLE);
            imageViewAddConfirm.setVisibility(View.INVISIBLE);
            imageViewArrowBack.setVisibility(View.VISIBLE);
            imageViewBaitImage.setVisibility(View.VISIBLE);
            textViewBaitName.setVisibility(View.VISIBLE);
            imageViewLocation.setVisibility(View.VISIBLE);
            textviewBaitDistance.setVisibility(View.VISIBLE);
            textViewHeight.setVisibility(View.VISIBLE);
            imageViewHeight.setVisibility(View.VISIBLE);
            textViewInterest.setVisibility(View.VISIBLE);
            viewDivider.setVisibility(View.VISIBLE);
            chipGroupInterest.setVisibility(View.VISIBLE);
            checkShowAdStatus();//check if we should show an ad
            if (hasBaitStatus) {
                textViewBaitStatus.setVisibility(View.VISIBLE);
            } else {
                textViewBaitStatus.setVisibility(View.INVISIBLE);
            }
            if (hasBaitBio) {
                textViewBaitBio.setVisibility(View.VISIBLE);
            } else {
                textViewBaitBio.setVisibility(View.INVISIBLE);
            }
            textViewBaitGender.setVisibility(View.VISIBLE);
            textViewBaitAge.setVisibility(View.VISIBLE);
            buttonAcceptBait.setVisibility(View.VISIBLE);
            imageViewReject.setVisibility(View.VISIBLE);
            imageViewAddNote.setVisibility(View.VISIBLE);
        }, LOAD_DELAY);
    }

    /**
     * Turns each interest value into chips; a null map becomes a single chip saying the person has
     * no interests.
     */
    private void retrieveUserInterest(Map<String, Object> interestHashMap) {
        if (interestHashMap != null) {
            for (Map.Entry<String, Object> entry : interestHashMap.entrySet()) {
                //strip the string so the comma and the space won't shown.
                String[] values = entry.getValue().toString().split(", ");
                for (String value : values) {
                    // Removes every punctuation character, so "[Music" becomes "Music", and a
                    // hyphenated "Hip-hop" becomes "Hiphop".
                    value = value.replaceAll("\\p{P}", "");
                    addChipToGroup(value);
                }
            }
        } else {
            //user has not set interest
            Chip chip = new Chip(this);
            chip.setText(getString(R.string.user_with_no_interest));
            chip.setChipBackgroundColorResource(R.color.tones_red);
            chip.setChipStrokeColorResource(R.color.tones_red);
            chip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.ic_round_thumb_down_24));
            chip.setChipIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            chip.setTextColor(ContextCompat.getColor(this, R.color.white));
            chipGroupInterest.addView(chip);
        }
    }

    private void handleImageViewsTransition() {
        // Fades out the welcome and first description, then shows the how-to texts and the Start
        // button.
        YoYo.with(Techniques.FadeOut).duration(300)
                .playOn(findViewById(R.id.activity_international_people_text_view_welcome));

        YoYo.with(Techniques.FadeOut).duration(300)
                .playOn(findViewById(R.id.activity_international_people_text_view_description_one));

        textViewWelcome.setVisibility(View.INVISIBLE);
        textViewHowTo.setVisibility(View.INVISIBLE);
        textViewDescriptionTwo.setVisibility(View.VISIBLE);
        textViewDescriptionHowTo.setVisibility(View.VISIBLE);
        textViewDescriptionThree.setVisibility(View.VISIBLE);
        textViewDescriptionFour.setVisibility(View.VISIBLE);

        YoYo.with(Techniques.FadeIn).duration(1000)
                .playOn(findViewById(R.id.activity_international_people_text_view_how_to));
        YoYo.with(Techniques.FadeIn).duration(1000)
                .playOn(findViewById(R.id.activity_international_people_text_view_description_two));

        YoYo.with(Techniques.RotateInUpRight).duration(1200)
                .playOn(findViewById(R.id.activity_international_people_image_view_rocket));

        YoYo.with(Techniques.FadeIn).duration(1000)
                .playOn(findViewById(R.id.activity_international_people_text_view_description_three));
        YoYo.with(Techniques.FadeIn).duration(1000)
                .playOn(findViewById(R.id.activity_international_people_text_view_description_four));

        // Hiding the next arrow keeps the permission and location checks from running a second
        // time.
        imageViewArrowNext.setVisibility(View.INVISIBLE);
        buttonStart.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the fine location request code is handled; other codes fall through the switch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // Grants set the flag. A denial that still allows asking shows the rationale
                // dialog; a denial without that option does nothing here, and the next arrow later
                // points to the app settings.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED
                        && ActivityCompat.shouldShowRequestPermissionRationale(DiscoverInternationalPeople.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    shouldShowRequestAlertDialog();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the answer to the location settings dialog started in
        // validateLocationSettings.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case VALIDATE_LOCATION_SETTINGS: {
                // An accepted location settings dialog goes on to read and save the location. A
                // cancelled one only shows a toast; the user can try again from the dialogs.
                if (resultCode == Activity.RESULT_OK) {
                    getLastKnownLocation();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getApplicationContext(), "Zoom In needs your device location to find people.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void alertDialogNoUserToShow() {
        if (!isFinishing()) {
            // Includes the user's name in the message; the only button returns to MainActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Nothing to see!");
            builder.setMessage(attackerName + ", there is no one to show at this moment. \n\nPlease note that this is a new feature and we'll improve it over time. \n\nPerhaps, want to open your map and see people closer to you?")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        startActivityMain();
                        dialogInterface.dismiss();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    private void alertDialogInternationalListFinished() {
        if (!isFinishing()) {
            // Shown when showNextBait has no one left; like the no-one dialog, it only offers a
            // way back to MainActivity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("oops!");
            builder.setMessage(attackerName + ", you have reached the end of the line. \n\nPlease note that this is a new feature and we'll improve it over time. \n\nPerhaps, want to open your map and see people closer to you?")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialogInterface, i) -> {
                        startActivityMain();
                        dialogInterface.dismiss();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    private void startActivityMain() {
        // Clears the note so it is not sent with a request made on a later visit.
        userNoteOnRequest.setNote(null);
        Intent intent = new Intent(DiscoverInternationalPeople.this, MainActivity.class);
        // True after three or more accepts, so MainActivity can decide whether to prompt for a
        // review.
        intent.putExtra("shouldAskForReview", shouldAskForReview());//since the user has chosen to get out of the app check if it should be asked for a review.
        // finish removes this screen, so going back from MainActivity does not return here.
        startActivity(intent);
        finish();
    }


    //helper method to check if the two people are already friends; returns false if they are
    private boolean isNotFriend(String internationalUser) {
        // Compares ignoring case; example: a friend entry "AbC" matches a candidate id "abc", so
        // the candidate is dropped.
        boolean result = true;
        for (int i = 0; i < mFriendsList.size(); i++) {
            String friendUid = mFriendsList.get(i).getFriends();
            if (friendUid.equalsIgnoreCase(internationalUser)) {
                return false;
            }
        }
        return result;
    }

    //check if a user is in the rejected list; returns false if they are
    private boolean isNotRejected(String internationalUser) {
        // Also used while loading the rejected list, so a second document for the same id is not
        // added.
        boolean result = true;
        for (int i = 0; i < mRejectedUsersList.size(); i++) {
            String rejectedUserId = mRejectedUsersList.get(i).getRejectedUser();
            if (rejectedUserId.equalsIgnoreCase(internationalUser)) {
                return false;
            }
        }
        return result;
    }

    //helper method to check that the other person is less than 15 years older
    private boolean isAgeDifferenceOk(String age) {
        // Only people 15 or more years older are dropped; anyone younger gives a negative
        // difference and always passes.
        int maxAgeDifference = 15;
        int userAge = Integer.parseInt(attackerAge);
        int ageDifference = Integer.parseInt(age) - userAge;
        return ageDifference < maxAgeDifference;
    }


    private boolean isLocationEnabled() {
        // Only the GPS provider counts, so a device with network location alone is treated as
        // having location off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    private boolean isLocationPreferenceEnabled() {
        // The preferences file and the key share one name; an absent key counts as false, which
        // allows the mode.
        SharedPreferences locationPreferences = getSharedPreferences(getString(R.string.shared_preferences_location),
                MainActivity.MODE_PRIVATE);
        return !(locationPreferences.getBoolean(getString(R.string.shared_preferences_location), false));
    }

    //helper method
    private void isPermissionGranted() {
        // Called from onResume so a permission granted in the system settings is picked up when
        // the user returns; it never resets the flag to false.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        }

    }

    private void stopLocationRequestCallback() {
        // Nothing to remove when no live request was ever started.
        if(mLocationCallback != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
    }

    private void onBackedPressed(){
        // Bound to this activity's lifecycle; back goes to MainActivity and finishes this screen
        // instead of the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivityMain();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks permission and the note marker each time the screen returns to the foreground,
        // such as after the settings or note screens.
        isPermissionGranted();
        checkUserNoteOnRequest();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops live location updates whenever the screen leaves the foreground; a new update only
        // starts again from getLastKnownLocation.
        stopLocationRequestCallback();
    }

    @Override
    protected void onDestroy() {
        // adView is only set once consent allows ads, so it can still be null here.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
