/*
 * Middle step of a multi-screen sign-up flow. It takes gender, name, age and the eight-digit birth
 * date string from the launching intent's extras and lets the user type an optional biography. It
 * then forwards all five values as string extras to the interest screen. onCreate wires the views
 * and reads the extras before it installs the click and back handlers, so the fields are filled
 * before any forward navigation copies them. The back arrow and the system back action both just
 * finish this screen with a slide-right animation.
 */
package com.game.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Carried-over sign-up values live in plain fields; they stay null when the launching intent had
 * no extras, and a null is passed on to the next screen unchanged.
 */
public class RegisterUserBiography extends AppCompatActivity {

    VersionChecker versionChecker;
    /**
     * Filled in onCreate from GoogleSignIn's last signed-in account, which is null when nobody has
     * signed in with Google on this device.
     */
    GoogleSignInAccount googleAccount;

    private ImageView imageViewArrowBack;

    private Button buttonContinue;
    private EditText editTextBiography;

    private String gender;
    private String name;
    private String age;
    private String ageDateFormat;
    /**
     * Set only inside the Continue click handler, so it is null until the first click and
     * afterwards holds the text from the latest click.
     */
    private String biography;

    public  RegisterUserBiography() {
        versionChecker = new VersionChecker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_biography);

        imageViewArrowBack = findViewById(R.id.activity_register_bio_image_view_arrow);
        editTextBiography = findViewById(R.id.activity_register_bio_edit_text);
        buttonContinue = findViewById(R.id.activity_register_bio_button_continue);
        // Setting the raw input type changes only what the keyboard is told: plain text with
        // sentence capitalisation, so together with IME_ACTION_DONE the keyboard offers a Done
        // action.
        editTextBiography.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextBiography.setRawInputType(InputType.TYPE_CLASS_TEXT|
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);



        googleAccount = GoogleSignIn.getLastSignedInAccount(this);



        // Runs before the listeners are attached, so any click that forwards values sees the
        // fields already read from the intent.
        getIntentExtras();
        arrowBackListener();
        continueButtonListener();
        onBackedPressed();
    }


    /******************************* getIntentExtras Method *******************************/
    private void getIntentExtras() {
        Intent intent = getIntent();

        // Without extras, all four fields keep their null defaults and are later forwarded as
        // null.
        if (intent.getExtras() != null) {
            gender = intent.getExtras().getString("gender");
            name = intent.getExtras().getString("name");
            age = intent.getExtras().getString("age");
            ageDateFormat = intent.getExtras().getString("ageDateFormat");
        }
    }






    /******************************* Arrow Back Listener *******************************/
    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(v -> {

            // When versionChecker reports isBuildSdk34, the close animation is registered through
            // overrideActivityTransition; otherwise the older overridePendingTransition is called
            // right after finish().
            if (versionChecker.isBuildSdk34()) {
                finish();
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);

            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }






    /******************************* Continue Button Listener *******************************/
    private void continueButtonListener() {

        buttonContinue.setOnClickListener(v -> {

            // Whitespace-only input counts as empty, so after a click biography is either the
            // empty string or the trimmed text, never null.
            if (editTextBiography.getText().toString().trim().isEmpty()) {
                biography = "";
            } else {
                biography = editTextBiography.getText().toString().trim();
            }
            startActivityRegisterInterest();
        });
    }






    /******************************* Start Activity Register Interest *******************************/
    private void startActivityRegisterInterest() {
        // send bundle to activity
        Intent intent = new Intent(this, RegisterUserInterest.class);
        // These keys are the same ones getIntentExtras reads on this screen, plus biography, so
        // the next screen receives everything collected so far.
        intent.putExtra("gender", gender);
        intent.putExtra("name", name);
        intent.putExtra("age", age);
        intent.putExtra("ageDateFormat", ageDateFormat);
        intent.putExtra("biography", biography);
        startActivity(intent);

        if (versionChecker.isBuildSdk34()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }






    private void startActivityRegisterUserWithGoogleAccount() {
        // send bundle to activity
        Intent intent = new Intent(this, RegisterUserWithGoogleAccount.class);
        intent.putExtra("gender", gender);
        intent.putExtra("name", name);
        intent.putExtra("age", age);
        intent.putExtra("ageDateFormat", ageDateFormat);
        intent.putExtra("biography", biography);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }






    private void startActivity() {
        // send bundle to activity
        Intent intent = new Intent(this, RegisterUserEmail.class);
        intent.putExtra("gender", gender);
        intent.putExtra("name", name);
        intent.putExtra("age", age);
        intent.putExtra("ageDateFormat", ageDateFormat);
        intent.putExtra("biography", biography);
        startActivity(intent);

        if (versionChecker.isBuildSdk34()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }






    /******************************* onBackedPressed Method *******************************/
    private void onBackedPressed() {
        // Registered with this activity as lifecycle owner and enabled from the start, so it
        // replaces the default back handling and behaves exactly like the arrow: finish plus a
        // slide-right animation.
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
