package com.game.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;

/**
 * Activity responsible for grabbing and deploying the user name.
 *
 * Has reference to the next RegisterUserBirthday.java
 */
public class RegisterUserName extends AppCompatActivity {

    /**
     * ImageView Arrow back.
     */
    private ImageView imageViewArrowBack;

    /**
     * EditText Username.
     */
    private EditText editTextUsername;

    /**
     * Button Continue
     */
    private Button continueButton;

    /**
     * The name store in this string will be sent via intent.
     */
    private String name;

    /**
     * Gender is received from RegisterUserGender Activity.
     */
    private String gender;

    /**
     * class created to check the current android SDK version;
     */
    VersionChecker versionChecker = new VersionChecker();

    /**
     * method always run first when activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_user_name);

        //view reference
        editTextUsername = findViewById(R.id.write_user_name);
        imageViewArrowBack = findViewById(R.id.registration_name_arrow_back);
        continueButton = findViewById(R.id.registration_name_button_continue);

        // The watcher drives continue on every edit; until the first edit the button keeps
        // whatever enabled state the layout gives it.
        editTextUsername.addTextChangedListener(textWatcher);

        getIntentExtras();
        continueButtonListener();
        arrowBackListener();
        onBackedPressed();
    }

    /**
     * Textwatcher that will enable or disable the continue button.
     * If the name is empty the button will not work otherwise it will.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming means whitespace-only input such as "   " keeps continue disabled.
            String name = editTextUsername.getText().toString().toLowerCase().trim();

            continueButton.setEnabled(!name.isEmpty());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Intent method that will get information that was sent via intent extras.
     */
    private void getIntentExtras() {
        Intent intent = getIntent();

        if(intent.getExtras() != null){
            // Gender stays null when the intent has no extras and is then forwarded as null.
            gender = intent.getExtras().getString("gender");
        }
    }

    /**
     * Arrow back listener.
     */
    private void arrowBackListener(){
        imageViewArrowBack.setOnClickListener(view -> {
            if(versionChecker.isBuildSdk34()) {
                finish();
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Continue button listener.
     */
    private void continueButtonListener(){
        continueButton.setOnClickListener(view -> {
            // Surrounding spaces are removed but case is kept, e.g. "  abc " is sent as "abc".
            name = editTextUsername.getText().toString().trim();
            startActivity();
        });
    }

    /**
     * Starts the new activity and sends the intent extras received from the previous activity.
     */
    private void startActivity(){
        // Only gender and name are forwarded from this screen; the keys must match what
        // RegisterUserBirthday reads.
        Intent intent = new Intent(this, RegisterUserBirthday.class);
        intent.putExtra("gender", gender);
        intent.putExtra("name", name);
        startActivity(intent);

        if(versionChecker.isBuildSdk34()){
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Dispatcher method that will add the callback (run or execute code);
     * will execute the code below when back button is pressed.
     */
    private void onBackedPressed(){
        // Back simply finishes, so the typed name is discarded and the gender screen shows again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (versionChecker.isBuildSdk34()){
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
