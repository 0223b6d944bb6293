package com.game.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Activity responsible for allowing the user to choose its gender.
 *
 * Has reference to the next RegisterUserName.java
 */
public class RegisterUserGender extends AppCompatActivity {

    /**
     * RadioGroup holding the gender options.
     */
    private RadioGroup radioGroup;

    /**
     * RadioButton that will be used to store the gender choice.
     */
    private RadioButton radioButtonGender;

    /**
     * Button continue
     */
    private Button buttonContinue;

    /**
     * ImageView arrow back.
     */
    private ImageView imageViewArrowBack;

    /**
     * class created to check the current android SDK version;
     */
    VersionChecker versionChecker = new VersionChecker();

    /**
     * Gender provided by the user.
     */
    private String gender;

    /**
     * if the user logins using Google,
     * will be used to log out.
     */
    GoogleSignInClient mGoogleSignInClient;

    /**
     * Builds the Google client before any listener is attached, because both the arrow and the
     * system back handler call signOut on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_gender);

        //google client:
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id))
                .requestEmail()
                .build();
        // The client is kept only so that leaving this screen signs the Google account out; going
        // forward with continue never signs out.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        radioGroup = findViewById(R.id.activity_register_user_gender_radio_group);
        buttonContinue = findViewById(R.id.activity_register_gender_button_continue);
        imageViewArrowBack = findViewById(R.id.activity_register_gender_image_view_arrow);

        arrowBackListener();
        genderSelectionListener();
        // Registering an always-enabled back callback makes the system back gesture take the same
        // sign-out path as the arrow instead of just finishing.
        onBackedPressed();
    }

    /**
     * Imageview arrow back listener.
     */
    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            // overrideActivityTransition exists from API 34 on; older versions fall back to
            // overridePendingTransition called right after finish.
            if (versionChecker.isBuildSdk34()) {
                mGoogleSignInClient.signOut();
                finish();
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                mGoogleSignInClient.signOut();
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Button that will take the user to the next activity if the gender radio button was chosen.
     */
    private void genderSelectionListener() {
        buttonContinue.setOnClickListener(view -> {
            // getCheckedRadioButtonId returns -1 when nothing is checked, so this relies on
            // continue being enabled only after a radio is selected in onRadioButtonClicked.
            radioButtonGender = findViewById(radioGroup.getCheckedRadioButtonId());
            // The visible label of the checked radio, not its id, is what travels on as the
            // "gender" extra.
            gender = radioButtonGender.getText().toString();

            Intent registerUserName = new Intent(RegisterUserGender.this, RegisterUserName.class);
            // The key "gender" must match the one RegisterUserName reads.
            registerUserName.putExtra("gender", gender);
            startActivity(registerUserName);

            if (versionChecker.isBuildSdk34()) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

    }

    /**
     * Listener that will enable the continue button after selecting one of the radio buttons.
     */
    public void onRadioButtonClicked(View view) {
        // The clicked view is cast to RadioButton, so this must only be wired to radio buttons.
        boolean checkedRadio = ((RadioButton) view).isChecked();

        int id = view.getId();

        // Any of the four ids enables continue; other ids do nothing, and nothing here ever
        // disables the button again.
        if (id == R.id.activity_register_radio_male) {
            if (checkedRadio) {
                buttonContinue.setEnabled(true);
            }
        } else if (id == R.id.activity_register_radio_female) {
            if (checkedRadio) {
                buttonContinue.setEnabled(true);
            }
        } else if (id == R.id.activity_register_radio_transgender) {
            if (checkedRadio) {
                buttonContinue.setEnabled(true);
            }
        } else if (id == R.id.activity_register_radio_others) {
            if (checkedRadio) {
                buttonContinue.setEnabled(true);
            }
        }
    }

    /**
     * Dispatcher method that will add the callback (run or execute code);
     * will execute the code below when back button is pressed.
     *
     */
    private void onBackedPressed(){
        // Tied to this activity's lifecycle, so the callback is dropped when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (versionChecker.isBuildSdk34()){
                    mGoogleSignInClient.signOut();
                    finish();
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    mGoogleSignInClient.signOut();
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        });
    }

}
