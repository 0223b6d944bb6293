/*
 * Lets the user write, keep or clear a short note attached to a friend request, keeping the note
 * in the process-wide UserNoteSingleton rather than returning it as an activity result. onCreate
 * binds the views, reads the name passed in the starting intent, restores any saved note, forces
 * the keyboard up and wires the listeners. The text watcher copies the trimmed input into the text
 * field and switches the add button and remove link on or off. The add button checks that text
 * against a word list and either stores it and closes, or shows a warning whose OK closes without
 * storing.
 */
package com.game.ui.international;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;

public class UserNoteOnFriendRequest extends AppCompatActivity {
    private ImageView imageViewArrowBack;
    private EditText editTextAddNote;
    private Button buttonAddNote;
    private String baitName;
    private String text;
    private TextView textViewRemoveNote;
    /**
     * This is the same shared instance other screens read, so a stored note outlives this
     * activity.
     */
    UserNoteSingleton userNoteOnRequest = UserNoteSingleton.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_note_on_friend_request);

        imageViewArrowBack = findViewById(R.id.activity_add_note_image_view_arrow_back);
        editTextAddNote = findViewById(R.id.activity_add_note_edit_text_add_note);
        buttonAddNote = findViewById(R.id.activity_add_note_button_add);
        textViewRemoveNote = findViewById(R.id.activity_add_note_text_view_remove_note);

        // Registered before editTextAddNoteListener calls setText, so restoring a saved note also
        // runs afterTextChanged, which fills text and sets the button state.
        editTextAddNote.addTextChangedListener(textWatcher);
        editTextAddNote.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editTextAddNote.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Runs first so baitName is set before any hint that formats it, including the one the
        // watcher sets when a saved note is restored.
        getIntentExtras();
        arrowBackListener();
        editTextAddNoteListener();
        openSoftKeyboard();
        AddNoteButtonListener();
        removeNoteListener();
    }

    private void removeNoteListener() {
        textViewRemoveNote.setOnClickListener(v ->{
           // setText("") fires the watcher, which hides this link and disables the add button.
           editTextAddNote.setText("");
           editTextAddNote.setHint(getString(R.string.add_note_stand_out, baitName));
           // Clearing the singleton as well means reopening this screen starts empty instead of
           // restoring the old note.
           userNoteOnRequest.setNote(null);
        });
    }

    private void AddNoteButtonListener() {
        buttonAddNote.setOnClickListener(v -> {
            String[] wordsWithColor = {
                    "dick", "cock", "penis", "shaft", "ass", "butt", "fuck", "pussy",
                    "ugly", "fat", "hole", "bitch", "whore", "slut", "stupid", "idiot",
                    "asshole", "noob", "hate", "fat", "skinny", "bastard", "arse", "blood",
                    "kill", "shit", "crap", "cunt", "damn", "hell", "nigger", "nigga",
                    "faggot", "prank", "piss", "son of a", "bollocks", "anal", "abuse", "fart",
                    "jerk", "boobs", "tit", "breast", "chest", "kinky", "loser", "moron",
                    "nig", "period", "babe", "rape", "pig", "toilet", "pee", "poo", "urine",
                    "savage", "wank", "nipples", "juicy", "boner", "masturbate","dumb"
            };

            // The note is only saved if it contains none of the listed words
            boolean matchFound = false;
            // contains is a case-sensitive substring test, so a listed word inside a longer word
            // also counts, while the same word in capitals does not; the first hit ends the loop.
            for (String word : wordsWithColor) {
                if (text.contains(word)) {
                    matchFound = true;
                    break;
                }
            }

            if (!matchFound) {
                // Stored through getInstance(), the same object as userNoteOnRequest.
                UserNoteSingleton.getInstance().setNote(text);
                finish();
            } else {
                // The dialog's OK finishes the screen, so a rejected note is never stored and the
                // singleton keeps its previous value.
                alertDialogWarnUserForProfanity();
            }
        });
    }

    private void editTextAddNoteListener() {
        // With a saved note, setText shows it and, through the watcher, enables the add button.
        // Without one, the keyboard is kept visible and focusing the field shows the hint
        // containing baitName.
        if(userNoteOnRequest.getNote() != null) {
            editTextAddNote.setText(userNoteOnRequest.getNote());
        }else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            editTextAddNote.setOnFocusChangeListener((v, hasFocus) -> editTextAddNote.setHint(getString(R.string.add_note_stand_out, baitName)));
        }
    }

    private void getIntentExtras() {
        Intent startingIntent = getIntent();
        if (startingIntent.getExtras() != null) {
            // baitName stays null when the intent carries no extras.
            baitName = startingIntent.getExtras().getString("baitName");
        }
    }

    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(v -> finish());
    }

    private void openSoftKeyboard() {
        editTextAddNote.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard for the field focused just above.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed, so input made only of spaces counts as empty: the add button is disabled
            // and the remove link hidden.
            String text = editTextAddNote.getText().toString().trim();

            if(text.isEmpty()) {
                editTextAddNote.setHint(getString(R.string.add_note_stand_out, baitName));
                textViewRemoveNote.setVisibility(View.INVISIBLE);
                buttonAddNote.setEnabled(false);
            }else {
                buttonAddNote.setEnabled(true);
                textViewRemoveNote.setVisibility(View.VISIBLE);
            }
            // The local variable of the same name shadows the activity field here, so the
            // qualified name is needed; the add button reads this field.
            UserNoteOnFriendRequest.this.text = text;
        }
    };
    private void alertDialogWarnUserForProfanity() {
        // Nothing is shown once the activity is already finishing.
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorner);
            alertDialogBuilder.setMessage("You have used profane words. This might cause a profile ban in Zoom In.")
                    .setCancelable(false)
                    .setTitle("Warning")
                    .setPositiveButton("Ok", (dialog, which) -> {
                        // The dialog cannot be cancelled, so this button is the only way out, and
                        // it also closes the activity.
                        dialog.dismiss();
                        finish();
                    })
            ;
            AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        }
    }

}
