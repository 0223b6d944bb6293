/*
 * Completes sign-up for a user who has already picked a Google account. On the join button it
 * turns the last signed-in account's ID token into an auth credential, signs in, and writes a user
 * document keyed by uid. The document is built from profile extras plus the account's email. In
 * onCreate it also starts a server-side count of the users collection and a messaging token
 * request. Both results land in fields that the join handler reads, so each is used only if it
 * arrived before the write finished. After a successful write it shows the formatted count, waits
 * SEARCH_DELAY on mHandler and opens the main screen in a new task; onDestroy drops that pending
 * step.
 */
package com.game.ui.login.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.game.ui.R;
import com.game.ui.account.settings.privacy.ApplicationPrivacy;
import com.game.ui.account.settings.termsAndConditions.ApplicationTermsOfService;
import com.game.ui.helper.VersionChecker;
import com.game.ui.map.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.AggregateQuery;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Expects the launching screen to have put the profile extras on the intent and a Google account
 * to be signed in already; the email comes from that account, not from extras.
 */
public class RegisterUserWithGoogleAccount extends AppCompatActivity {

    /** Components variable */
    private TextView textViewReady, textViewTermsAndConditions, textViewPrivacy;
    private TextView textViewAllSet, textViewActiveUsers;
    private Button buttonJoin;
    private ProgressBar progressBar;
    private ImageView imageViewArrowBack;
    /** Handler for delaying the display of active users */
    Handler mHandler = new Handler();
    VersionChecker versionChecker = new VersionChecker();
    /** User information variable */
    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    /**
     * Milliseconds between the write succeeding and the main screen opening, about three and a
     * half seconds, during which the user count is shown.
     */
    private static final int SEARCH_DELAY = 3500;
    /**
     * numberOfActiveUsers holds the already formatted count string, not a number, and stays null
     * until the count query succeeds.
     */
    private String age, gender, name, biography, token, numberOfActiveUsers, ageDateFormat;
    private final String imageUrl = "https://firebasestorage.googleapis.com/v0/b/example-bucket/o/default-profile-avatar%2Favatar.png?alt=media&token=YOUR_STORAGE_TOKEN";
    private HashMap<String, Object> interest;
    /**
     * Reused if join is pressed again after a failed write, so keys are overwritten and an earlier
     * "interest" entry remains.
     */
    private final Map<String, Object> userInformation = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_with_google_account);

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();

        imageViewArrowBack = findViewById(R.id.activity_register_with_google_image_view_arrow);
        textViewAllSet = findViewById(R.id.activity_register_with_google_text_view_all_set);
        textViewActiveUsers = findViewById(R.id.activity_register_with_google_text_view_active_users);
        textViewPrivacy = findViewById(R.id.activity_register_with_google_text_view_privacy_policy);
        textViewReady = findViewById(R.id.activity_register_with_google_text_view_ready);
        textViewTermsAndConditions = findViewById(R.id.activity_register_with_google_text_view_terms_and_conditions);
        buttonJoin = findViewById(R.id.activity_register_with_google_button_join);
        progressBar = findViewById(R.id.activity_register_with_google_progressbar);

        // Fills the profile fields before the join listener can fire and read them.
        getIntentExtras();

        /** Register user information methods */
        registerNewToken();
        arrowBackListener();
        privacyPolicyListener();
        termsAndConditionsListener();
        registerUserInformationWithGoogleAccount();
        // Started at creation so the count can be ready by the time the write finishes and the
        // count is shown.
        getNumberOfZoomInActiveUsers();
        onBackedPressed();
    }

    /** Get the total number of all active users in the social networking application */
    private void getNumberOfZoomInActiveUsers() {
        final CollectionReference colRef = mFirestore.collection(getString(R.string.firestore_collection_users));
        final AggregateQuery countQuery = colRef.count();
        // SERVER asks the backend to count the documents instead of downloading them, so it needs
        // a network connection.
        countQuery.get(AggregateSource.SERVER).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null){
                // The long count is turned into a double and grouped in thousands: 12345 becomes
                // "12,345" and 987 stays "987".
                double holderTotalNumberOfActiveUsers = Double.parseDouble(Long.toString(task.getResult().getCount()));
                DecimalFormat formatter = new DecimalFormat("#,###");
                numberOfActiveUsers = formatter.format(holderTotalNumberOfActiveUsers);
            }
        }).addOnFailureListener(e -> {
            // On failure numberOfActiveUsers stays null, and the join step shows no count.
            Toast.makeText(getApplicationContext(), "Oh, try again!", Toast.LENGTH_SHORT).show();
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to retrieve the"
                    + "total number of active users in Zoom In.");
        });
    }

    /**
     * Onclick listener for terms & condition of service
     */
    private void termsAndConditionsListener() {
        textViewTermsAndConditions.setOnClickListener(v -> startActivityTermsAndConditions());
    }

    /**
     * Onclick listener for privacy service
     */
    private void privacyPolicyListener() {
        textViewPrivacy.setOnClickListener(v -> startActivityApplicationPrivacy());
    }

    /**
     * Start my terms and service activity
     */
    private void startActivityTermsAndConditions() {
        startActivity(new Intent(this, ApplicationTermsOfService.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Start my privacy policy activity
     */
    private void startActivityApplicationPrivacy() {
        startActivity(new Intent(this, ApplicationPrivacy.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Back to previous activity */
    private void arrowBackListener(){
        imageViewArrowBack.setOnClickListener(v -> {
            if (versionChecker.isBuildSdk34()) {
                finish();
                overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Google sign in method and register user via Google's credential
     */
    private void registerUserInformationWithGoogleAccount() {
        buttonJoin.setOnClickListener(v -> {
            // Disabling the button blocks repeat taps while sign-in and the write are pending;
            // each failure branch below enables it again.
            buttonJoin.setEnabled(false);
            textViewReady.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            textViewAllSet.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.ZoomIn).duration(700).playOn(findViewById(R.id.activity_register_with_google_text_view_all_set));
            // Returns null when no Google account is signed in on the device, and the handler then
            // stops after the view changes above.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(RegisterUserWithGoogleAccount.this);
            if (account != null){
                // Only the account's ID token is used; the access-token argument is null.
                AuthCredential authCredential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                mAuth.signInWithCredential(authCredential).addOnCompleteListener(task -> {
                    if (task.isSuccessful()){
                        if (task.getResult() != null){
                            FirebaseUser firebaseUser = mAuth.getCurrentUser();
                            if (firebaseUser != null){
                                // The document id equals the auth uid, matching how the email
                                // sign-up screen keys its user documents.
                                String userId = firebaseUser.getUid();
                                DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);
                                /** Get information from user as a pair */
                                userInformation.put("gender", gender); /** Gender */
                                userInformation.put("name", name); /** User name */
                                userInformation.put("age", age); /** Age */
                                userInformation.put("ageDateFormat", ageDateFormat); /** Age */
                                userInformation.put("biography", biography); /** Biography */
                                // A new user starts with an empty knock status instead of a
                                // missing field.
                                userInformation.put("knockStatus", ""); /** Empty knock status */
                                // Email comes from the Google account, since this flow receives no
                                // email extra.
                                userInformation.put("email", account.getEmail()); /** User email address */
                                userInformation.put("image", imageUrl); /** Image is not selected */
                                userInformation.put("token", token); /** Token identifier */
                                userInformation.put("id", FirebaseAuth.getInstance().getUid());
                                // An empty or absent map leaves the "interest" field out of the
                                // document entirely rather than storing an empty map.
                                if (interest != null && interest.size() != 0) userInformation.put("interest", interest); /** interest is optional */
                                /** Upload HashMap to Firestore Document */
                                documentReference.set(userInformation).addOnCompleteListener(task1 -> {
                                    if (task1.isSuccessful()){
                                        progressBar.setVisibility(View.GONE);
                                        textViewAllSet.setVisibility(View.INVISIBLE);
                                        // numberOfActiveUsers is still null if the count query has
                                        // not completed or failed; the count is then not shown.
                                        if (numberOfActiveUsers != null) {
                                            textViewActiveUsers.setText(getString(R.string.register_with_google_active_users, numberOfActiveUsers));
                                            textViewActiveUsers.setVisibility(View.VISIBLE);
                                            YoYo.with(Techniques.ZoomIn).duration(700).playOn(findViewById(R.id.activity_register_with_google_text_view_active_users));
                                        }
                                        // Runs whether or not the count was shown, so the main
                                        // screen always opens after the delay once the write
                                        // succeeds.
                                        mHandler.postDelayed(() -> {
                                            textViewActiveUsers.setVisibility(View.INVISIBLE);
                                            startActivityMain();
                                        }, SEARCH_DELAY);
                                    } else {
                                        buttonJoin.setEnabled(true);
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(this, "Failed to register. Please try again!",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // A failed credential sign-in is recorded and the button re-enabled so the
                        // user can retry.
                        buttonJoin.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        // The task's exception is passed to the crash reporter before the toast is
                        // shown.
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                        Toast.makeText(this, "Failed to register. Please try again!",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left during the delay does not go on to open MainActivity.
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Start main map activity */
    private void startActivityMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the whole registration stack, so back from the
        // main screen leaves the app instead of returning here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
     }

    /** Get intent extras from register user information activity */
    private void getIntentExtras() {
        Intent intent = getIntent();
        // With no extras, every profile field stays null and the nulls are written into the
        // document.
        if (intent.getExtras() != null) {
            gender = intent.getExtras().getString("gender");
            name = intent.getExtras().getString("name");
            age = intent.getExtras().getString("age");
            ageDateFormat = intent.getExtras().getString("ageDateFormat");
            biography = intent.getExtras().getString("biography");
            // The extra must be a HashMap; a Serializable of another type throws
            // ClassCastException here, while an absent extra gives null.
            interest = (HashMap<String, Object>) intent.getSerializableExtra("interest");
        }
    }

    /**
     * Register new token during registration to save data
     */
    private void registerNewToken() {
        try {
            // The token arrives later; if the write runs first, the document stores a null token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    token = task.getResult();
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while starting the request reach here; a failed task is
            // ignored by the listener above.
            FirebaseCrashlytics.getInstance().recordException(ex);
            FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to register"
                    + "token at registration time");
        }
    }

    /** Go back to the previous activity */
    private void onBackedPressed(){
        // Enabled at once, so it replaces the default back handling and always finishes with a
        // slide-out animation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                VersionChecker versionChecker = new VersionChecker();
                if (versionChecker.isBuildSdk34()){
                    finish();
                    overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        });
    }
}
