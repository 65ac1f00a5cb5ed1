/*
 * Shows one article from the planner website inside a WebView, together with a grid of related
 * shop items, an optional call-to-action button, a favourite toggle and an interstitial ad.
 * onCreate takes the article map from the launching Intent, or builds a minimal one from a deep
 * link's last path segment, then binds the views, reads profile settings, starts Firestore reads
 * for the related items and loads the page. Each related item that arrives gets a Firestore
 * snapshot listener that records whether the event already holds it, and every update refreshes
 * the grid adapter. onPause removes those listeners and onResume attaches them again. Ads load
 * after a consent check unless the profile turns them off.
 */
package com.mivedor.quinceanera.planner.organizer.Articles;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Shopping.GroupCollection;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fields are filled in onCreate in a fixed order: articleData first, then the views, then profile
 * values and Firebase clients. Click handlers and Firestore callbacks read them later.
 */
public class Article extends AppCompatActivity {

    String logTag = "Article+";
    CommonUtils utils = new CommonUtils();
    SharedPreferences prefs;
    /**
     * Read from the profile preferences in onCreate; it names the document events/event<number>
     * under which favourites and related-item matches are stored.
     */
    String eventNumber;
    /**
     * Read from the profile preferences and defaults to 0; the favourite button adds only for 2 or
     * 3 and removes only for 3.
     */
    int userId;
    FirebaseFirestore firestore;
    private FirebaseFunctions functions;
    FirebaseAnalytics analytics;
    /**
     * Grid adapter for the related items; created on the first refreshRelatedList call and updated
     * through setItems on every later call.
     */
    com.mivedor.quinceanera.planner.organizer.Articles.GroupCollectionAdapter articlesAdapter;
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ProgressBar loadingBar;
    ImageButton backButton;
    ImageButton shareButton;
    LinearLayout mainLayout;
    WebView webView;
    LinearLayout relatedLayout;
    TextView relatedTitle;
    RecyclerView relatedList;
    LinearLayout actionLayout;
    TextView actionTitle;
    Button actionButton;
    /**
     * Article fields as a map, replaced in onCreate by the Intent extra or by a map holding only
     * "url". Favouriting writes this map to Firestore, and "id" then holds the new document id.
     */
    HashMap<String, Object> articleData = new HashMap<>();
    /**
     * Two columns; built with the activity as context when the object is constructed, before
     * onCreate runs.
     */
    GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
    /**
     * The article's "related" map, holding "type" (a Firestore collection name), "list" (item
     * document ids) and optionally "ratio". It stays null when the article has none, so
     * sendItemAction and loadRelatedFavourites must only run once it is set.
     */
    HashMap<String, Object> relatedData;
    ProgressBar actionProgressBar;
    CardView favouriteLayout;
    ImageButton favouriteButton;
    /**
     * Related item maps in the order their reads completed, each with its document id under "id";
     * the adapter is created over this same list.
     */
    List<Map<String, Object>> relatedItems;
    /**
     * Parallel lists: index n of each holds the initialId and the event document id of one related
     * item that the event already has.
     */
    List<String> relatedInitialIds = new ArrayList<>();
    List<String> relatedEventIds = new ArrayList<>();
    /** The listeners of loadRelatedFavourites, removed in onPause and attached again in onResume. */
    final List<ListenerRegistration> relatedListeners = new ArrayList<>();
    Resources resources;
    /**
     * Taken from related.ratio when present, otherwise 1.0.
     */
    double ratio = 1.0;
    String currencyCode = "";
    String currencySymbol = "";
    /**
     * Map from currency code to rate, read from the profile; calculatePrice divides by its "USD"
     * entry.
     */
    HashMap<String, Object> currencyRates;
    HashMap<String, Map<String, String>> colorParameters;
    /**
     * Locale number format with no fraction digits, so 1234.6 formats in English as 1,235.
     */
    NumberFormat numberFormat;
    int popularChoice = 10;
    String language = "en";
    /**
     * True when the screen was started from a deep link instead of an article map; the favourite
     * control is then not shown when loading completes.
     */
    Boolean openedFromLink = false;
    /**
     * Set to true once the header-hiding script has been sent, so the script is injected only once
     * per screen.
     */
    Boolean webScriptHidden = false;
    private ConsentForm consentForm;

    /**
     * Builds the consent form with personalized, non-personalized and ad-free choices, and shows
     * it as soon as it loads. On close, personalized stores adsPersonalized 1, non-personalized
     * only clears the field, and both mark consentAsked. Choosing ad-free stores nothing and
     * leaves consentAsked unset, so the next onCreate runs requestConsentStatus again. No ad load
     * starts from here.
     */
    private void loadConsentForm() {
        URL privacyUrl = null;
        try {
            // A malformed address is only logged, and privacyUrl then stays null.
            privacyUrl = new URL("https://www.planner-site.example/privacy_policy");
        } catch (MalformedURLException e) {
            Logger.error(logTag, "Error url:" + e);
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                if (!userPrefersAdFree) {
                    if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                        adsPersonalized = true;
                        utils.putProfileInt("adsPersonalized", 1, getBaseContext());
                    } else {
                        adsPersonalized = false;
                    }
                    utils.putProfileInt("consentAsked", 1, getBaseContext());
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                Logger.error(logTag, "Error loading consent form: " + errorDescription);
            }

            @Override
            public void onConsentFormLoaded() {
                //Show the form to the user.
                consentForm.show();
            }

            @Override
            public void onConsentFormOpened() {
            }
        });

        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        builder.withAdFreeOption();
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * Asks the consent SDK for the status under the publisher id. In the EEA or an unknown region,
     * UNKNOWN opens the form, while a stored PERSONALIZED or NON_PERSONALIZED choice sets the
     * flag, marks consent as asked and starts an ad. Elsewhere it marks consent as asked and sets
     * personalized without loading an ad on this open; the next onCreate goes straight to
     * showInterstitialAd. A failed update does nothing and leaves consentAsked unset.
     */
    private void requestConsentStatus() {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(
                publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        Logger.info(logTag, "Consent status is " + consentStatus.toString());
                        if (ConsentInformation.getInstance(Article.this).isRequestLocationInEeaOrUnknown()) {
                            switch (consentStatus) {
                                case UNKNOWN:
                                    loadConsentForm();
                                    break;
                                case PERSONALIZED:
                                    adsPersonalized = true;
                                    utils.putProfileInt("consentAsked", 1, getBaseContext());
                                    showInterstitialAd();
                                    break;
                                case NON_PERSONALIZED:
                                    adsPersonalized = false;
                                    utils.putProfileInt("consentAsked", 1, getBaseContext());
                                    showInterstitialAd();
                                    break;
                            }
                        } else {
                            Logger.info(logTag, "Not in EU, displaying personalized ads");
                            utils.putProfileInt("consentAsked", 1, getBaseContext());
                            adsPersonalized = true;
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                    }
                });
    }

    /**
     * Calls the addArticleAction callable function with an article's initialId and an action
     * string such as "favourite" or "-favourite". The continuation unwraps the result data as a
     * map. If the call failed, getResult throws inside the continuation and the chained task
     * fails, which the listener only logs. Callers get no result, and the action is not retried.
     */
    public void sendArticleAction(String articleId, String action) {
        Map<String, Object> data = new HashMap<>();
        data.put("articleId", articleId);
        data.put("action", action);

        functions
                .getHttpsCallable("addArticleAction")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            Logger.debug(logTag, "!task: " + e);
                        }
                    }
                });
    }

    /**
     * Works like sendArticleAction for the addItemAction function and also sends the related
     * collection type. relatedData must be set, since its type is read here.
     */
    public void sendItemAction(String itemId, String action) {
        Map<String, Object> data = new HashMap<>();
        data.put("itemId", itemId);
        data.put("type", relatedData.get("type"));
        data.put("action", action);

        functions
                .getHttpsCallable("addItemAction")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            Logger.debug(logTag, "!task: " + e);
                        }
                    }
                });
    }

    /**
     * Listens for at most one document in the event's collection for the related type whose
     * initialId equals the given item id, and keeps the registration so onPause can remove it.
     * Each snapshot adds an unseen initialId and its event document id to the parallel lists. The
     * lists only grow while listening, because an empty snapshot removes nothing; onResume starts
     * them empty. The grid refreshes on every event, errors included.
     */
    public void loadRelatedFavourites(String initialId) {
        relatedListeners.add(firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection(relatedData.get("type").toString())
                .whereEqualTo("initialId", initialId)
                .limit(1)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                        if (e != null || snapshots == null) {
                            Logger.error(logTag, "Listen failed.", e);
                        } else {
                            for (DocumentSnapshot document : snapshots) {
                                // The contains check records each initialId once, so repeated
                                // snapshots of the same document add no duplicates and both lists
                                // keep matching indexes.
                                if (!relatedInitialIds.contains(document.get("initialId"))) {
                                    relatedInitialIds.add(document.get("initialId").toString());
                                    relatedEventIds.add(document.getId());
                                }
                            }
                        }
                        refreshRelatedList();
                    }
                }));
    }

    /**
     * Converts the document's "price", treated as US dollars, into the profile currency by
     * multiplying by rates[currencyCode] / rates["USD"]. Example: price 50 with EUR 0.9 and USD
     * 1.0 gives 45.0. Without a price it returns 0, and when the profile currency has no rate the
     * price comes back unconverted.
     */
    public double calculatePrice(Map<String, Object> document) {
        double documentPrice = 0;
        if (document.get("price") != null) {
            documentPrice = Double.parseDouble(document.get("price").toString());
            if (currencyRates.containsKey(currencyCode)) {
                documentPrice = documentPrice * (Double.parseDouble(currencyRates.get(currencyCode).toString()) / Double.parseDouble(currencyRates.get("USD").toString()));
            }
        }
        return documentPrice;
    }

    /**
     * The first call creates the adapter over relatedItems and attaches it. Later calls post
     * setItems to the RecyclerView's queue, so the update runs on a later pass of the main thread.
     * An exception from setAdapter is only printed; the adapter stays stored, so later calls still
     * go to setItems. relatedList must already be bound by bindViews.
     */
    public void refreshRelatedList() {

        if (articlesAdapter == null) {
            articlesAdapter = new com.mivedor.quinceanera.planner.organizer.Articles.GroupCollectionAdapter(this, relatedItems);
            try {
                relatedList.setAdapter(articlesAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            relatedList.post(new Runnable() {
                public void run() {
                    articlesAdapter.setItems(relatedItems);
                }
            });
        }
    }

    /**
     * Adds half the spacing to grid cells by view type: type 2 gets space below, type 3 gets left
     * or right space by column, and other types get none.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            int viewType = parent.getAdapter().getItemViewType(itemPosition);

            switch (viewType) {
                case 2:
                    outRect.bottom = spacing / 2;
                    break;
                case 3:
                    // The position shifts down by one before the parity test: position 1 becomes 0
                    // (even) and gets left space, and position 2 becomes 1 and gets right space.
                    // With spacing 45 px, each side gets 22 px by integer division.
                    --itemPosition;
                    if (itemPosition % 2 != 0) {
                        outRect.right = spacing / 2;
                    } else {
                        outRect.left = spacing / 2;
                    }
                    break;
            }
        }
    }

    /**
     * Looks up the views and wires the back, share, action and favourite buttons. It must run
     * after articleData is set, because it picks the heart icon from articleData's id. The click
     * handlers read firestore, eventNumber and userId, which onCreate sets right after this call.
     */
    public void bindViews() {

        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares the same address the WebView loads, built from the article's url field
                // and the current language, through the system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.planner-site.example/articles/" + articleData.get("url").toString() + "&hl=" + language);
                sendIntent.setType("text/plain");
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        });
        mainLayout = findViewById(R.id.mainLayout);
        webView = findViewById(R.id.webView);
        relatedLayout = findViewById(R.id.relatedLayout);
        relatedTitle = findViewById(R.id.relatedTitle);
        relatedList = findViewById(R.id.listView);
        // Keeps up to 20 off-screen item views and uses a high-quality drawing cache; the spacing
        // is 15 dp converted to pixels and rounded.
        relatedList.setItemViewCacheSize(20);
        relatedList.setDrawingCacheEnabled(true);
        relatedList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        relatedList.setVerticalScrollBarEnabled(false);
        relatedList.addItemDecoration(new SpacingItemDecoration(Math.round(utils.dpToPx(15f, getBaseContext()))));
        relatedList.setLayoutManager(layoutManager);
        actionLayout = findViewById(R.id.actionLayout);
        actionTitle = findViewById(R.id.actionTitle);
        actionButton = findViewById(R.id.actionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A "GroupCollection" storyboardId reads the shopping group document at
                // <type>/groups/list/<shoppingGroup>, adds its id and type to the data and opens
                // GroupCollection with it. Any other storyboardId is handed to
                // utils.presentActivity. The button shows a spinner during the read and is reset
                // in onComplete, which runs on both success and failure.
                if (articleData.get("action") != null) {
                    HashMap action = (HashMap) articleData.get("action");
                    if (action.get("storyboardId") != null && action.get("storyboardId").toString().equals("GroupCollection")) {
                        utils.setLoading(actionButton, actionProgressBar, 255, 255, 255);
                        firestore
                                .collection(action.get("type").toString())
                                .document("groups")
                                .collection("list")
                                .document(action.get("shoppingGroup").toString())
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult();
                                            if (document.exists()) {
                                                HashMap<String, Object> data = (HashMap<String, Object>) document.getData();
                                                data.put("id", document.getId());
                                                data.put("type", action.get("type").toString());
                                                Intent i = new Intent(Article.this, GroupCollection.class);
                                                i.putExtra("groupMap", data);
                                                startActivity(i);
                                            } else {
                                                Logger.info(logTag, "No such document");
                                            }
                                        } else {
                                            Logger.info(logTag, "get failed with " + task.getException());
                                        }
                                        utils.resetLoadingButton(actionButton, actionProgressBar, 255, 255, 255);
                                    }
                                });
                    } else if (action.get("storyboardId") != null) {
                        utils.presentActivity(action.get("storyboard").toString(), action.get("storyboardId").toString(), Article.this);
                    }
                }
            }
        });
        actionProgressBar = findViewById(R.id.actionPB);
        loadingBar = findViewById(R.id.loadingPB);
        // Tints the loading spinner by multiplying its drawable with an opaque pink.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 237, 129, 158), PorterDuff.Mode.MULTIPLY);
        favouriteLayout = findViewById(R.id.favouriteLayout);
        favouriteButton = findViewById(R.id.favouriteButton);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A stored "id" means the article is already saved in the event. Only userId 3 may
                // delete it, which restores the empty heart, drops "id" and reports "-favourite".
                // Without an id, userId 2 or 3 adds the whole articleData map as a new document
                // and keeps the new id.
                if (articleData.get("id") != null) {
                    if (userId == 3) {
                        Logger.debug(logTag, "delete:" + articleData);
                        firestore
                                .collection("events")
                                .document("event" + eventNumber)
                                .collection("articles")
                                .document(articleData.get("id").toString())
                                .delete()
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void avoid) {
                                        Logger.debug(logTag, "deleted");
                                        favouriteButton.setImageResource(R.drawable.heart);
                                        articleData.remove("id");
                                        sendArticleAction(articleData.get("initialId").toString(), "-favourite");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                        Logger.error(logTag, "Error deleting document", e);
                                    }
                                });
                    }
                } else {
                    if (userId == 2 || userId == 3) {
                        firestore
                                .collection("events")
                                .document("event" + eventNumber)
                                .collection("articles")
                                .add(articleData)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        favouriteButton.setImageResource(R.drawable.heartfilled);
                                        // Storing the id here switches the next tap to the delete
                                        // branch for this same document.
                                        articleData.put("id", documentReference.getId());
                                        sendArticleAction(articleData.get("initialId").toString(), "favourite");
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Logger.error(logTag, "Error updating document", e);
                                        utils.showErrorToast(getString(R.string.An_error_has_occurred), getBaseContext());
                                    }
                                });
                    }
                }
            }
        });
        // An article map that arrives with an id is shown as already favourited.
        if (articleData.get("id") != null) {
            favouriteButton.setImageResource(R.drawable.heartfilled);
        }
        utils.setFont(relatedTitle, "demi", getBaseContext());
        utils.setFont(actionTitle, "regular", getBaseContext());
        utils.setFont(actionButton, "demi", getBaseContext());
        utils.styleRoundedButton(actionButton, 15);
    }

    /**
     * Counts load attempts since the last successful load; it picks the ad unit and is reset to 0
     * in onAdLoaded.
     */
    int adAttempts = 0;
    String adUnitId = "";
    private InterstitialAd interstitialAd;
    /**
     * Guards showInterstitialAd so only one load is in flight; cleared when a load succeeds or
     * fails.
     */
    boolean adLoading = false;
    /**
     * Whether ad requests may be personalized; set by the consent flow and forced to true when the
     * profile stores adsPersonalized 1.
     */
    boolean adsPersonalized = false;

    /**
     * Loads an interstitial and shows it as soon as it arrives. Failed loads keep retrying until
     * the screen closes.
     */
    public void showInterstitialAd() {

        if (!adLoading) {

            adLoading = true;

            Logger.debug(logTag, "showAds:" + adAttempts);

            // A stored personalized consent overrides the field; any other stored value leaves the
            // field as the consent flow set it.
            if (utils.getProfileInt("adsPersonalized", getBaseContext()) == 1) {
                adsPersonalized = true;
            }

            AdRequest adRequest;

            if (adsPersonalized) {

                adRequest = new AdRequest.Builder().build();

            } else {

                // Non-personalized requests pass the AdMob "npa" extra set to "1".
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                AdRequest.Builder adBuilder = new AdRequest.Builder();
                adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                adRequest = adBuilder.build();
            }

            // Unit ladder: attempts 0 and 1 use the first unit, 2 and 3 the second, and 4 onward
            // the third. After three failures, for example, the fourth call sees adAttempts 3 and
            // uses the second unit.
            if (adAttempts < 2) {
                adUnitId = "ca-app-pub-0000000000000000/1111111111";
            } else if (adAttempts < 4) {
                adUnitId = "ca-app-pub-0000000000000000/2222222222";
            } else {
                adUnitId = "ca-app-pub-0000000000000000/3333333333";
            }

            adAttempts++;

            // The callback runs later. adLoading stays true until then, so any call in between
            // returns without loading.
            InterstitialAd.load(getBaseContext(), adUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Logger.debug(logTag, loadAdError.getMessage());
                    interstitialAd = null;
                    adLoading = false;
                    // Retries every 500 ms while the screen is open. Each retry moves through the
                    // unit ladder above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && !isDestroyed()) {
                                showInterstitialAd();
                            }
                        }
                    }, 500);
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {

                    // Success resets the ladder, so the next load starts again at the first unit.
                    adLoading = false;
                    adAttempts = 0;
                    interstitialAd = ad;
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Logger.info("TAG", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {

                            Logger.info("TAG", "The ad failed to show.");
                            // A failed show waits 5 s and then runs the whole load flow again for
                            // a new ad.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing() && !isDestroyed()) {
                                        showInterstitialAd();
                                    }
                                }
                            }, 5000);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Drops the reference once the ad is on screen.
                            interstitialAd = null;
                            Logger.info("TAG", "The ad was shown.");
                        }
                    });
                    // The ad is shown as soon as it loads, without waiting for any user action.
                    if (interstitialAd != null) {
                        interstitialAd.show(Article.this);
                    } else {
                        Logger.info("TAG", "The interstitial ad wasn't ready yet.");
                    }

                    Logger.debug(logTag, "onAdLoaded");
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article);

        // An article map passed from another screen comes first; the deep link is read only when
        // that extra is absent.
        articleData = (HashMap<String, Object>) this.getIntent().getSerializableExtra("articleMap");

        if (articleData == null) {
            articleData = new HashMap<>();
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            // Takes the last path segment as the article url and strips a language suffix.
            // "party-ideas&hl=es" splits on "&hl" into ["party-ideas", "=es"], and the
            // second-to-last piece, "party-ideas", is kept.
            String tempPath = data.toString();
            String[] urlTemp = tempPath.split("/");
            String article_url = urlTemp[urlTemp.length - 1];
            articleData.put("url", article_url);
            if (article_url.contains("&hl")) {
                String[] urlLanguageTemp = article_url.split("&hl");
                article_url = urlLanguageTemp[urlLanguageTemp.length - 2];
                articleData.put("url", article_url);
            }
            Logger.debug(logTag, "uri:" + data);
            openedFromLink = true;
        }

        // bindViews needs the articleData set above, and it runs before the Firestore client
        // exists; its handlers use the client only on a click.
        bindViews();

        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // eventNumber and userId come from the "profile" preferences. A missing userId reads as 0,
        // which neither favourite branch accepts.
        eventNumber = prefs.getString("eventNumber", "");
        userId = prefs.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();

        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        numberFormat = NumberFormat.getNumberInstance(new Locale(utils.getLanguage2(getBaseContext())));
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        currencySymbol = utils.getProfileString("currencySymbol", getBaseContext());
        currencyCode = utils.getProfileString("currencyCode", getBaseContext());
        // Currency and color maps come from the stored profile; calculatePrice needs
        // currencyRates, so it works only after this point.
        currencyRates = utils.getProfileMap("currenciesRates", getBaseContext());
        colorParameters = utils.getProfileMap("colorsParameters", getBaseContext());
        popularChoice = utils.getProfileInt("popularChoice", getBaseContext());
        resources = this.getResources();
        language = utils.getLanguage2(getBaseContext());

        Logger.debug(logTag, "article:" + articleData);

        // Related items are fetched one document per id from <type>/items/list. The reads complete
        // in any order, so relatedItems follows completion order, not the order of the id list.
        if (articleData.get("related") != null) {
            relatedData = (HashMap<String, Object>) articleData.get("related");
            if (relatedData.get("ratio") != null) {
                ratio = Double.parseDouble(relatedData.get("ratio").toString());
            }
            List<String> relatedItemsIds = (List<String>) relatedData.get("list");
            relatedItems = new ArrayList<>();
            relatedInitialIds = new ArrayList<>();
            relatedEventIds = new ArrayList<>();

            for (int i = 0; i < relatedItemsIds.size(); i++) {

                firestore
                        .collection(relatedData.get("type").toString())
                        .document("items")
                        .collection("list")
                        .document(relatedItemsIds.get(i))
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document.exists()) {
                                        Map<String, Object> itemData = document.getData();
                                        // The id is kept in the map so onResume can attach
                                        // favourite listeners by it again.
                                        itemData.put("id", document.getId());
                                        relatedItems.add(itemData);
                                        loadRelatedFavourites(document.getId());
                                        refreshRelatedList();
                                    } else {
                                        Logger.info(logTag, "No such document");
                                    }
                                } else {
                                    Logger.info(logTag, "get failed with " + task.getException());
                                }
                            }
                        });


            }
            // Creates the adapter now over the still-empty list, because the read callbacks run
            // later on the main thread; each completed read then only needs setItems.
            refreshRelatedList();
        } else {
            relatedLayout.setVisibility(View.GONE);
        }

        // Without an "action" map the whole call-to-action block is hidden; otherwise its title
        // and button text come localized from that map.
        if (articleData.get("action") != null) {
            HashMap action = (HashMap) articleData.get("action");

            actionTitle.setText(utils.getLocalizedText(action.get("title"), getBaseContext()));
            actionButton.setText(utils.getLocalizedText(action.get("buttonTitle"), getBaseContext()));

        } else {
            actionLayout.setVisibility(View.GONE);
        }

        // JavaScript must stay enabled for the header-hiding script injected in onProgressChanged.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Mixed content runs in compatibility mode on API 21 and later, where that setting exists.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                loadingBar.setVisibility(View.GONE);
                utils.setViewVisibilityByUser(favouriteLayout, getBaseContext());
                Logger.debug(logTag, " onPageFinished");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("spotify:")) {
                    return true;
                }
                else {
                    view.loadUrl(url);
                }

                return true;
            }
        });

        // Every navigation the page starts opens in an outside app through ACTION_VIEW, so the
        // WebView stays on the article. A link that no app opens is dropped.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Logger.debug(logTag, "no app for link:" + e);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Logger.debug(logTag, "progress:" + progress);
                // The first report of 100 injects the script that hides the site's header, top and
                // footers. The main layout, hidden before loading began, is revealed only on a
                // later report of 100, so the page is shown only after the script was sent.
                if (progress == 100) {
                    loadingBar.setVisibility(View.GONE);
                    // A screen opened from a link does not show the favourite control here,
                    // because its article map holds only the url.
                    if (!openedFromLink) {
                        utils.setViewVisibilityByUser(favouriteLayout, getBaseContext());
                    }
                    if (webScriptHidden == false) {
                        // Hide the site's header and footers inside the app
                        view.loadUrl("javascript:document.getElementById(\"header\").setAttribute(\"style\",\"display:none;\");document.getElementById(\"top\").setAttribute(\"style\",\"display:none;\");document.getElementById(\"footer\").setAttribute(\"style\",\"display:none;\");document.getElementById(\"footer2\").setAttribute(\"style\",\"display:none;\");");
                        webScriptHidden = true;
                    } else {
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Stays invisible until onProgressChanged reveals it.
        mainLayout.setVisibility(View.INVISIBLE);
        // The address is the site's article path plus the url field and an "&hl=" language
        // parameter, the same one the share button sends.
        webView.loadUrl("https://www.planner-site.example/articles/" + articleData.get("url").toString() + "&hl=" + language);
        loadingBar.setVisibility(View.VISIBLE);
        utils.styleNavbar(navigationLayout, navigationTitle, backButton, shareButton, null, "edit", getBaseContext());
        navigationTitle.setText(R.string.Article);
        utils.hideSystemUi(getWindow());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        utils.logAnalyticsOpen("Article", analytics, getBaseContext());

        // adsOff 1 skips ads entirely. Otherwise a recorded consent loads an ad at once, and a
        // missing one goes through requestConsentStatus first.
        if (utils.getProfileInt("adsOff", getBaseContext()) != 1) {
            if (utils.getProfileInt("consentAsked", getBaseContext()) == 1) {
                showInterstitialAd();
            } else {
                requestConsentStatus();
            }
        }
    }

    /**
     * Attaches one favourite listener again for each loaded related item after onPause removed
     * them. It starts from empty id lists, so entries for items the event no longer holds drop
     * out. While relatedItems is still empty, as when reads are pending, nothing is attached here;
     * each read attaches its own listener when it completes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (relatedItems != null && relatedItems.size() > 0) {
            relatedInitialIds = new ArrayList<>();
            relatedEventIds = new ArrayList<>();
            for (int i = 0; i < relatedItems.size(); i++) {
                loadRelatedFavourites(relatedItems.get(i).get("id").toString());
            }
        }
    }

    /**
     * Removes every snapshot listener and empties the registration list, so updates stop while the
     * screen is in the background and onResume can attach a fresh set without duplicates.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (ListenerRegistration listener : relatedListeners) {
            listener.remove();
        }
        relatedListeners.clear();
    }
}
