/*
 * Finishes email-and-password sign-up using profile fields passed in as intent extras. When the
 * verify button is pressed it creates the auth account and writes a user document keyed by the new
 * uid into the users collection. It then sends a verification email and opens the confirmation
 * screen in a cleared task. The messaging token is requested in onCreate and stored in a field
 * that the later document write reads, so the data moves between the callbacks only through
 * fields. The back arrow and system back both finish the screen with a slide-out animation.
 */
package com.game.ui.login.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.account.settings.privacy.ApplicationPrivacy;
import com.game.ui.account.settings.termsAndConditions.ApplicationTermsOfService;
import com.game.ui.helper.VersionChecker;
import com.game.ui.network.NetworkConnectionStatus;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no saved state: every value it uses comes from the launching intent, from auth and
 * messaging callbacks, or from the layout.
 */
public class RegisterUserVerify extends AppCompatActivity {

    /** Variables for user information */
    private TextView textViewPrivacy, textViewTermsAndConditions;
    /**
     * Each profile field stays null when its extra is missing, and the null is written into the
     * document as it is; token stays null until the messaging request succeeds.
     */
    private String userId, token, gender, name, age, biography, email, password, ageDateFormat;
    private HashMap<String, Object> interest;
    private FirebaseFirestore mFirestore;
    private FirebaseAuth mAuth;
    private ProgressBar progressBar;
    private Button buttonRegisterVerify;
    private ImageView imageViewArrowBack;
    private final String imageUrl = "https://firebasestorage.googleapis.com/v0/b/example-bucket/o/default-profile-avatar%2Favatar.png?alt=media&token=YOUR_STORAGE_TOKEN";
    /**
     * One map serves every attempt, so a retry overwrites the same keys, and an "interest" entry
     * from an earlier attempt remains in it.
     */
    private final Map<String, Object> userInformation = new HashMap<>();
    VersionChecker versionChecker = new VersionChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_verify);

        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();

        TextView textViewRegistrationDoneExplanation = findViewById(R.id.registration_done_explanation);
        textViewPrivacy = findViewById(R.id.registration_verify_text_view_privacy_policy);
        textViewTermsAndConditions = findViewById(R.id.registration_verify_text_view_terms_and_conditions);
        buttonRegisterVerify = findViewById(R.id.registration_done_button_verify);
        imageViewArrowBack = findViewById(R.id.registration_verify_arrow_back);
        progressBar = findViewById(R.id.registration_done_progressbar);

        // Runs before any listener is attached, so the fields are filled before the click handler
        // can read them.
        getIntentExtras();

        /** Display the explanation text about verifying the email address */
        textViewRegistrationDoneExplanation.setText(getString(R.string.registration_done_verify_explanation_two));

        /** Component methods */
        registerNewToken();
        // Only attaches the click listener; no account is created until the button is pressed.
        registrationComplete();
        arrowBackListener();
        privacyPolicyListener();
        termsAndConditionsListener();
        onBackedPressed();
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
     * All user information to the firestore database
     */
    private void registrationComplete() {
        // Hiding the button stops a second tap from starting another account creation while the
        // first request is still pending.
        buttonRegisterVerify.setOnClickListener(v -> {
            /** Place user information from register user information activity into a HashMap */
            buttonRegisterVerify.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Completes asynchronously; on success the new account is the signed-in user, which
            // the uid lookups below depend on.
            mAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // The document id equals the auth uid, so anything that looks up a user by uid
                    // finds this document.
                    userId = FirebaseAuth.getInstance().getUid();
                    DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);

                    userInformation.put("gender", gender);
                    userInformation.put("name", name);
                    userInformation.put("age", age);
                    userInformation.put("ageDateFormat", ageDateFormat);
                    userInformation.put("biography", biography);
                    // A new user starts with an empty knock status instead of a missing field.
                    userInformation.put("knockStatus", "");
                    userInformation.put("email", email);
                    userInformation.put("image", imageUrl);
                    userInformation.put("token", token);
                    userInformation.put("id", FirebaseAuth.getInstance().getUid());
                    // An empty or absent map leaves the "interest" field out of the document
                    // entirely rather than storing an empty map.
                    if (interest != null && interest.size() != 0) userInformation.put("interest", interest); /** interest is optional */
                    /** Upload HashMap to Firestore Document */
                    documentReference.set(userInformation).addOnCompleteListener(task1 -> {
                        // The verification email is sent only after the document is saved, so a
                        // mailed user always has a profile document.
                        if (task1.isSuccessful()){
                            sendEmailVerification();
                        } else {
                            // The account without its document is removed, so that a retry can
                            // create it again.
                            FirebaseAuth.getInstance().getCurrentUser().delete();
                            buttonRegisterVerify.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(this, "Failed to register your information. Please try again!", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Restores the button so the user can change input elsewhere and try again.
                    buttonRegisterVerify.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // The reason, e.g. an email already in use, as the sign-in service gives it.
                    Toast.makeText(this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /** Start my user register confirmation activity */
    private void startRegisterConfirmActivity() {
        Intent registerConfirmIntent = new Intent(RegisterUserVerify.this, RegisterUserConfirm.class);
        // NEW_TASK together with CLEAR_TASK removes this screen and the earlier registration
        // screens, so back from the confirmation screen does not return to the form.
        registerConfirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(registerConfirmIntent);

        // Animation method
        if (versionChecker.isBuildSdk34()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Send an email verification to the user after successfully register them to the application
     */
    private void sendEmailVerification() {
        // If no user is signed in, nothing is sent and no screen change happens.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            firebaseUser.sendEmailVerification().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    /** Progress bar invisible */
                    progressBar.setVisibility(View.GONE);
                    /** Start user register process */
                    startRegisterConfirmActivity();
                } else {
                    // The progress bar is left visible and the button hidden in this case.
                    Toast.makeText(getApplicationContext(), "Failed to send verification email.", Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    /**
     * Get intents extra from request register user information
     */
    private void getIntentExtras() {
        Intent intent = getIntent();
        // With no extras at all, every profile field stays null.
        if (intent.getExtras() != null) {
            gender = intent.getExtras().getString("gender");
            name = intent.getExtras().getString("name");
            age = intent.getExtras().getString("age");
            ageDateFormat = intent.getExtras().getString("ageDateFormat");
            biography = intent.getExtras().getString("biography");
            email = intent.getExtras().getString("email");
            password = intent.getExtras().getString("password");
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
            // The token arrives later; if the verify button is pressed before it does, the
            // document stores a null token.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    token = task.getResult();
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while starting the request reach here; a failed task is
            // simply ignored by the listener above.
            FirebaseCrashlytics.getInstance().recordException(ex);
            FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to register"
                    + "token at registration time");
        }
    }

    /**
     * Display network connection snackbar message if there is no internet connection available
     */
    private void checkNetworkConnectionStatus() {
        NetworkConnectionStatus networkConnectionStatus = new NetworkConnectionStatus(RegisterUserVerify.this);
        // Shows a short snackbar but does not block the verify button.
        if (!networkConnectionStatus.isInternetConnectionAvailable()) {
            Snackbar.make(findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs each time the screen comes back to the front, so the check repeats after
        // visiting the privacy or terms screens.
        checkNetworkConnectionStatus();
    }

    /** Go back to the previous activity */
    private void onBackedPressed(){
        // Passing true enables the callback at once, so it replaces the default back handling for
        // this activity's lifetime.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (versionChecker.isBuildSdk34()) {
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
