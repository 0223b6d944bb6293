/*
 * Lets the signed-in user view, add and remove links to their Instagram, Facebook and TikTok
 * profiles, which are kept as fields on their Firestore user document. onCreate binds the views
 * and starts an asynchronous read of that document, which fills the three cached URL fields and
 * sets each button's label to its shared or unshared text. Each button opens a dialog where "Add"
 * checks the link, caches it and writes it with a shared social-media marker field, and "Remove"
 * blanks the cache and deletes the field. The marker is also deleted when neither other link
 * remains. Tapping a network's icon hands its cached link to any app that handles ACTION_VIEW.
 */
package com.game.ui.account.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.game.ui.R;
import com.game.ui.login.register.UserInformation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state lives in the fields below and is touched only from UI callbacks and Firestore
 * listeners, so no locking is used between the load, the dialogs and the icon clicks.
 */
public class SocialMediaProfiles extends AppCompatActivity {

    private FirebaseFirestore mFirestore;
    private Button buttonInstagram;
    private Button buttonFacebook;
    private Button buttonTiktok;
    private ImageView imageViewInstagram;
    private ImageView imageViewFacebook;
    private ImageView imageViewTiktok;
    private ImageView imageViewArrowBack;
    /**
     * Stays null until the load in setUserInformation succeeds and the document exists; every add
     * method does nothing while it is null.
     */
    private UserInformation userInformation;
    /**
     * The three edit texts are replaced with a new instance each time their dialog opens, and the
     * add methods write back into the instance of the dialog that called them.
     */
    private EditText editTextTiktok;
    private EditText editTextFacebook;
    private EditText editTextInstagram;
    /**
     * A null URL means no link was loaded or entered, while "" means it was removed in this
     * session; the icon listeners and the delete checks treat both as no link.
     */
    private String instagramProfileUrl;
    private String facebookProfileUrl;
    private String tiktokProfileUrl;
    /**
     * Set only by setUserInformation, so the delete methods skip their writes if no user was
     * signed in when the activity was created, while the add methods read the uid again
     * themselves.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_media_profiles);
        mFirestore = FirebaseFirestore.getInstance();
        buttonInstagram = findViewById(R.id.activity_social_media_profiles_button_instagram);
        buttonFacebook = findViewById(R.id.activity_social_media_profiles_button_facebook);
        buttonTiktok = findViewById(R.id.activity_social_media_profiles_button_tiktok);
        imageViewInstagram = findViewById(R.id.activity_social_media_profile_image_view_instagram);
        imageViewFacebook = findViewById(R.id.activity_social_media_profile_image_view_facebook);
        imageViewTiktok = findViewById(R.id.activity_social_media_profile_image_view_tiktok);
        imageViewArrowBack = findViewById(R.id.activity_social_media_profile_toolbar_image_view_arrow_back);
        // The load is asynchronous and the listeners are registered straight after it, so a click
        // before it finishes sees null URLs and a null userInformation: icons show the "not
        // shared" toast and Add writes nothing.
        setUserInformation();
        arrowBackListener();
        instagramButtonListener();
        facebookButtonListener();
        tiktokButtonListener();
        instagramImageListener();
        facebookImageListener();
        tiktokImageListener();
    }

    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Each icon listener works the same way, with only the URL field and the toast text differing
     * between networks.
     */
    private void tiktokImageListener() {
        imageViewTiktok.setOnClickListener(view -> {
            // Both null and "" count as no link, so an icon for a link removed earlier in this
            // session shows the toast instead of opening anything.
            if (tiktokProfileUrl != null && !tiktokProfileUrl.isEmpty()) {
                if (!tiktokProfileUrl.startsWith("https://")) {
                    tiktokProfileUrl = "https://" + tiktokProfileUrl;
                }
                Uri uri = Uri.parse(tiktokProfileUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } else {
                Toast.makeText(this, "You have not shared your TikTok", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void facebookImageListener() {
        imageViewFacebook.setOnClickListener(view -> {
            if (facebookProfileUrl != null && !facebookProfileUrl.isEmpty()) {
                if (!facebookProfileUrl.startsWith("https://")) {
                    facebookProfileUrl = "https://" + facebookProfileUrl;
                }
                Uri uri = Uri.parse(facebookProfileUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } else {
                Toast.makeText(this, "You have not shared your Facebook", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void instagramImageListener() {
        imageViewInstagram.setOnClickListener(view -> {

            if (instagramProfileUrl != null && !instagramProfileUrl.isEmpty()) {
                if (!instagramProfileUrl.startsWith("https://")) {
                    instagramProfileUrl = "https://" + instagramProfileUrl;
                }
                Uri uri = Uri.parse(instagramProfileUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } else {
                Toast.makeText(this, "You have not shared your Instagram", Toast.LENGTH_SHORT).show();
            }

        });

    }

    private void tiktokButtonListener() {
        buttonTiktok.setOnClickListener(view -> {
            alertDialogTiktok();
        });
    }

    private void instagramButtonListener() {
        buttonInstagram.setOnClickListener(view -> {
            alertDialogInstagram();
        });
    }

    private void facebookButtonListener() {
        buttonFacebook.setOnClickListener(view -> {
            alertDialogFacebook();
        });
    }

    /**
     * Does nothing when no user is signed in, which leaves every URL null and the buttons with
     * their layout text.
     */
    private void setUserInformation() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            userId = firebaseUser.getUid();
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(userId)
                    .get()
                    .addOnCompleteListener(task -> {
                        // A failed read reaches the failure listener below for the toast, while a
                        // successful read of a missing document gives a null object from toObject
                        // and changes nothing.
                        if (task.isSuccessful() && task.getResult() != null) {
                            userInformation = task.getResult().toObject(UserInformation.class);
                            if (userInformation != null) {
                                // Only non-null document values are copied into the cache, so a
                                // field absent from the document leaves its URL null and its
                                // button on the unshared label.
                                if (userInformation.getInstagramProfile() != null) {
                                    instagramProfileUrl = userInformation.getInstagramProfile();
                                    buttonInstagram.setText(getString(R.string.social_media_profile_instagram_shared));
                                } else {
                                    buttonInstagram.setText(getString(R.string.social_media_profile_instagram));
                                }
                                if (userInformation.getFacebookProfile() != null) {
                                    facebookProfileUrl = userInformation.getFacebookProfile();
                                    buttonFacebook.setText(getString(R.string.social_media_profile_facebook_shared));
                                } else {
                                    buttonFacebook.setText(getString(R.string.social_media_profile_facebook));
                                }
                                if (userInformation.getTiktokProfile() != null) {
                                    tiktokProfileUrl = userInformation.getTiktokProfile();
                                    buttonTiktok.setText(getString(R.string.social_media_profile_tiktok_shared));
                                } else {
                                    buttonTiktok.setText(getString(R.string.social_media_profile_tiktok));
                                }

                            }
                        }
                    })
                    .addOnFailureListener(e -> {
                        Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    });
        }
    }

    /**
     * The link and the marker field are written in one update call, so the document gets both or
     * neither. Requiring userInformation means the document was read as existing, since
     * Firestore's update fails on a missing document.
     */
    private void addUserTiktokProfileUrl() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            String userId = firebaseUser.getUid();
            if (userInformation != null) {
                mFirestore.collection(getString(R.string.firestore_collection_users))
                        .document(userId)
                        .update(getString(R.string.firestore_collection_users_tiktok), tiktokProfileUrl,
                                getString(R.string.firestore_collection_users_social_media), getString(R.string.firestore_collection_users_social_media_status));
                // The write is not awaited, so the edit text, the label and the toast all change
                // at once whether or not the update later succeeds.
                editTextTiktok.setText(tiktokProfileUrl);
                buttonTiktok.setText(getString(R.string.social_media_profile_tiktok_shared));
                Toast.makeText(this, "TikTok profile updated", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Same steps as the TikTok version, applied to the Facebook field and button.
     */
    private void addUserFacebookProfileUrl() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            String userId = firebaseUser.getUid();
            if (userInformation != null) {
                mFirestore.collection(getString(R.string.firestore_collection_users))
                        .document(userId)
                        .update(getString(R.string.firestore_collection_users_facebook), facebookProfileUrl,
                                getString(R.string.firestore_collection_users_social_media), getString(R.string.firestore_collection_users_social_media_status));
                editTextFacebook.setText(facebookProfileUrl);
                buttonFacebook.setText(getString(R.string.social_media_profile_facebook_shared));
                Toast.makeText(this, "Facebook profile updated", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same steps as the TikTok version, applied to the Instagram field and button.
     */
    private void addUserInstagramProfileUrl() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            String userId = firebaseUser.getUid();
            if (userInformation != null) {
                mFirestore.collection(getString(R.string.firestore_collection_users))
                        .document(userId)
                        .update(getString(R.string.firestore_collection_users_instagram), instagramProfileUrl,
                                getString(R.string.firestore_collection_users_social_media), getString(R.string.firestore_collection_users_social_media_status));
                editTextInstagram.setText(instagramProfileUrl);
                buttonInstagram.setText(getString(R.string.social_media_profile_instagram_shared));
                Toast.makeText(this, "Instagram profile updated", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs only after the dialog has set the TikTok cache to "", so only the two other networks
     * decide whether the marker must also go.
     */
    private void deleteUserTiktokProfileUrl() {
        if (userId != null) {
            DocumentReference usersRef = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);
            usersRef.update(getString(R.string.firestore_collection_users_tiktok), FieldValue.delete());
            // The marker is deleted in a second, separate update only when both other links are
            // null or empty. For example, Facebook "" and Instagram null remove it, while a cached
            // Instagram link keeps it.
            if (facebookProfileUrl == null || facebookProfileUrl.isEmpty())
                if (instagramProfileUrl == null || instagramProfileUrl.isEmpty())
                    usersRef.update(getString(R.string.firestore_collection_users_social_media), FieldValue.delete());
            // The button label is reset straight away without waiting for either delete to finish.
            buttonTiktok.setText(getString(R.string.social_media_profile_tiktok));
            Toast.makeText(this, "TikTok profile deleted", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Mirrors the TikTok delete, with Facebook and TikTok deciding whether the marker is removed.
     */
    private void deleteUserInstagramProfileUrl() {
        if (userId != null) {
            DocumentReference usersRef = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);
            usersRef.update(getString(R.string.firestore_collection_users_instagram), FieldValue.delete());
            if (facebookProfileUrl == null || facebookProfileUrl.isEmpty())
                if (tiktokProfileUrl == null || tiktokProfileUrl.isEmpty())
                    usersRef.update(getString(R.string.firestore_collection_users_social_media), FieldValue.delete());
            buttonInstagram.setText(getString(R.string.social_media_profile_instagram));
            Toast.makeText(this, "Instagram profile deleted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors the TikTok delete, with Instagram and TikTok deciding whether the marker is removed.
     */
    private void deleteUserFacebookProfileUrl() {
        if (userId != null) {
            DocumentReference usersRef = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);
            usersRef.update(getString(R.string.firestore_collection_users_facebook), FieldValue.delete());
            if (instagramProfileUrl == null || instagramProfileUrl.isEmpty())
                if (tiktokProfileUrl == null || tiktokProfileUrl.isEmpty())
                    usersRef.update(getString(R.string.firestore_collection_users_social_media), FieldValue.delete());
            buttonFacebook.setText(getString(R.string.social_media_profile_facebook));
            Toast.makeText(this, "Facebook profile deleted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a fresh dialog on every button press, prefilled with the cached link, if any, so the
     * user can edit or remove it.
     */
    private void alertDialogTiktok() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        editTextTiktok = new EditText(this);
        editTextTiktok.setSingleLine();
        InputFilter[] filterArray = new InputFilter[1];
        // Input is capped at 70 characters, so a longer pasted link is cut short and can still
        // pass the prefix check below.
        filterArray[0] = new InputFilter.LengthFilter(70);
        editTextTiktok.setFilters(filterArray);
        if (tiktokProfileUrl != null)
            editTextTiktok.setText(tiktokProfileUrl);
        editTextTiktok.setHint("Paste profile link");
        alertDialog.setTitle("TikTok");
        alertDialog.setView(editTextTiktok);
        LinearLayout lila1 = new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        lila1.addView(editTextTiktok);
        // The builder shows the last view given to it, so this vertical wrapper around the edit
        // text is what appears in the dialog.
        alertDialog.setView(lila1);
        alertDialog.setPositiveButton("Add", (dialog, which) -> {
            // The text is trimmed before checking, so spaces at either end are allowed while any
            // space left inside fails the check.
            String enteredTiktokProfileUrl = editTextTiktok.getText().toString().trim();
            if (isTiktokUrlValid(enteredTiktokProfileUrl)) {
                // The cache is updated before the write because addUserTiktokProfileUrl reads the
                // link from the field, not from a parameter.
                tiktokProfileUrl = enteredTiktokProfileUrl;
                addUserTiktokProfileUrl();
            } else {
                // An invalid entry leaves both the cache and Firestore unchanged, and the dialog
                // closes after the button anyway, so only the toast is visible.
                editTextTiktok.setText("");
                Toast.makeText(this, "Invalid profile", Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.setNegativeButton("Remove", (dialog, which) -> {
            // Remove acts only if the box still holds text and a link was cached, so clearing the
            // box and then pressing Remove deletes nothing.
            if (!editTextTiktok.getText().toString().isEmpty() && tiktokProfileUrl != null) {
                // Blanking the cache before the delete lets the other networks' delete methods see
                // TikTok as absent when they decide on the marker.
                tiktokProfileUrl = "";
                deleteUserTiktokProfileUrl();
            }
            dialog.cancel();
        });
        AlertDialog dialog = alertDialog.create();
        // The negative button exists only once the dialog is created and shown, so its red color
        // is applied in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            b.setTextColor(ContextCompat.getColor(SocialMediaProfiles.this, R.color.red));
        });
        dialog.show();
    }


    /**
     * Same dialog flow as TikTok, using the Facebook edit text, cache, validator and write
     * methods.
     */
    private void alertDialogFacebook() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        editTextFacebook = new EditText(this);
        editTextFacebook.setSingleLine();
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(70);
        editTextFacebook.setFilters(filterArray);
        if (facebookProfileUrl != null)
            editTextFacebook.setText(facebookProfileUrl);
        editTextFacebook.setHint("Paste profile link");
        alertDialog.setTitle("Facebook");
        alertDialog.setView(editTextFacebook);
        LinearLayout lila1 = new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        lila1.addView(editTextFacebook);
        alertDialog.setView(lila1);

        alertDialog.setPositiveButton("Add", (dialog, which) -> {
            String enteredFacebookProfileUrl = editTextFacebook.getText().toString().trim();
            if (isFacebookUrlValid(enteredFacebookProfileUrl)) {
                facebookProfileUrl = enteredFacebookProfileUrl;
                addUserFacebookProfileUrl();
            } else {
                editTextFacebook.setText("");
                Toast.makeText(this, "Invalid profile", Toast.LENGTH_SHORT).show();

            }
        });
        alertDialog.setNegativeButton("Remove", (dialog, which) -> {
            if (!editTextFacebook.getText().toString().isEmpty() && facebookProfileUrl != null) {
                facebookProfileUrl = "";
                deleteUserFacebookProfileUrl();
            }
            dialog.cancel();
        });
        AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            b.setTextColor(ContextCompat.getColor(SocialMediaProfiles.this, R.color.red));
        });
        dialog.show();
    }


    /**
     * Same dialog flow as TikTok, using the Instagram edit text, cache, validator and write
     * methods.
     */
    private void alertDialogInstagram() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        editTextInstagram = new EditText(this);
        editTextInstagram.setSingleLine();
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(70);
        editTextInstagram.setFilters(filterArray);
        if (instagramProfileUrl != null)
            editTextInstagram.setText(instagramProfileUrl);
        editTextInstagram.setHint("Paste profile link");
        alertDialog.setTitle("Instagram");
        alertDialog.setView(editTextInstagram);
        LinearLayout lila1 = new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        lila1.addView(editTextInstagram);
        alertDialog.setView(lila1);
        alertDialog.setPositiveButton("Add", (dialog, which) -> {
            String enteredInstagramProfileUrl = editTextInstagram.getText().toString().trim();
            if (isInstagramUrlValid(enteredInstagramProfileUrl)) {
                instagramProfileUrl = enteredInstagramProfileUrl;
                addUserInstagramProfileUrl();
            } else {
                editTextInstagram.setText("");
                Toast.makeText(this, "Invalid profile", Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.setNegativeButton("Remove", (dialog, which) -> {
            if (!editTextInstagram.getText().toString().isEmpty() && instagramProfileUrl != null) {
                instagramProfileUrl = "";
                deleteUserInstagramProfileUrl();
            }
            dialog.cancel();
        });
        AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            b.setTextColor(ContextCompat.getColor(SocialMediaProfiles.this, R.color.red));
        });
        dialog.show();
    }

    private static boolean isTiktokUrlValid(String url) {
        Pattern regex = Pattern.compile("\\s");
        Matcher isWhiteSpace = regex.matcher(url);
        return !isWhiteSpace.find() && (url.startsWith("https://tiktok.com/@") || url.startsWith("https://www.tiktok.com/@") || url.startsWith("tiktok.com/@"));
    }

    private static boolean isInstagramUrlValid(String url) {
        Pattern regex = Pattern.compile("\\s");
        Matcher isWhiteSpace = regex.matcher(url);
        return !isWhiteSpace.find() && (url.startsWith("https://instagram.com/") || url.startsWith("https://www.instagram.com/") || url.startsWith("instagram.com/"));
    }

    /**
     * Same whitespace and prefix rule as the other two checks, for the facebook.com domain; unlike
     * them it is an instance method, though it uses no instance state.
     */
    private boolean isFacebookUrlValid(String url) {
        Pattern regex = Pattern.compile("\\s");
        Matcher isWhiteSpace = regex.matcher(url);
        return !isWhiteSpace.find() &&
                (url.startsWith("https://facebook.com/") ||
                        url.startsWith("https://www.facebook.com/") ||
                        url.startsWith("facebook.com/"));
    }


    /**
     * Passes straight to the default back handling, with no extra steps before the activity goes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
