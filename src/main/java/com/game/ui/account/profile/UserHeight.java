/*
 * Lets the signed-in user record, change or delete a height field on their Firestore user
 * document. onCreate binds the views, starts an asynchronous load of that document, then wires the
 * listeners. The loaded document decides whether the screen opens in change mode, with the stored
 * height shown, or in ask mode, with the unit chips shown. The fields userHeight,
 * hasUserAlreadyHeight, userId and userInformation are shared by the listeners. Releasing a slider
 * fills userHeight. The main button then either saves it or, when a height already exists, first
 * switches the screen into edit mode.
 */
package com.game.ui.account.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.game.ui.R;
import com.game.ui.login.register.UserInformation;
import com.google.android.material.chip.Chip;
import com.google.android.material.slider.Slider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.DecimalFormat;

public class UserHeight extends AppCompatActivity {
    private ImageView imageViewArrowBack;
    private Button buttonAddHeight;
    private TextView textViewCurrentHeight;
    private TextView textViewConfirmHeight;
    private TextView textViewAskHeight;
    private Chip chipCm;
    private Chip chipFeet;
    private Slider sliderHeightInCm;
    private Slider sliderHeightInFeet;
    private String userId;
    /**
     * Set from the loaded document and cleared by remove or by the first button press; it picks
     * which branch the main button takes.
     */
    private boolean hasUserAlreadyHeight = false;
    private FirebaseFirestore mFirestore;
    private UserInformation userInformation;
    private TextView textViewRemoveHeight;
    /**
     * Text that addUserHeight writes to Firestore. It starts as the loaded value, then holds
     * whatever the last slider label or slider release produced, so a slider must be released
     * before a save stores a fresh value.
     */
    private String userHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_height);

        final Toolbar toolbar = findViewById(R.id.activity_user_height_toolbar);
        setSupportActionBar(toolbar);

        mFirestore = FirebaseFirestore.getInstance();

        imageViewArrowBack = findViewById(R.id.activity_user_height_image_view_arrow_back);
        buttonAddHeight = findViewById(R.id.activity_user_height_button_add);
        chipCm = findViewById(R.id.activity_user_height_chip_cm);
        chipFeet = findViewById(R.id.activity_user_height_chip_feet);
        sliderHeightInCm = findViewById(R.id.activity_user_height_slider_height_cm);
        sliderHeightInFeet = findViewById(R.id.activity_user_height_slider_height_feet);
        textViewConfirmHeight = findViewById(R.id.activity_user_height_text_view_show_height_on_change);
        textViewAskHeight = findViewById(R.id.activity_user_height_text_view_ask_height);
        textViewCurrentHeight = findViewById(R.id.activity_user_height_text_view_current_height);
        textViewRemoveHeight = findViewById(R.id.activity_user_height_text_view_remove_height);

        // Its completion callback changes the views bound above, which is why all findViewById
        // calls come first.
        setUserInformation();
        backArrowListener();
        addHeightListener();
        removeHeightListener();
        chipCmListener();
        chipInchListener();
        heightInCmTracker();
        heightInFeetTracker();
    }

    /**
     * Deletes the stored height field and returns the screen to ask mode. Unchecking both chips
     * runs their listeners, which also reset the sliders to their defaults. The button stays
     * disabled until a slider is released again. Nothing happens when there is no signed-in user
     * id.
     */
    private void removeHeightListener() {
        textViewRemoveHeight.setOnClickListener(v -> {
            if (userId != null) {
                mFirestore.collection(getString(R.string.firestore_collection_users))
                        .document(userId)
                        .update(getString(R.string.firestore_collection_users_height),
                                FieldValue.delete());
                // Cleared right away rather than after the write completes, so the next button
                // press saves instead of entering edit mode.
                hasUserAlreadyHeight = false;
                Toast.makeText(UserHeight.this, "Height deleted", Toast.LENGTH_SHORT).show();

                textViewAskHeight.setText(getString(R.string.user_height_height_ask));

                chipFeet.setChecked(false);
                chipCm.setChecked(false);

                sliderHeightInCm.setVisibility(View.GONE);
                sliderHeightInFeet.setVisibility(View.GONE);
                textViewConfirmHeight.setVisibility(View.GONE);

                textViewCurrentHeight.setVisibility(View.GONE);
                buttonAddHeight.setText(getString(R.string.user_height_confirm));
                buttonAddHeight.setEnabled(false);
                textViewRemoveHeight.setVisibility(View.GONE);
                chipCm.setVisibility(View.VISIBLE);
                chipFeet.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reads the user document and sets the starting mode. With no signed-in user, userId stays
     * null, so the save and remove handlers do nothing. A failed task also reaches the complete
     * listener, which skips it through the isSuccessful check, while the failure listener shows
     * the toast.
     */
    private void setUserInformation() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            userId = user.getUid();

            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(userId)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            userInformation = task.getResult().toObject(UserInformation.class);
                            if (userInformation != null) {
                                // A stored height puts the screen in change mode: chips hidden,
                                // current value shown, and the button enabled so that one press
                                // opens edit mode.
                                if (userInformation.getHeight() != null) {
                                    userHeight = userInformation.getHeight();

                                    hasUserAlreadyHeight = true;
                                    textViewAskHeight.setText(getString(R.string.user_height_change_height));
                                    textViewAskHeight.setVisibility(View.VISIBLE);
                                    chipCm.setVisibility(View.GONE);
                                    chipFeet.setVisibility(View.GONE);
                                    textViewCurrentHeight.setText(userHeight);
                                    textViewCurrentHeight.setVisibility(View.VISIBLE);
                                    buttonAddHeight.setText(getString(R.string.user_height_button_change));
                                    buttonAddHeight.setEnabled(true);
                                    textViewRemoveHeight.setVisibility(View.VISIBLE);
                                } else {
                                    // No height yet, so the question and both unit chips are
                                    // shown; the button is not enabled here and waits for a slider
                                    // release.
                                    textViewAskHeight.setVisibility(View.VISIBLE);
                                    chipCm.setVisibility(View.VISIBLE);
                                    chipFeet.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    })
                    .addOnFailureListener(e -> Toast.makeText(
                            UserHeight.this,
                            "Something went wrong",
                            Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The button has two roles, chosen by hasUserAlreadyHeight. When the flag is false, it saves.
     * When it is true, it leaves change mode by showing the chips and disabling itself until a new
     * value is picked, so a second press saves.
     */
    private void addHeightListener() {
        buttonAddHeight.setOnClickListener(v -> {
            if (!hasUserAlreadyHeight) {
                addUserHeight(); // this works when there's no height
            } else {
                hasUserAlreadyHeight = false;
                textViewCurrentHeight.setVisibility(View.GONE);
                textViewRemoveHeight.setVisibility(View.GONE);
                buttonAddHeight.setText(getString(R.string.user_height_confirm));
                buttonAddHeight.setEnabled(false);
                chipCm.setVisibility(View.VISIBLE);
                chipFeet.setVisibility(View.VISIBLE);
            }
        });
    }

    private void backArrowListener() {
        imageViewArrowBack.setOnClickListener(v -> finish());
    }

    /**
     * Keeps the two unit chips exclusive: checking cm unchecks feet, whose listener then hides the
     * feet slider. Unchecking hides the cm slider and the preview, disables saving, and resets the
     * slider to 1.30.
     */
    private void chipCmListener() {
        chipCm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (chipFeet.isChecked()) {
                    chipFeet.setChecked(false);
                }
                sliderHeightInCm.setVisibility(View.VISIBLE);
            } else {
                textViewConfirmHeight.setVisibility(View.GONE);
                sliderHeightInCm.setVisibility(View.GONE);
                buttonAddHeight.setEnabled(false);
                sliderHeightInCm.setValue(1.30f);
            }
        });
    }

    /**
     * Mirrors the cm chip logic for the feet slider. Unchecking resets that slider to 4.0, which
     * the label formatter shows as 4 feet and 0 inches.
     */
    private void chipInchListener() {
        chipFeet.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (chipCm.isChecked()) {
                    chipCm.setChecked(false);
                }
                sliderHeightInFeet.setVisibility(View.VISIBLE);
            } else {
                textViewConfirmHeight.setVisibility(View.GONE);
                sliderHeightInFeet.setVisibility(View.GONE);
                buttonAddHeight.setEnabled(false);
                sliderHeightInFeet.setValue(4.0f);
            }
        });
    }

    /**
     * The label formatter splits the slider's decimal feet into whole feet and whole inches, and
     * as a side effect stores that text in userHeight. For 5.5, feet is 5 and inch is (int)(0.5 ×
     * 12) = 6. A value whose feet fall outside 4..11 gives an empty label and leaves userHeight
     * untouched.
     */
    private void heightInFeetTracker() {
        sliderHeightInFeet.setLabelFormatter(value -> {
            int feet = (int) value;
            int inch = (int) ((value - feet) * 12);
            if (feet < 4 || feet > 11) {
                return "";
            } else {
                if (inch < 1 || inch > 11) {
                    inch = 0;
                }
                userHeight = getString(
                        R.string.user_height_label_formatter,
                        feet, inch);

                return getString(
                        R.string.user_height_label_formatter,
                        feet, inch);
            }
        });

        sliderHeightInFeet.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {
            }

            // On release, userHeight holds the text the formatter last produced. It is wrapped
            // with the inch resource and shown as the preview, and enabling the button allows the
            // save.
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                textViewConfirmHeight.setText(getString(R.string.user_height_append_inch, userHeight));
                userHeight = getString(R.string.user_height_append_inch, userHeight);
                textViewConfirmHeight.setVisibility(View.VISIBLE);
                buttonAddHeight.setEnabled(true);
            }
        });
    }

    /**
     * The cm label applies the cm format resource to the raw float; the text that gets saved is
     * built separately on release.
     */
    private void heightInCmTracker() {
        sliderHeightInCm.setLabelFormatter(value -> String.format(getString(R.string.user_height_cm_formatter), value));

        sliderHeightInCm.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                float value = slider.getValue();
                // The "0.00" pattern always writes two decimals with half-even rounding, so 1.756
                // becomes "1.76" and 1.3 becomes "1.30"; the decimal separator follows the default
                // locale.
                DecimalFormat df = new DecimalFormat("0.00");
                userHeight = df.format(value);
                // Wraps the number with the cm resource; this full text is both the preview and
                // the value that gets saved.
                userHeight = getString(R.string.user_height_append_cm, userHeight);
                textViewConfirmHeight.setText(userHeight);
                textViewConfirmHeight.setVisibility(View.VISIBLE);
                buttonAddHeight.setEnabled(true);
            }
        });
    }

    /**
     * Saves userHeight only after the load has produced a UserInformation, so a press before the
     * document arrives does nothing. The update is not awaited: the toast and the remove link
     * appear before the write's outcome is known.
     */
    private void addUserHeight() {
        if (userId != null && userInformation != null) {
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(userId)
                    .update(getString(R.string.firestore_collection_users_height),
                            userHeight);
            buttonAddHeight.setEnabled(false);
            textViewRemoveHeight.setVisibility(View.VISIBLE);
            Toast.makeText(UserHeight.this, "Height updated", Toast.LENGTH_SHORT).show();
        }
    }
}
