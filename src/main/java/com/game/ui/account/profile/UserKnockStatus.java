/*
 * Lets the signed-in user view and edit a short status text, save it to their Firestore user
 * document, and see an interstitial ad after saving when one is loaded. onCreate wires the views,
 * starts ad consent and loading, fetches the stored profile, and attaches the back and save
 * handlers. The fetched status is kept in userKnockStatus. The text watcher compares the trimmed
 * input against it to swap a pencil icon for a done icon, and the save handler overwrites it with
 * each saved value. The profile object cached in the UserClient application is filled by the fetch
 * and updated by each save.
 */
package com.game.ui.account.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.ads.GoogleMobileAdsConsentManager;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.game.ui.map.MainActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.concurrent.atomic.AtomicBoolean;

public class UserKnockStatus extends AppCompatActivity {
    private EditText editTextKnockStatus;
    /**
     * Last status read from or saved to Firestore; it is null until the profile fetch completes,
     * and while it is null the text watcher treats any input as changed because equals(null) is
     * false.
     */
    private String userKnockStatus;
    private FirebaseFirestore mFirestore;
    private ImageView imageViewArrowBack,imageViewPencilKnockStatus,imageViewKnockStatusDone;

    private InterstitialAd interstitialAd;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Flipped once by initializeMobileAdsSdk so the initialize-then-load sequence runs at most
     * once per activity instance, even though both the consent callback and the direct check in
     * initializeInterstitialAds can reach it.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_knock_status);
        mFirestore = FirebaseFirestore.getInstance();

        imageViewArrowBack = findViewById(R.id.activity_knock_status_image_view_arrow_back);
        imageViewPencilKnockStatus = findViewById(R.id.activity_knock_status_image_view_pencil_knock);
        imageViewKnockStatusDone = findViewById(R.id.activity_knock_status_image_view_knock_done);
        editTextKnockStatus = findViewById(R.id.activity_knock_status_edit_text);
        // The watcher is attached before setUserInformation runs, so the later setText from the
        // fetch also passes through it.
        editTextKnockStatus.addTextChangedListener(textWatcher);
        editTextKnockStatus.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard gets plain text with sentence capitalization and the Done action set above;
        // setRawInputType gives the type to the IME without replacing the view's key listener.
        editTextKnockStatus.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Ad setup and the profile fetch both start here and complete asynchronously,
        // independently of each other.
        initializeInterstitialAds();
        setUserInformation();
        arrowBackListener();
        editKnockStatusListener();
    }

    private void initializeInterstitialAds() {
        MobileAds.initialize(
                this, initializationStatus -> {
                });
        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // gatherConsent reports back later through this callback; whether or not consent failed,
        // an ad load is attempted if canRequestAds allows it.
        googleMobileAdsConsentManager.gatherConsent(
                this,
                consentError -> {
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        FirebaseCrashlytics.getInstance().log(String.format("%s: %s",
                                consentError.getErrorCode(), consentError.getMessage()));
                    }
                    // Attempt to initialize the Mobile Ads SDK.
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        initializeMobileAdsSdk();
                    }
                });
        // Attempt to load ads using consent obtained in the previous session.
        if (googleMobileAdsConsentManager.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller sees false and goes on to
        // initialize and load.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK and load an ad once it is ready.
        MobileAds.initialize(this, initializationStatus -> loadAd());
    }

    /**
     * Loads one interstitial unless one is already held. Within this class it is called only from
     * the initialize callback, which runs once, so after the ad is shown or fails no replacement
     * is loaded here.
     */
    public void loadAd() {
        if (interstitialAd != null) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.admob_interstitial_ad_unit_id),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // The loaded ad is kept in this field until it is shown; the save handler
                        // checks the field before calling show.
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field on dismissal or show failure means the same
                                // ad is never shown twice; the confirmation toast appears only
                                // after the ad is closed.
                                interstitialAd = null;
                                Toast.makeText(UserKnockStatus.this, "Status updated",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                                FirebaseCrashlytics.getInstance().log(adError.toString());
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // The field stays null, so the save handler simply skips showing an ad.
                        interstitialAd = null;
                    }
                });
    }

    /**
     * Runs only when some view holds focus; the clicked view's window token identifies the window,
     * which is the same one that holds the text field.
     */
    private void hideSoftKeyboard(View view){
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Compares trimmed text with the saved status, so added spaces alone are not a change:
            // with saved "away", input "away  " keeps the pencil, while "away2" shows the done
            // icon.
            if(!editTextKnockStatus.getText().toString().trim().equals(userKnockStatus)){
                imageViewPencilKnockStatus.setVisibility(View.INVISIBLE);
                imageViewKnockStatusDone.setVisibility(View.VISIBLE);
                // Moves the done icon to the top of its parent's drawing order.
                imageViewKnockStatusDone.bringToFront();
            }else{
                imageViewPencilKnockStatus.setVisibility(View.VISIBLE);
                imageViewKnockStatusDone.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void editKnockStatusListener(){
        imageViewKnockStatusDone.setOnClickListener(view -> {
            hideSoftKeyboard(view);

            // The saved value becomes the watcher's new baseline, so editing back to the same text
            // afterwards shows the pencil again.
            userKnockStatus = editTextKnockStatus.getText().toString().trim();
            if(userKnockStatus.isEmpty()){
                userKnockStatus = "";
            }
            // The application object must be a UserClient or this cast throws. If getUserInformation
            // returns null, nothing is written.
            UserInformation userInformation = ((UserClient)getApplicationContext()).getUserInformation();
            if(userInformation!=null){
                String userID = userInformation.getId();//get user ID
                // The cached profile is updated first, then only the knockStatus field is written;
                // the write's outcome is not observed, so no error is shown if it fails.
                userInformation.setKnockStatus(userKnockStatus);
                FirebaseFirestore.getInstance().collection(getString(R.string.firestore_collection_users))
                        .document(userID).update("knockStatus",userKnockStatus);
                // With no loaded ad the save ends without a message, since the confirmation toast
                // is tied to ad dismissal.
                if(interstitialAd!=null){
                    interstitialAd.show(UserKnockStatus.this);
                }
            }else{//user information is null
                Toast.makeText(UserKnockStatus.this,"Failed to update status",Toast.LENGTH_SHORT).show();
            }
            // GONE rather than INVISIBLE here; the watcher sets it back to VISIBLE on the next
            // edit that differs from the saved value.
            imageViewKnockStatusDone.setVisibility(View.GONE);
            imageViewPencilKnockStatus.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Fetches the signed-in user's document once; with no signed-in user nothing is loaded and
     * userKnockStatus stays null.
     */
    private void setUserInformation(){
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser!=null){
            String uId = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_users)).document(uId).get()
                    .addOnCompleteListener(task -> {
                        if(task.isSuccessful() && task.getResult()!=null){
                            UserInformation userInformation = task.getResult().toObject(UserInformation.class);
                            if(userInformation!=null){
                                try{
                                    ((UserClient)getApplicationContext()).setUser(userInformation);
                                    // The baseline is set before setText, so the watcher fired by
                                    // setText sees equal values and keeps the pencil shown.
                                    userKnockStatus = userInformation.getKnockStatus();
                                    // A null status makes isEmpty throw, and a wrong application
                                    // type makes the cast throw; the catch records either one and
                                    // leaves the field unfilled.
                                    if(!userInformation.getKnockStatus().isEmpty()){
                                        editTextKnockStatus.setText(userInformation.getKnockStatus());
                                    }
                                }catch (Exception e){
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    FirebaseCrashlytics.getInstance().log("FATAL ERROR: Failed to set user information." +
                                            "User cannot proceed with adding status");
                                }

                            }
                        }
                    }).addOnFailureListener(e -> {
                        Toast.makeText(UserKnockStatus.this,"Failed to retrieve data",Toast.LENGTH_SHORT).show();
                    });
        }
    }

    private void arrowBackListener(){
        imageViewArrowBack.setOnClickListener(view -> {
            startMainActivity();
        });
    }

    private void startMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, every activity above it is closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; MainActivity is then started explicitly instead of relying
        // on whatever sits below it in the back stack.
        super.onBackPressed();
        startMainActivity();
    }
}
