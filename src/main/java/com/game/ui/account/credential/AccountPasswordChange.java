/*
 * Lets a signed-in user change their password. A shared text watcher checks the three fields on
 * every edit, and only a valid form enables the confirm button and copies the accepted old and new
 * passwords into fields. The confirm click reauthenticates with the stored email and the old
 * password, then sets the new password. onCreate starts loading the user's Firestore document into
 * the application-wide UserClient, because the confirm click reads the email from there. The
 * result is shown as a confirmation dialog that leads to AccountProfile, a wrong-credentials
 * dialog, or a toast when the update itself fails.
 */
package com.game.ui.account.credential;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

public class AccountPasswordChange extends AppCompatActivity {

    // Declare variables
    private String oldPasswordString, newPasswordString;
    private Button buttonConfirm;
    private EditText editTextCurrentPassword, editTextNewPassword, editTextNewPasswordRepeat;
    private TextView textViewValidationError;
    private ImageView  imageViewArrowBack;

    // Declare firebase
    private FirebaseFirestore mFirestore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Assign firebase to variables
        mFirestore = FirebaseFirestore.getInstance();

        // Bind views to variables
        editTextCurrentPassword = findViewById(R.id.activity_change_password_edit_text_current_password);
        editTextNewPassword = findViewById(R.id.activity_change_password_edit_text_new_password);
        editTextNewPasswordRepeat = findViewById(R.id.activity_change_password_edit_text_new_password_repeat);
        textViewValidationError = findViewById(R.id.activity_settings_password_validation_error);
        imageViewArrowBack = findViewById(R.id.activity_change_password_image_arrow_back);
        buttonConfirm =  findViewById(R.id.activity_change_password_button_confirm);

        // Add validation listener for password fields
        editTextCurrentPassword.addTextChangedListener(textWatcher);
        editTextNewPassword.addTextChangedListener(textWatcher);
        editTextNewPasswordRepeat.addTextChangedListener(textWatcher);

        // Method calls
        setUserInformation();
        buttonConfirmListener();
        backArrowListener();
    }

    /**
     * Retrieve user details from Firestore
     */
    private void setUserInformation() {

        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();

        if(authUser != null) {

            String userId = authUser.getUid();

            // The document id is the FirebaseAuth uid. If the read fails or no document exists,
            // UserClient is left as it was and nothing is reported.
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(userId).get().addOnCompleteListener(task -> {
                        if(task.isSuccessful()) {

                            UserInformation user = task.getResult().toObject(UserInformation.class);

                            // toObject returns null for a missing document, so only an existing
                            // document replaces the app-wide user.
                            if(user != null) ((UserClient)(getApplicationContext())).setUser(user);
                        }
            });
        }
    }

    /**
     * Confirm password change
     */
    private void buttonConfirmListener() {

        buttonConfirm.setOnClickListener(v -> {

            // The email comes from the UserClient filled by setUserInformation, not from authUser.
            String email = ((UserClient) getApplicationContext()).getUserInformation().getEmail();

            FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();

            if(authUser != null) {

                // Reauthenticating first checks the old password. If it does not match, this task
                // fails and alertDialogWrongCredentials is shown instead of attempting the update.
                AuthCredential credential = EmailAuthProvider.getCredential(email, oldPasswordString);

                authUser.reauthenticate(credential).addOnCompleteListener(task -> {
                    if(task.isSuccessful()) {

                        // This runs only after reauthentication succeeded. The nested listener
                        // keeps a wrong old password apart from a failed update, which gets only a
                        // toast.
                        authUser.updatePassword(newPasswordString).addOnCompleteListener(task2 -> {
                            if(task2.isSuccessful()) {

                                alertDialogConfirmPasswordUpdate();
                            } else {

                                Toast.makeText(AccountPasswordChange.this, "Failed to change password", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {

                        alertDialogWrongCredentials();
                    }
                });
            }
        });
    }

    /**
     * Validate password input
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Reset initial values
            textViewValidationError.setVisibility(View.GONE);

            // The button is disabled on every edit and enabled again below only if all checks
            // pass. Earlier accepted values stay in the fields but cannot be submitted.
            buttonConfirm.setEnabled(false);

            String currentPassword = editTextCurrentPassword.getText().toString();
            String newPassword = editTextNewPassword.getText().toString();
            String newPasswordRepeat = editTextNewPasswordRepeat.getText().toString();

            // Validate input
            if(!currentPassword.isEmpty() && !newPassword.isEmpty() && newPassword.length() > 8 &&
                    !newPasswordRepeat.isEmpty() && newPasswordRepeat.length() > 8 &&
                    !newPassword.equals(currentPassword) && newPasswordRepeat.equals(newPassword)) {

                // The values that passed are captured here. At this point newPasswordRepeat equals
                // newPassword, so either one could be stored.
                oldPasswordString = currentPassword;
                newPasswordString = newPasswordRepeat;

                buttonConfirm.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Password has been updated dialog
     */
    private void alertDialogConfirmPasswordUpdate() {

        // The dialog cannot be cancelled, so the user must press Ok, which dismisses it and moves
        // to AccountProfile.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your password has been successfully updated.")
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, id) -> {
                    dialog.dismiss();
                    /* Return to account page */
                    startActivity();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Incorrect current password dialog
     */
    private void alertDialogWrongCredentials() {

        // The reauthentication callback can arrive after the user has left the page, so no dialog
        // is shown on a window that is closing.
        if (!isFinishing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Failed to change password");
            builder.setMessage("You may have mistaken your old password. Please make sure your current " +
                            "password is correct before changing it to a new one.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", (dialog, id) -> dialog.dismiss());
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Close this page
     */
    private void backArrowListener() {

        imageViewArrowBack.setOnClickListener(v -> {

            // The transition is overridden after finish so that the page slides out to the right,
            // as with back press.
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    /** Return to account profile page */
    private void startActivity() {

        // Clear input
        editTextCurrentPassword.setText("");
        // Clearing the fields fires the text watcher, which finds them empty and disables the
        // confirm button again.
        editTextNewPassword.setText("");
        editTextNewPasswordRepeat.setText("");

        // A private no-argument overload, separate from the Activity.startActivity(Intent) called
        // below. CLEAR_TOP removes any activities above an existing AccountProfile instead of
        // stacking a new one.
        Intent intent = new Intent(this, AccountProfile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /** Back pressed event */
    @Override
    public void onBackPressed() {

        // The parent finishes the activity; the transition then matches the back arrow's slide.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
