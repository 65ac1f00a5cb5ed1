/*
 * Tests the Home tab of Tabs: the countdown, the next tasks and payments, the row icons, menu
 * rows, log out, the event-name prompt, the rating prompt and countdown notifications. A test
 * seeds the event and its documents and stores a login before openHome launches Tabs and idles for
 * a second so Home has loaded. Checks read screen texts, rows of home.listView, profile
 * preferences, Firestore documents and the next activity Tabs started. The login matters: user 1
 * opens no editing screens, users 2 and 3 do, and for user 3 an empty event name turns log out
 * into the Passwords screen.
 */
package com.mivedor.quinceanera.planner.organizer.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.planner.organizer.Administration.Passwords;
import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Password.Password;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** Home: the countdown, the next tasks and payments, the menu rows and the prompts. */
public class HomeTest extends AppTest {

    private Tabs openHome() {
        Tabs tabs = launch(Tabs.class, null);
        idle(1000);
        return tabs;
    }

    /**
     * Home is reached as the fragment tagged "Home" in the fragment manager of Tabs.
     */
    private HomeFragment home(Tabs tabs) {
        return (HomeFragment) tabs.getSupportFragmentManager().findFragmentByTag("Home");
    }

    /**
     * t1 is two days ahead and t2 slightly later, at 2.01 days; t3 is forty days ahead; the unpaid
     * payment p1 of 500 falls in three days.
     */
    private void seedTasksAndPayments() {
        event().collection("tasks").document("t1").set(map("title", "Book the hall", "date", inDays(2), "categoryId", "c1", "status", "undone"));
        event().collection("tasks").document("t2").set(map("title", "Send invitations", "date", inDays(2.01), "categoryId", "c2", "status", "undone"));
        event().collection("tasks").document("t3").set(map("title", "Choose the dress", "date", inDays(40), "categoryId", "c2", "status", "undone"));
        event().collection("payments").document("p1").set(map("title", "Hall deposit", "date", inDays(3), "categoryId", "c1", "pay", 500, "paid", 0, "wasPaid", false));
    }

    @Test
    public void homeShowsTheCountdownTheNextTasksAndPaymentsAndTheMenu() {
        seedEvent();
        seedTasksAndPayments();
        loginAs(3);
        List<String> texts = screenTexts(openHome());
        assertTrue(texts.toString(), texts.containsAll(List.of("99", "Days", "Next tasks", "Book the hall", "Send invitations",
                "Next payment", "Hall deposit", "500", "Dollar", "Guest list", "Timeline and weather", "Guides and Tips", "Log out")));
        // The 40-day task is not among the next tasks, while both two-day tasks are; 99 and Days
        // come from the countdown to the date seedEvent stores.
        assertFalse(texts.contains("Choose the dress"));
    }

    @Test
    public void tappingTheIconsMarksATaskDoneAndAPaymentPaid() {
        seedEvent();
        seedTasksAndPayments();
        loginAs(2);
        Tabs tabs = openHome();
        screenTexts(tabs);
        HomeFragment home = home(tabs);
        TextView task = (TextView) withText(home.listView, "Book the hall");
        ((android.view.View) task.getParent().getParent()).findViewById(R.id.categoryButton).performClick();
        TextView payment = (TextView) withText(home.listView, "Hall deposit");
        ((android.view.View) payment.getParent().getParent()).findViewById(R.id.categoryButton).performClick();
        idle(500);
        assertEquals("done", event().collection("tasks").document("t1").get().getResult().get("status"));
        DocumentSnapshot paid = event().collection("payments").document("p1").get().getResult();
        // Marking the payment paid sets paid to the full 500 and wasPaid to true.
        assertEquals(500.0, ((Number) paid.get("paid")).doubleValue(), 0);
        assertEquals(true, paid.get("wasPaid"));
        List<String> texts = screenTexts(tabs);
        assertFalse(texts.contains("Book the hall") || texts.contains("Hall deposit"));
        // With t1 done only t2 is still listed, so the heading turns singular, "Next task"; the
        // paid payment leaves the list.
        assertTrue(texts.contains("Next task"));
    }

    @Test
    public void aRowTappedWhileTheListIsRebuiltDoesNothing() {
        seedEvent();
        seedTasksAndPayments();
        loginAs(2);
        Tabs tabs = openHome();
        screenTexts(tabs);
        HomeFragment home = home(tabs);
        android.view.View task = (android.view.View) withText(home.listView, "Book the hall").getParent().getParent();
        android.view.View payment = (android.view.View) withText(home.listView, "Hall deposit").getParent().getParent();
        // The rows held from before the rebuild are stale; clicks on a row or its icon must
        // neither start an activity nor change t1 or p1.
        home.listView.getAdapter().notifyDataSetChanged();
        task.findViewById(R.id.view).performClick();
        task.findViewById(R.id.categoryButton).performClick();
        payment.findViewById(R.id.view).performClick();
        payment.findViewById(R.id.categoryButton).performClick();
        idle(500);
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
        assertEquals("undone", event().collection("tasks").document("t1").get().getResult().get("status"));
        assertEquals(false, event().collection("payments").document("p1").get().getResult().get("wasPaid"));
    }

    @Test
    public void homeShowsItsListAgainWhenItsViewIsMadeAnew() {
        seedEvent();
        seedTasksAndPayments();
        loginAs(3);
        Tabs tabs = openHome();
        HomeFragment home = home(tabs);
        // Detaching and attaching with commitNow recreates Home's view while the fragment itself
        // stays, and the new view must show the list again.
        tabs.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        tabs.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        idle(1000);
        assertTrue(screenTexts(tabs).containsAll(List.of("Book the hall", "Hall deposit", "Log out")));
    }

    @Test
    public void logOutClearsTheLoginAndLeavesTabs() {
        seedEvent();
        loginAs(3);
        Tabs tabs = openHome();
        tap(tabs, "Log out");
        assertTrue(dialogTexts().contains("Are you sure you want to log out?"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The defaults "x" and -1 differ from the expected values, so passing proves the keys were
        // written as "" and 0 rather than left absent.
        assertEquals("", profile().getString("eventNumber", "x"));
        assertEquals(0, profile().getInt("userId", -1));
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void anOwnerWithoutAnEventNameIsAskedToSpecifyIt() {
        seedEvent();
        loginAs(3);
        profile().edit().putString("eventTitle", "").apply();
        Tabs tabs = openHome();
        tap(tabs, "Log out");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With eventTitle empty, confirming log out opens Passwords instead, and the login stays
        // at user 3.
        Activity passwords = follow(tabs);
        assertTrue(passwords instanceof Passwords);
        assertEquals(3, profile().getInt("userId", 0));
        EditText name = passwords.findViewById(R.id.eventTitle);
        // The field starts with the event's current name; "Ana" is refused with a toast and
        // nothing is stored.
        assertEquals("Ana fifteen", name.getText().toString());
        name.setText("Ana");
        tap(passwords, "Save");
        assertEquals("Enter the event name", ShadowToast.getTextOfLatestToast());
        assertEquals("", profile().getString("eventTitle", ""));
        // Surrounding spaces are trimmed before the name is saved both to the event's
        // details/profile document and to the profile.
        name.setText(" Ana's quince ");
        tap(passwords, "Save");
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Ana's quince", event().collection("details").document("profile").get().getResult().get("title"));
        assertEquals("Ana's quince", profile().getString("eventTitle", ""));
        passwords.findViewById(R.id.backButton).performClick();
        // Now that the name is set, log out goes through and finishes Tabs.
        tap(tabs, "Log out");
        assertTrue(dialogTexts().contains("Are you sure you want to log out?"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tabs.isFinishing());
        // The owner enters again with the new name.
        Password start = launch(Password.class, null);
        idle(3000);
        tap(start, "Enter");
        Activity enter = follow(start);
        ((EditText) enter.findViewById(R.id.password)).setText("kxmpwrtH");
        ((EditText) enter.findViewById(R.id.eventTitle)).setText("Ana's quince");
        enter.findViewById(R.id.enterButton).performClick();
        idle(500);
        // Entering with the new name as event title leads to Tabs again as user 3.
        assertEquals(Tabs.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, profile().getInt("userId", 0));
    }

    @Test
    public void menuRowsOpenTheirScreensAndTheSocialSheetItsNetwork() {
        seedEvent();
        loginAs(2);
        Tabs tabs = openHome();
        // Each pair is a menu text and the class, relative to the app package, of the screen it
        // must start.
        String[][] rows = {{"Timeline and weather", "Day.Timeline"}, {"Guest list", "Guests.Guests"}, {"Seating plan", "Guests.Seating"},
                {"Guides and Tips", "Articles.Articles"}, {"Playlist", "Day.Playlist"}, {"Notes", "Inspiration.Notes"}};
        for (String[] row : rows) {
            tap(tabs, row[0]);
            assertEquals(row[0], "com.mivedor.quinceanera.planner.organizer." + row[1], shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        }
        // The #Inspiration row opens a sheet of three networks; choosing one starts a view intent
        // for that network's page.
        tap(tabs, "#Inspiration");
        assertTrue(dialogTexts().containsAll(List.of("Pinterest", "Instagram", "Facebook")));
        tapInDialog("Instagram");
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals("https://www.instagram.com/quinceanera.apps", view.getDataString());
    }

    @Test
    public void aViewersMenuRowsDoNotOpenEditingScreens() {
        seedEvent();
        loginAs(1);
        Tabs tabs = openHome();
        // For user 1 the Playlist row starts nothing and no Invitation row is shown.
        tap(tabs, "Playlist");
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
        assertFalse(screenTexts(tabs).contains("Invitation"));
    }

    @Test
    public void whenTheStoreCannotAskForARatingTheAppAsksItself() {
        seedEvent();
        loginAs(3);
        // With the Google Play services package installed and the session and appAction values set
        // here, Home shows its own rating dialog. Accepting it records appRated and askedForRating
        // and opens the app's store page.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        profile().edit().putInt("session", 4).putInt("appAction", 9).apply();
        Tabs tabs = openHome();
        idle(1000);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("If you like the app, we will be glad if you rate it in Google Play"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, profile().getInt("appRated", 0));
        assertEquals(1, profile().getInt("askedForRating", 0));
        assertTrue(shadowOf(tabs).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void theCountdownSplitsTheTimeLeftIntoDaysHoursMinutesAndSeconds() {
        seedEvent();
        loginAs(3);
        HomeFragment home = home(openHome());
        // The date lies 2 days, 3 hours, 4 minutes and 5.5 seconds ahead. The extra half second
        // keeps the seconds at 5 while a few milliseconds pass before updateCountdown reads the
        // clock, since each figure is expected as a whole number cut down.
        home.weddingDate = new Date(System.currentTimeMillis() + 2 * DAY + 3 * 3600_000L + 4 * 60_000L + 5_500L);
        home.updateCountdown();
        assertEquals("2 3 4 5", home.daysTitle.getText() + " " + home.hoursTitle.getText() + " " + home.minutesTitle.getText() + " " + home.secondsTitle.getText());
    }

    @Test
    public void onlyDatesBeforeTodayAreMarkedOverdue() {
        seedEvent();
        event().collection("tasks").document("t1").set(map("title", "Pay the band", "date", inDays(-1), "categoryId", "c1", "status", "undone"));
        event().collection("payments").document("p1").set(map("title", "Cake", "date", inDays(1), "categoryId", "c1", "pay", 80, "paid", 0, "wasPaid", false));
        loginAs(3);
        Tabs tabs = openHome();
        screenTexts(tabs);
        // A task one day back must show its date in pink and a payment one day ahead in light
        // gray.
        int pink = tabs.getColor(R.color.pinkColor), gray = tabs.getColor(R.color.lightGray);
        TextView task = (TextView) withText(home(tabs).listView, "Pay the band");
        TextView payment = (TextView) withText(home(tabs).listView, "Cake");
        assertEquals(pink, ((TextView) ((android.view.View) task.getParent()).findViewById(R.id.date)).getCurrentTextColor());
        assertEquals(gray, ((TextView) ((android.view.View) payment.getParent()).findViewById(R.id.date)).getCurrentTextColor());
    }

    @Test
    public void aNewEventDateCancelsTheCountdownNotificationsOfTheOldOne() {
        seedEvent();
        loginAs(3);
        // An old countdown notification is scheduled under a name the new schedule does not use,
        // and the profile's weddingDate is overwritten with a different value before Home opens.
        new CommonUtils().scheduleNotification("Countdown", "5 days left", 60, null, "countdownNotification2", RuntimeEnvironment.getApplication());
        profile().edit().putString("weddingDate", "1000").apply();
        openHome();
        idle(1000);
        HashSet<String> scheduled = new HashSet<>(profile().getStringSet("scheduledNotifications", new HashSet<>()));
        assertFalse(scheduled.contains("countdownNotification2"));
        // 99 whole days are left: a notification for every fifth day left, from tomorrow on.
        assertTrue(scheduled.toString(), scheduled.contains("countdownNotification4") && scheduled.contains("countdownNotification94"));
        // Names 4 to 94 in steps of five give (94 − 4) / 5 + 1 = 19, so with
        // countdownNotification2 gone the set holds only the new schedule.
        assertEquals(19, scheduled.size());
    }
}
