/*
 * Deletes the signed-in account in a fixed chain. The profile is cached from Firestore when the
 * screen opens. A tap on the delete button reauthenticates with the typed password and the cached
 * or auth email. Only after that succeeds are the location document, the users document and then
 * the Firebase account removed. The button stays disabled while a step runs and is turned back on
 * after any failure, so the user can try again; on success the cached profile is cleared and the
 * login screen replaces the whole task.
 */
package com.game.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.login.login.LoginActivity;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Screen that reauthenticates the signed-in user with the password and then deletes the user's
 * profile document, saved map location and account, and returns to the login screen.
 */
public class AccountDelete extends AppCompatActivity {

    private EditText editTextPassword;
    private Button buttonDelete;

    private FirebaseFirestore mFirestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_delete);

        mFirestore = FirebaseFirestore.getInstance();

        editTextPassword = findViewById(R.id.activity_account_delete_edit_text_password);
        buttonDelete = findViewById(R.id.activity_account_delete_button_delete);
        ImageView imageViewArrowBack = findViewById(R.id.activity_account_delete_image_arrow_back);

        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete button is usable only while the password field holds at least one
                // character, so an empty password never reaches reauthentication.
                buttonDelete.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        imageViewArrowBack.setOnClickListener(v -> {
            finish();
            // Slides out to the right; back press plays the same pair.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        setUserInformation();
        buttonDeleteListener();
    }

    /** Caches the profile on the application object, where the email for reauthentication is read. */
    private void setUserInformation() {
        // Without a signed-in user nothing is fetched, and the delete handler also returns early.
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        if (authUser != null) {
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(authUser.getUid()).get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            UserInformation user = task.getResult().toObject(UserInformation.class);
                            // A failed read or a document that maps to no user leaves the cached
                            // profile unchanged, and the delete handler then uses the auth
                            // account's email.
                            if (user != null) ((UserClient) getApplicationContext()).setUser(user);
                        }
                    });
        }
    }

    private void buttonDeleteListener() {
        buttonDelete.setOnClickListener(v -> {
            FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
            if (authUser == null) return;
            UserInformation user = ((UserClient) getApplicationContext()).getUserInformation();
            // The cached profile's email wins; the auth account's email is used only when no
            // profile is cached or the cached one has no email.
            String email = user != null && user.getEmail() != null ? user.getEmail() : authUser.getEmail();

            AuthCredential credential = EmailAuthProvider.getCredential(email, editTextPassword.getText().toString());
            // Disabled before the network call so a second tap can't start a second
            // reauthentication; each failure path below turns it back on.
            buttonDelete.setEnabled(false);
            // Nothing is deleted unless the password proves the account is the user's own.
            authUser.reauthenticate(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    deleteAccount(authUser);
                } else {
                    buttonDelete.setEnabled(true);
                    // A wrong password and any other reauthentication failure both show this same
                    // dialog.
                    alertDialogWrongCredentials();
                }
            });
        });
    }

    /** The documents go first, while the account may still write; the account itself goes last. */
    private void deleteAccount(FirebaseUser authUser) {
        String userId = authUser.getUid();
        // The first continueWithTask ignores the outcome of the location delete, so the users
        // document is deleted even when the location delete failed; only the users-document result
        // is checked next.
        mFirestore.collection(getString(R.string.firestore_collection_users_locations))
                .document(getString(R.string.firestore_sub_collection_users_locations))
                .collection(getString(R.string.firestore_sub_collection_second_users_locations))
                .document(userId).delete()
                .continueWithTask(task -> mFirestore.collection(getString(R.string.firestore_collection_users))
                        .document(userId).delete())
                .continueWithTask(task -> {
                    // A failed users-document delete is rethrown, which skips authUser.delete()
                    // and lands in the failure branch. For example, the location delete succeeds
                    // and the users delete fails: the account still exists, the toast shows and
                    // the exception is recorded.
                    if (!task.isSuccessful()) throw task.getException();
                    return authUser.delete();
                })
                .addOnCompleteListener(task -> {
                    // On success the cached profile is cleared before login starts, so later
                    // screens read no data of the deleted user.
                    if (task.isSuccessful()) {
                        ((UserClient) getApplicationContext()).setUser(null);
                        startLoginActivity();
                    } else {
                        buttonDelete.setEnabled(true);
                        Toast.makeText(this, "Failed to delete the account", Toast.LENGTH_SHORT).show();
                        // Only a non-null exception is sent to Crashlytics.
                        if (task.getException() != null) {
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
    }

    private void alertDialogWrongCredentials() {
        // The reauthentication callback can arrive after the user left, and no dialog is shown on
        // a finishing activity.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Failed to delete account");
            builder.setMessage("The password is not correct. Your account has not been deleted.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, id) -> dialog.dismiss());
            builder.create().show();
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every screen of the current task, so back from login
        // cannot return to screens of the deleted account.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide as the back arrow.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
