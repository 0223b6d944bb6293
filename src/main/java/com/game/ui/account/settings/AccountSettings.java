/*
 * Shows account settings: four switches whose states persist in SharedPreferences, plus links to
 * the password change, account deletion, privacy and feedback screens. Each switch listener acts
 * only on user presses, and onResume reloads every switch from its stored value, so restoring
 * state never triggers the listeners' side effects. Turning the location switch on also deletes
 * the user's entry from the shared locations collection and stops LocationService. Checking the
 * notification switch deletes the messaging token, and unchecking it stores a fresh token in the
 * user's Firestore document. A one-time hint dialog appears on the first visit, and a token key is
 * removed from the default preferences whenever the activity stops.
 */
package com.game.ui.account.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import com.game.ui.R;
import com.game.ui.account.AccountDelete;
import com.game.ui.account.AccountProfile;
import com.game.ui.account.credential.AccountPasswordChange;
import com.game.ui.account.settings.feedback.ApplicationFeedback;
import com.game.ui.account.settings.privacy.ApplicationPrivacy;
import com.game.ui.login.model.UserLocation;
import com.game.ui.services.LocationService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

public class AccountSettings extends AppCompatActivity {

    private ImageView imageViewArrowBack;
    private TextView textViewChangePassword,textViewDeleteAccount,textViewApplicationPrivacy,
            textViewFeedback;

    private SwitchCompat switchLocationPreference,switchMapDarkMode,switchShowActiveUsers,
            switchNotifications;

    /**
     * Mirrors of the stored switch states; the listeners and checkSettingsPreferencesStatus write
     * them, and they are read only there to set the switches.
     */
    private boolean isLocationPreferenceEnabled,isDarkModeOn,isActiveUsersPreferenceEnabled,
            isNotificationEnabled;
    private FirebaseFirestore mFirestore;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        imageViewArrowBack = findViewById(R.id.activity_settings_image_view_arrow_back);
        switchLocationPreference = findViewById(R.id.activity_account_settings_switch_location);
        switchMapDarkMode = findViewById(R.id.activity_account_settings_switch_dark_mode);
        switchShowActiveUsers = findViewById(R.id.activity_account_settings_switch_active_users);
        switchNotifications = findViewById(R.id.activity_account_settings_switch_notifications);
        textViewChangePassword = findViewById(R.id.activity_settings_text_view_change_password);
        textViewDeleteAccount = findViewById(R.id.activity_settings_text_view_delete_account);
        textViewApplicationPrivacy = findViewById(R.id.activity_settings_text_view_privacy);
        textViewFeedback = findViewById(R.id.activity_settings_text_view_feedback);

        mFirestore = FirebaseFirestore.getInstance();

        backArrowListener();
        locationPreferenceSwitchListener();
        mapDarkModeSwitchListener();
        showNumberOfUsersSwitchListener();
        changePassword();
        deleteAccount();
        applicationPrivacy();
        feedback();
        turnOffNotifications();
        // Runs after the listeners are attached; the switches receive their stored states later,
        // in onResume.
        zoomInFirstTimeLaunch();
    }

    /**
     * The same string resource names both the preferences file and the key, as with every
     * preference in this class. The flag is written before show, so the hint appears at most once
     * while that flag stays stored.
     */
    private void zoomInFirstTimeLaunch(){
        boolean isHintShown = getSharedPreferences(getString(R.string.shared_preferences_first_time_launch_location)
                ,MODE_PRIVATE).getBoolean(getString(R.string.shared_preferences_first_time_launch_location)
                ,false);
        // isFinishing prevents showing a dialog for an activity that is already closing.
        if(!isHintShown && !isFinishing()){//activity is running
            AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettings.this,R.style.AlertDialogRoundedCorner);
            builder.setMessage("You can remove your location on the map in Settings");
            builder.setCancelable(true);

            getSharedPreferences(getString(R.string.shared_preferences_first_time_launch_location)
                    ,MODE_PRIVATE).edit().putBoolean(getString(R.string.shared_preferences_first_time_launch_location)
                    ,true).apply();

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void turnOffNotifications(){
        // A checked switch means notifications are turned off: checking deletes the token, and
        // unchecking fetches one and stores it in the user's document.
        switchNotifications.setOnCheckedChangeListener((compoundButton, b) -> {
            // isPressed filters out changes made by setChecked in checkSettingsPreferencesStatus,
            // so restoring state on resume neither deletes nor re-registers tokens.
            if(compoundButton.isPressed()) {
                if (b) {
                    //delete FCM token
                    isNotificationEnabled = true;
                    // The preference is saved right away, without waiting for the token deletion
                    // to finish.
                    FirebaseMessaging.getInstance().deleteToken();
                    //store shared preferences
                    storePreferences();
                } else {
                    isNotificationEnabled = false;
                    //create new FCM token
                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // With no signed-in user nothing is stored, so the switch shows unchecked
                    // until the next onResume restores the stored value.
                    if (firebaseUser != null) {
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                // Only a successful Firestore update saves the unchecked state; if
                                // fetching or storing the token fails, the stored value stays as
                                // it was and the switch reverts on the next resume.
                                if (token != null) {
                                    String userId = firebaseUser.getUid();
                                    //store token to firestore
                                    mFirestore
                                            .collection(getString(R.string.firestore_collection_users))
                                            .document(userId)
                                            .update("token", token)
                                            .addOnSuccessListener(v -> {
                                                //store shared preferences
                                                storePreferences();
                                            })
                                            .addOnFailureListener(e -> {
                                                Toast.makeText(AccountSettings.this,"Failed to store token",Toast.LENGTH_SHORT).show();
                                            });
                                }
                            }
                        }).addOnFailureListener(e -> {
                            Toast.makeText(AccountSettings.this,"Token generation failed",Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }

        });
    }

    /**
     * Saves the switch's state at the moment of the call, not the listener's argument; on the
     * unchecked path that is after the Firestore round trip, so a toggle made in between is what
     * gets saved.
     */
    private void storePreferences(){
        SharedPreferences.Editor editor = getSharedPreferences(getString(
                R.string.shared_preferences_notifications),MODE_PRIVATE).edit();
        editor.putBoolean(getString(R.string.shared_preferences_notifications),switchNotifications.isChecked());
        editor.apply();
    }

    private void showNumberOfUsersSwitchListener(){
        // Both branches store switchShowActiveUsers.isChecked(), which equals b inside the
        // listener; only the mirror field differs. The default read back when nothing is stored is
        // true, so this switch starts checked.
        switchShowActiveUsers.setOnCheckedChangeListener((compoundButton, b) -> {
            if(compoundButton.isPressed()){
                if(!b){
                    isActiveUsersPreferenceEnabled = false;
                    SharedPreferences.Editor editor = getSharedPreferences(getString(
                            R.string.shared_preferences_active_users), MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.shared_preferences_active_users),switchShowActiveUsers.isChecked());
                    editor.apply();
                }else{
                    isActiveUsersPreferenceEnabled = true;
                    SharedPreferences.Editor editor = getSharedPreferences(getString(
                            R.string.shared_preferences_active_users), MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.shared_preferences_active_users),switchShowActiveUsers.isChecked());
                    editor.apply();
                }
            }

        });
    }

    private void mapDarkModeSwitchListener(){
        // Same pattern as the active users switch: only the preference is written, and its default
        // when absent is false.
        switchMapDarkMode.setOnCheckedChangeListener((compoundButton, b) -> {
            if(compoundButton.isPressed()) {
                if (b) {
                    isDarkModeOn = true;
                    SharedPreferences.Editor editor = getSharedPreferences(getString(
                            R.string.shared_preferences_map_dark_mode),MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.shared_preferences_map_dark_mode),switchMapDarkMode.isChecked());
                    editor.apply();
                } else {
                    isDarkModeOn = false;
                    SharedPreferences.Editor editor = getSharedPreferences(getString(
                            R.string.shared_preferences_map_dark_mode),MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.shared_preferences_map_dark_mode),switchMapDarkMode.isChecked());
                    editor.apply();

                }
            }

        });
    }

    private void locationPreferenceSwitchListener(){
        // Checking hides the user from the map, as the dialog it shows explains; unchecking only
        // stores false and does not restart LocationService or re-add the location here.
        switchLocationPreference.setOnCheckedChangeListener((compoundButton, b) -> {
            if(compoundButton.isPressed()){
                if(b){
                    //remove user from userLocations collection
                    isLocationPreferenceEnabled = true;
                    // The deletion runs asynchronously and is not awaited; the service stop and
                    // the preference write happen at once.
                    deleteUserFromUsersLocations();
                    stopService(new Intent(this, LocationService.class));
                    SharedPreferences.Editor editor = getSharedPreferences(getString(
                            R.string.shared_preferences_location),MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.shared_preferences_location),switchLocationPreference.isChecked());
                    editor.apply();
                    alertDialogInformUser();
                }else{
                    isLocationPreferenceEnabled = false;
                    SharedPreferences.Editor editor = getSharedPreferences(getString(
                            R.string.shared_preferences_location),MODE_PRIVATE).edit();
                    editor.putBoolean(getString(R.string.shared_preferences_location),switchLocationPreference.isChecked());
                    editor.apply();
                }
            }

        });
    }

    /**
     * Skipped when the activity is finishing, since the dialog needs a live window.
     */
    private void alertDialogInformUser(){
        if(!isFinishing()){//activity is running
            AlertDialog.Builder builder = new AlertDialog.Builder(AccountSettings.this,R.style.AlertDialogRoundedCorner);
            builder.setTitle("Location removed");
            builder.setMessage("Your location and photo are removed on the map and nobody can find you.\n\n" +
                    "If you want to connect with other people, remember to turn this setting off.");
            builder.setCancelable(true);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void backArrowListener(){
        imageViewArrowBack.setOnClickListener(view -> startAccountProfileActivity());
    }

    /**
     * finish removes this screen, so returning from the profile does not land back here; the left
     * slide mirrors the right slide used when opening child screens.
     */
    private void startAccountProfileActivity(){
        Intent intent = new Intent(AccountSettings.this, AccountProfile.class);
        startActivity(intent);
        finish();//this kills current activity
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    private void changePassword(){
        textViewChangePassword.setOnClickListener(view -> startActivityChangePassword());
    }

    private void deleteAccount(){
        textViewDeleteAccount.setOnClickListener(view -> startActivityDeleteAccount());
    }

    private void applicationPrivacy(){
        textViewApplicationPrivacy.setOnClickListener(view -> startActivityApplicationPrivacy());
    }

    private void feedback(){
        textViewFeedback.setOnClickListener(view -> startActivityFeedback());
    }

    /**
     * Child screens open on top without finishing this one, so pressing back returns here and
     * onResume re-reads the switches.
     */
    private void startActivityChangePassword(){
        Intent intent = new Intent(AccountSettings.this, AccountPasswordChange.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startActivityDeleteAccount(){
        Intent intent = new Intent(AccountSettings.this, AccountDelete.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startActivityApplicationPrivacy(){
        Intent intent = new Intent(AccountSettings.this, ApplicationPrivacy.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startActivityFeedback(){
        Intent intent = new Intent(AccountSettings.this, ApplicationFeedback.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * super finishes the activity; the override then applies the same reverse animation as the
     * arrow button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /**
     * Each setting lives in its own preferences file keyed by the same resource string. The
     * defaults when nothing is stored are: location false, dark mode false, active users true,
     * notifications false.
     */
    private void checkSettingsPreferencesStatus(){
        isLocationPreferenceEnabled = getSharedPreferences(getString(R.string.shared_preferences_location)
                ,MODE_PRIVATE).getBoolean(getString(R.string.shared_preferences_location)
                ,false);
        isDarkModeOn = getSharedPreferences(getString(R.string.shared_preferences_map_dark_mode)
                ,MODE_PRIVATE).getBoolean(getString(R.string.shared_preferences_map_dark_mode)
                ,false);
        isActiveUsersPreferenceEnabled = getSharedPreferences(getString(R.string.shared_preferences_active_users)
                ,MODE_PRIVATE).getBoolean(getString(R.string.shared_preferences_active_users)
                ,true);
        isNotificationEnabled = getSharedPreferences(getString(R.string.shared_preferences_notifications)
                ,MODE_PRIVATE).getBoolean(getString(R.string.shared_preferences_notifications)
                ,false);
        switchLocationPreference.setChecked(isLocationPreferenceEnabled);
        switchMapDarkMode.setChecked(isDarkModeOn);
        switchShowActiveUsers.setChecked(isActiveUsersPreferenceEnabled);
        // These setChecked calls fire the listeners, but the isPressed checks make them return
        // without side effects.
        switchNotifications.setChecked(isNotificationEnabled);
    }

    /**
     * Reads every document of the nested locations subcollection and deletes the first one whose
     * embedded user ID matches the signed-in user; with no signed-in user nothing happens.
     */
    private void deleteUserFromUsersLocations(){
        //get userID
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser!=null){
            String userID = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_users_locations))
                    .document(getString(R.string.firestore_sub_collection_users_locations))
                    .collection(getString(R.string.firestore_sub_collection_second_users_locations))
                    .get().addOnCompleteListener(task -> {
                        if(task.isSuccessful()){
                            QuerySnapshot querySnapshot = task.getResult();
                            for(QueryDocumentSnapshot snapshot : querySnapshot){
                                if(snapshot!=null) {
                                    if (task.isSuccessful() && task.getResult()!=null && task.getResult().size() > 0) {
                                        UserLocation userLocation = snapshot.toObject(UserLocation.class);
                                        // Entries without a timestamp are skipped, so a matching
                                        // entry whose timestamp is null is not deleted.
                                        if (userLocation.getTimestamp() != null) {
                                            //compare the stored user ID with the current user ID
                                            String userIDFromDatabase = userLocation.getUserInformation().getId();
                                            if (userIDFromDatabase.equals(userID)) {
                                                //delete user location from database
                                                snapshot.getReference().delete();
                                                break;//exit for loop
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Called from onStop, so the key is cleared each time this screen leaves the foreground,
     * including when a child settings screen opens on top.
     */
    private void removeSharedPreferencesTokenKey(){
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove(getString(R.string.preferences_token_key)).apply();
    }

    @Override
    protected void onResume() {
        // Restoring on resume, not only in onCreate, picks up values changed while this screen was
        // in the background.
        super.onResume();
        checkSettingsPreferencesStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        removeSharedPreferencesTokenKey();
    }
}
