package com.game.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Activity responsible for obtaining the user password.
 *
 * References to the next RegisterUserVerify.java
 */
public class RegisterUserPassword extends AppCompatActivity {

    /**
     * Pattern used to check the password
     * (password contains a symbol and is at least 8 characters long);
     */
    private final static Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[<>:;,~|{}.'£*@!?#-$_()/%^&+=]).{8,}$");

    /**
     * Variables for the views
     */
    private Button buttonContinue;
    private TextView textViewValidationError;
    private ImageView imageViewArrowBack;
    private EditText editTextPassword;

    /**
     * String that will store the information provided by the user (password)
     */
    private String password;

    /**
     * Information stored in String received from intent.
     */
    private String gender;
    private String name;
    private String age;
    private String ageDateFormat;
    private String biography;
    private String email;

    /**
     * Hashmap received from intent containing the interest list associated with the current
     * obect email.
     */
    private HashMap<String, Object> interest;

    VersionChecker versionChecker = new VersionChecker();

    /**
     * Extras are read in onCreate; continue forwards every one of them along with the typed
     * password.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_password);

        //view reference
        editTextPassword = findViewById(R.id.registration_user_password);
        buttonContinue = findViewById(R.id.registration_password_button_continue);
        imageViewArrowBack = findViewById(R.id.registration_password_arrow_back);
        textViewValidationError = findViewById(R.id.registration_password_validation_error);

        editTextPassword.addTextChangedListener(textWatcher);

        getIntentExtras();
        arrowBackListener();
        continueButtonListener();
        onBackedPressed();
    }

    /**
     * Method responsible for holding back arrow.
     *
     */
    private void arrowBackListener(){
        imageViewArrowBack.setOnClickListener(view -> {
            if(versionChecker.isBuildSdk34()){
                finish();
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
            }else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Continue button listener.
     * Will not work if user is trying to click without providing a password.
     */
    private void continueButtonListener(){
        buttonContinue.setOnClickListener(view -> {
            // Taken as typed, without trimming, so leading and trailing spaces are part of the
            // password.
            password = editTextPassword.getText().toString();
            if (!isPasswordValid(password)) {
                textViewValidationError.setVisibility(View.VISIBLE);
                return;
            }

            Intent registerUserVerify = new Intent(RegisterUserPassword.this, RegisterUserVerify.class);

            registerUserVerify.putExtra("gender", gender);
            registerUserVerify.putExtra("name", name);
            registerUserVerify.putExtra("age", age);
            registerUserVerify.putExtra("ageDateFormat", ageDateFormat);
            registerUserVerify.putExtra("biography", biography);
            registerUserVerify.putExtra("email", email);
            registerUserVerify.putExtra("password", password);
            // The interest map is forwarded as the same serializable extra it arrived as, possibly
            // null.
            registerUserVerify.putExtra("interest", interest);
            startActivity(registerUserVerify);

            if(versionChecker.isBuildSdk34()){
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }else {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /**
     * Textwatcher that will enable or disable the continue button.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any edit hides the validation error, so a stale message never sits next to changed
            // input.
            textViewValidationError.setVisibility(View.GONE);

            String password = editTextPassword.getText().toString();

            // Continue needs at least 8 characters, as the password rule does; no symbol is
            // required here.
            buttonContinue.setEnabled(!password.isEmpty() && password.length() >= 8);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Intent method holding and deploying the information received from the previous activity.
     *
     */
    private void getIntentExtras(){
        Intent intent = getIntent();
        if(intent.getExtras() != null){
            gender = intent.getExtras().getString("gender");

            name = intent.getExtras().getString("name");

            age = intent.getExtras().getString("age");

            ageDateFormat = intent.getExtras().getString("ageDateFormat");

            biography = intent.getExtras().getString("biography");

            email = intent.getExtras().getString("email");

            // Unchecked cast; null when the "interest" key is absent, for instance when no
            // interests were chosen.
            interest = (HashMap<String, Object>) intent.getSerializableExtra("interest");
        }
    }

    /**
     * Method to check if the password contains a symbol and has at least 8 characters.
     */
    public boolean isPasswordValid(String password){

        // matches() must cover the whole string: the lookahead needs one character from the symbol
        // class and .{8,} at least 8 non-line-break characters, e.g. "abcdefg!" matches and
        // "abcdefgh" does not.
        return PASSWORD_PATTERN.matcher(password).matches();
    }

    /**
     * Dispatcher method that will add the callback (run or execute code);
     * will execute the code below when back button is pressed.
     */
    private void onBackedPressed(){
        // Back finishes without signing out, returning to the screen that started this one.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(versionChecker.isBuildSdk34()){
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
