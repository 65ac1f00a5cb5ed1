/*
 * Drives the shopping tab inside Tabs. The tab shows the newest items of the event's shopping
 * list, idea groups kept outside the event and ordered by popularity, a wishlist flow whose step
 * is kept in the profile's registryStatus, and the reminders it schedules on opening. Each test
 * seeds its data first; shoppingTab then signs in, launches Tabs, switches to the tab and waits
 * for it to load. Reminder ids are saved in the profile's scheduledNotifications set, and each one
 * matches the id extra of its alarm's intent.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The shopping tab: the newest items, the idea groups, the wishlist steps and the reminders. */
public class ShoppingTest extends AppTest {

    private Tabs shoppingTab(int userId) {
        seedEvent();
        loginAs(userId);
        Tabs tabs = launch(Tabs.class, null);
        tabs.bottomNavigation.setSelectedItemId(R.id.shoppinglist);
        idle(1000);
        return tabs;
    }

    /**
     * Finds the fragment by the tag Tabs gives it, to reach its views directly.
     */
    private ShoppingFragment fragment(Tabs tabs) {
        return (ShoppingFragment) tabs.getSupportFragmentManager().findFragmentByTag("Shopping");
    }

    /**
     * Document ids are the list name plus the index; the i-th title is added 10 - i days ago, so
     * later titles are newer.
     */
    private void seedItems(String list, String... titles) {
        for (int i = 0; i < titles.length; i++) {
            event().collection(list).document(list + i).set(map("title", titles[i], "addedDate", inDays(-10 + i), "url", "https://shop.example/" + i, "purchased", "not"));
        }
    }

    @Test
    public void theListsShowTheNewestItemsAndTheIdeaGroups() {
        seedItems("shopping", "Candles", "Cake", "Tiara", "Shoes");
        db().collection("shopping").document("groups").collection("list").document("g1").set(map("title", "Decoration", "popularity", 3));
        db().collection("shopping").document("groups").collection("list").document("g2").set(map("title", "Gifts", "popularity", 9));
        Tabs tabs = shoppingTab(3);
        tap(tabs, "Shopping list");
        List<String> texts = screenTexts(tabs);
        assertTrue(texts.toString(), texts.containsAll(List.of("My shopping list", "Shoes", "Tiara", "Cake", "See all", "Gifts", "Decoration")));
        // The three newest items are shown; Candles, the oldest of four, is left out.
        assertFalse(texts.contains("Candles"));
        // Gifts, with popularity 9, comes before Decoration, with popularity 3.
        assertTrue(texts.indexOf("Gifts") < texts.indexOf("Decoration"));
        tap(tabs, "See all");
        Intent all = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MyCollection.class.getName(), all.getComponent().getClassName());
        assertEquals("shopping", all.getStringExtra("type"));
        tap(tabs, "Shoes");
        assertEquals("Shoes", ((HashMap<?, ?>) shadowOf(tabs).getNextStartedActivity().getSerializableExtra("itemMap")).get("title"));
        tap(tabs, "Gifts");
        Intent group = shadowOf(tabs).getNextStartedActivity();
        assertEquals(GroupCollection.class.getName(), group.getComponent().getClassName());
        assertEquals("shopping", ((HashMap<?, ?>) group.getSerializableExtra("groupMap")).get("type"));
        tap(tabs, "Wishlist");
        assertTrue(screenTexts(tabs).containsAll(List.of("My wishlist", "Nothing here yet")));
    }

    @Test
    public void theIdeasSnapIntoPlace() {
        // RecyclerView snapping is set up through a fling listener, so its presence shows that
        // snapping is attached.
        assertNotNull(fragment(shoppingTab(3)).ideasList.getOnFlingListener());
    }

    @Test
    public void theWishlistStepsLeadFromCreatingItToItsFirstGift() {
        profile().edit().putString("registryStatus", "registryMightBeCreated").apply();
        Tabs tabs = shoppingTab(3);
        tap(tabs, "Wishlist");
        assertTrue(screenTexts(tabs).containsAll(List.of("Step 1 of 2", "Create an online wishlist", "I have created a wishlist now")));
        tap(tabs, "I have created a wishlist now");
        assertTrue(screenTexts(tabs).containsAll(List.of("Step 2 of 2", "Add the first gift")));
        tap(tabs, "Add to the wishlist");
        assertEquals("https://www.amazon.com/wedding?tag=AMAZON_ASSOCIATE_TAG", shadowOf(tabs).getNextStartedActivity().getDataString());
        // Opening the wishlist site moves the profile's status to itemMightBeAdded.
        assertEquals("itemMightBeAdded", profile().getString("registryStatus", ""));
        idle(10000);
        tap(tabs, "I have added the gift to the wishlist");
        idle(500);
        assertTrue(screenTexts(tabs).contains("My wishlist"));
        // Confirming the first gift saves itemAdded on the event itself, and the tab turns to the
        // wishlist.
        assertEquals("itemAdded", event().collection("details").document("registry").get().getResult().get("registryStatus"));
    }

    @Test
    public void decliningTheWishlistIsFinal() {
        profile().edit().putString("registryStatus", "registryCreated").apply();
        Tabs tabs = shoppingTab(3);
        tap(tabs, "Wishlist");
        tap(tabs, "I do not want a wishlist");
        // Declining is kept in the profile, and the tab goes straight to the list.
        assertEquals("registryDeclined", profile().getString("registryStatus", ""));
        assertTrue(screenTexts(tabs).contains("My wishlist"));
    }

    @Test
    public void remindersComeBeforeTheEventEachUnderItsOwnId() {
        // The event is 100 days away, far enough ahead for the 8-week reminder.
        profile().edit().putString("weddingDate", Long.toString(System.currentTimeMillis() + 100 * DAY)).apply();
        seedItems("shopping", "Candles", "Cake", "Tiara");
        seedItems("registry", "Blender", "Lamp");
        // Veil is the newest item and is already purchased.
        event().collection("shopping").document("shopping3").set(map("title", "Veil", "addedDate", inDays(1), "purchased", "purchased"));
        // A reminder scheduled beforehand under the Veil's id, which opening the tab must cancel.
        new com.mivedor.quinceanera.planner.organizer.CommonUtils().scheduleNotification("x", "y", 60, null, "shoppingshopping3", RuntimeEnvironment.getApplication());
        shoppingTab(3);
        Set<String> scheduled = new HashSet<>(profile().getStringSet("scheduledNotifications", new HashSet<>()));
        // Countdown reminders are scheduled too but are not checked here.
        scheduled.removeIf(id -> id.startsWith("countdown"));
        // Candles, fourth newest, gets no reminder, and the Veil's reminder is gone.
        assertEquals(Set.of("shoppingshopping2", "shoppingshopping1", "registryListNotShared1", "registryListNotShared", "registryListNotShared2"), scheduled);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
        // Recomputed a moment after the saved date; rounding to whole weeks absorbs the
        // difference.
        long wedding = System.currentTimeMillis() + 100 * DAY;
        Set<Long> weeksBefore = new HashSet<>();
        Set<Long> weeksFromNow = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra("id");
            if (id.startsWith("registry")) weeksBefore.add(Math.round((wedding - alarm.getTriggerAtMs()) / (7.0 * DAY)));
            if (id.startsWith("shopping")) weeksFromNow.add(Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / (7.0 * DAY)));
        }
        // The wishlist reminders 8, 4 and 2 weeks before the event; an item's 2 weeks from now for
        // each place it holds in the list, the purchased first one's cancelled.
        assertEquals(Set.of(8L, 4L, 2L), weeksBefore);
        // Tiara and Cake hold the second and third places behind the Veil: 2 × 2 = 4 weeks and 3 ×
        // 2 = 6 weeks.
        assertEquals(Set.of(4L, 6L), weeksFromNow);
    }
}
