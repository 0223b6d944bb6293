/*
 * Asks for an email address, checks that no stored user already has it, and then passes every
 * value collected so far, plus the email, to the password screen. The TextWatcher enables Continue
 * only when the lowercased, trimmed text passes isEmailValid. The click handler normalizes the
 * text the same way and queries the Firestore users collection for an equal email field. Because
 * the query is asynchronous, navigation happens in its callback: an empty result starts
 * RegisterUserPassword, any match shows a toast and stays here, and a failed query shows a generic
 * error.
 */
package com.game.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Locale;

public class RegisterUserEmail extends AppCompatActivity  {

    VersionChecker versionChecker;
    /**
     * Obtained once in onCreate; the click handler depends on it already being set.
     */
    private FirebaseFirestore mFirestore;

    private ImageView imageViewArrowBack;
    private Button buttonContinue;
    private EditText editTextEmail;

    private String gender;
    private String name;
    private String age;
    private String ageDateFormat;
    private String biography;
    /**
     * Written on each click before the query starts; the completion callback reads this field when
     * the result arrives, both to compare and to forward it.
     */
    private String email;
    /**
     * Arrives as a Serializable extra and is forwarded as is; it is null when the extra is absent.
     */
    private HashMap<String, Object> interest;

    public  RegisterUserEmail() {
        versionChecker = new VersionChecker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_email);

        mFirestore = FirebaseFirestore.getInstance();

        buttonContinue = findViewById(R.id.registration_email_button_continue);
        editTextEmail = findViewById(R.id.registration_user_email);
        imageViewArrowBack = findViewById(R.id.registration_email_arrow_back);

        editTextEmail.addTextChangedListener(textWatcher);

        getIntentExtras();
        arrowBackListener();

        continueButtonListener();

        onBackedPressed();
    }



    /******************************* Arrow Back Listener *******************************/
    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(v -> {

            if (versionChecker.isBuildSdk34()) {
                finish();
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);

            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }







    /******************************* TextWatcher *******************************/
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Lowercased and trimmed the same way as on click, so the value validated is the value
            // queried. toLowerCase(Locale.ROOT) keeps an "I" an "i" in every device locale.
            String email = editTextEmail.getText().toString().toLowerCase(Locale.ROOT).trim();

            // Example: text without "@" or text that does not match the email pattern keeps
            // Continue disabled.
            buttonContinue.setEnabled(!email.isEmpty() && isEmailValid(email));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };





    /******************************* Continue Button Listener *******************************/
    private void continueButtonListener() {

        buttonContinue.setOnClickListener(v -> {

            email = editTextEmail.getText().toString().toLowerCase(Locale.ROOT).trim();

            // whereEqualTo matches exact strings, which is why the email is lowercased before
            // querying; stored addresses are compared as they are stored.
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .whereEqualTo("email", email)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                            // If the query fails, a message is shown and nothing else happens.
                            // The user can press Continue again.
                            if (task.isSuccessful()) {
                                // The query already filtered on email, so every returned document
                                // matches, and one toast appears for each existing account with
                                // this address.
                                for (DocumentSnapshot document : task.getResult()) {
                                    String emailToCheck =  document.getString("email");
                                    if (emailToCheck != null && emailToCheck.equals(email)) {
                                        Toast.makeText(RegisterUserEmail.this, "This email is already registered", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                // Only an empty result moves on; any match leaves the user on this
                                // screen to change the address.
                                if (task.getResult().size() == 0) {
                                    // send bundle to activity
                                    Intent intent = new Intent(RegisterUserEmail.this, RegisterUserPassword.class);
                                    intent.putExtra("gender", gender);
                                    intent.putExtra("name", name);
                                    intent.putExtra("age", age);
                                    intent.putExtra("ageDateFormat", ageDateFormat);
                                    intent.putExtra("biography", biography);
                                    intent.putExtra("email", email);
                                    // A HashMap is stored as a Serializable extra, matching the
                                    // getSerializableExtra read in getIntentExtras.
                                    intent.putExtra("interest", interest);
                                    startActivity(intent);

                                    if (versionChecker.isBuildSdk34()) {
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    } else {
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    }
                                }
                            } else {
                                Toast.makeText(RegisterUserEmail.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        });
    }





    /******************************* getIntentExtras Method *******************************/
    private void getIntentExtras() {
        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            gender = intent.getExtras().getString("gender");
            name = intent.getExtras().getString("name");
            age = intent.getExtras().getString("age");
            ageDateFormat = intent.getExtras().getString("ageDateFormat");
            biography = intent.getExtras().getString("biography");
            // Unchecked cast from Serializable; the value is null if the previous screen sent no
            // interest extra.
            interest = (HashMap<String, Object>) intent.getSerializableExtra("interest");
        }
    }





    /******************************* Validate Email *******************************/
    private boolean isEmailValid(String emailAddress) {

        // One specific address is always rejected; for any other, the "@" test runs first and
        // Android's EMAIL_ADDRESS pattern makes the final decision.
        if (emailAddress.contains("@") && !emailAddress.equals("owner.account@mail.example")) {
            return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
        } else {
            return false;
        }
    }






    /******************************* onBackedPressed Method *******************************/
    private void onBackedPressed() {
        // Enabled from creation, so it overrides the default back handling and mirrors the arrow's
        // finish and slide-right animation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (versionChecker.isBuildSdk34()) {
                    finish();
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);

                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }

            }
        });
    }
}
