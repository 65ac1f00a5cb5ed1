/*
 * Exercises the article list and the single article screen against a seeded event. Tests launch a
 * screen, tap by visible text and idle the main looper for asynchronous writes. They then assert
 * on the screen's fields, the event's documents, the shared articles and shopping lists, and the
 * profile preferences. Further tests cover the twenty-day cache of list requests kept in
 * articlesRequestsList, and favourites and related items with their colours and recycled rows.
 * They also cover listener and ad cleanup on pause and destroy, consent, external links, the
 * action button and currency conversion.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Shopping.GroupCollection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The articles, one article with its related items, and the cache of article requests. */
public class ArticlesTest extends AppTest {

    /**
     * Articles and groups live in the app-wide articles collection, not under the event. Each
     * article's tagId links it to a group. Popularities 9, 5 and 1 give the order Choosing the
     * dress, The first dance, Shoes to dance in before favourites move up.
     */
    private void seedArticles() {
        seedEvent();
        loginAs(3);
        db().collection("articles").document("groups").collection("list").document("g1").set(map("tagId", "All", "title", "All", "color", "ED819E", "number", 1));
        db().collection("articles").document("groups").collection("list").document("g2").set(map("tagId", "dress", "title", "Dress", "color", "93A1FF", "number", 2));
        db().collection("articles").document("groups").collection("list").document("g3").set(map("tagId", "music", "title", "Music", "color", "F2A65A", "number", 3));
        db().collection("articles").document("items").collection("list").document("a1").set(map("tagId", "dress", "title", "Choosing the dress", "url", "choosing-the-dress", "popularity", 9));
        db().collection("articles").document("items").collection("list").document("a2").set(map("tagId", "music", "title", "The first dance", "url", "first-dance", "popularity", 5));
        db().collection("articles").document("items").collection("list").document("a3").set(map("tagId", "dress", "title", "Shoes to dance in", "url", "shoes", "popularity", 1));
    }

    private List<String> articleTitles(Articles screen) {
        List<String> titles = new ArrayList<>();
        // Entries with no title are skipped, so only titled entries are compared, in the screen's
        // order.
        for (HashMap<String, Object> item : screen.articleItems) if (item.get("title") != null) titles.add(item.get("title").toString());
        return titles;
    }

    @Test
    public void articlesAreFilteredByTagWithFavouritesFirst() {
        seedArticles();
        // A favourite is a document in the event's articles collection holding an article's
        // initialId. Marking a3 puts it ahead of the more popular a1 and a2.
        event().collection("articles").document("f1").set(map("initialId", "a3"));
        Articles screen = launch(Articles.class, null);
        assertEquals(List.of("Shoes to dance in", "Choosing the dress", "The first dance"), articleTitles(screen));
        tap(screen, "Music");
        assertEquals(List.of("The first dance"), articleTitles(screen));
        // Filtering to Music leaves one article, and the end-of-list text is still shown.
        assertTrue(screenTexts(screen).contains("That's all we have for you now!"));
    }

    @Test
    public void anOpenedArticleIsMarkedReadAndOthersStayUnread() {
        seedArticles();
        Articles screen = launch(Articles.class, null);
        tap(screen, "Dress");
        tap(screen, "Choosing the dress");
        // Opening an article starts the article screen with the whole article map as the
        // articleMap extra.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("choosing-the-dress", ((HashMap<?, ?>) open.getSerializableExtra("articleMap")).get("url"));
        // An empty readList preference counts as an empty list instead of being decoded. Otherwise
        // it must hold only a1.
        assertEquals(List.of("a1"), profile().getString("readList", "").equals("") ? List.of() : new CommonUtils().getProfileStringList("readList", screen));
        idle(200);
        // The title's parent is the row. The opened article's unread marker is INVISIBLE, while
        // one never opened keeps it VISIBLE.
        View read = (View) withText(screen.listView, "Choosing the dress").getParent();
        assertEquals(View.INVISIBLE, read.findViewById(R.id.unreadTitle).getVisibility());
        tap(screen, "Music");
        // The tall layout binds every row of the Music list before the lookup.
        screenTexts(screen);
        View unread = (View) withText(screen.listView, "The first dance").getParent();
        assertEquals(View.VISIBLE, unread.findViewById(R.id.unreadTitle).getVisibility());
    }

    @Test
    public void theHeartSavesAndRemovesAFavourite() {
        seedArticles();
        Articles screen = launch(Articles.class, null);
        screenTexts(screen);
        View row = (View) withText(screen.listView, "The first dance").getParent();
        // The first tap adds a2 to initialIds and sets the article's 0-favourites counter in the
        // shared items list to 1.
        row.findViewById(R.id.favouriteButton).performClick();
        idle(500);
        assertEquals(List.of("a2"), screen.initialIds);
        assertEquals(1L, db().collection("articles").document("items").collection("list").document("a2").get().getResult().get("0-favourites"));
        screenTexts(screen);
        // The row is found again after a new layout instead of reusing the old view. The second
        // tap removes the event's favourite document.
        row = (View) withText(screen.listView, "The first dance").getParent();
        row.findViewById(R.id.favouriteButton).performClick();
        idle(500);
        assertEquals(0, event().collection("articles").get().getResult().size());
    }

    @Test
    public void thePollSendsATopicButNotAnEmptyOne() {
        seedArticles();
        Articles screen = launch(Articles.class, null);
        // With the text field empty, Send writes nothing to articles/ideas/list.
        tap(screen, "Send");
        idle(200);
        assertEquals(0, db().collection("articles").document("ideas").collection("list").get().getResult().size());
        ((EditText) screen.findViewById(R.id.editText)).setText("Choosing the music");
        tap(screen, "Send");
        idle(200);
        // The idea holds the typed subject and the event number taken from the preferences.
        DocumentSnapshot idea = db().collection("articles").document("ideas").collection("list").get().getResult().getDocuments().get(0);
        assertEquals("Choosing the music", idea.get("subject"));
        assertEquals(EVENT, idea.get("eventNumber"));
    }

    /**
     * For a non-negative age, one cached request for tag All is stored, dated that many days back
     * in yyyy-MM-dd-HH:mm form. An age of -1 stores none. After the list screen launches, the
     * stored list is read back to see whether the request was re-dated.
     */
    private List<Map<String, Object>> requestsAfterOpeningWith(long ageInDays) {
        seedArticles();
        if (ageInDays >= 0) {
            String date = new SimpleDateFormat("yyyy-MM-dd-HH:mm", new Locale("en")).format(new Date(System.currentTimeMillis() - ageInDays * DAY));
            List<Map<String, Object>> requests = new ArrayList<>();
            requests.add(map("tagId", "All", "date", date));
            new CommonUtils().putProfileMapList("articlesRequestsList", requests, RuntimeEnvironment.getApplication());
        }
        launch(Articles.class, null);
        return new CommonUtils().getProfileMapList("articlesRequestsList", RuntimeEnvironment.getApplication());
    }

    @Test
    public void theArticlesAreReadFromTheCacheForTwentyDaysAfterAFetch() {
        // With no cache, one request is recorded. At 19 days the old date stays, so the cache was
        // used. At 21 days the single entry is replaced by one dated today, so the articles were
        // fetched again; the limit lies between those ages.
        assertEquals(1, requestsAfterOpeningWith(-1).size());
        String today = new SimpleDateFormat("yyyy-MM-dd", new Locale("en")).format(new Date());
        List<Map<String, Object>> recent = requestsAfterOpeningWith(19);
        assertEquals(1, recent.size());
        assertFalse(recent.get(0).get("date").toString().startsWith(today));
        List<Map<String, Object>> expired = requestsAfterOpeningWith(21);
        assertEquals(1, expired.size());
        assertTrue(expired.get(0).get("date").toString().startsWith(today));
    }

    /** Opens the article; its page reports loading twice, as the app waits for before showing it. */
    private Article openArticle(HashMap<String, Object> articleMap) {
        // The currency symbol is what related prices are shown with, e.g. a price of 20 appears as
        // $20.
        profile().edit().putString("currencySymbol", "$").apply();
        Article screen = launch(Article.class, new Intent().putExtra("articleMap", articleMap));
        // The WebChromeClient registered on the web view is called directly; no page is actually
        // loaded.
        for (int i = 0; i < 2; i++) shadowOf(screen.webView).getWebChromeClient().onProgressChanged(screen.webView, 100);
        return screen;
    }

    @Test
    public void theArticlesHeartSavesAndRemovesIt() {
        seedArticles();
        Article screen = openArticle(new HashMap<>(map("url", "first-dance", "initialId", "a2")));
        // The heart writes a favourite with initialId a2 under the event and keeps its generated
        // id in articleData. The second tap deletes it and sets the id back to null.
        screen.findViewById(R.id.favouriteButton).performClick();
        idle(200);
        DocumentSnapshot saved = event().collection("articles").get().getResult().getDocuments().get(0);
        assertEquals("a2", saved.get("initialId"));
        assertEquals(saved.getId(), screen.articleData.get("id"));
        screen.findViewById(R.id.favouriteButton).performClick();
        idle(200);
        assertEquals(0, event().collection("articles").get().getResult().size());
        assertEquals(null, screen.articleData.get("id"));
    }

    @Test
    public void relatedItemsAreSavedToTheListAndDeletedThroughTheSheet() {
        seedArticles();
        db().collection("shopping").document("items").collection("list").document("i1").set(map("title", "Tiara", "price", "20"));
        db().collection("shopping").document("items").collection("list").document("i2").set(map("title", "Candles"));
        // The related entry names the shopping type and ids from the shared shopping list. Item i2
        // has no price, so only $20 appears among the prices.
        HashMap<String, Object> related = new HashMap<>(map("type", "shopping", "list", new ArrayList<>(List.of("i1", "i2"))));
        Article screen = openArticle(new HashMap<>(map("url", "choosing-the-dress", "initialId", "a1", "related", related)));
        assertTrue(screenTexts(screen).containsAll(List.of("Tiara", "Candles", "$20")));
        // The title's grandparent is the whole related row that holds its heart button.
        View tiara = (View) withText(screen.relatedList, "Tiara").getParent().getParent();
        tiara.findViewById(R.id.favouriteButton).performClick();
        idle(200);
        DocumentSnapshot saved = event().collection("shopping").get().getResult().getDocuments().get(0);
        assertEquals("i1", saved.get("initialId"));
        // A saved related item is copied into the event's shopping collection with initialId i1
        // and purchased set to not. Tapping the heart again asks through a dialog with Delete
        // instead of deleting at once.
        assertEquals("not", saved.get("purchased"));
        assertEquals(List.of("i1"), screen.relatedInitialIds);
        screenTexts(screen);
        tiara = (View) withText(screen.relatedList, "Tiara").getParent().getParent();
        tiara.findViewById(R.id.favouriteButton).performClick();
        assertTrue(dialogTexts().contains("Delete"));
        tapInDialog("Delete");
        idle(200);
        assertEquals(0, event().collection("shopping").get().getResult().size());
        assertEquals(List.of(), screen.relatedInitialIds);
    }

    /** Three related items: Tiara in white and pink, Veil in red and pink, Candles in red. */
    private Article openWithColouredItems() {
        // colorsParameters maps colour names to hex values. Items list names such as pink, which
        // the swatches are drawn from.
        new CommonUtils().putProfileMap("colorsParameters", map("white", map("color", "ffffff"), "pink", map("color", "f09eb0"),
                "red", map("color", "ff0000")), RuntimeEnvironment.getApplication());
        db().collection("shopping").document("items").collection("list").document("i1").set(map("title", "Tiara", "colors", List.of("white", "pink")));
        db().collection("shopping").document("items").collection("list").document("i2").set(map("title", "Veil", "colors", List.of("red", "pink")));
        db().collection("shopping").document("items").collection("list").document("i3").set(map("title", "Candles", "colors", List.of("red")));
        HashMap<String, Object> related = new HashMap<>(map("type", "shopping", "list", new ArrayList<>(List.of("i1", "i2", "i3"))));
        return openArticle(new HashMap<>(map("url", "choosing-the-dress", "initialId", "a1", "related", related)));
    }

    @Test
    public void aRelatedRowShowsItsOwnColoursWhenReusedAndIgnoresATapWhileTheListIsRebuilt() {
        seedArticles();
        Article screen = openWithColouredItems();
        screenTexts(screen);
        GroupCollectionAdapter adapter = (GroupCollectionAdapter) screen.relatedList.getAdapter();
        // The Tiara holder is rebound in place, as a recycled row would be. Its first swatch turns
        // from white to red for Veil, and for Candles the colours layout becomes GONE, so no
        // colour stays from the previous item.
        GroupCollectionAdapter.GroupViewHolder tiara = (GroupCollectionAdapter.GroupViewHolder) screen.relatedList.findContainingViewHolder(withText(screen.relatedList, "Tiara"));
        assertEquals(Color.WHITE, middlePixel(tiara.color1Card));
        adapter.onBindViewHolder(tiara, rowOf(adapter, "Veil"));
        assertEquals(Color.RED, middlePixel(tiara.color1Card));
        adapter.onBindViewHolder(tiara, rowOf(adapter, "Candles"));
        assertEquals(View.GONE, tiara.colorsLayout.getVisibility());

        // Until the next layout pass, RecyclerView gives this holder no adapter position. A heart
        // tap in that window must save nothing.
        adapter.notifyDataSetChanged();
        tiara.favouriteButton.performClick();
        idle(200);
        assertEquals(0, event().collection("shopping").get().getResult().size());
    }

    /**
     * Index of the adapter item with this title; the test fails if none matches.
     */
    private static int rowOf(GroupCollectionAdapter adapter, String title) {
        for (int i = 0; i < adapter.items.size(); i++) if (title.equals(adapter.items.get(i).get("title"))) return i;
        throw new AssertionError(title);
    }

    /**
     * Draws the view into a bitmap of its own size and reads the centre pixel. A zero width or
     * height would make createBitmap throw.
     */
    private static int middlePixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void aPausedOrClosedArticleStopsListeningAndAskingForAds() throws Exception {
        seedArticles();
        // consentAsked starts at 1, the value an opened article leaves in the consent test.
        profile().edit().putInt("consentAsked", 1).apply();
        db().collection("shopping").document("items").collection("list").document("i1").set(map("title", "Tiara"));
        HashMap<String, Object> related = new HashMap<>(map("type", "shopping", "list", new ArrayList<>(List.of("i1"))));
        ActivityController<Article> controller = Robolectric.buildActivity(Article.class,
                new Intent().putExtra("articleMap", new HashMap<>(map("url", "choosing-the-dress", "initialId", "a1", "related", related)))).setup();
        idle(2000);
        // Within two seconds the screen retries its ad more than once, and the related item holds
        // exactly one Firestore registration.
        assertTrue(controller.get().adAttempts > 1);
        assertEquals(1, listeners());
        // Two pause-and-resume cycles must leave that single registration, not add one per resume.
        controller.pause().resume();
        controller.pause().resume();
        idle(100);
        assertEquals(1, listeners());
        // After destroy, the short idle lets pending work finish before the attempt count is
        // taken. Five more seconds must add no attempts, and every registration must be gone.
        controller.pause().stop().destroy();
        idle(600);
        int attempts = controller.get().adAttempts;
        idle(5000);
        assertEquals(attempts, controller.get().adAttempts);
        assertEquals(0, listeners());
    }

    private static int listeners() throws Exception {
        // Reads the Firestore instance's private registrations list by reflection and returns its
        // size as the count of live listeners.
        Field registrations = FirebaseFirestore.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        return ((List<?>) registrations.get(db())).size();
    }

    @Test
    public void consentIsAskedOnlyInTheEeaAndThenOnce() {
        seedArticles();
        openArticle(new HashMap<>(map("url", "first-dance", "initialId", "a2")));
        idle(500);
        // Outside the EEA no form is shown, yet consentAsked still becomes 1. After it is reset to
        // 0 in the EEA, a second article shows exactly one form.
        assertEquals(0, consentForms());
        assertEquals(1, profile().getInt("consentAsked", 0));
        profile().edit().putInt("consentAsked", 0).apply();
        inTheEea(true);
        openArticle(new HashMap<>(map("url", "first-dance", "initialId", "a2")));
        idle(500);
        assertEquals(1, consentForms());
    }

    @Test
    public void aLinkThatNoAppOpensIsDropped() {
        seedArticles();
        Article screen = openArticle(new HashMap<>(map("url", "first-dance", "initialId", "a2")));
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // device. The proxy request answers only getUrl, returning a URI with a custom scheme. The
        // override must return true, so the web view does not load it, and no activity is started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("spotify:track:7") : null);
        assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, link));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theActionButtonOpensTheGroupItNames() {
        seedArticles();
        db().collection("shopping").document("groups").collection("list").document("g7").set(map("title", "Tiaras"));
        // The action names group g7 and its button title. The opened GroupCollection receives
        // groupMap with title Tiaras, read from the stored group rather than the action's title.
        HashMap<String, Object> action = new HashMap<>(map("storyboard", "Shopping", "storyboardId", "GroupCollection", "type", "shopping",
                "shoppingGroup", "g7", "title", "Find your tiara", "buttonTitle", "See the tiaras"));
        Article screen = openArticle(new HashMap<>(map("url", "choosing-the-dress", "initialId", "a1", "action", action)));
        tap(screen, "See the tiaras");
        idle(200);
        Intent group = shadowOf(screen).getNextStartedActivity();
        assertEquals(GroupCollection.class.getName(), group.getComponent().getClassName());
        assertEquals("Tiaras", ((HashMap<?, ?>) group.getSerializableExtra("groupMap")).get("title"));
    }

    @Test
    public void pricesAreConvertedFromDollarsWhenTheRatesKnowTheCurrency() {
        seedArticles();
        Article screen = openArticle(new HashMap<>(map("url", "first-dance", "initialId", "a2")));
        // Prices are held in dollars: 20 at an MXN rate of 17.5 gives 350, and a string price is
        // parsed like a number. EUR is missing from the rates, so 20 stays 20, and an item with no
        // price gives 0.
        screen.currencyRates = new HashMap<>(map("USD", 1, "MXN", 17.5));
        screen.currencyCode = "MXN";
        assertEquals(350, screen.calculatePrice(map("price", "20")), 0.001);
        screen.currencyCode = "EUR";
        assertEquals(20, screen.calculatePrice(map("price", 20)), 0.001);
        assertEquals(0, screen.calculatePrice(map("title", "Candles")), 0.001);
    }
}
