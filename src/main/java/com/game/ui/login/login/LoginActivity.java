/*
 * Entry screen that routes to the map once a Firebase user exists. Email sign-in checks that both
 * fields are filled and signs in with Firebase directly. Google sign-in runs the Google account
 * picker through an activity result launcher and looks the account's email up in the users
 * collection. It then either signs in to Firebase with the account's ID token or sends a new user
 * to registration. setLoading shows the progress bar and disables both sign-in buttons while a
 * request runs, and every failure path turns it off again.
 */
package com.game.ui.login.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.login.help.HelpOptions;
import com.game.ui.login.register.RegisterUserGender;
import com.game.ui.map.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * The app's start. A signed-in user goes straight to MainActivity; otherwise the user signs in
 * with email and password or a Google account, creates an account, or opens the help menu.
 */
public class LoginActivity extends AppCompatActivity {

    // Declare variables
    private EditText editTextEmail, editTextPassword;
    private Button buttonSignIn, buttonGoogle;
    private TextView textViewCreateAccount, textViewHelp;
    private ProgressBar progressBar;

    // Declare firebase
    private FirebaseAuth mAuth;
    private FirebaseFirestore mFirestore;
    /**
     * Built in onCreate and used only to create the Google sign-in intent.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Receives the account chosen on Google's sign-in screen.
     */
    private final ActivityResultLauncher<Intent> googleSignInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> GoogleSignIn.getSignedInAccountFromIntent(result.getData())
                    .addOnSuccessListener(this::signInWithGoogleAccount)
                    .addOnFailureListener(e -> {
                        // Both buttons were disabled when the picker opened, and a failed pick
                        // enables them again here.
                        setLoading(false);
                        Toast.makeText(this, getString(R.string.login_google_failed), Toast.LENGTH_SHORT).show();
                    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Assign firebase to variables
        mAuth = FirebaseAuth.getInstance();
        mFirestore = FirebaseFirestore.getInstance();
        // requestIdToken with the web client id makes the returned account carry an ID token,
        // which signInWithGoogleAccount turns into a Firebase credential. requestEmail supplies
        // the address used for the users lookup.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Bind views to variables
        editTextEmail = findViewById(R.id.activity_login_edit_text_email);
        editTextPassword = findViewById(R.id.activity_login_edit_text_password);
        buttonSignIn = findViewById(R.id.activity_login_button_sign_in);
        buttonGoogle = findViewById(R.id.activity_login_button_google);
        textViewCreateAccount = findViewById(R.id.activity_login_text_view_create_account);
        textViewHelp = findViewById(R.id.activity_login_text_view_help);
        progressBar = findViewById(R.id.activity_login_progress_bar);

        buttonSignIn.setOnClickListener(v -> signInWithEmail());
        buttonGoogle.setOnClickListener(v -> {
            // Loading is set before launching, so neither sign-in button can start a second
            // attempt while the picker is open.
            setLoading(true);
            googleSignInLauncher.launch(mGoogleSignInClient.getSignInIntent());
        });
        // The register and help screens open over this one, so back returns here.
        textViewCreateAccount.setOnClickListener(v -> startNextActivity(RegisterUserGender.class));
        textViewHelp.setOnClickListener(v -> startNextActivity(HelpOptions.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A user who is still signed in skips this screen.
        if (mAuth.getCurrentUser() != null) startActivityMain();
    }

    private void signInWithEmail() {
        // Only the email is trimmed; spaces in the password are kept as typed.
        String email = editTextEmail.getText().toString().trim();
        String password = editTextPassword.getText().toString();
        // Empty input is rejected before any network call.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.login_fill_in), Toast.LENGTH_SHORT).show();
            return;
        }
        setLoading(true);
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Loading is not turned off here, because startActivityMain finishes this screen.
                startActivityMain();
            } else {
                setLoading(false);
                Toast.makeText(this, getString(R.string.login_wrong_credentials), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An account whose email already has a users document signs in; a new one goes through
     * registration with the Google account left signed in, so that RegisterUserInterest ends it
     * on RegisterUserWithGoogleAccount.
     */
    private void signInWithGoogleAccount(GoogleSignInAccount account) {
        mFirestore.collection(getString(R.string.firestore_collection_users))
                .whereEqualTo("email", account.getEmail()).get().addOnCompleteListener(task -> {
                    // A failed query and a null result are treated alike as a Google sign-in
                    // failure.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        setLoading(false);
                        Toast.makeText(this, getString(R.string.login_google_failed), Toast.LENGTH_SHORT).show();
                    } else if (task.getResult().isEmpty()) {
                        setLoading(false);
                        // Example: a Google address with no users document yields an empty result
                        // and opens RegisterUserGender, while mAuth stays signed out.
                        startNextActivity(RegisterUserGender.class);
                    } else {
                        // The null second argument is the access token; the ID token alone builds
                        // the credential.
                        mAuth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                                .addOnCompleteListener(signIn -> {
                                    if (signIn.isSuccessful()) {
                                        startActivityMain();
                                    } else {
                                        setLoading(false);
                                        // Only this step's exception is recorded; the earlier
                                        // Google failures show the toast without a report.
                                        FirebaseCrashlytics.getInstance().recordException(signIn.getException());
                                        Toast.makeText(this, getString(R.string.login_google_failed), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                });
    }

    private void setLoading(boolean loading) {
        // The create-account and help texts stay clickable while loading.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        buttonSignIn.setEnabled(!loading);
        buttonGoogle.setEnabled(!loading);
    }

    private void startNextActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
        // This screen stays in the back stack under the one it opens.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Start main map activity; the login screen is removed from the back stack. */
    private void startActivityMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so back from the map exits instead of
        // returning to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
