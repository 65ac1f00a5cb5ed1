/*
 * Tests the vendor search screen against the shared vendors collection, not the event: groups
 * under vendors/groups/list and vendors under vendors/items/list, linked by categoryId. openSearch
 * seeds the data before launching VendorsSearch, so the first load sees it. A favourite is written
 * under the event, and the test expects the shared vendor document to count it.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.R;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;

/** Vendor search: categories, vendors, favourites and a vendor's screen. */
public class VendorsTest extends AppTest {

    private VendorsSearch openSearch() {
        seedEvent();
        loginAs(3);
        // Photo and music have vendors and cake has none, so Cakes exercises the empty list.
        db().collection("vendors").document("groups").collection("list").document("vg1").set(map("categoryId", "photo", "title", "Photographers"));
        db().collection("vendors").document("groups").collection("list").document("vg2").set(map("categoryId", "music", "title", "Music"));
        db().collection("vendors").document("groups").collection("list").document("vg3").set(map("categoryId", "cake", "title", "Cakes"));
        // The "<n>" in the description must show as a line break, "Photos\nVideo".
        db().collection("vendors").document("items").collection("list").document("v1").set(map("categoryId", "photo", "title", "Foto Luz", "description", "Photos <n> Video"));
        db().collection("vendors").document("items").collection("list").document("v2").set(map("categoryId", "music", "title", "DJ Beat", "description", "Music"));
        return launch(VendorsSearch.class, null);
    }

    private void tapHeart(VendorsSearch screen, String vendor) {
        screenTexts(screen);
        View card = withText(screen.vendorsList, vendor);
        while (card.getId() != R.id.cardView) card = (View) card.getParent();
        card.findViewById(R.id.favouriteButton).performClick();
        idle(200);
    }

    @Test
    public void theVendorsOfTheChosenCategoryShow() {
        VendorsSearch screen = openSearch();
        List<String> texts = screenTexts(screen);
        // Photographers, the first group, is selected at start, so only Foto Luz shows until Music
        // is tapped.
        assertTrue(texts.toString(), texts.containsAll(List.of("Photographers", "Music", "Cakes", "Foto Luz", "Photos\nVideo")));
        assertFalse(texts.contains("DJ Beat"));
        tap(screen, "Music");
        assertTrue(screenTexts(screen).contains("DJ Beat"));
        tap(screen, "Cakes");
        assertTrue(screenTexts(screen).contains("We are very sorry!"));
    }

    @Test
    public void aRowReusedForAVendorWithoutAPictureShowsNone() {
        VendorsSearch screen = openSearch();
        screenTexts(screen);
        VendorsSearchAdapter.ItemViewHolder row = (VendorsSearchAdapter.ItemViewHolder) screen.vendorsList.findContainingViewHolder(withText(screen.vendorsList, "Foto Luz"));
        // The picture of the vendor the row showed before.
        row.imageView.setImageDrawable(new ColorDrawable(Color.RED));
        // v1 has no picture field, so rebinding must clear the leftover drawable rather than keep
        // it.
        screen.vendorsList.getAdapter().onBindViewHolder(row, row.getAdapterPosition());
        assertEquals(null, row.imageView.getDrawable());
    }

    @Test
    public void theHeartSavesAVendorToTheEventAndTheSheetDeletesIt() {
        VendorsSearch screen = openSearch();
        tapHeart(screen, "Foto Luz");
        DocumentSnapshot saved = event().collection("vendors").get().getResult().getDocuments().get(0);
        // The event copy links back through initialId and starts with empty notes; both the
        // profile's vendorsCount and the shared document's 0-favourites become 1.
        assertEquals("v1", saved.get("initialId"));
        assertEquals("", saved.get("notes"));
        assertEquals(List.of("v1"), screen.favouriteVendorIds);
        assertEquals(1, profile().getInt("vendorsCount", 0));
        assertEquals(1L, db().collection("vendors").document("items").collection("list").document("v1").get().getResult().get("0-favourites"));

        tap(screen, "Foto Luz");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(VendorView.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isFavourite", false));
        // The vendor screen receives the id of the event document, not v1.
        assertEquals(saved.getId(), ((HashMap<?, ?>) open.getSerializableExtra("vendorMap")).get("id"));

        // A second heart tap on a favourite opens a sheet; Delete removes the event document and
        // the id from favouriteVendorIds.
        tapHeart(screen, "Foto Luz");
        tapInDialog("Delete");
        idle(200);
        assertEquals(0, event().collection("vendors").get().getResult().size());
        assertEquals(List.of(), screen.favouriteVendorIds);
    }
}
