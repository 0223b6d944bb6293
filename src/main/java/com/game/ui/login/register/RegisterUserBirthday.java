/*
 * Collects a birth date as a two-digit day, a two-digit month and a four-digit year, checks it,
 * derives the user's age, and forwards gender, name, age and the joined ddMMyyyy string to the
 * biography screen. One shared TextWatcher keeps Continue disabled until all three fields hold
 * digits of exactly the right lengths. The click handler then runs the year, month and day checks
 * in that order, each one short-circuiting the rest. Only after they pass does isAgeLegal compute
 * and store age, just before navigation. An underage result shows a non-cancelable dialog that
 * restarts the task at login, and a second failed format check brings up a format-help dialog.
 */
package com.game.ui.login.register;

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

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.game.ui.R;
import com.game.ui.helper.VersionChecker;
import com.game.ui.login.login.LoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Only gender and name come from the previous screen; age and ageDateFormat are produced here on
 * Continue.
 */
public class RegisterUserBirthday extends AppCompatActivity {

    VersionChecker versionChecker;

    private ImageView imageViewArrowBack;
    private Button buttonContinue;
    private TextView textViewValidationError;

    private EditText editTextDay;
    private EditText editTextMonth;
    private EditText editTextYear;
    private String gender;
    private String name;
    private String age;
    private String ageDateFormat;

    /**
     * Counts failed Continue presses; the click handler resets it to 0 as soon as it reaches 2 and
     * shows the help dialog, so it cycles 1, 2, back to 0.
     */
    private int birthdayInvalidFormatAttempts;

    public  RegisterUserBirthday() {
        versionChecker = new VersionChecker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_birthday);

        TextView textViewAskBirthday = findViewById(R.id.registration_ask_birthday);

        buttonContinue = findViewById(R.id.registration_birthday_button_continue);

        editTextDay = findViewById(R.id.activity_register_edit_text_birthday_day);
        editTextMonth = findViewById(R.id.activity_register_edit_text_birthday_month);
        editTextYear = findViewById(R.id.activity_register_edit_text_birthday_year);

        imageViewArrowBack = findViewById(R.id.registration_birthday_arrow_back);
        textViewValidationError = findViewById(R.id.registration_birthday_validation_error);

        // One watcher instance serves all three fields, so an edit in any of them re-evaluates all
        // three together.
        editTextDay.addTextChangedListener(textWatcher);
        editTextMonth.addTextChangedListener(textWatcher);
        editTextYear.addTextChangedListener(textWatcher);

        // Must come before the greeting below, which formats name into the string resource; if the
        // intent had no extras, name is still null at that point.
        getIntentExtras();

        // Using string resources with placeholders
        String askBirthdayText = getString(R.string.registration_pick_birthday, name);
        textViewAskBirthday.setText(askBirthdayText);

        arrowBackListener();
        continueButtonListener();
        onBackedPressed();

    }

    /******************************* getIntentExtras Method *******************************/
    private void getIntentExtras() {
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            gender = intent.getExtras().getString("gender");
            name = intent.getExtras().getString("name");
        }
    }

    /******************************* Arrow Back Listener *******************************/
    private void arrowBackListener() {

        imageViewArrowBack.setOnClickListener(v -> {
            if (versionChecker.isBuildSdk34()) {
                finish();
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);

            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    /******************************* TextWatcher *******************************/
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit hides the previous error text, even before the new input is checked.
            textViewValidationError.setVisibility(View.GONE);

            String date = editTextDay.getText().toString();
            String month = editTextMonth.getText().toString();
            String year = editTextYear.getText().toString();
            int inputDateLength = editTextDay.getText().toString().length();
            int inputMonthLength = editTextMonth.getText().toString().length();
            int inputYearLength = editTextYear.getText().toString().length();

            // Example: day "5", month "07" and a four-digit year keep Continue disabled because
            // the day has one digit, while "05" enables it; values such as "00" or "13" still pass
            // here and are rejected only on click.
            buttonContinue.setEnabled(!date.isEmpty() && date.matches("[0-9]+") && inputDateLength == 2 &&
                    !month.isEmpty() && month.matches("[0-9]+") && inputMonthLength == 2 &&
                    !year.isEmpty() && year.matches("[0-9]+") && inputYearLength == 4);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /******************************* Continue Button Listener *******************************/
    private void continueButtonListener() {

        buttonContinue.setOnClickListener(v -> {

            // Joining the three fields gives the eight-digit ddMMyyyy form that both date parsers
            // below expect.
            ageDateFormat = editTextDay.getText().toString() + editTextMonth.getText().toString() + editTextYear.getText().toString();

            // && short-circuits, so when the year check fails the month and day checks never run;
            // its strict parse already rejects impossible day and month combinations.
            if (validateBirthdayYear(ageDateFormat) && validateBirthdayMonth() && validateBirthdayDay() ) {

                if (isAgeLegal(ageDateFormat)) {
                    startActivity();

                    // Runs after startActivity returns, so it only clears the error for when the
                    // user comes back to this screen.
                    textViewValidationError.setVisibility(View.GONE);

                } else {
                    alertDialogLegalAgeWarning();
                }

            } else {
                // Every failed check counts, whether the date was malformed, in the future or
                // before 1930.
                birthdayInvalidFormatAttempts = birthdayInvalidFormatAttempts + 1;
                textViewValidationError.setVisibility(View.VISIBLE);

                // After two invalid attempts, show a dialog with the expected date format
                if (birthdayInvalidFormatAttempts == 2) {
                    birthdayInvalidFormatAttempts = 0;
                    alertDialogInvalidBirthdayFormat();
                }
            }
        });
    }

    /******************************* Alert Dialog Invalid Birthday Format *******************************/
    private void alertDialogInvalidBirthdayFormat() {

        // No dialog is built once the activity is already finishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Format of date of birth");
            builder.setMessage("Please enter the correct format:\n\n\nDD/MM/YYYY\n\nDay/Month/Year")
                    .setCancelable(true)
                    .setPositiveButton("Ok", (dialog, id) -> {
                        dialog.dismiss();
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /******************************* alertDialogLegalAgeWarning() *******************************/
    private void alertDialogLegalAgeWarning() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so Exit is the only way out, and Exit leaves the registration flow for
        // the login screen.
        builder.setMessage("Sorry "+name+", to use this app you must be at least 18 years old.")
                .setCancelable(false)
                .setTitle("Age Restrictions")
                .setPositiveButton("Exit", (dialog, id) -> {
                    navigateBackToLoginActivity();
                    dialog.dismiss();
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /******************************* Navigate back to Login Activity *******************************/
    private void navigateBackToLoginActivity() {
        //go back to login activity
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every registration screen from the back stack,
        // so Back from login cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /******************************* Start Activity *******************************/
    private void startActivity() {
        // send bundle to activity
        Intent intent = new Intent(this, RegisterUserBiography.class);
        // age holds the value isAgeLegal wrote a moment earlier on the same click; ageDateFormat
        // is the eight-digit string built at the start of that click.
        intent.putExtra("gender", gender);
        intent.putExtra("name", name);
        intent.putExtra("age", age);
        intent.putExtra("ageDateFormat", ageDateFormat);
        startActivity(intent);

        if (versionChecker.isBuildSdk34()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /******************************* validateBirthdayYear() Method *******************************/
    private boolean validateBirthdayYear(String dateToValidate) {

        boolean isInvalid = false;

        // Cannot throw NumberFormatException, because Continue is enabled only when the year field
        // holds exactly four digits.
        int userSelectedYear = Integer.parseInt(editTextYear.getText().toString());
        // Strict, so a day that is out of range for its month throws ParseException instead of
        // rolling over into the next month.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
        dateFormat.setLenient(false);


        try {
            // With leniency off, a day of 31 in month 02, or a month of 13, throws ParseException
            // and ends up in the catch block.
            Date birthDate = dateFormat.parse(dateToValidate);

            if (birthDate != null) {
                Calendar currentDate = Calendar.getInstance();
                Calendar birthCal = Calendar.getInstance();
                birthCal.setTime(birthDate);

                // Reject a date in the future
                if (birthCal.after(currentDate)) {
                    // A birth date after the current moment is invalid; the error text is shown
                    // here as well as by the caller.
                    isInvalid = true;

                    textViewValidationError.setVisibility(View.VISIBLE);

                    // After two invalid attempts, show a dialog with the expected date format
                    if (birthdayInvalidFormatAttempts == 2) {
                        birthdayInvalidFormatAttempts = 0;
                        alertDialogInvalidBirthdayFormat();
                    }
                }
            } else {
                isInvalid = true;
            }
        } catch (ParseException e) {
            isInvalid = true;
            // The toast speaks of the year even when the day or the month made the parse fail.
            Toast.makeText(this, "Failed to calculate the year!", Toast.LENGTH_SHORT).show();
        }
        // Example: a parseable past date with a year of 1929 still returns false; a year of 1930
        // or later with no parse or future-date failure returns true.
        return userSelectedYear >= 1930 && !isInvalid;
    }

    /******************************* validateBirthdayMonth() Method *******************************/
    private boolean validateBirthdayMonth() {
        String month = editTextMonth.getText().toString();
        return compareBirthdayMonth(month);
    }

    private boolean compareBirthdayMonth(String month) {

        boolean isValidMonth = false;

        // Exact string comparison, so only the zero-padded months 01 to 12 pass; "1" or "00" fail.
        String[] validMonths = {"01","02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

        for (int i = 0; i < validMonths.length; i++) {
            if (validMonths[i].equals(month)) {
                isValidMonth = true;
                break;
            }
        }

        return isValidMonth;
    }

    /******************************* validateBirthdayDay() Method *******************************/
    private boolean validateBirthdayDay() {
        String day = editTextDay.getText().toString();
        return compareBirthdayDay(day);
    }

    private boolean compareBirthdayDay(String date) {

        boolean isValidDay = false;

        // Any day from 01 to 31 passes whatever the month; whether the day exists in that month
        // was already settled by the strict parse in validateBirthdayYear.
        String[] validDays = {"01","02", "03", "04", "05", "06", "07", "08", "09", "10",
                "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
                "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};

        for (int i = 0; i < validDays.length; i++) {
            if (validDays[i].equals(date)) {
                isValidDay = true;
                break;
            }
        }

        return isValidDay;
    }

    /******************************* isAgeLegal() Method *******************************/
    private boolean isAgeLegal(String dateToValidate) {
        // Stays 0 if parsing fails, which makes the method return false and leads the caller to
        // the underage dialog.
        int userAge = 0;

        // Lenient by default, unlike the year check, but it only ever receives strings the strict
        // parse has already accepted.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());

        try {
            Date birthDate = dateFormat.parse(dateToValidate);
            if (birthDate != null) {

                Calendar currentDate = Calendar.getInstance();
                Calendar birthCal = Calendar.getInstance();
                birthCal.setTime(birthDate);

                // Starts from the difference in calendar years and then subtracts one if this
                // year's birthday has not arrived yet.
                userAge = currentDate.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
                int currentMonth = currentDate.get(Calendar.MONTH);
                int birthMonth = birthCal.get(Calendar.MONTH);

                // Example: a user born 18 calendar years ago in a later month than the current one
                // gets 18 − 1 = 17 and is rejected; the same month with a birth day no later than
                // today keeps 18 and is accepted.
                if (birthMonth > currentMonth) {
                    userAge--;
                } else if (currentMonth == birthMonth) {
                    int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
                    int birthDay = birthCal.get(Calendar.DAY_OF_MONTH);
                    if (birthDay > currentDay) {
                        userAge--;
                    }
                }
            }
        } catch (ParseException e) {
            Toast.makeText(this, "Failed to calculate age!", Toast.LENGTH_SHORT).show();
        }

        // Side effect: the age extra sent by startActivity comes from here, so this method must
        // run before navigation.
        age = String.valueOf(userAge);

        return userAge >= 18;
    }

    /******************************* onBackedPressed Method *******************************/
    private void onBackedPressed() {
        // Enabled from creation, so it overrides the default back handling and matches the arrow's
        // finish and slide-right animation.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (versionChecker.isBuildSdk34()) {
                    finish();
                    overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.slide_in_left, R.anim.slide_out_right);

                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }

            }
        });
    }
}
