package com.game.ui.account.settings.feedback;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

/**
 * the purpose of this class is that the user can submit his thought about the app and able
 * to submit his feedback to keep the app up to his expectation.
 * <p>
 * Every submission is stored in the firestore under the user's uid as a new document
 * containing the feedback string and a server timestamp.
 */
public class ApplicationFeedback extends AppCompatActivity {

    private Button buttonSubmit;
    private ImageView imageViewArrowBack;
    private EditText editTextFeedback;

    private String userFeedbackString;
    private FirebaseFirestore mFirestore;

    /**
     * Reused for every click; both keys are overwritten each time, so no value from an earlier
     * submission carries over.
     */
    private final Map<String, Object> feedbackEntry = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_feedback);

        imageViewArrowBack = findViewById(R.id.activity_application_feedback_image_view_arrow_back);
        buttonSubmit = findViewById(R.id.activity_application_feedback_button_submit);
        editTextFeedback = findViewById(R.id.activity_application_feedback_edit_text);
        // The watcher also reacts to the setText("") call after a submission, which leaves the
        // button disabled until the user types again.
        editTextFeedback.addTextChangedListener(textWatcher);

        mFirestore = FirebaseFirestore.getInstance();

        backArrowListener();
        submitButtonListener();
    }

    /**
     * the method is to listen if the user click on the submit button
     * <p>
     * it will submit to the firebase store under a document with user feedback suggestion with a parent collection
     * that being only to the user verified by a unique user uid, and as sub collection of user uid
     * will contain the feedback string thought that user have about the app just like a dairy
     * <p>
     * the code will save every submission as a new document id and not to overwrite
     * the old submission. if a user is signed in and the text is not empty
     * then the code save the text typed by the user
     */
    private void submitButtonListener() {
        buttonSubmit.setOnClickListener(view -> {
            // Disabled first so repeated taps cannot start several writes for the same text; the
            // text watcher enables it again, and so does a failed write, whose text is kept.
            buttonSubmit.setEnabled(false);

            userFeedbackString = editTextFeedback.getText().toString().trim();

            feedbackEntry.put("Feedback_suggestions", userFeedbackString);
            // The server fills in this timestamp when it stores the document, so the device clock
            // plays no part.
            feedbackEntry.put("timestamp", FieldValue.serverTimestamp());

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            // Without a signed-in user, or with text that is empty after trimming, nothing is
            // written and no message is shown.
            if (user != null) {
                String uid = user.getUid();

                if (!userFeedbackString.isEmpty()) {
                    // add() creates a document with a generated id, so each submission is kept
                    // beside the earlier ones.
                    mFirestore.collection(getString(R.string.firestore_collection_user_feedback_suggestion))
                            .document(uid)
                            .collection(getString(R.string.firestore_sub_collection_user_feedback_suggestion))
                            .add(feedbackEntry)
                            .addOnCompleteListener(task -> {
                                // Runs for success and failure alike; the text is cleared and the
                                // dialog appears only on success, while the failure listener below
                                // adds a toast and keeps the text for a retry.
                                if (task.isSuccessful()) {
                                    editTextFeedback.setText("");
                                    alertDialogSubmissionDone();
                                }
                            })
                            .addOnFailureListener(e -> {
                                buttonSubmit.setEnabled(true);
                                Toast.makeText(ApplicationFeedback.this, "Failed to submit!", Toast.LENGTH_SHORT).show();
                            });
                }
            }
        });
    }

    private void alertDialogSubmissionDone() {
        // The write can finish after the user has left this screen, so the dialog is only shown
        // while the activity is still live.
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setTitle("Submitted")
                    .setMessage("Thank you for taking the time to provide your feedback.")
                    .setCancelable(true)
                    .setPositiveButton("ok", (dialog, i) -> dialog.dismiss());

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void backArrowListener() {
        imageViewArrowBack.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; the override then applies the slide
        // animation to that exit.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * the event listener for the edit text were the user are typing on
     * check if the text are empty then disable the button until the user text
     * field are not empty
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Trimmed, so text made only of spaces or line breaks keeps the button disabled.
            String input = editTextFeedback.getText().toString().trim();
            buttonSubmit.setEnabled(!input.isEmpty());
        }
    };

}
