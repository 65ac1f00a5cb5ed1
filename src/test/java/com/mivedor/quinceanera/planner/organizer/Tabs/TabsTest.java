/*
 * Drives the Tabs activity under Robolectric through the shared AppTest helpers: a test seeds an
 * event, stores a login, launches Tabs and idles, then checks fragments, started activities,
 * profile preferences or Firestore documents. A tab counts as shown only while the fragment with
 * its tag is not hidden. The ad and consent tests set profile values, inTheEea and
 * markPurchasedForTest before the launch that must see them; adsStayOffWhenTurnedOff launches Tabs
 * again after changing adsOff.
 */
package com.mivedor.quinceanera.planner.organizer.Tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Vendors.VendorsSearch;
import com.anjlab.android.iab.v3.BillingProcessor;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The bottom navigation, the first visit of the Vendors tab, and ads. */
public class TabsTest extends AppTest {

    /**
     * Gives Tabs a second of idle time so its first tab and data are in place before the test
     * acts.
     */
    private Tabs openTabs() {
        seedEvent();
        loginAs(3);
        Tabs tabs = launch(Tabs.class, null);
        idle(1000);
        return tabs;
    }

    @Test
    public void theBottomNavigationShowsOneTabAtATime() {
        Tabs tabs = openTabs();
        int[] items = {R.id.tasks, R.id.payments, R.id.shoppinglist, R.id.home};
        String[] tags = {"Tasks", "Payments", "Shopping", "Home"};
        // Vendors is left out because its first visit leaves Tabs for another screen. For each
        // selected item exactly one of the four tags must be visible, the one at the same index:
        // for i = 1 only "Payments" passes.
        for (int i = 0; i < items.length; i++) {
            tabs.bottomNavigation.setSelectedItemId(items[i]);
            idle(500);
            for (String tag : tags) {
                assertEquals(tag, tag.equals(tags[i]), !tabs.getSupportFragmentManager().findFragmentByTag(tag).isHidden());
            }
        }
        tabs.bottomNavigation.setSelectedItemId(R.id.tasks);
        idle(500);
        List<String> texts = screenTexts(tabs);
        // "By date" comes from the Tasks tab and "Guest list" from Home, so the visible texts come
        // only from the tab on screen.
        assertTrue(texts.contains("By date") && !texts.contains("Guest list"));
    }

    @Test
    public void aRestoredTabsKeepsOneSetOfTabsWithTheOneOnScreen() {
        seedEvent();
        loginAs(3);
        ActivityController<Tabs> controller = Robolectric.buildActivity(Tabs.class).setup();
        idle(1000);
        controller.get().bottomNavigation.setSelectedItemId(R.id.tasks);
        idle(500);
        // recreate rebuilds the activity from its saved state; Tasks must stay selected and no
        // second set of tab fragments may appear.
        controller.recreate();
        idle(1000);
        assertEquals(List.of("Tasks"), tabsOnScreen(controller.get()));
        assertTrue(screenTexts(controller.get()).contains("By date"));
        controller.get().bottomNavigation.setSelectedItemId(R.id.payments);
        idle(500);
        assertEquals(List.of("Payments"), tabsOnScreen(controller.get()));
        // TABS holds five tags, so a count of 5 means each tab fragment exists exactly once after
        // the recreate.
        assertEquals(5, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f.getTag() != null && TABS.contains(f.getTag())).count());
    }

    private static final List<String> TABS = List.of("Home", "Tasks", "Payments", "Vendors", "Shopping");

    /**
     * Collects the visible tab tags in fragment-manager order; fragments without a tag or with
     * another tag are skipped.
     */
    private static List<String> tabsOnScreen(Tabs tabs) {
        List<String> shown = new ArrayList<>();
        for (Fragment tab : tabs.getSupportFragmentManager().getFragments()) {
            if (tab.getTag() != null && TABS.contains(tab.getTag()) && !tab.isHidden()) shown.add(tab.getTag());
        }
        return shown;
    }

    @Test
    public void theFirstVisitOfVendorsReachesTheVendorSearch() {
        Tabs tabs = openTabs();
        tabs.bottomNavigation.setSelectedItemId(R.id.vendors);
        Activity location = follow(tabs);
        assertTrue(follow(location) instanceof VendorsSearch);
        // Leaving Vendors and coming back must start nothing, so the search opens on the first
        // visit only.
        tabs.bottomNavigation.setSelectedItemId(R.id.home);
        tabs.bottomNavigation.setSelectedItemId(R.id.vendors);
        assertEquals(null, shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void adsStayOffWhenTurnedOff() {
        // consentAsked 1 keeps the consent form from opening, so only adsOff decides whether the
        // ad layout shows.
        profile().edit().putInt("Analytics_sessions", 20).putInt("consentAsked", 1).putInt("adsOff", 1).apply();
        Tabs tabs = openTabs();
        assertEquals(View.GONE, tabs.findViewById(R.id.adViewLayout).getVisibility());
        profile().edit().putInt("adsOff", 0).apply();
        tabs = launch(Tabs.class, null);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.adViewLayout).getVisibility());
    }

    @Test
    public void consentIsAskedOnlyInTheEeaAndThenOnce() {
        profile().edit().putInt("Analytics_sessions", 20).apply();
        openTabs();
        // Outside the EEA no form opens, yet consentAsked is still set to 1.
        assertEquals(0, consentForms());
        assertEquals(1, profile().getInt("consentAsked", 0));
        profile().edit().putInt("consentAsked", 0).apply();
        inTheEea(true);
        openTabs();
        assertEquals(1, consentForms());
    }

    @Test
    public void theAdFreePurchaseAnswersUnpaid() {
        profile().edit().putInt("Analytics_sessions", 20).apply();
        inTheEea(true);
        Tabs tabs = openTabs();
        // Consent is asked first; the form offers the ad-free version.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Ad-free version"));
        tapInDialog("Ad-free version");
        idle(500);
        assertEquals("An error has occurred\nThe purchase of quincy.adsoff is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(profile().getInt("adsOff", 0) == 1);
    }

    @Test
    public void aPaidAdFreePurchaseTurnsTheAdsOff() {
        profile().edit().putInt("Analytics_sessions", 20).apply();
        // Marked as bought before launch, the same choice sets adsOff in the profile and writes
        // true to the event's details/profile document.
        BillingProcessor.markPurchasedForTest("quincy.adsoff");
        inTheEea(true);
        openTabs();
        tapInDialog("Ad-free version");
        idle(500);
        assertEquals(1, profile().getInt("adsOff", 0));
        assertEquals(true, event().collection("details").document("profile").get().getResult().get("adsOff"));
    }
}
