/*
 * Tests the Tasks tab of Tabs, the Task screen and the Category screen against task, vendor and
 * category documents under the event. seedTask writes tasks before tasksTab launches Tabs, so the
 * tab's first load already holds them; the fragment's items and the screen texts are then checked.
 * nextYear keeps dates ahead of today, while isCategoryClear is tested with offsets from the
 * current time. The tests expect categories c1 and c2 from seedEvent to show as Venue and Dress.
 */
package com.mivedor.quinceanera.planner.organizer.Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.Categories.Category;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The Tasks tab, the task screen and adding a category. */
public class TasksTest extends AppTest {

    /** A day of next year at noon. */
    private static Date nextYear(int month, int day) {
        // Year, month, day and time of day are set to noon one year on; Calendar.set leaves the
        // current milliseconds in place.
        Calendar date = Calendar.getInstance();
        date.set(date.get(Calendar.YEAR) + 1, month, day, 12, 0, 0);
        return date.getTime();
    }

    /**
     * The tests log in as user 3 where deleting must work and as user 2 where the delete button
     * must be gone.
     */
    private Tabs tasksTab(int userId) {
        seedEvent();
        loginAs(userId);
        Tabs tabs = launch(Tabs.class, null);
        tabs.bottomNavigation.setSelectedItemId(R.id.tasks);
        idle(1000);
        return tabs;
    }

    private TasksFragment fragment(Tabs tabs) {
        return (TasksFragment) tabs.getSupportFragmentManager().findFragmentByTag("Tasks");
    }

    private void seedTask(String id, String title, Date date, String category, String status) {
        event().collection("tasks").document(id).set(map("title", title, "date", new Timestamp(date), "categoryId", category, "status", status));
    }

    private List<String> rowTypes(TasksFragment fragment) {
        List<String> types = new ArrayList<>();
        // Structural rows are named by their type and task rows by their title, so one list checks
        // both grouping and task order.
        for (HashMap<String, Object> item : fragment.items) types.add(item.get("type") == null ? (String) item.get("title") : (String) item.get("type"));
        return types;
    }

    @Test
    public void tasksAreGroupedByMonthAndDayThenByCategory() {
        seedTask("t1", "Book the hall", nextYear(Calendar.MARCH, 3), "c1", "undone");
        seedTask("t2", "Buy the shoes", nextYear(Calendar.MARCH, 3), "c2", "done");
        seedTask("t3", "Try the dress", nextYear(Calendar.MARCH, 10), "c2", "undone");
        seedTask("t4", "Pay the hall", nextYear(Calendar.APRIL, 2), "c1", "undone");
        Tabs tabs = tasksTab(3);
        TasksFragment fragment = fragment(tabs);
        // Trace: header; March, then day 3 with t1 and the done t2, then day 10 with t3; April,
        // then day 2 with t4. Completed tasks show because showCompletedTasks is not turned off
        // here.
        assertEquals(List.of("header", "dateTitle", "date", "Book the hall", "Buy the shoes", "date", "Try the dress", "dateTitle", "date", "Pay the hall"), rowTypes(fragment));
        List<String> texts = screenTexts(tabs);
        assertTrue(texts.toString(), texts.containsAll(List.of("March", "April", "Book the hall", "Pay the hall")));
        tap(tabs, "By category");
        // By category the c2 group (Buy the shoes, Try the dress) precedes the c1 group, and each
        // group keeps date order.
        assertEquals(List.of("header", "categoryTitle", "Buy the shoes", "Try the dress", "categoryTitle", "Book the hall", "Pay the hall"), rowTypes(fragment));
        assertTrue(screenTexts(tabs).containsAll(List.of("Dress", "Venue")));
    }

    @Test
    public void withCompletedTasksHiddenTheFirstShownTaskStartsItsMonthAndDay() {
        profile().edit().putBoolean("showCompletedTasks", false).apply();
        seedTask("t1", "Buy the shoes", nextYear(Calendar.MARCH, 3), "c2", "done");
        seedTask("t2", "Book the hall", nextYear(Calendar.MARCH, 3), "c1", "undone");
        seedTask("t3", "Try the dress", nextYear(Calendar.MARCH, 10), "c2", "done");
        seedTask("t4", "Pay the hall", nextYear(Calendar.MARCH, 20), "c1", "undone");
        TasksFragment fragment = fragment(tasksTab(3));
        // t1 is hidden, yet Book the hall still gets the March and day 3 rows; day 10 disappears
        // entirely because its only task, t3, is done.
        assertEquals(List.of("header", "dateTitle", "date", "Book the hall", "date", "Pay the hall"), rowTypes(fragment));
    }

    @Test
    public void theTaskIconMarksItDoneAndDeleteModeDeletes() {
        seedTask("t1", "Book the hall", nextYear(Calendar.MARCH, 3), "c1", "undone");
        seedTask("t2", "Try the dress", nextYear(Calendar.MARCH, 10), "c2", "undone");
        Tabs tabs = tasksTab(3);
        screenTexts(tabs);
        // The title view sits two levels below its row, so two getParent calls reach the row that
        // holds the category button.
        View row = (View) withText(fragment(tabs).listView, "Book the hall").getParent().getParent();
        row.findViewById(R.id.categoryButton).performClick();
        idle(500);
        assertEquals("done", event().collection("tasks").document("t1").get().getResult().get("status"));
        // The delete button puts the list into delete mode, where tapping a task deletes its
        // document and removes its row.
        tabs.findViewById(R.id.deleteButton).performClick();
        tap(tabs, "Try the dress");
        idle(500);
        assertFalse(event().collection("tasks").document("t2").get().getResult().exists());
        assertFalse(screenTexts(tabs).contains("Try the dress"));
    }

    @Test
    public void onlyTheOwnerMayDeleteAndTheAddButtonOpensANewTask() {
        Tabs tabs = tasksTab(2);
        // For user 2 the delete button is gone, while the add button still opens a Task screen.
        assertEquals(View.GONE, tabs.findViewById(R.id.deleteButton).getVisibility());
        tabs.findViewById(R.id.addButton).performClick();
        assertEquals(Task.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewTaskGetsATitleACategoryAndShowsInTheTasksTab() {
        Tabs tabs = tasksTab(2);
        Task task = launch(Task.class, null);
        ((EditText) task.findViewById(R.id.titleEditText)).setText("Order the cake");
        // Picking a category sets the label, hides the hint and records categoryChanged = 1 in the
        // profile.
        tap(task, "Venue");
        assertEquals("Venue", ((TextView) task.findViewById(R.id.categoryLabel)).getText().toString());
        assertEquals(View.GONE, task.categoryHint.getVisibility());
        assertEquals(1, profile().getInt("categoryChanged", 0));
        tap(task, "Save");
        idle(500);
        assertTrue(task.isFinishing());
        DocumentSnapshot saved = event().collection("tasks").get().getResult().getDocuments().get(0);
        assertEquals("Order the cake", saved.get("title"));
        // Venue is stored as c1 and a new task starts undone; the still-open Tasks tab shows it
        // after saving.
        assertEquals("c1", saved.get("categoryId"));
        assertEquals("undone", saved.get("status"));
        assertTrue(screenTexts(tabs).contains("Order the cake"));
    }

    @Test
    public void aVendorSavedToTheEventCanBeChosenForATask() {
        Tabs tabs = tasksTab(3);
        // v1 and v2 belong to c1 and c2 and are offered as "category - title", v2 through the "en"
        // entry of its title map; v3, filed under c9, must not be offered.
        event().collection("vendors").document("v1").set(map("title", "Hall Rosa", "categoryId", "c1"));
        event().collection("vendors").document("v2").set(map("title", map("en", "Dress Studio"), "categoryId", "c2"));
        event().collection("vendors").document("v3").set(map("title", "Band Sol", "categoryId", "c9"));
        Task task = launch(Task.class, null);
        List<String> texts = screenTexts(task);
        assertTrue(texts.toString(), texts.containsAll(List.of("Venue - Hall Rosa", "Dress - Dress Studio")));
        assertFalse(texts.toString().contains("Band Sol"));
        ((EditText) task.findViewById(R.id.titleEditText)).setText("Fit the dress");
        tap(task, "Dress - Dress Studio");
        // Choosing a vendor also sets the task's category to the vendor's, so the saved task holds
        // vendorId v2 and categoryId c2.
        assertEquals("Dress", ((TextView) task.findViewById(R.id.categoryLabel)).getText().toString());
        tap(task, "Save");
        idle(500);
        DocumentSnapshot saved = event().collection("tasks").get().getResult().getDocuments().get(0);
        assertEquals("v2", saved.get("vendorId"));
        assertEquals("c2", saved.get("categoryId"));
        tap(tabs, "By category");
        texts = screenTexts(tabs);
        // By category, the new task must sit directly below its Dress group title.
        assertEquals(texts.indexOf("Dress") + 1, texts.indexOf("Fit the dress"));
    }

    @Test
    public void theAddCategoryRowAddsACategoryToTheEvent() {
        seedEvent();
        loginAs(3);
        Task task = launch(Task.class, null);
        tap(task, "Add a category");
        // follow returns the Category screen that the row started; once saved, Category finishes
        // and the still-open Task screen lists Music.
        Category category = (Category) follow(task);
        ((EditText) category.findViewById(R.id.titleEditText)).setText("Music");
        tap(category, "Save");
        idle(500);
        assertTrue(category.isFinishing());
        assertTrue(screenTexts(task).contains("Music"));
    }

    @Test
    public void aDateIsFreeWhenEveryTaskOnItIsDone() {
        seedTask("t1", "Book the hall", nextYear(Calendar.MARCH, 3), "c1", "done");
        seedTask("t2", "Try the dress", nextYear(Calendar.MARCH, 10), "c2", "undone");
        TasksFragment fragment = fragment(tasksTab(3));
        // Day checks: March 3 holds only the done t1, so it is free; March 10 holds the undone t2,
        // so it is not. Month checks: March holds t2, so it is not free; April holds no tasks and
        // counts as free.
        assertTrue(fragment.isDateFree(nextYear(Calendar.MARCH, 3), "day"));
        assertFalse(fragment.isDateFree(nextYear(Calendar.MARCH, 10), "day"));
        assertFalse(fragment.isDateFree(nextYear(Calendar.MARCH, 3), "month"));
        assertTrue(fragment.isDateFree(nextYear(Calendar.APRIL, 10), "month"));
    }

    @Test
    public void aCategoryIsClearWithoutUnfinishedTasksFromBeforeToday() {
        seedTask("t1", "Book the hall", new Date(System.currentTimeMillis() - 2 * DAY), "c1", "undone");
        seedTask("t2", "Buy the shoes", new Date(System.currentTimeMillis() - 2 * DAY), "c2", "done");
        seedTask("t3", "Try the dress", new Date(System.currentTimeMillis() + 2 * DAY), "c2", "undone");
        TasksFragment fragment = fragment(tasksTab(3));
        // c1 has an undone task two days back, so it is not clear; c2's past task is done and its
        // undone task lies two days ahead, so c2 is clear.
        assertFalse(fragment.isCategoryClear("c1"));
        assertTrue(fragment.isCategoryClear("c2"));
    }
}
