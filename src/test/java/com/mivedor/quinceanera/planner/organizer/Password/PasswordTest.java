/*
 * Exercises the ways onto and into an event: the start screen; Create, which makes a new event and
 * logs its owner in; and Enter, which logs in with a password whose last character picks the role.
 * The role becomes the profile's userId (3 owner, 2 assistant, 1 viewer), and only the owner must
 * also type the event's name. Wrong attempts are counted in the profile, and after enough of them
 * a timed lockout dialog appears. Login helpers clear the profile's event and user first, since a
 * logged-in profile sends the start screen straight to Tabs.
 */
package com.mivedor.quinceanera.planner.organizer.Password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import org.junit.Test;

import java.util.List;

/** The start screen, creating an event and entering one with a password. */
public class PasswordTest extends AppTest {

    @Test
    public void loggedOutTheStartScreenOffersStartAndEnter() {
        Password start = launch(Password.class, null);
        // Gives the start screen time to finish its anonymous sign-in and show its buttons.
        idle(3000);
        List<String> texts = screenTexts(start);
        assertTrue(texts.toString(), texts.contains("Start") && texts.contains("Enter"));
        tap(start, "Start");
        assertEquals(Create.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        tap(start, "Enter");
        assertEquals(Enter.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInTheStartScreenOpensTabs() {
        loginAs(2);
        Password start = launch(Password.class, null);
        assertEquals(Tabs.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void creatingAnEventLogsTheOwnerInWithThreeRolePasswords() {
        Create create = launch(Create.class, null);
        ((EditText) create.findViewById(R.id.eventTitle)).setText("Ana's fifteen");
        tap(create, "Create");
        Activity tabs = follow(create);
        assertTrue(tabs instanceof Tabs);
        String eventNumber = profile().getString("eventNumber", "");
        // The new event's number is 20 characters long, and its Firestore document is named event
        // followed by that number.
        assertEquals(20, eventNumber.length());
        assertEquals(3, profile().getInt("userId", 0));
        DocumentSnapshot passwords = db().collection("events").document("event" + eventNumber).collection("details").document("passwords").get().getResult();
        // Each role's password carries its role mark at index 7: upper case for the owner, lower
        // case for the assistant, a digit for the viewer.
        assertTrue(Character.isUpperCase(passwords.get("owner").toString().charAt(7)));
        assertTrue(Character.isLowerCase(passwords.get("assistant").toString().charAt(7)));
        assertTrue(Character.isDigit(passwords.get("viewer").toString().charAt(7)));
        assertTrue(screenTexts(tabs).contains("Guest list"));
    }

    @Test
    public void anEventNameTooShortToLogInWithIsRefused() {
        Create create = launch(Create.class, null);
        ((EditText) create.findViewById(R.id.eventTitle)).setText("Ana");
        tap(create, "Create");
        // A three-letter name is refused, and no event number is saved.
        assertTrue(screenTexts(create).contains("Enter the event name"));
        assertEquals("", profile().getString("eventNumber", ""));
    }

    /** The way in: the start screen signs the user in anonymously and opens Enter. */
    private Enter openEnter() {
        Password start = launch(Password.class, null);
        idle(3000);
        tap(start, "Enter");
        return (Enter) follow(start);
    }

    /**
     * Each call opens a fresh start screen and Enter, so text and messages from earlier attempts
     * do not carry over.
     */
    private Enter enterWith(String password, String eventTitle) {
        // Logged out, as Home's "Log out" leaves it.
        profile().edit().putString("eventNumber", "").putInt("userId", 0).apply();
        return typeAndEnter(openEnter(), password, eventTitle);
    }

    /**
     * Fills both fields, submits and waits half a second for the backend's answer; it returns the
     * same screen so a test can retry on it.
     */
    private Enter typeAndEnter(Enter enter, String password, String eventTitle) {
        ((EditText) enter.findViewById(R.id.password)).setText(password);
        ((EditText) enter.findViewById(R.id.eventTitle)).setText(eventTitle);
        enter.findViewById(R.id.enterButton).performClick();
        idle(500);
        return enter;
    }

    @Test
    public void eachRolesPasswordEntersTheEventAsThatRole() {
        seedEvent();
        // Each pair is a password and the userId it must log in as; the three passwords differ
        // only in their last character.
        String[][] logins = {{"kxmpwrtH", "3"}, {"kxmpwrth", "2"}, {"kxmpwrt7", "1"}};
        for (String[] login : logins) {
            Enter enter = enterWith(login[0], "ana FIFTEEN");
            assertEquals(Tabs.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
            assertEquals(EVENT, profile().getString("eventNumber", ""));
            assertEquals(Integer.parseInt(login[1]), profile().getInt("userId", 0));
        }
        // The name was typed in a different case from this saved title, so the name check does not
        // depend on case.
        assertEquals("Ana fifteen", profile().getString("eventTitle", ""));
    }

    @Test
    public void aWrongPasswordIsReportedAndCounted() {
        seedEvent();
        // The last letter is lower case, so this is tried as an assistant password and refused;
        // the failure is counted and nobody is logged in.
        Enter enter = enterWith("kxmpwrtz", "");
        assertTrue(screenTexts(enter).contains("Invalid password"));
        assertEquals(1, profile().getInt("wrongPasswords", 0));
        assertEquals(0, profile().getInt("userId", 0));
    }

    @Test
    public void theRoleIsReadOffTheLastCharacter() {
        seedEvent();
        // A digit and any other non-letter enter as a viewer; only an owner is asked for the name.
        Enter enter = enterWith("kxmpwrt7", "");
        assertEquals(1, profile().getInt("userId", 0));
        assertEquals(View.GONE, enter.findViewById(R.id.eventTitle).getVisibility());
        // '!' is not a letter, so this is read as a viewer password; it matches none and is
        // refused.
        enter = enterWith("kxmpwr-!", "");
        assertTrue(screenTexts(enter).contains("Invalid password"));
    }

    @Test
    public void aShortPasswordAndAnOwnersShortEventNameAreAskedForAgain() {
        seedEvent();
        // Five characters are too short, and the screen asks for a password again.
        Enter enter = enterWith("kxmpH", "");
        assertTrue(screenTexts(enter).contains("Enter a password"));
        // A three-letter name from an owner is refused as in Create, and the name field stays
        // shown for another try.
        enter = enterWith("kxmpwrtH", "Ana");
        assertTrue(screenTexts(enter).contains("Enter the event name"));
        assertEquals(View.VISIBLE, enter.findViewById(R.id.eventTitle).getVisibility());
        // A correct owner password with the wrong event name gets one combined message, which does
        // not say which of the two was wrong.
        enter = enterWith("kxmpwrtH", "Someone else");
        assertTrue(screenTexts(enter).contains("Invalid password or event name"));
        assertEquals(0, profile().getInt("userId", 0));
    }

    @Test
    public void aFailureThatFindsNoSignedInUserSignsInAgain() {
        seedEvent();
        profile().edit().putString("eventNumber", "").putInt("userId", 0).apply();
        Enter enter = openEnter();
        ((EditText) enter.findViewById(R.id.password)).setText("kxmpwrtH");
        ((EditText) enter.findViewById(R.id.eventTitle)).setText("Someone else");
        enter.findViewById(R.id.enterButton).performClick();
        // The backend answers; by the time the answer arrives the user is gone, as while an
        // earlier replacement sign-in is still under way.
        new Handler(Looper.getMainLooper()).post(() -> FirebaseAuth.getInstance().signOut());
        // The posted sign-out runs during this wait, before the backend's answer is handled, so
        // the failure path finds no current user.
        idle(500);
        assertTrue(screenTexts(enter).contains("Invalid password or event name"));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void repeatedFailuresLockTheLoginForAWhile() {
        seedEvent();
        Enter enter = openEnter();
        // Four wrong attempts on one screen, each counted in the profile.
        for (int i = 0; i < 4; i++) typeAndEnter(enter, "kxmpwrtz", "");
        assertEquals(4, profile().getInt("wrongPasswords", 0));
        // The fifth attempt uses the assistant's correct password, yet the lockout stops it before
        // it can log in.
        typeAndEnter(enter, "kxmpwrth", "");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Try again in 10 seconds"));
        assertNotNull(enter);
        assertEquals(0, profile().getInt("userId", 0));
        idle(10000);
        assertFalse(dialogTexts().contains("Try again in 10 seconds"));
        // After the lockout the screen's messages show again.
        typeAndEnter(enter, "kxmpwrtz", "");
        assertEquals(View.VISIBLE, enter.findViewById(R.id.errorLabel).getVisibility());
        assertTrue(screenTexts(enter).contains("Invalid password"));
    }
}
