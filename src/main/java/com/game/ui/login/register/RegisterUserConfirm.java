/*
 * Final registration screen: both its Done button and the back action send the user to the login
 * screen in a fresh task, so no registration screen stays on the back stack.
 */
package com.game.ui.login.register;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.login.login.LoginActivity;

public class RegisterUserConfirm extends AppCompatActivity {

    private Button buttonDone;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_confirm);

        buttonDone = findViewById(R.id.registration_confirm_button);

        registrationDone();
    }




    /******************************* registrationDone() *******************************/
    private void registrationDone() {
        buttonDone.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            // CLEAR_TASK takes effect only together with NEW_TASK; with both set, the task is
            // emptied before the login screen starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }




    /******************************* Start Login Activity *******************************/
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }



    /******************************* onBackPressed ******************************/
    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the login start replaces the whole task, the
        // same outcome as pressing Done.
        super.onBackPressed();
        startLoginActivity();
    }
}
