package com.mivedor.quinceanera.planner.organizer.Articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentSnapshot;
import com.mivedor.quinceanera.planner.organizer.AppTest;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Shopping.GroupCollection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The articles, one article with its related items, and the cache of article requests. */
public class ArticlesTest extends AppTest {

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
        for (HashMap<String, Object> item : screen.articleItems) if (item.get("title") != null) titles.add(item.get("title").toString());
        return titles;
    }

    @Test
    public void articlesAreFilteredByTagWithFavouritesFirst() {
        seedArticles();
        event().collection("articles").document("f1").set(map("initialId", "a3"));
        Articles screen = launch(Articles.class, null);
        assertEquals(List.of("Shoes to dance in", "Choosing the dress", "The first dance"), articleTitles(screen));
        tap(screen, "Music");
        assertEquals(List.of("The first dance"), articleTitles(screen));
        assertTrue(screenTexts(screen).contains("That's all we have for you now!"));
    }

    @Test
    public void anOpenedArticleIsMarkedReadAndOthersStayUnread() {
        seedArticles();
        Articles screen = launch(Articles.class, null);
        tap(screen, "Dress");
        tap(screen, "Choosing the dress");
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("choosing-the-dress", ((HashMap<?, ?>) open.getSerializableExtra("articleMap")).get("url"));
        assertEquals(List.of("a1"), profile().getString("readList", "").equals("") ? List.of() : new CommonUtils().getProfileStringList("readList", screen));
        idle(200);
        View read = (View) withText(screen.listView, "Choosing the dress").getParent();
        assertEquals(View.INVISIBLE, read.findViewById(R.id.unreadTitle).getVisibility());
        tap(screen, "Music");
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
        row.findViewById(R.id.favouriteButton).performClick();
        idle(500);
        assertEquals(List.of("a2"), screen.initialIds);
        assertEquals(1L, db().collection("articles").document("items").collection("list").document("a2").get().getResult().get("0-favourites"));
        screenTexts(screen);
        row = (View) withText(screen.listView, "The first dance").getParent();
        row.findViewById(R.id.favouriteButton).performClick();
        idle(500);
        assertEquals(0, event().collection("articles").get().getResult().size());
    }

    @Test
    public void thePollSendsATopicButNotAnEmptyOne() {
        seedArticles();
        Articles screen = launch(Articles.class, null);
        tap(screen, "Send");
        idle(200);
        assertEquals(0, db().collection("articles").document("ideas").collection("list").get().getResult().size());
        ((EditText) screen.findViewById(R.id.editText)).setText("Choosing the music");
        tap(screen, "Send");
        idle(200);
        DocumentSnapshot idea = db().collection("articles").document("ideas").collection("list").get().getResult().getDocuments().get(0);
        assertEquals("Choosing the music", idea.get("subject"));
        assertEquals(EVENT, idea.get("eventNumber"));
    }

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
        profile().edit().putString("currencySymbol", "$").apply();
        Article screen = launch(Article.class, new Intent().putExtra("articleMap", articleMap));
        for (int i = 0; i < 2; i++) shadowOf(screen.webView).getWebChromeClient().onProgressChanged(screen.webView, 100);
        return screen;
    }

    @Test
    public void theArticlesHeartSavesAndRemovesIt() {
        seedArticles();
        Article screen = openArticle(new HashMap<>(map("url", "first-dance", "initialId", "a2")));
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
        HashMap<String, Object> related = new HashMap<>(map("type", "shopping", "list", new ArrayList<>(List.of("i1", "i2"))));
        Article screen = openArticle(new HashMap<>(map("url", "choosing-the-dress", "initialId", "a1", "related", related)));
        assertTrue(screenTexts(screen).containsAll(List.of("Tiara", "Candles", "$20")));
        View tiara = (View) withText(screen.relatedList, "Tiara").getParent().getParent();
        tiara.findViewById(R.id.favouriteButton).performClick();
        idle(200);
        DocumentSnapshot saved = event().collection("shopping").get().getResult().getDocuments().get(0);
        assertEquals("i1", saved.get("initialId"));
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

    @Test
    public void theActionButtonOpensTheGroupItNames() {
        seedArticles();
        db().collection("shopping").document("groups").collection("list").document("g7").set(map("title", "Tiaras"));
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
        screen.currencyRates = new HashMap<>(map("USD", 1, "MXN", 17.5));
        screen.currencyCode = "MXN";
        assertEquals(350, screen.calculatePrice(map("price", "20")), 0.001);
        screen.currencyCode = "EUR";
        assertEquals(20, screen.calculatePrice(map("price", 20)), 0.001);
        assertEquals(0, screen.calculatePrice(map("title", "Candles")), 0.001);
    }
}
