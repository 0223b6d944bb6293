/*
 * Shows the help menu that offers password recovery, an explanation of wrong credentials, or
 * contact support. Each option opens on top of this screen with a slide-in-from-right animation.
 * The back arrow instead starts the login screen with flags that clear activities above it, while
 * the system back button just closes this screen; both use the reverse slide.
 */
package com.game.ui.login.help;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.account.credential.AccountRecoverPassword;
import com.game.ui.login.login.LoginActivity;
import com.game.ui.support.ContactSupport;
import com.game.ui.support.EducateUserAboutWrongCredentials;

public class HelpOptions extends AppCompatActivity {
    private TextView textViewRecoverPassword, textViewWrongCredentials, textViewContactSupport;
    private ImageView imageViewArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_options);

        textViewRecoverPassword = findViewById(R.id.activity_help_options_text_view_recover_password);
        textViewWrongCredentials = findViewById(R.id.activity_help_options_text_view_wrong_credentials);
        textViewContactSupport = findViewById(R.id.activity_help_options_text_view_contact_support);
        imageViewArrowBack = findViewById(R.id.activity_help_options_image_view_arrow);

        backArrowListener();
        wrongCredentialsTextListener();
        recoverPasswordTextListener();
        contactSupportTextListener();
    }

    private void wrongCredentialsTextListener() {
        textViewWrongCredentials.setOnClickListener(v -> {
            Intent it = new Intent(HelpOptions.this, EducateUserAboutWrongCredentials.class);
            startActivity(it);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    private void backArrowListener() {
        // Calls the no-argument startActivity below, an overload separate from
        // Activity.startActivity(Intent).
        imageViewArrowBack.setOnClickListener(v -> startActivity());
    }

    private void startActivity() {
        Intent it = new Intent(HelpOptions.this, LoginActivity.class);
        // If a login screen is already in the task, CLEAR_TOP closes this screen and the others
        // above it instead of stacking a new copy.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        // overridePendingTransition must follow startActivity to apply to that transition; the
        // left-to-right slide reads as going back.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void recoverPasswordTextListener() {
        textViewRecoverPassword.setOnClickListener(v -> {
            Intent it = new Intent(HelpOptions.this, AccountRecoverPassword.class);
            startActivity(it);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    private void contactSupportTextListener() {
        textViewContactSupport.setOnClickListener(v -> {
            Intent it = new Intent(HelpOptions.this, ContactSupport.class);
            startActivity(it);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the reverse slide applies to this screen's closing.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
