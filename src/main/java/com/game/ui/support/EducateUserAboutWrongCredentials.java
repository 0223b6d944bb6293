package com.game.ui.support;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;

/**
 * Opened from the help menu after a failed sign-in. It only explains what to check (email
 * spelling, caps lock, the case-sensitive password, signing in with Google for an account made
 * with Google) and that a forgotten password can be recovered. No Firebase calls: the user is not
 * signed in here.
 */
public class EducateUserAboutWrongCredentials extends AppCompatActivity {

    private ImageView imageViewArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_educate_user_about_wrong_credentials);

        imageViewArrowBack = findViewById(R.id.activity_educate_user_about_wrong_credentials_image_view_arrow_back);

        backArrowListener();
        onBackedPressed();
    }

    private void backArrowListener() {
        imageViewArrowBack.setOnClickListener(view -> closeScreen());
    }

    private void onBackedPressed() {
        // Enabled from the start, so it replaces the default back handling and must finish itself.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeScreen();
            }
        });
    }

    /**
     * Back to the help menu, sliding the other way from the way this screen came in.
     */
    private void closeScreen() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
