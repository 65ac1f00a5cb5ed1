/*
 * Covers ItemAdd, which creates or edits a shopping or wishlist item and uploads its picked and
 * cropped image, and the screens that show items: ItemView, MyCollection and Share. Item data
 * travel between screens as an itemMap extra whose type names the event collection the item
 * belongs to, and whose id, when present, makes ItemAdd work on that document. Images are stored
 * under the event's folder with the item's document id as the file name. A failure to write the
 * picture locally and a failure to store it end in the same toast.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/** Adding and editing an item with its image, the whole lists and sharing the wishlist. */
public class ItemsTest extends AppTest {

    /**
     * Logs in as the owner of the seeded event and opens ItemAdd with the given item map; a map
     * without an id stands for a new item.
     */
    private ItemAdd openItemAdd(HashMap<String, Object> itemMap) {
        seedEvent();
        loginAs(3);
        return launch(ItemAdd.class, new Intent().putExtra("itemMap", itemMap));
    }

    /**
     * Focuses the field before setting its text, as a user typing into it would.
     */
    private static void type(Activity screen, int field, String text) {
        EditText editText = screen.findViewById(field);
        editText.requestFocus();
        editText.setText(text);
    }

    @Test
    public void anItemNeedsATitle() {
        // Saving with an empty title turns the title label pink and writes nothing.
        ItemAdd screen = openItemAdd(new HashMap<>(map("type", "shopping")));
        tap(screen, "Save");
        assertEquals(screen.getColor(R.color.pinkColor), ((TextView) screen.findViewById(R.id.titleLabel)).getCurrentTextColor());
        assertEquals(0, event().collection("shopping").get().getResult().size());
    }

    @Test
    public void aNewItemIsAddedWithItsPickedImage() throws Exception {
        ItemAdd screen = openItemAdd(new HashMap<>(map("type", "shopping")));
        type(screen, R.id.titleEditText, "Tiara");
        type(screen, R.id.linkEditText, "https://shop.example/tiara");
        pickImage(screen);
        // Dragged down, the picture's top shows and is what is uploaded.
        drag(screen.cropView, 1000);
        tap(screen, "Save");
        idle(1000);
        DocumentSnapshot item = event().collection("shopping").get().getResult().getDocuments().get(0);
        assertEquals("Tiara", item.get("title"));
        // A new item starts as not purchased and gets an added date.
        assertEquals("not", item.get("purchased"));
        assertNotNull(item.getTimestamp("addedDate"));
        File stored = new File(Uri.parse(item.get("image").toString()).getPath());
        // The image field holds a file URI whose path ends with the event folder, the list's name
        // and the item's generated id, and the file exists.
        assertTrue(stored.getPath(), stored.getPath().endsWith("events/event" + EVENT + "/shopping/" + item.getId() + ".jpg") && stored.exists());
        assertEquals("red", middleOfImage(item.get("image").toString()));
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemIsEditedFromTheShoppingListAndItsImageReplaced() {
        seedEvent();
        // The assistant may edit: the list's card opens ItemView, whose Edit opens ItemAdd filled
        // from the item.
        loginAs(2);
        event().collection("shopping").document("s1").set(map("title", "Lamp", "description", "Blue", "initialUrl", "", "addedDate", inDays(-1), "purchased", "not"));
        Tabs tabs = launch(Tabs.class, null);
        tabs.bottomNavigation.setSelectedItemId(R.id.shoppinglist);
        idle(1000);
        tap(tabs, "Shopping list");
        tap(tabs, "Lamp");
        Activity view = follow(tabs);
        tap(view, "Edit");
        ItemAdd screen = (ItemAdd) follow(view);
        idle(200);
        assertEquals("Item editing", ((TextView) screen.findViewById(R.id.navigationTitle)).getText().toString());
        assertEquals("Blue", ((EditText) screen.findViewById(R.id.descriptionEditText)).getText().toString());
        // Clearing the title and saving is refused in the same way as for a new item.
        type(screen, R.id.titleEditText, "");
        tap(screen, "Save");
        assertEquals(screen.getColor(R.color.pinkColor), ((TextView) screen.findViewById(R.id.titleLabel)).getCurrentTextColor());
        type(screen, R.id.titleEditText, "Desk lamp");
        tap(screen, "Save");
        idle(500);
        assertEquals("Desk lamp", event().collection("shopping").document("s1").get().getResult().get("title"));
        // The tab's list shows the new title after the save, without being reopened.
        assertTrue(screenTexts(tabs).contains("Desk lamp"));
        pickImage(screen);
        tap(screen, "Upload");
        idle(1000);
        String image = event().collection("shopping").document("s1").get().getResult().get("image").toString();
        // The replaced image keeps the document's id as its file name, s1.jpg.
        assertTrue(image, image.endsWith("events/event" + EVENT + "/shopping/s1.jpg"));
    }

    @Test
    public void onlyTheEventsOwnItemsAreEditedAndNotByAViewer() {
        loginAs(3);
        Intent related = new Intent().putExtra("itemMap", new HashMap<>(map("title", "Tiara", "id", "i9", "type", "shopping")));
        // The same intent is reused, and putExtra replaces isFavourite. For an item that is not a
        // favourite the view has no edit button at all; for a viewer with a favourite the button
        // exists but is hidden.
        assertEquals(null, launch(ItemView.class, related.putExtra("isFavourite", false)).findViewById(R.id.editButton));
        loginAs(1);
        assertEquals(View.GONE, launch(ItemView.class, related.putExtra("isFavourite", true)).findViewById(R.id.editButton).getVisibility());
    }

    @Test
    public void aFailedUploadIsReportedAsAFailure() throws Exception {
        seedEvent();
        event().collection("shopping").document("s1").set(map("title", "Cake", "description", "", "initialUrl", ""));
        ItemAdd screen = openItemAdd(new HashMap<>(map("type", "shopping", "id", "s1", "title", "Cake", "description", "", "initialUrl", "")));
        // Storage cannot keep files: its folder's place is taken by a file.
        new File(screen.getFilesDir(), "storage").createNewFile();
        pickImage(screen);
        tap(screen, "Upload");
        idle(1000);
        assertEquals("The image could not be uploaded", ShadowToast.getTextOfLatestToast());
        // A failed upload writes nothing to the item.
        assertEquals(null, event().collection("shopping").document("s1").get().getResult().get("image"));
        // Nor can the picture's own file be made: a folder takes its place.
        File picture = new File(screen.getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg");
        picture.delete();
        picture.mkdirs();
        // Clears the earlier toast so the next assertion sees a new one and not the first
        // failure's.
        ShadowToast.reset();
        tap(screen, "Upload");
        idle(1000);
        assertEquals("The image could not be uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myCollectionShowsPricesInTheEventsCurrencyAndOpensTheStore() {
        seedEvent();
        loginAs(3);
        // Prices are converted with rates against USD: a price of 20 at the MXN rate of 17 shows
        // as $340 with the event's symbol.
        profile().edit().putString("currencyCode", "MXN").putString("currencySymbol", "$")
                .putString("currenciesRates", "{\"USD\": 1, \"MXN\": 17}").apply();
        event().collection("shopping").document("s1").set(map("title", "Tiara", "price", "20", "addedDate", inDays(-1), "purchased", "not",
                "url", "https://www.amazon.com/tiara", "shortUrl", "https://amzn.to/t1"));
        event().collection("shopping").document("s2").set(map("title", "Cake", "addedDate", inDays(-2), "purchased", "purchased", "url", "https://cakes.example/c"));
        MyCollection screen = launch(MyCollection.class, new Intent().putExtra("type", "shopping"));
        List<String> texts = screenTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("My shopping list", "Tiara", "$340", "Cake", "Share")));
        // Exactly one Buy button shows for the two items.
        assertEquals(1, texts.stream().filter("Buy"::equals).count());
        tap(screen, "Buy");
        assertTrue(dialogTexts().containsAll(List.of("Amazon app", "Website")));
        tapInDialog("Website");
        // The Website choice opens the short link, not the item's url.
        assertEquals("https://amzn.to/t1", shadowOf(screen).getNextStartedActivity().getDataString());
        // A card tapped while the list is rebuilt opens nothing.
        View tiara = withText(screen.getWindow().getDecorView(), "Tiara");
        ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter().notifyDataSetChanged();
        press(tiara);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theShareRowSharesTheShoppingListsLinksOrOpensTheWishlistsSharing() {
        seedEvent();
        loginAs(3);
        event().collection("shopping").document("s1").set(map("title", "Tiara", "addedDate", inDays(-1), "url", "https://shop.example/tiara"));
        MyCollection screen = launch(MyCollection.class, new Intent().putExtra("type", "shopping"));
        tap(screen, "Share");
        tapInDialog("Share the links");
        // The links go out through a chooser that wraps the send intent; the text is a heading
        // followed by one "title: link" line per item.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("SHOPPING LIST\n\nTiara: https://shop.example/tiara", send.getStringExtra(Intent.EXTRA_TEXT));
        MyCollection wishlist = launch(MyCollection.class, new Intent().putExtra("type", "registry"));
        tap(wishlist, "Share");
        // For the wishlist, the same row opens the Share screen instead of a dialog.
        assertEquals(Share.class.getName(), shadowOf(wishlist).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharingTheWishlistReservesAndReleasesGiftsButNotPurchasedOnes() {
        seedEvent();
        loginAs(3);
        event().collection("registry").document("r1").set(map("title", "Blender", "reservation", true));
        event().collection("registry").document("r2").set(map("title", "Lamp"));
        event().collection("registry").document("r3").set(map("title", "Mixer", "purchased", "true"));
        Share screen = launch(Share.class, null);
        // Each gift is followed by its state: a reserved gift shows Enabled, an unreserved one
        // Disabled, and a purchased one Already purchased.
        assertEquals(List.of("Share", "Blender", "Enabled", "Lamp", "Disabled", "Mixer", "Already purchased"), screenTexts(screen));
        tap(screen, "Disabled");
        tap(screen, "Enabled");
        tap(screen, "Already purchased");
        idle(200);
        // Tapping a state flips the gift's reservation; tapping a purchased gift writes nothing.
        assertEquals(false, event().collection("registry").document("r1").get().getResult().get("reservation"));
        assertEquals(true, event().collection("registry").document("r2").get().getResult().get("reservation"));
        assertEquals(null, event().collection("registry").document("r3").get().getResult().get("reservation"));
    }
}
