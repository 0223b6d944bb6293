/*
 * Lets the signed-in user pick interests from chips in five groups. The choice is saved as one
 * list inside an interest map on their Firestore user document, or the interest fields are deleted
 * when nothing is chosen. onCreate binds the views, starts an asynchronous load of the document
 * and gives every chip a listener. Those chip listeners maintain listOfNewInterests and
 * interestCounter. When the loaded document causes saved interests to be checked, the same
 * listeners fill the list, so Continue saves the chips' current state.
 */
package com.game.ui.account.profile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.login.register.UserInformation;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserInterests extends AppCompatActivity {
    private ImageView imageViewArrowBack;
    private FirebaseFirestore mFirestore;
    private String userId;
    private UserInformation userInformation;
    private Button buttonContinue;
    private ChipGroup chipGroupSports;
    private ChipGroup chipGroupGoingOut;
    private ChipGroup chipGroupPassion;
    private ChipGroup chipGroupWhatICare;
    private ChipGroup chipGroupMusic;
    private TextView textViewInterestCounter;
    /**
     * Raw text of each value in the stored interest map, used only to decide which chips to check
     * on load.
     */
    ArrayList<String> markInterests = new ArrayList<>();
    /**
     * Texts of the checked chips in the order they were checked; this is the list Continue saves.
     */
    ArrayList<String> listOfNewInterests = new ArrayList<>();
    /**
     * Pieces of the first stored value split on ", ", used only for the counter shown right after
     * loading.
     */
    String[] splitInterestValues;
    /**
     * Kept equal to listOfNewInterests.size() by every chip listener; Continue refuses to save
     * when it exceeds 12.
     */
    private int interestCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_interests);

        final Toolbar toolbar = findViewById(R.id.activity_user_interests_toolbar);
        setSupportActionBar(toolbar);

        mFirestore = FirebaseFirestore.getInstance();

        imageViewArrowBack = findViewById(R.id.activity_user_interests_image_view_arrow_back);
        textViewInterestCounter = findViewById(R.id.activity_user_interest_counter);
        chipGroupSports = findViewById(R.id.activity_user_interests_chip_group_sports);
        chipGroupGoingOut = findViewById(R.id.activity_user_interests_chip_group_goingout);
        chipGroupPassion = findViewById(R.id.activity_user_interests_chip_group_passion);
        chipGroupWhatICare = findViewById(R.id.activity_user_interests_chip_group_care);
        chipGroupMusic = findViewById(R.id.activity_user_interests_chip_group_music);
        buttonContinue = findViewById(R.id.activity_user_interest_button_continue);

        setUserInformation();
        arrowBackListener();
        continueButtonListener();
        chipGroupSportsInterests();
        chipGroupGoingOutInterests();
        chipGroupCreativityInterests();
        chipGroupWhatICare();
        chipGroupMusic();
    }

    /**
     * Back opens AccountProfile as a new activity and closes this one, instead of only finishing.
     */
    private void arrowBackListener() {
        imageViewArrowBack.setOnClickListener(v -> {
            Intent intent = new Intent(this, AccountProfile.class);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Saves only after the load has produced a UserInformation and while at most 12 chips are
     * checked; the screen lets a 13th chip be checked, and only this check refuses it. With one or
     * more interests, the interest field is replaced by a map that holds the list under a single
     * key. With none, the interest field and a top-level user_interest_in_all_fields field are
     * both deleted in one update.
     */
    private void continueButtonListener() {
        buttonContinue.setOnClickListener(v -> {
            if (userId != null && userInformation != null) {
                if (interestCounter <= 12) {
                    Map<String, Object> addInterestInAllFields = new HashMap<>();
                    addInterestInAllFields.put("user_interest_in_all_fields", listOfNewInterests);

                    DocumentReference documentReference = mFirestore.collection(getString(R.string.firestore_collection_users)).document(userId);
                    if (listOfNewInterests.size() >= 1) {
                        documentReference
                                .update("interest", addInterestInAllFields)
                                .addOnSuccessListener(unused -> Toast.makeText(UserInterests.this, "Interests updated", Toast.LENGTH_SHORT).show());
                    } else {
                        // The second put overwrites the list stored under that key earlier, so
                        // this update holds only deletes; each key is applied as a field path of
                        // the user document.
                        addInterestInAllFields.put("interest", FieldValue.delete());
                        addInterestInAllFields.put("user_interest_in_all_fields", FieldValue.delete());
                        documentReference.update(addInterestInAllFields)
                                .addOnCompleteListener(task -> Toast.makeText(UserInterests.this, task.isSuccessful() ? "Interests cleared" : "Something went wrong", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    Toast.makeText(this, "You can't add more than 12", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the user document, sets the button text to update or add, and marks the saved
     * interests. userId is then replaced by the id stored in the document. Without a signed-in
     * user nothing loads, and Continue only shows the error toast.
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
                                userId = userInformation.getId();
                                HashMap<String, Object> interest = userInformation.getInterest();
                                if (interest != null) {
                                    buttonContinue.setText(getString(R.string.user_interests_update));
                                    // Each map value is kept as text. The counter is recomputed
                                    // from the first value on every pass, so it shows how many ",
                                    // "-separated parts that one value has; "Hiking, Chess, Jazz"
                                    // gives 3.
                                    for (Map.Entry<String, Object> entry : interest.entrySet()) {
                                        Object interestValues = entry.getValue();
                                        markInterests.add(interestValues.toString());
                                        splitInterestValues = this.markInterests.get(0).split(", ");
                                        textViewInterestCounter.setText(getString(R.string.user_interests_counter, String.valueOf(splitInterestValues.length)));
                                    }
                                    // A chip is checked when its text appears anywhere inside a
                                    // stored value string, a substring test rather than an exact
                                    // match. Checking runs the chip's own listener, which adds the
                                    // chip to listOfNewInterests and rewrites the counter from
                                    // that list's size.
                                    for (String elements : markInterests) {
                                        for (int i = 0; i < chipGroupSports.getChildCount(); i++) {
                                            Chip chip = (Chip) chipGroupSports.getChildAt(i);
                                            if (elements.contains(chip.getText().toString())) {
                                                chip.setChecked(true);
                                            }
                                        }
                                    }
                                    for (String elements : markInterests) {
                                        for (int i = 0; i < chipGroupGoingOut.getChildCount(); i++) {
                                            Chip chip = (Chip) chipGroupGoingOut.getChildAt(i);
                                            if (elements.contains(chip.getText().toString())) {
                                                chip.setChecked(true);
                                            }
                                        }
                                    }
                                    for (String elements : markInterests) {
                                        for (int i = 0; i < chipGroupPassion.getChildCount(); i++) {
                                            Chip chip = (Chip) chipGroupPassion.getChildAt(i);
                                            if (elements.contains(chip.getText().toString())) {
                                                chip.setChecked(true);
                                            }
                                        }
                                    }
                                    for (String elements : markInterests) {
                                        for (int i = 0; i < chipGroupWhatICare.getChildCount(); i++) {
                                            Chip chip = (Chip) chipGroupWhatICare.getChildAt(i);
                                            if (elements.contains(chip.getText().toString())) {
                                                chip.setChecked(true);
                                            }
                                        }
                                    }
                                    for (String elements : markInterests) {
                                        for (int i = 0; i < chipGroupMusic.getChildCount(); i++) {
                                            Chip chip = (Chip) chipGroupMusic.getChildAt(i);
                                            if (elements.contains(chip.getText().toString())) {
                                                chip.setChecked(true);
                                            }
                                        }
                                    }
                                } else {
                                    // With no interest map there is nothing to mark, so the
                                    // counter starts at 0 and the button offers adding.
                                    textViewInterestCounter.setText(getString(R.string.user_interests_counter, "0"));
                                    buttonContinue.setText(getString(R.string.user_interests_add));
                                }
                            }
                        }
                    })
                    .addOnFailureListener(e -> Toast.makeText(
                            UserInterests.this,
                            "Something went wrong",
                            Toast.LENGTH_SHORT).show());
        }
    }

    private void chipGroupSportsInterests() {
        // Each chip gets its add/remove listener up front: a Chip runs its own listener before its
        // group's, so one attached from the group's callback missed the check that attached it, and
        // the saved chips checked on load were never listed.
        for (int i = 0; i < chipGroupSports.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupSports.getChildAt(i);
            // Checking adds the chip text and colours the chip purple; unchecking removes one
            // matching entry and restores grey. The counter field and its text then follow the
            // list size, so three checks and one uncheck leave 2.
            chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();
                textViewInterestCounter.setText(getString(R.string.user_interests_counter,
                        String.valueOf(listOfNewInterests.size())));
            });
        }
    }


    /**
     * Uses the same per-chip listener as the sports group. All five groups share
     * listOfNewInterests, so the limit of 12 counts chips across every group.
     */
    private void chipGroupGoingOutInterests() {
        for (int i = 0; i < chipGroupGoingOut.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupGoingOut.getChildAt(i);
            chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();
                textViewInterestCounter.setText(getString(R.string.user_interests_counter,
                        String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Same listener for the passion chips, feeding the same shared list and counter.
     */
    private void chipGroupCreativityInterests() {
        for (int i = 0; i < chipGroupPassion.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupPassion.getChildAt(i);
            chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();
                textViewInterestCounter.setText(getString(R.string.user_interests_counter,
                        String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Same listener for the care chips, feeding the same shared list and counter.
     */
    private void chipGroupWhatICare() {
        for (int i = 0; i < chipGroupWhatICare.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupWhatICare.getChildAt(i);
            chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();
                textViewInterestCounter.setText(getString(R.string.user_interests_counter,
                        String.valueOf(listOfNewInterests.size())));
            });
        }
    }

    /**
     * Same listener for the music chips, feeding the same shared list and counter.
     */
    private void chipGroupMusic() {
        for (int i = 0; i < chipGroupMusic.getChildCount(); i++) {
            Chip chip = (Chip) chipGroupMusic.getChildAt(i);
            chip.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    chip.setChipBackgroundColorResource(R.color.purple);
                    listOfNewInterests.add(chip.getText().toString());
                } else {
                    chip.setChipBackgroundColorResource(R.color.grey_light_v1);
                    listOfNewInterests.remove(chip.getText().toString());
                }
                interestCounter = listOfNewInterests.size();
                textViewInterestCounter.setText(getString(R.string.user_interests_counter,
                        String.valueOf(listOfNewInterests.size())));
            });
        }
    }


}
