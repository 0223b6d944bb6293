/*
 * Lets the user pick a new gender from a radio group and saves it to the in-memory user and the
 * Firestore users document. The current gender arrives as an intent extra. onRadioButtonClicked
 * enables Continue once a known button is checked, and a Continue click compares the checked
 * button's label with the current value. A different label is written and AccountProfile is
 * opened. The same label disables Continue and shows a toast until another button is clicked.
 */
package com.game.ui.account.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.google.firebase.firestore.FirebaseFirestore;

public class ModifyUserGender extends AppCompatActivity {

    // Widgets
    private RadioGroup radioGroup;
    /**
     * Set on each Continue click to the button that is checked at that moment.
     */
    private RadioButton radioButtonGender;
    private Button buttonContinue;
    private ImageView imageViewArrowBack;
    // Firestore
    private FirebaseFirestore mFirestore;
    // Vars
    private String gender;
    /**
     * The label of the checked button, which is the value written on save.
     */
    private String newGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_gender);

        mFirestore = FirebaseFirestore.getInstance();

        radioGroup = findViewById(R.id.activity_modify_gender_radio_group);
        buttonContinue = findViewById(R.id.activity_modify_gender_button_continue);
        imageViewArrowBack = findViewById(R.id.activity_modify_gender_arrow_back);

        getIntentExtras();
        arrowBack();
        genderSelection();
    }

    private void getIntentExtras() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            gender = intent.getExtras().getString("gender");
        }
    }

    private void arrowBack(){
        imageViewArrowBack.setOnClickListener(v -> {
            // Unlike the back key, the arrow starts AccountProfile before finishing this screen.
            startActivity(new Intent(ModifyUserGender.this, AccountProfile.class));
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    private void genderSelection(){
        buttonContinue.setOnClickListener(v -> {
            // Assumes a button is checked when Continue is clicked; onRadioButtonClicked is what
            // enables Continue.
            radioButtonGender = findViewById(radioGroup.getCheckedRadioButtonId());
            newGender = radioButtonGender.getText().toString();
            if(isNewGenderSelected(newGender)){
                updateUserGender();
            } else {
                buttonContinue.setEnabled(false);
                Toast.makeText(this, "This is your current gender!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isNewGenderSelected(String newUserGender){
        // Compares the visible label with the stored extra, so the two must match exactly, case
        // included. A null current gender always counts as a change.
        return !newUserGender.equals(gender);
    }

    /**
     * Updates the shared user, then Firestore without waiting for the result, then navigates.
     */
    private void updateUserGender() {
        UserInformation user = ((UserClient)(getApplicationContext())).getUserInformation();
        if (user != null) {
            String id = user.getId();
            // Update UserClient
            user.setGender(newGender);
            // Update Firestore
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(id)
                    .update("gender", newGender);
            startActivity();
        }
    }

    private void startActivity(){
        Intent intent = new Intent(this, AccountProfile.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Has the public View-parameter signature that an XML onClick handler needs. Each of the four
     * known ids enables Continue when its button is checked, and any other id changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        boolean isSelected = ((RadioButton)(view)).isChecked();
        // Check which radio button was selected
        int id = view.getId();
        if (id == R.id.activity_modify_gender_radio_male) {
            if(isSelected){
                buttonContinue.setEnabled(true);
            }
        } else if (id == R.id.activity_modify_gender_radio_female) {
            if (isSelected){
                buttonContinue.setEnabled(true);
            }
        } else if (id == R.id.activity_modify_gender_radio_transgender) {
            if(isSelected){
                buttonContinue.setEnabled(true);
            }
        } else if (id == R.id.activity_modify_gender_radio_others) {
            if(isSelected){
                buttonContinue.setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // To override the animation when the back button is pressed
        super.onBackPressed();
        // The back key leaves without saving anything.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
