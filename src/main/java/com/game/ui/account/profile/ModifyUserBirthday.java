/*
 * Lets the signed-in user change their date of birth through separate day, month and year fields,
 * then saves it to the in-memory user and to Firestore. A shared text watcher enables Confirm only
 * when the fields hold 2, 2 and 4 digits. A Confirm click joins them into a "ddMMyyyy" string and
 * runs the year, month and day checks, then the age check. Failed format checks are counted, and
 * every second one shows a format dialog; an age under 18 shows a warning that leads back to the
 * profile. isAgeLegal must run before updateUserAge, because it sets the age field that is saved.
 */
package com.game.ui.account.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.game.ui.R;
import com.game.ui.account.AccountProfile;
import com.game.ui.login.model.UserClient;
import com.game.ui.login.register.UserInformation;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ModifyUserBirthday extends AppCompatActivity {

    // Widgets
    private EditText editTextDay;
    private EditText editTextMonth;
    private EditText editTextYear;
    private ImageView imageViewArrowBack;
    private TextView textViewValidationError;
    private Button buttonConfirm;
    // Firestore
    private FirebaseFirestore mFirestore;
    // Vars
    private int birthdayInvalidFormatAttempts;
    /**
     * Read from the "age" intent extra and used only in the under-age warning text.
     */
    private String previousAge;     // User's current age
    private String ageDateFormat;   // The birth date that the user entered
    /**
     * Whole years as text, set by isAgeLegal and then written to Firestore and passed to
     * AccountProfile.
     */
    private String age;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_birthday);

        mFirestore = FirebaseFirestore.getInstance();

        editTextDay = findViewById(R.id.activity_modify_user_birthday_edit_text_birthday_day);
        editTextMonth = findViewById(R.id.activity_modify_user_birthday_edit_text_birthday_month);
        editTextYear = findViewById(R.id.activity_modify_user_birthday_edit_text_birthday_year);
        imageViewArrowBack = findViewById(R.id.activity_modify_user_birthday_arrow_back);
        textViewValidationError = findViewById(R.id.activity_modify_user_birthday_validation_error);
        buttonConfirm = findViewById(R.id.activity_modify_user_birthday_button_confirm);

        // The same watcher sits on all three fields, so editing any one of them re-evaluates the
        // whole date.
        editTextDay.addTextChangedListener(textWatcher);
        editTextMonth.addTextChangedListener(textWatcher);
        editTextYear.addTextChangedListener(textWatcher);

        // Methods
        getIntentExtras();
        arrowBackListener();
        confirmButtonListener();
    }

    private void getIntentExtras(){
        Intent intent = getIntent();
        if(intent.getExtras() != null){
            previousAge = intent.getExtras().getString("age");
        }
    }

    private void arrowBackListener(){
        imageViewArrowBack.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    private void confirmButtonListener(){
        buttonConfirm.setOnClickListener(v -> {
            // For example, day "05", month "03" and year "1990" give "05031990", which is the
            // "ddMMyyyy" shape both parsers expect.
            ageDateFormat = editTextDay.getText().toString() + editTextMonth.getText().toString() + editTextYear.getText().toString();

            // The checks short-circuit, so month and day are only checked when the year check
            // passes. Each rejected click counts once, here.
            if (!validateBirthdayYear(ageDateFormat) || !validateBirthdayMonth() || !validateBirthdayDay()) {
                birthdayInvalidFormatAttempts++;
                textViewValidationError.setVisibility(View.VISIBLE);
                // Resetting to 0 makes the dialog appear on every second rejected click: the first
                // rejection shows only the inline error, and the second shows the dialog and
                // starts the count over.
                if (birthdayInvalidFormatAttempts == 2) {
                    birthdayInvalidFormatAttempts = 0;
                    alertDialogInvalidBirthdayFormat();
                }
            } else if (!isAgeLegal(ageDateFormat)) {
                alertDialogLegalAgeWarning();
            } else {
                updateUserAge();
                textViewValidationError.setVisibility(View.GONE);
            }
        });
    }

    private void alertDialogInvalidBirthdayFormat(){
        if(!isFinishing()){ // Check to make sure ModifyUserBirthday Activity is still running
            AlertDialog.Builder builder = new AlertDialog.Builder(ModifyUserBirthday.this);
            builder.setTitle("Format of date of birth");
            builder.setMessage("Please enter the correct format:\n\n\n" + "DD/MM/YYYY\n\n" + "Day/Month/Year").setCancelable(true)
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void updateUserAge(){
        // The application object is cast to UserClient to reach the shared user. If there is no
        // user, nothing is saved and the screen stays open.
        UserInformation user = ((UserClient)(getApplicationContext())).getUserInformation();
        if(user != null){
            String userId = user.getId();
            // Update UserClient
            user.setAgeDateFormat(ageDateFormat);
            user.setAge(age);
            // Update Firestore
            mFirestore.collection(getString(R.string.firestore_collection_users))
                    .document(userId)
                    .update(
                            "ageDateFormat", ageDateFormat,
                            "age", age
                    );
            startActivity();
        }
    }

    private void alertDialogLegalAgeWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ModifyUserBirthday.this);
        // Combines previousAge from the intent with the age just computed by isAgeLegal.
        builder.setMessage("Hm, at the time of registration you were " + previousAge + " years old and now you are " + age + "?\n\nPlease remember that you had agreed to the Terms of Use.")
                .setCancelable(false)
                .setTitle("Age Restrictions")
                .setPositiveButton("Exit", (dialog, id) -> {
                    navigateBackToAccountProfile();
                    dialog.dismiss();
                });
        final AlertDialog alert = builder.create();
        // The colour is set in the show listener because getButton returns the dialog's button
        // only once the dialog has been shown.
        alert.setOnShowListener(dialogInterface -> {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.red));
        });
        alert.show();
    }
    private void navigateBackToAccountProfile(){
        Intent intent = new Intent(this, AccountProfile.class);
        // CLEAR_TOP brings an existing AccountProfile in the task to the front and removes the
        // screens above it, this one included.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private boolean validateBirthdayYear(String birthdayText) {
        boolean isYearAfterCurrentDate;
        // Relies on the watcher having enabled Confirm only when the year field holds exactly four
        // digits.
        int year = Integer.parseInt(editTextYear.getText().toString());

        // Strict, so a day the month does not have, e.g. "31022000", fails to parse instead of
        // rolling over to 2 March 2000.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy", java.util.Locale.getDefault());
        format.setLenient(false);
        try {
            Date date = format.parse(birthdayText);
            if (date != null) {
                Calendar today = Calendar.getInstance();
                Calendar birthdayDate = Calendar.getInstance();
                birthdayDate.setTime(date);
                // Date cannot be later than today
                if (birthdayDate.after(today)) {
                    isYearAfterCurrentDate = true;
                    // Show text error message
                    textViewValidationError.setVisibility(View.VISIBLE);
                    if (birthdayInvalidFormatAttempts == 2) {
                        birthdayInvalidFormatAttempts = 0;
                        alertDialogInvalidBirthdayFormat();
                    }
                } else {
                    isYearAfterCurrentDate = false;
                }
            } else {
                isYearAfterCurrentDate = true;
            }
        } catch (ParseException e) {
            // Strict parsing also lands here for impossible dates such as day 31 of February, and
            // the date then counts as invalid.
            Toast.makeText(this, "Failed to calculate the year!", Toast.LENGTH_SHORT).show();
            isYearAfterCurrentDate = true;
        }

        // For example, 1929 is rejected even when it parses, while 1930 passes as long as the date
        // is not in the future.
        if (year < 1930 || isYearAfterCurrentDate) {
            return false;
        } else {
            return true;
        }
    }

    private boolean validateBirthdayMonth() {
        String monthAsNumber = editTextMonth.getText().toString();
        return compareBirthdayMonth(monthAsNumber);
    }

    private boolean compareBirthdayMonth(String monthAsNumber) {
        // Only the exact two-character strings "01" to "12" match, so "1", "00" or "13" fail.
        String[] months = new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
        for (int i = 0; i < 12; i++) {
            if (months[i].equals(monthAsNumber)) {
                return true;
            }
        }
        return false;
    }

    private boolean validateBirthdayDay() {
        String dayAsNumber = editTextDay.getText().toString();
        return compareBirthdayDay(dayAsNumber);
    }

    private boolean compareBirthdayDay(String dayAsNumber) {
        String[] days = new String[] {
                "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16",
                "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31" };
        // Checks only the range "01" to "31"; a day that is too large for its month has already
        // been rejected by the strict parse in validateBirthdayYear.
        for (int i = 0; i < 31; i++) {
            if (days[i].equals(dayAsNumber)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAgeLegal(String birthdayText) {
        // This formatter is lenient, but by this point the strict formatter has already accepted
        // the same string.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy", java.util.Locale.getDefault());

        int ageReturned = 0;
        try {
            Date date = format.parse(birthdayText);

            if (date != null) {
                Calendar today = Calendar.getInstance();
                Calendar birthdayDate = Calendar.getInstance();
                birthdayDate.setTime(date);

                // Worked example: born 15 June 2000, today 10 June 2024. The year difference is
                // 24; the months are equal and 15 > 10, so the age becomes 23. The months are
                // zero-based on both sides, so the comparison holds.
                ageReturned = today.get(Calendar.YEAR) - birthdayDate.get(Calendar.YEAR);

                int birthMonth = birthdayDate.get(Calendar.MONTH);
                int currentMonth = today.get(Calendar.MONTH);

                if (birthMonth > currentMonth) {
                    ageReturned--;
                } else if (currentMonth == birthMonth) {
                    int birthDay = birthdayDate.get(Calendar.DAY_OF_MONTH);
                    int currentDay = today.get(Calendar.DAY_OF_MONTH);
                    if (birthDay > currentDay) {
                        ageReturned--;
                    }
                }
            } else {
                ageReturned = 0;
            }
        } catch (ParseException e) {
            // On a parse failure ageReturned stays 0, so age becomes "0" and the check fails.
            Toast.makeText(this, "Failed to calculate age!", Toast.LENGTH_SHORT).show();
        }

        age = String.valueOf(ageReturned);

        // A birthday falling today counts as a full year, because only a birth day after today's
        // day lowers the count.
        return ageReturned >= 18;
    }

    /**
     * A private no-argument overload; the call inside it is the platform's startActivity(Intent).
     */
    private void startActivity(){
        Intent intent = new Intent(ModifyUserBirthday.this, AccountProfile.class);
        // Sends the new age and a true "isAgeUpdated" flag to AccountProfile.
        intent.putExtra("age", age);
        intent.putExtra("isAgeUpdated", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Once again hide the error message because user is editing
            textViewValidationError.setVisibility(View.GONE);

            String dayInput = editTextDay.getText().toString();
            String monthInput = editTextMonth.getText().toString();
            String yearInput = editTextYear.getText().toString();

            int dayLength = editTextDay.getText().toString().length();
            int monthLength = editTextMonth.getText().toString().length();
            int yearLength = editTextYear.getText().toString().length();

            // For example, a day of "5" keeps Confirm disabled and "05" allows it; the digit
            // pattern rejects entries such as "0a".
            buttonConfirm.setEnabled(
                    !dayInput.isEmpty() && dayInput.matches("[0-9]+") && dayLength == 2 &&
                    !monthInput.isEmpty() && monthInput.matches("[0-9]+") && monthLength == 2 &&
                    !yearInput.isEmpty() && yearInput.matches("[0-9]+") && yearLength == 4
            );
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onBackPressed() {
        // To override the animation when the back button is pressed
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
