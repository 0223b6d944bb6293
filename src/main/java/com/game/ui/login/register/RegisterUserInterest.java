package com.game.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is responsible for allowing the user to choose the interests that you connect with.
 *
 * The chipgroups are:
 * Sports
 * Going out
 * Passion / creativity
 * What i care
 * Music
 */

public class RegisterUserInterest extends AppCompatActivity {

    /**
     * Views variables that will be used as reference.
     */
    private ChipGroup chipGroupSports;
    private ChipGroup chipGroupGoingOut;
    private ChipGroup chipGroupPassion;
    private ChipGroup chipGroupWhatICare;
    private ChipGroup chipGroupMusic;
    private Button buttonContinue;
    private ImageView imageViewArrowBack;
    private TextView textViewInterestCounter;

    /**
     * Mirrors listOfNewInterests.size() after every chip change and is what continue compares
     * against 12.
     */
    private int interestCounter;

    /**
     * Will be used to store the interest that is marked as chosen by the user.
     */
    private final HashMap<String, Object> interest = new HashMap<>();

    /**
     * List that will store only the interest marked as chosen the user afer clicking.
     */
    ArrayList<String> listOfNewInterests = new ArrayList<>();

    /**
     * Strings that will be used to store/update the intent information.
     */
    private String gender;
    private String name;
    private String age;
    private String ageDateFormat;
    private String biography;

    /**
     * class created to check the current android SDK version;
     */
    VersionChecker versionChecker = new VersionChecker();

    /**
     * Object that will hold the account information if logged in.
     */
    GoogleSignInAccount googleAccount;

    /**
     * first method that will trigger when activity starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_interest);

        //toolbar
        Toolbar toolbar = findViewById(R.id.activity_register_user_interests_toolbar);
        setSupportActionBar(toolbar);

        //view reference
        imageViewArrowBack = findViewById(R.id.activity_register_user_interests_image_view_arrow_back);
        textViewInterestCounter = findViewById(R.id.activity_register_user_interests_counter);
        chipGroupSports = findViewById(R.id.activity_register_user_interests_chip_group_sports);
        chipGroupGoingOut = findViewById(R.id.activity_register_user_interests_chip_group_goingout);
        chipGroupPassion = findViewById(R.id.activity_register_user_interests_chip_group_passion);
        chipGroupWhatICare = findViewById(R.id.activity_register_user_interests_chip_group_care);
        chipGroupMusic = findViewById(R.id.activity_register_user_interests_chip_group_music);
        buttonContinue = findViewById(R.id.activity_register_user_interests_button_continue);
        // Null when no Google account is signed in; continue uses this to pick the next screen.
        googleAccount = GoogleSignIn.getLastSignedInAccount(this);


        // Shows 0 up front because the counter text is only refreshed when a chip changes.
        textViewInterestCounter.setText(getString(R.string.user_interests_counter, "0"));

        getIntentExtras();
        arrowBackListener();
        onBackedPressed();
        continueButtonListener();
        chipGroupSportsInterests();
        chipGroupGoingOutInterests();
        chipGroupCreativityInterests();
        chipGroupWhatICare();
        chipGroupMusic();
    }

    /**
     * Method that will get information that was sent via intent.
     *
     * Intent information:
     * gender,name,age,ageDateFormat,biography.
     */
    private void getIntentExtras() {
        Intent intent = getIntent();

        // With no extras, gender, name, age, ageDateFormat and biography stay null and are
        // forwarded as null.
        if (intent.getExtras() != null) {
            gender = intent.getExtras().getString("gender");

            name = intent.getExtras().getString("name");

            age = intent.getExtras().getString("age");

            ageDateFormat = intent.getExtras().getString("ageDateFormat");

            biography = intent.getExtras().getString("biography");
        }
    }

    /**
     * Arrow back listener. Click on arrow_back will bring the user to the previous activity.
     */
    private void arrowBackListener() {

        imageViewArrowBack.setOnClickListener(view -> {
            // Unlike the gender screen, leaving here does not sign the Google account out.
            if (versionChecker.isBuildSdk34()) {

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
     * Moves on only if no more than 12 interests are chosen.
     */
    private void continueButtonListener() {
        buttonContinue.setOnClickListener(view -> {

            // The limit is inclusive: 12 interests continue, 13 show the toast; zero interests
            // also continue.
            if (interestCounter <= 12) {
                // With no interests the map is sent empty, without an "interest" key, so readers
                // must expect it to be absent.
                if (listOfNewInterests.size() != 0) {
                    interest.put("interest", listOfNewInterests);
                }

                //send user to the next activity depending of login type.
                if(googleAccount != null){
                    startActivityRegisterUserWithGoogleAccount();
                } else {
                    startActivityRegisterUserEmail();
                }
            } else {
                Toast.makeText(this, "You can't add more than 12", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Will send all the information to next activity if user is trying to register with email and
     * password.
     */
    private void startActivityRegisterUserEmail() {
        Intent registerUserEmail = new Intent(RegisterUserInterest.this, RegisterUserEmail.class);
        registerUserEmail.putExtra("gender", gender);
        registerUserEmail.putExtra("name", name);
        registerUserEmail.putExtra("age", age);
        registerUserEmail.putExtra("ageDateFormat", ageDateFormat);
        registerUserEmail.putExtra("biography", biography);
        // HashMap is Serializable, so this goes in as a serializable extra and must be read back
        // with getSerializableExtra and a cast, as RegisterUserPassword does.
        registerUserEmail.putExtra("interest", interest);
        startActivity(registerUserEmail);

        if (versionChecker.isBuildSdk34()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Will send all the information to the next activity if the user signed in with google account.
     *
     */
    private void startActivityRegisterUserWithGoogleAccount() {
        // The Google route passes the same profile extras; this screen has no email or password to
        // add.
        Intent registerUserWithGoogleAccount = new Intent(RegisterUserInterest.this, RegisterUserWithGoogleAccount.class);
        registerUserWithGoogleAccount.putExtra("gender", gender);
        registerUserWithGoogleAccount.putExtra("name", name);
        registerUserWithGoogleAccount.putExtra("age", age);
        registerUserWithGoogleAccount.putExtra("ageDateFormat", ageDateFormat);
        registerUserWithGoogleAccount.putExtra("biography", biography);
        registerUserWithGoogleAccount.putExtra("interest", interest);
        startActivity(registerUserWithGoogleAccount);

        // Always uses overridePendingTransition here, with no API 34 branch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Chip listener for the first chip group.
     * Will be enabled or disabled based on user interaction.
     * If enabled, add the marked chip to the list, IF disabled, remove chip from the list.
     */
    private void chipGroupSportsInterests() {
        // Each chip gets its listener up front: a Chip calls its own listener before its group's,
        // so a listener set from the group's callback would miss the check that set it.
        for (int i = 0; i < chipGroupSports.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupSports.getChildAt(i);
            chip.setOnCheckedChangeListener((compoundButton, b) -> {

                // The per-chip listener is what adds to or removes from the list and refreshes
                // the counter.
                if (b) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    // Interests are stored by chip label, so two chips with the same text are
                    // indistinguishable in the list.
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    // remove(Object) drops only the first equal label, e.g. ["Run", "Run"]
                    // becomes ["Run"].
                    listOfNewInterests.remove(chip.getText().toString());
                }
                // Resynced from the list size rather than incremented, so the counter cannot
                // drift from the list.
                interestCounter = listOfNewInterests.size();

                textViewInterestCounter.setText(getString(R.string.user_interests_counter, String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Chip listener for the second chip group.
     * Will be enabled/disabled based on user interaction.
     * If enabled, add marked chip to the list, if disabled, remove chip from the list.
     */
    private void chipGroupGoingOutInterests() {
        // Same handling as the sports group; all five groups share one list and one counter, so
        // the 12 limit spans every group.
        for (int i = 0; i < chipGroupGoingOut.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupGoingOut.getChildAt(i);
            chip.setOnCheckedChangeListener((compoundButton, b) -> {

                if (b) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();

                textViewInterestCounter.setText(getString(R.string.user_interests_counter, String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Chip listener for the third chip group.
     * Will be changed enabled/disabled based on user interaction.
     * If enabled, add marked chip to the list, if disabled, remove chip from the list.
     */
    private void chipGroupCreativityInterests() {
        // Same handling as the sports group, feeding the shared list and counter.
        for (int i = 0; i < chipGroupPassion.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupPassion.getChildAt(i);
            chip.setOnCheckedChangeListener((compoundButton, b) -> {

                if (b) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();

                textViewInterestCounter.setText(getString(R.string.user_interests_counter, String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Chip listener for the fourth chip group.
     * Will be changed enabled/disablde based on user interaction.
     * If enabled, add marked chip to the list, if disabled, remove chip from the list.
     */
    private void chipGroupWhatICare() {
        // Same handling as the sports group, feeding the shared list and counter.
        for (int i = 0; i < chipGroupWhatICare.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupWhatICare.getChildAt(i);
            chip.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();

                textViewInterestCounter.setText(getString(R.string.user_interests_counter, String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Chip listener for the music chip group.
     * If enabled, add marked chip to the list, if disabled, remove chip from the list.
     */
    private void chipGroupMusic() {
        // Same handling as the sports group, feeding the shared list and counter.
        for (int i = 0; i < chipGroupMusic.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupMusic.getChildAt(i);
            chip.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();

                textViewInterestCounter.setText(getString(R.string.user_interests_counter, String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Dispatcher method that will add the callback (run or execute code);
     * will execute the code below when back button is pressed.
     */
    private void onBackedPressed() {
        // The chosen interests live only in this activity, so finishing here drops them.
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
