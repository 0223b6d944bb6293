/*
 * Robolectric tests walk the registration screens the way a user would, typing into fields and
 * tapping buttons. They then check the screens started, the toasts and views shown, and the
 * Firebase Auth account and Firestore "users" document that result. fillProfile chains the gender,
 * name, birthday, biography and interests screens, each reached through next from the screen
 * before it. passwordScreen puts the start screen in front of that chain and the email screen
 * after it. assertProfile is the shared check that a finished registration stored exactly what
 * fillProfile typed, and every test begins signed out of both Firebase and Google.
 */
package com.game.ui.login.register;

import static com.game.ui.TestUsers.idle;
import static com.game.ui.TestUsers.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.game.ui.R;
import com.game.ui.TestUsers;
import com.game.ui.login.login.LoginActivity;
import com.game.ui.map.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterUserTest {

    /**
     * Runs before each test and signs out of both Firebase Auth and the Google client, so a
     * session left by an earlier test cannot carry its uid or Google account into the next one.
     */
    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        idle();
    }

    /**
     * Writes the text straight into the view found by id; an id missing from the screen gives a
     * NullPointerException, and a view that is not an EditText gives a ClassCastException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Each tap is followed by idle, so callers assert straight after click without waiting
     * themselves.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes and consumes the next intent the screen started. If nothing was started this throws a
     * NullPointerException, so tests that expect no start use getNextStartedActivity with
     * assertNull instead.
     */
    private static String started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** Fills gender, name, birthday, biography and two interests as a user would; returns the screen that follows. */
    private static Activity fillProfile(Activity gender) {
        // Each screen is fetched with next only after the previous screen's continue button has
        // been clicked, so the calls follow the order of the registration steps.
        click(gender, R.id.activity_register_radio_female);
        click(gender, R.id.activity_register_gender_button_continue);
        Activity name = next(gender);
        type(name, R.id.write_user_name, "Dana");
        click(name, R.id.registration_name_button_continue);
        Activity birthday = next(name);
        // Day 15, month 06 and year 1990 are the values assertProfile later expects, both as an
        // age and as "15061990".
        type(birthday, R.id.activity_register_edit_text_birthday_day, "15");
        type(birthday, R.id.activity_register_edit_text_birthday_month, "06");
        type(birthday, R.id.activity_register_edit_text_birthday_year, "1990");
        click(birthday, R.id.registration_birthday_button_continue);
        Activity biography = next(birthday);
        type(biography, R.id.activity_register_bio_edit_text, "Likes hiking");
        click(biography, R.id.activity_register_bio_button_continue);
        Activity interests = next(biography);
        // Football is tapped before Jazz, and assertProfile expects the stored list in that order.
        click(interests, R.id.activity_register_user_interests_chip_football);
        click(interests, R.id.activity_register_user_interests_chip_jazz);
        click(interests, R.id.activity_register_user_interests_button_continue);
        return next(interests);
    }

    /** The users document of uid, read as the app reads it, checked against what fillProfile entered. */
    private static void assertProfile(String uid, String email) {
        // getResult on a task that has not finished throws IllegalStateException, which is why
        // idle runs between the get and the read.
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        idle();
        UserInformation user = read.getResult().toObject(UserInformation.class);
        assertEquals(email, user.getEmail());
        assertEquals(uid, user.getId());
        assertEquals("Female", user.getGender());
        assertEquals("Dana", user.getName());
        // The expected age is the number of whole years from the typed birthday to the day the
        // test runs. The day before 15 June it is one less than on 15 June itself, so the value is
        // computed here rather than fixed.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 6, 15), LocalDate.now()).getYears()), user.getAge());
        // The typed day, month and year are expected joined with no separators, and the month
        // keeps its leading zero.
        assertEquals("15061990", user.getAgeDateFormat());
        assertEquals("Likes hiking", user.getBiography());
        // Interests are expected as a map with one entry: the key "interest" holds the chip labels
        // in the order they were tapped.
        assertEquals(Collections.singletonMap("interest", Arrays.asList("Football", "Jazz")), user.getInterest());
    }

    /** From the start screen's "create account" through the profile and email screens to the password screen. */
    private static Activity passwordScreen(String email) {
        // setup takes the start screen through create, start and resume before the "create
        // account" text is tapped.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.activity_login_text_view_create_account);
        // next(login) is the gender screen the tap opened. fillProfile returns the screen that
        // follows interests, which here is the email screen.
        Activity emailScreen = fillProfile(next(login));
        type(emailScreen, R.id.registration_user_email, email);
        click(emailScreen, R.id.registration_email_button_continue);
        return next(emailScreen);
    }

    @Test
    public void registerWithEmailMakesTheAccountAndTheUsersDocument() {
        // newEmail gives each run its own address, so creating the account is not refused as a
        // duplicate of an earlier run.
        String email = TestUsers.newEmail();
        Activity password = passwordScreen(email);
        type(password, R.id.registration_user_password, "long_secret1");
        click(password, R.id.registration_password_button_continue);
        Activity verify = next(password);
        // The account is made on the verify screen. The confirm screen then sends the user back to
        // LoginActivity, not into the app.
        click(verify, R.id.registration_done_button_verify);
        Activity confirm = next(verify);
        click(confirm, R.id.registration_confirm_button);
        assertEquals(LoginActivity.class.getName(), started(confirm));

        // The uid of the account just made is kept. Signing out and back in with the same email
        // and password must give that uid again, which shows the account was stored with the
        // password typed on the password screen.
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "long_secret1");
        idle();
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertProfile(uid, email);
    }

    @Test
    public void emailTakenAtTheSignInServiceIsReportedAndVerifyCanBeTappedAgain() {
        String email = TestUsers.newEmail();
        // The address is registered directly with a different password first, so it exists at the
        // sign-in service without a users document behind it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "other_secret1");
        idle();
        FirebaseAuth.getInstance().signOut();
        Activity password = passwordScreen(email);
        type(password, R.id.registration_user_password, "long_secret1");
        click(password, R.id.registration_password_button_continue);
        Activity verify = next(password);
        click(verify, R.id.registration_done_button_verify);

        // The toast carries the sign-in service's own error text. The verify button is shown again
        // and the progress bar hidden, so the user can tap again, and no next screen is started.
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, verify.findViewById(R.id.registration_done_button_verify).getVisibility());
        assertEquals(View.GONE, verify.findViewById(R.id.registration_done_progressbar).getVisibility());
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    /** The biography screen's direct routes to the email and Google steps send no "interest" extra. */
    @Test
    public void registrationWithoutInterestExtraCompletes() {
        // Only name, email and password are passed, with no "interest" extra; verify must still go
        // on to RegisterUserConfirm.
        Intent extras = new Intent().putExtra("name", "Dana").putExtra("email", TestUsers.newEmail()).putExtra("password", "long_secret1");
        Activity verify = Robolectric.buildActivity(RegisterUserVerify.class, extras).setup().get();
        click(verify, R.id.registration_done_button_verify);
        assertEquals(RegisterUserConfirm.class.getName(), started(verify));

        // The verify step above left the new email account signed in, so the test signs out before
        // it starts the Google half.
        FirebaseAuth.getInstance().signOut();
        googleSignIn(TestUsers.newEmail());
        // The join screen is built directly with only a "name" extra, after googleSignIn has
        // picked a fresh Google account.
        Activity join = Robolectric.buildActivity(RegisterUserWithGoogleAccount.class, new Intent().putExtra("name", "Dana")).setup().get();
        click(join, R.id.activity_register_with_google_button_join);
        // The start of MainActivity is checked only after the main looper's clock has moved on 3.5
        // seconds, so a start posted with a shorter delay is still seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(MainActivity.class.getName(), started(join));
    }

    @Test
    public void passwordWithoutSymbolShowsTheRuleAndStays() {
        Activity password = passwordScreen(TestUsers.newEmail());
        // Ten letters with no symbol: the validation error must become visible, and no next screen
        // may start.
        type(password, R.id.registration_user_password, "abcdefghij");
        click(password, R.id.registration_password_button_continue);
        assertNull(shadowOf(password).getNextStartedActivity());
        assertEquals(View.VISIBLE, password.findViewById(R.id.registration_password_validation_error).getVisibility());
    }

    @Test
    public void newGoogleAccountRegistersThenSignsStraightIn() {
        String email = TestUsers.newEmail();
        // For a Google account that has no users document, the sign-in leads into the profile
        // steps, and fillProfile returns the join screen at their end.
        Activity join = fillProfile(next(googleSignIn(email)));
        click(join, R.id.activity_register_with_google_button_join);
        TextView activeUsers = join.findViewById(R.id.activity_register_with_google_text_view_active_users);
        assertEquals(View.VISIBLE, activeUsers.getVisibility());
        // The count may use comma grouping, for example "You join 1,234 people already here!".
        assertTrue(activeUsers.getText().toString().matches("You join [0-9,]+ people already here!"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(MainActivity.class.getName(), started(join));
        String uid = FirebaseAuth.getInstance().getUid();
        assertProfile(uid, email);

        FirebaseAuth.getInstance().signOut();
        // Signing in a second time with the same Google account must go straight to MainActivity
        // with the same uid, now that the profile exists.
        assertEquals(MainActivity.class.getName(), started(googleSignIn(email)));
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    /** Taps "Sign in with Google" and answers the account picker with the given account. */
    private static LoginActivity googleSignIn(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.activity_login_button_google);
        // The tap starts the account picker. The test does not run the picker; instead it hands
        // the picker's intent straight back as a RESULT_OK result carrying the chosen email as an
        // extra.
        Intent picker = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("email", email));
        idle();
        return login;
    }

    @Test
    public void birthdayBefore1930IsRefusedAndUnder18ExitsToLogin() {
        // The birthday screen is built directly, with only a "name" extra.
        Activity birthday = Robolectric.buildActivity(RegisterUserBirthday.class, new Intent().putExtra("name", "Tim")).setup().get();
        type(birthday, R.id.activity_register_edit_text_birthday_day, "01");
        type(birthday, R.id.activity_register_edit_text_birthday_month, "01");
        // Year 1929 is before the 1930 bound: the validation error is shown and no screen starts.
        type(birthday, R.id.activity_register_edit_text_birthday_year, "1929");
        click(birthday, R.id.registration_birthday_button_continue);
        assertEquals(View.VISIBLE, birthday.findViewById(R.id.registration_birthday_validation_error).getVisibility());
        assertNull(shadowOf(birthday).getNextStartedActivity());

        // Day and month stay at 01 and 01, and the year is ten years back, which makes the user
        // about 10. That is under 18, so a dialog opens, and its positive button must lead to
        // LoginActivity.
        type(birthday, R.id.activity_register_edit_text_birthday_year, String.valueOf(LocalDate.now().getYear() - 10));
        click(birthday, R.id.registration_birthday_button_continue);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), started(birthday));
    }

    @Test
    public void takenEmailIsRefused() {
        String email = TestUsers.newEmail();
        // A users document for the address is created first, so the email screen's own check has
        // an account to match.
        TestUsers.createUser(email, "Eve", null);
        Activity screen = Robolectric.buildActivity(RegisterUserEmail.class).setup().get();
        // The address is typed in upper case, so the refusal shows that the match ignores letter
        // case.
        type(screen, R.id.registration_user_email, email.toUpperCase());
        click(screen, R.id.registration_email_button_continue);
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
