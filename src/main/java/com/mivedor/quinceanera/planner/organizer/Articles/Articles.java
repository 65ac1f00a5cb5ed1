/*
 * Shows Firestore articles that can be filtered by a horizontal row of tags. onCreate starts three
 * reads in parallel: a live listener on the current event's articles collection that gathers
 * "initialId" values, a one-off fetch of shopping parameters that are saved to the profile, and a
 * fetch of tags ordered by number. When the tags arrive, syncRequests checks a stored log of past
 * fetches and decides whether articles are read from the local cache, by disabling the network, or
 * from the server. loadArticles then adds each tag's colour and title to the articles, and
 * filterArticles orders them and hands them to the list adapter. The callbacks share articleItems,
 * tags, initialIds and selectedTagId.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Articles extends AppCompatActivity {

    String logTag = "Articles";

    CommonUtils helper = new CommonUtils();

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;

    SharedPreferences prefs;
    FirebaseFirestore firestore;

    private FirebaseFunctions functions;
    private FirebaseAnalytics analytics;
    /**
     * Read from the profile, "" if absent; it picks the Firestore document "event" + eventNumber
     * whose articles subcollection is watched.
     */
    String eventNumber;
    int userId;
    /**
     * Empty until the first tag loads and takes that tag's tagId; the value "All" turns off tag
     * filtering in filterArticles and is the only value syncRequests checks.
     */
    String selectedTagId = "";

    RecyclerView listView;
    LinearLayoutManager listLayoutManager = new LinearLayoutManager(getBaseContext());
    ArticlesAdapter articlesAdapter;

    RecyclerView tagsListView;
    LinearLayoutManager tagsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    ArticleTagsAdapter tagsAdapter;

    ProgressBar loadingProgress;

    final ArrayList<Target> pendingTargets = new ArrayList<>();

    ListenerRegistration listener;
    /**
     * Holds the raw fetched articles until filterArticles replaces it with the ordered list plus a
     * trailing poll row; showArticles always pushes whatever it holds at that moment.
     */
    List<HashMap<String, Object>> articleItems;

    List<HashMap<String, Object>> tags;
    /**
     * Rebuilt on every snapshot; articles whose id appears here are placed ahead of the others in
     * filterArticles.
     */
    List<String> initialIds;
    /**
     * Parallel to initialIds: the same index refers to the same event document.
     */
    List<String> documentIds;
    List<String> readList;
    /**
     * Persisted log of server fetches, each a map with "tagId" and a "date" string in dateFormat,
     * that syncRequests uses to choose between cache and network.
     */
    List<Map<String, Object>> articleRequests;
    /**
     * Minute precision, and the same pattern is used to write and to parse stored request dates,
     * so the two must stay in sync.
     */
    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles);

        bindViews();

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        userId = prefs.getInt("userId", 0);

        // A missing or empty stored list becomes a new mutable list, so loadArticles can append
        // and syncRequests can iterate without null checks.
        articleRequests = helper.getProfileMapList("articlesRequestsList", getBaseContext());
        if (articleRequests == null || articleRequests.size() == 0) {
            articleRequests = new ArrayList<>();
        }

        readList = helper.getProfileStringList("readList", getBaseContext());
        if (readList == null || readList.size() == 0) {
            readList = new ArrayList<>();
        }

        dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm", new Locale("en"));

        firestore = FirebaseFirestore.getInstance();

        functions = FirebaseFunctions.getInstance();

        analytics = FirebaseAnalytics.getInstance(this);

        // Tints the spinner with RGB 237/129/158, which is the same colour as the hex "ED819E"
        // fallback tag colour used in loadArticles.
        loadingProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 237, 129, 158), PorterDuff.Mode.MULTIPLY);

        initialIds = new ArrayList<>();
        documentIds = new ArrayList<>();

        listener = firestore.collection("events").document("event" + eventNumber)
                .collection("articles")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value,
                                        FirebaseFirestoreException e) {
                        // Fresh lists on every event, so documents deleted from the collection
                        // drop out; after a listen error both stay empty.
                        initialIds = new ArrayList<>();
                        documentIds = new ArrayList<>();
                        if (e == null && value != null) {
                            for (DocumentSnapshot childSnapshot: value) {
                                if (childSnapshot.get("initialId") != null) {
                                    initialIds.add(childSnapshot.get("initialId").toString());
                                    documentIds.add(childSnapshot.getId());
                                }
                            }

                            // Counts only event documents that carry an initialId, not every
                            // document in the collection.
                            analytics.setUserProperty("articles", String.valueOf(initialIds.size()));
                        } else {
                            Logger.warn(logTag, "Listen failed.", e);
                        }

                        // Runs on errors as well, but it only redisplays the current articleItems;
                        // the order based on initialIds is rebuilt only when loadArticles calls
                        // filterArticles.
                        showArticles();
                    }
                });

        // parseInt needs "popularChoice" to be a numeric string; "colors" and "rates" are stored
        // as they are for use elsewhere through the profile helper.
        firestore.collection("shopping").document("parameters").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                helper.putProfileMap("colorsParameters", document.getData().get("colors"), getBaseContext());
                                helper.putProfileMap("currenciesRates", document.getData().get("rates"), getBaseContext());
                                helper.putProfileInt("popularChoice", Integer.parseInt(document.getData().get("popularChoice").toString()), getBaseContext());
                            } else {
                                Logger.debug(logTag, "No such document");
                            }
                        } else {
                            Logger.debug(logTag, "get failed with " + task.getException());
                        }
                    }
                });

        firestore.collection("articles")
                .document("groups")
                .collection("list")
                .orderBy("number", Query.Direction.ASCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        tags = new ArrayList<>();

                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {
                                HashMap<String, Object> item = (HashMap<String, Object>) document.getData();
                                // Only the first tag document in "number" order sets the default,
                                // because after that selectedTagId is no longer empty.
                                if (selectedTagId.length() == 0) {
                                    selectedTagId = item.get("tagId").toString();
                                }
                                item.put("id", document.getId());
                                tags.add(item);
                            }
                        } else {
                            Logger.warn(logTag, "Listen failed.", task.getException());
                        }

                        // Order matters: tags must exist before syncRequests leads to
                        // loadArticles, because findTag scans them. On failure tags is still an
                        // empty list, so findTag returns null instead of failing.
                        showTags();
                        syncRequests();
                    }
                });

        helper.styleNavbar(navigation, navigationTitle, backButton, null, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Articles);
        helper.hideSystemUi(getWindow());
        // scrollTagsTo depends on this helper being attached to the tag row.
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(tagsListView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        helper.logAnalyticsOpen("Articles", analytics, getBaseContext());
    }

    /**
     * Turns Firestore networking back on after syncRequests may have turned it off to force a read
     * from cache; the empty listener ignores the outcome.
     */
    public void enableNetwork() {
        firestore.enableNetwork()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) { }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops snapshot callbacks that would otherwise update views of a destroyed activity.
        if (listener != null) {
            listener.remove();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the article id and action name to the "addArticleAction" callable function; the
     * returned data is cast to a map but not used, and only failures are logged.
     */
    public void recordArticleAction(String articleId, String actionType) {
        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put("articleId", articleId);
        requestData.put("action", actionType);

        functions.getHttpsCallable("addArticleAction").call(requestData).continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                // getResult throws when the call failed, which fails the continued task, so the
                // error reaches the completion listener below.
                HttpsCallableResult result = task.getResult();
                return (HashMap<String, Object>) result.getData();
            }
        }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(Task<HashMap<String, Object>> task) {
                if (!task.isSuccessful()) {
                    Logger.error(logTag, "!task: " + task.getException());
                }
            }
        });
    }

    /**
     * Reads all articles, most popular first. On success the list is ordered and shown, and the
     * fetch is logged only if it came from the server.
     */
    public void loadArticles() {
        firestore.collection("articles")
                .document("items")
                .collection("list")
                .orderBy("popularity", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        articleItems = new ArrayList<>();

                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {
                                HashMap<String, Object> item = (HashMap<String, Object>) document.getData();
                                // Adds the matching tag's colour and title to each article; an
                                // unknown tagId falls back to colour "ED819E" and an empty title.
                                HashMap<String, Object> tag = findTag(item.get("tagId").toString());
                                if (tag != null) {
                                    item.put("tagColor", tag.get("color"));
                                    item.put("tagTitle", tag.get("title"));
                                } else {
                                    item.put("tagColor", "ED819E");
                                    item.put("tagTitle", "");
                                }

                                item.put("id", document.getId());
                                articleItems.add(item);
                            }

                            // Runs whether or not this read was forced from cache, so the event
                            // listener and later writes go online again.
                            enableNetwork();

                            filterArticles();

                            // Remember when the list was last fetched, depending on the snapshot metadata
                            if (!task.getResult().getMetadata().isFromCache()) {
                                // For example, with selectedTagId "All" a server read appends
                                // {tagId: "All", date: now}, and syncRequests will then serve from
                                // cache for the next 20 days.
                                Map<String, Object> request = new HashMap<>();
                                request.put("tagId", selectedTagId);
                                request.put("date", dateFormat.format(new Date()));

                                articleRequests.add(request);
                                helper.putProfileMapList("articlesRequestsList", articleRequests, getBaseContext());
                            }
                        } else {
                            Logger.warn(logTag, "Listen failed.", task.getException());
                            // The failure path also shows tags and hides the spinner, because
                            // filterArticles, which normally hides it, is skipped.
                            enableNetwork();
                            showTags();
                            loadingProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    /**
     * Linear scan that returns the first tag whose "tagId" string matches, or null when none
     * matches or tags is empty.
     */
    public HashMap<String, Object> findTag(String tagId) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).get("tagId") != null && tags.get(i).get("tagId").toString().equals(tagId)) {
                return tags.get(i);
            }
        }

        return null;
    }

    /**
     * Keeps articles of the selected tag, or all of them when it is "All", and moves those listed
     * in initialIds to the front while keeping popularity order inside each group. Example: items
     * a, b, c all match and initialIds holds "c", so the result is c, a, b, poll.
     */
    public void filterArticles() {
        List<HashMap<String, Object>> articleItemList = new ArrayList<>();
        List<HashMap<String, Object>> filteredList = new ArrayList<>();
        List<HashMap<String, Object>> initialList = new ArrayList<>();

        articleItemList.addAll(articleItems);
        for (int i = 0; i < articleItemList.size(); i++) {
            if ((selectedTagId.equals("All") || articleItemList.get(i).get("tagId").toString().equals(selectedTagId))) {
                if (initialIds != null && initialIds.contains(articleItemList.get(i).get("id").toString())) {
                    initialList.add(articleItemList.get(i));
                } else {
                    filteredList.add(articleItemList.get(i));
                }
            }
        }

        // Initial articles first, then the rest, each group in the descending popularity order
        // from the query.
        List<HashMap<String, Object>> articles = new ArrayList<>();
        articles.addAll(initialList);
        articles.addAll(filteredList);

        // Trailing poll row after the articles
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("type", "poll");
        articles.add(entry);

        // articleItems now holds the display list, including the poll row, not the raw fetch.
        articleItems = articles;

        loadingProgress.setVisibility(View.INVISIBLE);
        showArticles();
    }

    /**
     * The first call creates the adapter with the current list; later calls replace its items.
     */
    public void showArticles() {
        if (articlesAdapter == null) {
            articlesAdapter = new ArticlesAdapter(this, articleItems);

            try {
                listView.setAdapter(articlesAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The update is posted to the list's message queue, so it runs on the UI thread after
            // any layout pass in progress.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    articlesAdapter.setItems(articleItems);
                }
            });
        }
    }

    /**
     * Same pattern as showArticles: create the adapter once, then post item updates to the tag
     * row.
     */
    public void showTags() {
        if (tagsAdapter == null) {
            tagsAdapter = new ArticleTagsAdapter(this, tags);

            try {
                tagsListView.setAdapter(tagsAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tagsListView.post(new Runnable() {
                @Override
                public void run() {
                    tagsAdapter.setItems(tags);
                }
            });
        }
    }

    /**
     * Smoothly scrolls the tag row so the tag at position snaps into place; it does nothing if
     * that item is not currently laid out.
     */
    public void scrollTagsTo(int position) {
        View targetView = tagsListView.getLayoutManager().findViewByPosition(position);

        if (targetView == null) {
            return;
        }

        int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(tagsListView.getLayoutManager(), targetView);

        // Skips scrolling when the helper returns null or the item is already snapped (distance 0,
        // 0).
        if (snapDistance != null && snapDistance.length == 2 && (snapDistance[0] != 0 || snapDistance[1] != 0)) {
            tagsListView.smoothScrollBy(snapDistance[0], snapDistance[1]);
        }
    }

    SnapHelper snapHelper;

    /**
     * Clears the list and shows the spinner, then chooses the data source: the first stored "All"
     * request decides between cache and network, and with no such request the network is used.
     */
    public void syncRequests() {
        articleItems = new ArrayList<>();
        showArticles();
        loadingProgress.setVisibility(View.VISIBLE);

        for (int i = 0; i < articleRequests.size(); i++) {
            // Only the first "All" entry matters, because the method returns right after handling
            // it.
            if (articleRequests.get(i).get("tagId").equals("All")) {
                Date dateNow = new Date();
                long deltaInMilliseconds;

                try {
                    deltaInMilliseconds = dateNow.getTime() - dateFormat.parse(articleRequests.get(i).get("date").toString()).getTime();
                } catch (ParseException e) {
                    // An unparseable date counts as 21 days old (1,814,400,000 ms, which fits in
                    // an int), so it always passes the 20-day limit and forces a refresh.
                    deltaInMilliseconds = 21 * 24 * 60 * 60 * 1000;
                    e.printStackTrace();
                }

                // toDays truncates: 20 days and 23 hours gives 20, which is not over the limit, so
                // the cache is still used.
                int days = (int) TimeUnit.MILLISECONDS.toDays(deltaInMilliseconds);

                // A stored "All" request expires after 20 days
                if (days > 20) {
                    // Removing at index i is harmless because the loop ends with the return below.
                    // The expired entry is dropped so the next server read can log a new one.
                    articleRequests.remove(i);
                    helper.putProfileMapList("articlesRequestsList", articleRequests, getBaseContext());

                    firestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            loadArticles();
                        }
                    });
                } else {
                    // With the network off the read comes from the local cache, so isFromCache is
                    // true and loadArticles adds no new request; loadArticles turns the network
                    // back on afterwards.
                    firestore.disableNetwork()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    loadArticles();
                                }
                            });
                }

                return;
            }
        }

        // No stored "All" request, so articles are always fetched with the network enabled.
        firestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                loadArticles();
            }
        });
    }

    /**
     * Must run right after setContentView and before anything that touches these views, such as
     * the spinner tint and the snap helper in onCreate.
     */
    public void bindViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tagsListView = findViewById(R.id.tagsListView);
        tagsListView.setHorizontalScrollBarEnabled(false);
        tagsListView.setLayoutManager(tagsLayoutManager);

        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(listLayoutManager);

        loadingProgress = findViewById(R.id.loadingPB);
    }
}
