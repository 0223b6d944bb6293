package com.game.ui.account.settings.termsAndConditions;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;

/**
 * this class application
 * to explain their terms and conditions that's having with the
 * user
 */
public class ApplicationTermsOfService extends AppCompatActivity {

    private ImageView imageViewArrowBack;

    /**
     * Stays false when the activity is opened without extras, or with extras that lack this key.
     */
    private boolean isRootPrivacyActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_terms_and_conditions);

        imageViewArrowBack = findViewById(R.id.activity_application_terms_conditions_image_view_arrow_back);

        backArrowListener();
        // Runs after the arrow listener is set, which is fine because the flag is read only when
        // the arrow is tapped.
        getIntentExtras();
    }

    /**
     * getting the getIntent().getExtras() from the ApplicationPrivacy class
     * to know whether this activity was started from the ApplicationPrivacy
     * activity.
     */
    private void getIntentExtras() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            isRootPrivacyActivity = bundle.getBoolean("isRootPrivacyActivity");
        }
    }

    private void backArrowListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            validateActivityNavigationRootOnBackPressed();
        });
    }

    /*
     * if started from the ApplicationPrivacy activity just finish, otherwise
     * finish with a slide transition.
     */
    private void validateActivityNavigationRootOnBackPressed() {
        // Opened from ApplicationPrivacy, the screen closes with the default animation instead of
        // the slide.
        if (isRootPrivacyActivity) {
            finish();
        } else {
            VersionChecker versionChecker = new VersionChecker();

            if (versionChecker.isBuildSdk34()) {
                finish();
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling already finishes the activity; the call below then only decides the
        // exit animation.
        super.onBackPressed();

        validateActivityNavigationRootOnBackPressed();
    }

}
