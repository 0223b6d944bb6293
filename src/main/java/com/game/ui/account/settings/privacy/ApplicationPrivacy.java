/*
 * Shows the privacy screen, whose terms text opens the terms of service screen with a flag saying
 * it came from here. The back arrow and the system back gesture both close the screen with the
 * same left slide. Both paths call versionChecker.isBuildSdk34(): when it returns true the slide
 * is set with overrideActivityTransition, otherwise with overridePendingTransition after finish().
 */
package com.game.ui.account.settings.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.account.settings.termsAndConditions.ApplicationTermsOfService;
import com.game.ui.helper.VersionChecker;

/**
 * this activity provides privacy information to the user,
 * for now it only contains the terms n service link text view.
 */
public class ApplicationPrivacy extends AppCompatActivity {

    /**
     * Shared by the back arrow and the back callback, so both pick the same transition method.
     */
    VersionChecker versionChecker = new VersionChecker();
    private ImageView imageViewArrowBack;
    private TextView textViewTermsOfService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_privacy);

        imageViewArrowBack = findViewById(R.id.activity_application_privacy_image_view_arrow_back);
        textViewTermsOfService = findViewById(R.id.activity_application_privacy_text_view_terms);

        backArrowListener();
        startTermsOfServiceActivity();
        // Back presses go through this dispatcher callback, since the activity does not override
        // onBackPressed.
        onBackedPressed();
    }

    //starting the terms and condition activity when the user click on the terms n service
    //text view that will start the activity with the extra isRootPrivacyActivity
    private void startTermsOfServiceActivity() {
        textViewTermsOfService.setOnClickListener(view -> {
            Intent intent = new Intent(this, ApplicationTermsOfService.class);
            // ApplicationTermsOfService reads this flag and, when it is true, finishes without
            // playing its own slide transition.
            intent.putExtra("isRootPrivacyActivity", true);
            startActivity(intent);
        });
    }

    private void backArrowListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            if (versionChecker.isBuildSdk34()) {
                finish();
                // OVERRIDE_TRANSITION_CLOSE ties the slide pair to this closing transition.
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    private void onBackedPressed(){
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Same branching as the back arrow, so both exits animate alike.
                if(versionChecker.isBuildSdk34()){
                    finish();
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
                }else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        });
    }


}
