/*
 * Shows the signed-in user's profile from the copy cached on the application object. It loads from
 * Firestore only when nothing is cached, and it refreshes on every resume so changes made in the
 * editor screens appear on return. Tapping the photo opens the system content picker. The chosen
 * image is uploaded to Firebase Storage, its download URL is written to the users document and the
 * cached profile, and the photo is redrawn. The age and gender rows pass the current value to
 * their editors, the other rows open their screens with no extras, and the bottom navigation and
 * back leave by finishing this screen and starting the target.
 */
package com.game.ui.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.game.ui.R;
import com.game.ui.account.profile.ModifyUserBirthday;
import com.game.ui.account.profile.ModifyUserGender;
import com.game.ui.account.profile.SocialMediaProfiles;
import com.game.ui.account.profile.UserHeight;
import com.game.ui.account.profile.UserInterests;
import com.game.ui.account.profile.UserKnockStatus;
import com.game.ui.account.settings.AccountSettings;
import com.game.ui.friends.FriendsActivity;
import com.game.ui.international.DiscoverInternationalPeople;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.game.ui.map.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.UUID;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The user's own profile: photo, name, age and gender, the entries to every profile editor and to
 * the settings, and the bottom navigation shared with the map and friends screens.
 */
public class AccountProfile extends AppCompatActivity {

    private CircleImageView imageViewProfile;
    private TextView textViewName, textViewAge, textViewGender;
    private BottomNavigationView bottomNavigationView;

    private FirebaseFirestore mFirestore;
    /**
     * The profile on screen, read from UserClient or from the Firestore fetch; it is null until
     * one of them succeeds.
     */
    private UserInformation userInformation;
    /** The age ModifyUserBirthday sends back with isAgeUpdated; shown instead of the stored one. */
    private String updatedAge;

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires. GetContent delivers a null uri when the picker is cancelled,
     * and then nothing is uploaded.
     */
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) uploadProfilePicture(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_profile);

        Toolbar toolbar = findViewById(R.id.activity_account_profile_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mFirestore = FirebaseFirestore.getInstance();

        imageViewProfile = findViewById(R.id.activity_account_profile_image_view);
        textViewName = findViewById(R.id.activity_account_profile_text_view_name);
        textViewAge = findViewById(R.id.activity_account_profile_text_view_age);
        textViewGender = findViewById(R.id.activity_account_profile_text_view_gender);
        ImageView imageViewArrowBack = findViewById(R.id.activity_account_profile_image_view_arrow_back);
        bottomNavigationView = findViewById(R.id.activity_account_profile_bottom_navigation);
        // Set before the listener is attached, so marking this tab starts nothing.
        bottomNavigationView.setSelectedItemId(R.id.profile);

        getIntentExtras();
        setBottomNavigationView();
        imageViewArrowBack.setOnClickListener(v -> startMainActivity());
        imageViewProfile.setOnClickListener(v -> pickImage.launch("image/*"));
        findViewById(R.id.activity_account_profile_text_view_change_photo)
                .setOnClickListener(v -> pickImage.launch("image/*"));

        findViewById(R.id.activity_account_profile_layout_age).setOnClickListener(v -> {
            Intent intent = new Intent(this, ModifyUserBirthday.class);
            // The current value goes to the editor, and it is null when no profile has loaded yet.
            intent.putExtra("age", userInformation != null ? userInformation.getAge() : null);
            startEditor(intent);
        });
        findViewById(R.id.activity_account_profile_layout_gender).setOnClickListener(v -> {
            Intent intent = new Intent(this, ModifyUserGender.class);
            intent.putExtra("gender", userInformation != null ? userInformation.getGender() : null);
            startEditor(intent);
        });
        openOnClick(R.id.activity_account_profile_text_view_height, UserHeight.class);
        openOnClick(R.id.activity_account_profile_text_view_interests, UserInterests.class);
        openOnClick(R.id.activity_account_profile_text_view_knock_status, UserKnockStatus.class);
        openOnClick(R.id.activity_account_profile_text_view_social_media, SocialMediaProfiles.class);
        openOnClick(R.id.activity_account_profile_text_view_settings, AccountSettings.class);
    }

    private void getIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // updatedAge is set only when the intent carries isAgeUpdated true; any other start leaves
        // it null, so the stored age is shown.
        if (extras != null && extras.getBoolean("isAgeUpdated")) {
            updatedAge = extras.getString("age");
        }
    }

    /** Editors return by finishing or by restarting this screen, so it stays in the back stack. */
    private void openOnClick(int viewId, Class<?> screen) {
        findViewById(viewId).setOnClickListener(v -> startEditor(new Intent(this, screen)));
    }

    private void startEditor(Intent intent) {
        startActivity(intent);
        // Every editor opens with the same right-to-left slide.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Editors change UserClient's user in place, so each return shows their changes.
        setUserInformation();
    }

    private void setUserInformation() {
        // The cache is read again on every call, so an editor that replaced or edited the cached
        // user is reflected here.
        userInformation = ((UserClient) getApplicationContext()).getUserInformation();
        if (userInformation != null) {
            showUserInformation();
            return;
        }
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user nothing is fetched, and the fields keep their layout text.
        if (firebaseUser == null) return;
        mFirestore.collection(getString(R.string.firestore_collection_users))
                .document(firebaseUser.getUid()).get().addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        UserInformation user = task.getResult().toObject(UserInformation.class);
                        // Caching the fetched profile lets later resumes skip the network.
                        if (user != null) {
                            ((UserClient) getApplicationContext()).setUser(user);
                            userInformation = user;
                            showUserInformation();
                            return;
                        }
                    }
                    // Reached on a failed read, a null result or a document that maps to no user.
                    Toast.makeText(this, "Failed to retrieve data", Toast.LENGTH_SHORT).show();
                });
    }

    private void showUserInformation() {
        // The Firestore callback can run after the activity was destroyed, and Glide refuses to
        // start a load for a destroyed activity, so the views are left alone then.
        if (isDestroyed()) return;
        Glide.with(this).load(userInformation.getImage()).into(imageViewProfile);
        textViewName.setText(userInformation.getName());
        // Example: an intent with isAgeUpdated true and age "25" started this screen while the
        // cached profile still holds "24"; "25" is shown.
        textViewAge.setText(updatedAge != null ? updatedAge : userInformation.getAge());
        textViewGender.setText(userInformation.getGender());
    }

    /** Uploads the picked image, then stores its download URL as the user's "image". */
    private void uploadProfilePicture(Uri imageUri) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;
        String userId = firebaseUser.getUid();
        // The object path is the storage child string plus the user id, with a random UUID as the
        // file name, so each upload creates a new object instead of overwriting the last one.
        StorageReference picRef = FirebaseStorage.getInstance().getReference()
                .child(getString(R.string.storage_profile_pictures_child) + userId)
                .child(UUID.randomUUID().toString());
        // Three steps run in order: upload, fetch the download URL, update the users document.
        // Each starts only after the previous one succeeded, and a failure in any of them goes to
        // uploadFailed.
        picRef.putFile(imageUri)
                .addOnSuccessListener(taskSnapshot -> picRef.getDownloadUrl().addOnSuccessListener(uri -> {
                    String imageUrl = uri.toString();
                    mFirestore.collection(getString(R.string.firestore_collection_users))
                            .document(userId).update("image", imageUrl)
                            .addOnSuccessListener(v -> {
                                UserInformation user = ((UserClient) getApplicationContext()).getUserInformation();
                                // Updating the cached user keeps the next onResume from redrawing
                                // the old image.
                                if (user != null) user.setImage(imageUrl);
                                // The load is skipped after destruction for the same reason as in
                                // showUserInformation.
                                if (!isDestroyed()) Glide.with(this).load(imageUrl).into(imageViewProfile);
                                Toast.makeText(this, "Profile picture updated", Toast.LENGTH_SHORT).show();
                            })
                            .addOnFailureListener(this::uploadFailed);
                }).addOnFailureListener(this::uploadFailed))
                .addOnFailureListener(this::uploadFailed);
    }

    private void uploadFailed(Exception e) {
        Toast.makeText(this, "Failed to update the profile picture", Toast.LENGTH_SHORT).show();
        // The exception is recorded as a non-fatal report in Crashlytics.
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    private void setBottomNavigationView() {
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.internationalMode) {
                startActivity(new Intent(this, DiscoverInternationalPeople.class));
                finish();
                return true;
            }
            if (itemId == R.id.connections) {
                startActivity(new Intent(this, FriendsActivity.class));
                finish();
                // No transition animation, so switching tabs looks like an in-place change.
                overridePendingTransition(0, 0);
                return true;
            }
            if (itemId == R.id.main) {
                startMainActivity();
                return true;
            }
            // Any other item, including this screen's own, starts nothing and returns false, which
            // leaves the selection unchanged.
            return false;
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes this activity; the map screen is then started, so
        // back always lands on it.
        startMainActivity();
    }

    /** The map screen finishes itself when it opens this one, so returning starts it again. */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        // Zero resource ids turn off the transition animation.
        overridePendingTransition(0, 0);
    }
}
