/*
 * Handles password reset requests for users who cannot sign in. The email field's watcher enables
 * the request button only for a well-formed address. The request click lowercases and trims the
 * input, queries the users collection for documents with that exact email, and asks FirebaseAuth
 * to send a reset email only when one matches. On success the form is swapped for a confirmation
 * panel that names the address and offers Ok (to LoginActivity) or another email (back to the
 * form). A lookup or send failure shows a toast and re-enables the button.
 */
package com.game.ui.account.credential;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.login.help.HelpOptions;
import com.game.ui.login.login.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class AccountRecoverPassword extends AppCompatActivity {

    // Declare variables
    private boolean isUserRegistered = false;
    private Button buttonRequest, buttonNewEmail, buttonOk;
    private EditText editTextEmail;
    private ImageView imageViewArrow;
    private TextView textViewReset, textViewEmailSent, textViewHintEmail, textViewConfirmEmail,
            textViewOptions, textViewDescriptions, textViewCheckFolders;

    // Declare firebase
    private FirebaseFirestore mFirestore;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_recover_account);

        // Assign firebase to variables
        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();

        // Bind views to variables
        textViewReset = findViewById(R.id.activity_account_recover_text_view_reset);
        textViewEmailSent = findViewById(R.id.activity_account_recover_text_view_email_sent);
        textViewHintEmail = findViewById(R.id.activity_account_recover_text_view_email);
        textViewConfirmEmail = findViewById(R.id.activity_account_recover_text_view_confirm);
        textViewOptions = findViewById(R.id.activity_account_recover_textview_options);
        textViewCheckFolders = findViewById(R.id.activity_account_recover_text_view_folders);
        textViewDescriptions = findViewById(R.id.activity_account_recover_text_view_explanation);
        imageViewArrow = findViewById(R.id.activity_account_recover_image_view_arrow);
        editTextEmail = findViewById(R.id.activity_account_recover_edit_text_email);
        buttonRequest = findViewById(R.id.activity_account_recover_button_reset);
        buttonNewEmail = findViewById(R.id.activity_account_recover_button_new_email);
        buttonOk = findViewById(R.id.activity_account_recover_button_ok);

        // Add listener for email editText view
        editTextEmail.addTextChangedListener(textWatcher);

        // Method calls
        passwordChangeListener();
        backArrowListener();
        okButtonListener();
        anotherEmailListener();
    }

    /** Ok button, start login activity */
    private void okButtonListener() {

        // Ok goes to LoginActivity with CLEAR_TOP, not back to the previous screen.
        buttonOk.setOnClickListener(v -> startLoginActivity());
    }

    /** Return to LoginActivity */
    private void startLoginActivity() {

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /** Resend email listener */
    private void anotherEmailListener() {

        // Reverses the swap made in sendPasswordResetEmail. The email field was cleared there,
        // which made the watcher disable the button, so the restored form waits for a new valid
        // address.
        buttonNewEmail.setOnClickListener(v -> {

            // Remove previous views
            textViewEmailSent.setVisibility(View.GONE);
            textViewConfirmEmail.setVisibility(View.GONE);
            textViewCheckFolders.setVisibility(View.GONE);
            textViewOptions.setVisibility(View.GONE);
            buttonNewEmail.setVisibility(View.GONE);
            buttonOk.setVisibility(View.GONE);

            // Add back previous views
            textViewReset.setVisibility(View.VISIBLE);
            textViewHintEmail.setVisibility(View.VISIBLE);
            editTextEmail.setVisibility(View.VISIBLE);
            buttonRequest.setVisibility(View.VISIBLE);
            textViewDescriptions.setVisibility(View.VISIBLE);

        });
    }

    /** Back arrow, return to help options page */
    private void backArrowListener() {

        // The back arrow goes to HelpOptions through the private no-argument startActivity below,
        // not to whatever screen came before.
        imageViewArrow.setOnClickListener(v -> startActivity());
    }

    /** Hide soft keyboard */
    private void hideSoftKeyboard(View view) {

        // The keyboard is hidden only while some view has focus, using the window token of the
        // passed view (the clicked request button).
        if(getCurrentFocus() != null) {

            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /** Send email request to reset account password */
    private void passwordChangeListener(){

        buttonRequest.setOnClickListener(v -> {

           String email = editTextEmail.getText().toString().toLowerCase(java.util.Locale.ROOT).trim();

           if(!email.isEmpty()) {

               // The button stays disabled while the lookup runs, which blocks repeat requests.
               // Each failure path below enables it again; a successful send leaves it disabled
               // because the form is hidden.
               buttonRequest.setEnabled(false);
               isUserRegistered = false;

               // Check if email entered is registered to an account
               mFirestore.collection(getString(R.string.firestore_collection_users))
                       .whereEqualTo("email", email).get()
                       .addOnCompleteListener(task -> {
                           if(task.isSuccessful() && task.getResult() != null) {

                               // Loop though result and check if email exist in database
                               for(DocumentSnapshot doc: task.getResult()) {

                                   String eml = doc.getString("email");

                                   if(eml != null) {

                                       if(eml.equals(email)) {

                                           // Account associated with the email has been found, send reset password email
                                           sendPasswordResetEmail(email, v);
                                           isUserRegistered = true;
                                       }
                                   }
                               }
                               // Reached when the query returned no documents or none had a
                               // matching non-null email field.
                               if(!isUserRegistered) {
                                   // No account associated with the email has been found
                                   Toast.makeText(this, "This email cannot be found", Toast.LENGTH_LONG).show();
                                   buttonRequest.setEnabled(true);
                               }
                           } else {
                               // Reached when the lookup task failed or returned no result.
                               Toast.makeText(this, "Failed to send email to reset password. Please contact support.", Toast.LENGTH_LONG).show();
                               buttonRequest.setEnabled(true);
                           }
                       }).addOnFailureListener(e -> {
                           Toast.makeText(this, "Failed to send email to reset password. Please contact support.", Toast.LENGTH_LONG).show();
                           buttonRequest.setEnabled(true);
                       });
           }
        });
    }


    /** Send email with instructions to reset account password */
    private void sendPasswordResetEmail(String email, View v) {

        // Called from the lookup callback only after a user document with this email was found.
        mAuth.sendPasswordResetEmail(email).addOnCompleteListener(task -> {

            // On success the request form is hidden and the confirmation panel is shown in its
            // place.
            if(task.isSuccessful()) {

                // Close keyboard
                hideSoftKeyboard(v);
                // Remove previous views
                textViewReset.setVisibility(View.GONE);
                editTextEmail.setVisibility(View.GONE);
                buttonRequest.setVisibility(View.GONE);
                textViewHintEmail.setVisibility(View.GONE);
                textViewDescriptions.setVisibility(View.GONE);

                // Clear text editText
                editTextEmail.setText("");

                // Add back new views
                textViewEmailSent.setVisibility(View.VISIBLE);
                // The confirmation text fills a format string resource with the lowercased email.
                textViewConfirmEmail.setText(getString(R.string.account_recover_confirm, email));
                textViewConfirmEmail.setVisibility(View.VISIBLE);
                textViewCheckFolders.setVisibility(View.VISIBLE);
                buttonOk.setVisibility(View.VISIBLE);
                textViewOptions.setVisibility(View.VISIBLE);
                buttonNewEmail.setVisibility(View.VISIBLE);
            }

        }).addOnFailureListener(e -> {

            // If sending fails, the form stays visible and the button is enabled again so the user
            // can retry.
            buttonRequest.setEnabled(true);

            isUserRegistered = false;

            Toast.makeText(this, "Failed to send email to reset password. Please contact support.", Toast.LENGTH_SHORT)
                    .show();
        });
    }


    /** Return to HelpOptions page */
    private void startActivity() {

        // CLEAR_TOP returns to an existing HelpOptions instance if one is in the task, closing
        // activities above it.
        Intent intent = new Intent(this, HelpOptions.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /** TextChange listener */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The address is checked as typed, only trimmed; lowercasing happens at click time.
            String email = editTextEmail.getText().toString().trim();

            buttonRequest.setEnabled(!email.isEmpty() && isEmailValid(email));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /** Email validation */
    private boolean isEmailValid(String input) {
        // Requires an "@" before applying Android's EMAIL_ADDRESS pattern; failing either check
        // returns false and disables the button.
        return !input.contains("@") ? false : Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }

    /** Back pressed event */
    @Override
    public void onBackPressed() {
        // Mirrors the back arrow's slide transition after the default back handling finishes the
        // activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
