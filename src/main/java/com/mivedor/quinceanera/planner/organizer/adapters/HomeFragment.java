/*
 * Runs the home tab of an event planner: a main photo, a live countdown to the event date, and a
 * list of the soonest open tasks and payments plus navigation tiles. onCreate reads the stored
 * event number and user id and sets up Firebase, billing and usage counters. onViewCreated binds
 * the views and calls loadData, which registers six Firestore snapshot listeners. Each listener
 * replaces its own list field, and five of them then call buildHomeItems to merge everything into
 * one HomeAdapter list. onResume restarts the countdown and may ask for a rating, notifications or
 * ad consent, or show an interstitial.
 */
package com.mivedor.quinceanera.planner.organizer.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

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
import com.google.android.gms.maps.MapView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends Fragment {
    ImageView mainImage;
    Button photoButton;
    CardView countdownCard;
    TextView daysTitle, daysLabel, hoursTitle, hoursLabel, minutesTitle, minutesLabel, secondsTitle, secondsLabel;
    RecyclerView listView;

    /**
     * Registrations returned by loadData's six snapshot listeners; onDestroyView removes each one,
     * and the next onViewCreated registers a fresh set through loadData.
     */
    ListenerRegistration imagesListener, categoriesListener, tasksListener, paymentsListener, administrationListener, profileListener;

    /**
     * Each list is replaced as a whole by its listener rather than edited in place, so
     * buildHomeItems always reads a complete snapshot; items holds the last fully built home list
     * and stays null until categories are non-empty and at least one other list has arrived.
     */
    List<Map<String, Object>> categories, tasks, payments, administration, items;

    NumberFormat numberFormat;
    /**
     * Event date from the profile document; updateCountdown does nothing while it is null, so the
     * ticking starts only once the first profile snapshot has set it.
     */
    Date weddingDate;
    Dialog progressDialog;
    /**
     * Time the last interstitial was shown; showInterstitialAd starts no new load until 300 * 1000
     * ms, five minutes, have passed since it.
     */
    Date lastAdTime;
    String eventId;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    private BillingProcessor billing;
    private FirebaseFunctions functions;
    FirebaseAnalytics analytics;
    FirebaseStorage storage;
    private InterstitialAd interstitialAd;
    private ConsentForm consentForm;
    HomeAdapter adapter;
    String logTag = "Home";
    CommonUtils helper = new CommonUtils();
    /**
     * Stored user id read in onCreate; buildHomeItems hides the invite prompts when it is 1 and
     * adds the invitation tile only when it is 2 or 3.
     */
    int userId = 0;
    /**
     * Whether ad requests may be personalized; set by the consent callbacks, and also set to true
     * by showInterstitialAd whenever the stored adsPersonalized profile int is 1.
     */
    boolean adsPersonalized = false;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    String currency = "", currencyCode = "";
    /**
     * Per-instance guards: ratingAsked and notificationsAsked keep onResume from asking twice
     * during one fragment's life; tipped is only read, by buildHomeItems.
     */
    Boolean ratingAsked = false, notificationsAsked = false, tipped = false;
    int budget = 0, guestCount = 0;
    /**
     * Carries only the countdown's one-second ticks; onPause and onResume clear its queue, and
     * runnables posted through a separately created Handler elsewhere in this class are not in
     * that queue.
     */
    Handler handler = new Handler();
    /**
     * Counts ad load attempts since the last successful load; showInterstitialAd picks the ad unit
     * from it and onAdLoaded resets it to 0. adLoading blocks a second load while one is still in
     * flight.
     */
    int adLoadCount = 0;
    String adUnitId = "";
    boolean adLoading = false;


    /**
     * Builds and loads a consent form that offers personalized, non-personalized and ad-free
     * choices. The choice comes back in onConsentFormClosed: ad-free starts a billing purchase
     * behind a loading dialog, while the other two keep the choice and store consentAsked as 1, so
     * the next qualifying onResume goes straight to the ad. Nothing happens without an attached
     * activity.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            // A malformed URL is only logged, and null is then passed on to the form builder.
            privacyUrl = new URL("https://www.planner-app.example/privacy_policy");
        } catch (MalformedURLException e) {
            Logger.error(logTag, "Error url:" + e);
        }
        if (getActivity() != null) {
            ConsentForm.Builder builder = new ConsentForm.Builder(getActivity(), privacyUrl);
            builder.withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree) {
                    // The loading dialog and window flag set here are undone in onResume,
                    // onProductPurchased or onBillingError; a completed purchase reaches
                    // turnOffAds through the billing handler set up in onCreate. consentAsked is
                    // not stored on this path, so consent is requested again on a later qualifying
                    // resume unless ads have been turned off.
                    if (userPrefersAdFree) {
                        // Buy or Subscribe
                        progressDialog = new Dialog(getActivity());
                        helper.showLoadingDialog(getResources().getString(R.string.Loading), progressDialog, getActivity());
                        helper.enableLayoutNoLimits(getActivity().getWindow());
                        billing.purchase(getActivity(), "quincy.adsoff");
                    } else {
                        // Only the personalized choice is written to the profile as
                        // adsPersonalized 1; the non-personalized choice changes only the field
                        // and leaves the stored value as it was, which showInterstitialAd reads
                        // back.
                        if (status.equals(ConsentStatus.PERSONALIZED)) {
                            adsPersonalized = true;
                            helper.putProfileInt("adsPersonalized", 1, getActivity());
                        } else {
                            adsPersonalized = false;
                        }
                        helper.putProfileInt("consentAsked", 1, getActivity());
                    }
                    // Consent form was successfully closed by the user.
                }
                @Override
                public void onConsentFormError(String errorDescription) {
                    // Consent form error.
                    Logger.error(logTag, "Error loading consent form: " + errorDescription);
                }

                @Override
                public void onConsentFormLoaded(){
                    consentForm.show();
                }

                @Override
                public void onConsentFormOpened() {
                }

            });

            builder.withPersonalizedAdsOption();
            builder.withNonPersonalizedAdsOption();
            builder.withAdFreeOption();
            // onConsentFormLoaded reads this field, so it has to hold the built form before the
            // form can call back.
            consentForm = builder.build();
            consentForm.load();
        }
    }

    /**
     * Asks the consent SDK for the user's current status for the publisher id below. Inside the
     * EEA or at an unknown location, UNKNOWN opens the consent form and a known status is applied
     * and recorded as asked; elsewhere ads are treated as personalized. A failed update does
     * nothing, so consentAsked stays unset and the request repeats on the next qualifying
     * onResume.
     */
    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                Logger.debug(logTag, "Consent status is " + consentStatus.toString());
                boolean inEea = ConsentInformation.getInstance(getActivity()).isRequestLocationInEeaOrUnknown();
                if (inEea) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            showConsentForm();
                            break;
                        // These two branches set only the field and do not store adsPersonalized,
                        // unlike the form path, so a later showInterstitialAd relies on the field
                        // value kept by this instance.
                        case PERSONALIZED:
                            adsPersonalized = true;
                            helper.putProfileInt("consentAsked", 1, getActivity());
                            break;
                        case NON_PERSONALIZED:
                            adsPersonalized = false;
                            helper.putProfileInt("consentAsked", 1, getActivity());
                            break;
                    }
                } else {
                    // Users are not in the European Economic Area (EEA) and do not need to consent to show ads.
                    Logger.debug(logTag, "Not in EU, displaying personalized ads");
                    helper.putProfileInt("consentAsked", 1, getActivity());
                    adsPersonalized = true;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown from ticking while the tab is not visible; onResume starts a single
        // new chain.
        handler.removeCallbacksAndMessages(null);
    }

   @Override
    public void onResume() {
        super.onResume();

        // Re-enables Firestore network access on every resume; the completion result is ignored.
        firestore.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });


        // ask for app rating - start
        if (helper.getProfileInt("session", getContext()) >= 5 && helper.getProfileInt("appAction", getContext()) >= 10 && !ratingAsked && helper.getProfileInt("askedForRating", getContext()) == 0) {
            // Reached only with at least five sessions and ten app actions, askedForRating still 0
            // and no earlier ask by this instance; a failed review request resets session to 0, so
            // five more fragment creations are needed before this can fire again.
            ratingAsked = true;
            requestAppRating();
        }
        //ask for app rating - end


        //ask for notifications
        if (helper.getProfileInt("session", getContext()) >= 2 && helper.getProfileInt("askedForNotifications", getContext()) != 1) {
            // Asks at most once per fragment instance, from the second session on, until
            // askedForNotifications is stored as 1; the prompt runs 2000 ms later on a new
            // Handler, so onPause does not cancel it.
            if (!notificationsAsked) {
                notificationsAsked = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        helper.askForNotifications(getActivity());
                    }
                }, 2000);
            }
        }

        //update widgets - start
        handler.removeCallbacksAndMessages(null);
        // The tick queue was cleared just above, so this starts exactly one chain; with no date
        // yet it returns at once, and the first profile snapshot starts the ticks later.
        updateCountdown();
        if (getActivity() != null)
        helper.styleBottomNavigation(((Tabs) getActivity()).bottomNavigation, getContext());
        applyCountdownColors();
        helper.updateWidgets(getActivity().getApplication(), getActivity());

        Logger.info(logTag, "ads:"+helper.getProfileInt("adsOff", getActivity())+" sess:"+helper.getProfileInt("Analytics_sessions", getActivity())+" cons:"+helper.getProfileInt("consentAsked", getActivity()));

        // Ads are considered only when they are not turned off and at least twelve sessions have
        // been counted; without recorded consent the consent request runs instead, and no ad is
        // shown on this resume.
        if (helper.getProfileInt("adsOff", getActivity()) != 1 && helper.getProfileInt("Analytics_sessions", getActivity()) >= 12) {
            if (helper.getProfileInt("consentAsked", getActivity()) == 1)
                showInterstitialAd();
            else
                requestConsentInfo();
        }

        // Closes a loading dialog left open by the purchase flow and clears the window layout flag
        // that flow set.
        if (progressDialog != null) progressDialog.dismiss();
        helper.clearWindowFlag(getActivity().getWindow());
    }

    /**
     * Binds the views, applies fonts and the main image, then calls loadData; the lookups must
     * come first because the listeners write to mainImage, photoButton and the countdown text
     * views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainImage = (ImageView) view.findViewById(R.id.mainImage);
        photoButton = (Button) view.findViewById(R.id.photoButton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                analytics.logEvent("upload_photo_open",null);
                helper.presentActivity("Administration", "Design", getContext());
            }
        });
        countdownCard = (CardView) view.findViewById(R.id.countdownView);
        daysTitle  = view.findViewById(R.id.daysTitle);
        daysLabel = view.findViewById(R.id.daysLabel);
        hoursTitle  = view.findViewById(R.id.hoursTitle);
        hoursLabel = view.findViewById(R.id.hoursLabel);
        minutesTitle  = view.findViewById(R.id.minutesTitle);
        minutesLabel = view.findViewById(R.id.minutesLabel);
        secondsTitle  = view.findViewById(R.id.secondsTitle);
        secondsLabel = view.findViewById(R.id.secondsLabel);
        listView  = (RecyclerView) view.findViewById(R.id.listView);

        // A fixed size lets the RecyclerView skip re-measuring itself when only the adapter's
        // contents change.
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);

        helper.setFont(photoButton, "demi", getContext());
        helper.setFont(daysTitle, "demi", getContext());
        helper.setFont(daysLabel, "regular", getContext());
        helper.setFont(hoursTitle, "demi", getContext());
        helper.setFont(hoursLabel, "regular", getContext());
        helper.setFont(minutesTitle, "demi", getContext());
        helper.setFont(minutesLabel, "regular", getContext());
        helper.setFont(secondsTitle, "demi", getContext());
        helper.setFont(secondsLabel, "regular", getContext());

        // The add-photo button and a tap on the image both open the Design screen, and both are
        // offered only while no main image path is stored; the images listener turns them off
        // again once a main image document arrives.
        photoButton.setVisibility(View.GONE);
        if (helper.getProfileString("mainImage", getContext()) == null || helper.getProfileString("mainImage", getContext()).length() == 0) {
            helper.loadImageWithCallback(helper.getProfileString("mainImage", getContext()),"emptymainimagephoto", mainImage, null, true, getContext());
            photoButton.setVisibility(View.VISIBLE);
            //show image picker
            mainImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    analytics.logEvent("upload_photo_open",null);
                    helper.presentActivity("Administration", "Design", getContext());
                }
            });
        } else {
            helper.loadImageWithCallback(helper.getProfileString("mainImage", getContext()),"emptymainimage", mainImage, null, true, getContext());
        }

        loadData();
    }

    /**
     * Finds a category's icon and color by a linear scan over the categories list and returns the
     * first match by id. With no categories loaded yet, or no match, it returns the defaults set
     * below. A new map is built on every call, so callers may store or change it.
     */
    public Map<String, Object> getCategoryStyle(String categoryId) {
        Map<String, Object> style = new HashMap<>();
        style.put("icon", "other");
        style.put("color", "93A1FF");
        if (categories != null) {
            for (int k=0;k<categories.size();k++) {
                // The id entry is the document id that the categories listener puts into every
                // map, so it is present for each listed category.
                if (categories.get(k).get("id").equals(categoryId)) {
                    style.put("icon", categories.get(k).get("icon"));
                    style.put("color", categories.get(k).get("color"));
                    return style;
                }
            }
        }
        return style;
    }

    /**
     * Registers five snapshot listeners under events/event plus eventId, and one on the shared
     * administration collection. Each fires once with the current data and again on every change,
     * with callbacks delivered on the main thread, so the fields they write need no locking. All
     * but the images listener end with buildHomeItems, and the order in which they first fire is
     * not fixed.
     */
    public void loadData() {
        Logger.info(logTag,"init home");

        imagesListener = firestore.collection("events").document("event"+eventId).collection("images").addSnapshotListener(
                new EventListener<QuerySnapshot>() {

                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        if ((error == null) && (value != null)) {
                            Iterator<QueryDocumentSnapshot> iterator = value.iterator();
                            while (iterator.hasNext()) {
                                DocumentSnapshot doc = iterator.next();
                                // Only the document named main is used, and only when it has an
                                // image field; a snapshot without it leaves the current picture
                                // and the button as they are.
                                if (doc.getId().equals("main")) {
                                    if (doc.get("image") != null) {
                                        // user changes main image
                                        photoButton.setVisibility(View.GONE);
                                        mainImage.setOnClickListener(null);
                                        helper.loadImage(doc.get("image").toString(), "mainImage", "emptymainimagephoto", mainImage, getContext());
                                    }
                                }
                            }
                        } else {
                            Logger.warn(logTag, "Listen failed.", error);
                        }
                    }
        });

        categoriesListener = firestore.collection("events").document("event"+eventId).collection("categories").addSnapshotListener(
                new EventListener<QuerySnapshot>() {

                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        // The list is reset before the error check, so a failed listen leaves
                        // categories empty, which makes buildHomeItems skip its rebuild and keep
                        // the last items.
                        categories = new ArrayList<>();
                        if ((error == null) && (value != null)) {
                            for (DocumentSnapshot doc : value) {
                                Map<String, Object> item = doc.getData();
                                item.put("id", doc.getId());
                                categories.add(item);
                            }
                            // The full category list is also saved to the profile as
                            // categoriesList.
                            helper.putProfileMapList("categoriesList", categories, getActivity());
                        } else {
                            Logger.warn(logTag, "Listen failed.", error);
                        }
                        buildHomeItems();
                    }
                });

        // Only undone tasks are listened to; each document is read with a date timestamp, which is
        // turned into a Date here so that the comparator and buildHomeItems can cast it.
        tasksListener = firestore.collection("events").document("event"+eventId).collection("tasks").whereEqualTo("status", "undone").addSnapshotListener(
                new EventListener<QuerySnapshot>() {

                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        tasks = new ArrayList<>();
                        if ((error == null) && (value != null)) {
                            for (DocumentSnapshot doc : value) {
                                Map<String, Object> item = doc.getData();
                                item.put("id", doc.getId());
                                item.put("type", "task");
                                item.put("date", doc.getTimestamp("date").toDate());
                                tasks.add(item);
                            }
                        } else {
                            Logger.warn(logTag, "Listen failed.", error);
                        }
                        // soonest tasks on top
                        if (tasks.size() > 0) {
                            // Ascending by date: equal times give 0, a later first date gives 1
                            // and an earlier one -1; for example 9:00, 8:00 and 9:00 on one day
                            // sort as 8:00, 9:00, 9:00.
                            Collections.sort(tasks, new Comparator<Map<String, Object>>() {
                                public int compare(final Map<String, Object> object1, final Map<String, Object> object2) {
                                    Date date1 = (Date) object1.get("date");
                                    Date date2 = (Date) object2.get("date");
                                    if (date1.getTime() == date2.getTime()) return 0;
                                    if (date1.getTime() >= date2.getTime()) {
                                        return 1;
                                    } else {
                                        return -1;
                                    }
                                }
                            });
                        }
                        buildHomeItems();
                    }
                });

        // Same flow as the tasks listener, for payments whose wasPaid is false, also sorted
        // soonest first.
        paymentsListener = firestore.collection("events").document("event"+eventId).collection("payments").whereEqualTo("wasPaid", false).addSnapshotListener(
                new EventListener<QuerySnapshot>() {

                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        payments = new ArrayList<>();
                        if ((error == null) && (value != null)) {
                            for (DocumentSnapshot doc : value) {
                                Map<String, Object> item = doc.getData();
                                item.put("id", doc.getId());
                                item.put("type", "payment");
                                item.put("date", doc.getTimestamp("date").toDate());
                                payments.add(item);
                            }
                        } else {
                            Logger.warn(logTag, "Listen failed.", error);
                        }
                        // soonest payments on top
                        if (payments.size() > 0) {
                            Collections.sort(payments, new Comparator<Map<String, Object>>() {
                                public int compare(final Map<String, Object> object1, final Map<String, Object> object2) {
                                    Date date1 = (Date) object1.get("date");
                                    Date date2 = (Date) object2.get("date");
                                    if (date1.getTime() == date2.getTime()) return 0;
                                    if (date1.getTime() >= date2.getTime()) {

                                        return 1;
                                    } else {
                                        return -1;
                                    }
                                }
                            });
                        }
                        buildHomeItems();
                    }
                });
        //get administrative arrays

        administrationListener = firestore.collection("administration").orderBy("number").addSnapshotListener(
                new EventListener<QuerySnapshot>() {

                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        // Reads the shared administration collection ordered by number. When no
                        // document has the id Export and the list is not empty, an Export entry is
                        // inserted at index 1, right after the first entry; the size check keeps
                        // add(1, …) within bounds.
                        administration = new ArrayList<>();
                        if ((error == null) && (value != null)) {
                            Boolean isExportListed = false;
                            for (DocumentSnapshot doc : value) {
                                Map<String, Object> item = doc.getData();
                                item.put("id", doc.getId());
                                item.put("type", "administration");
                                administration.add(item);
                                if (doc.getId().equals("Export"))
                                    isExportListed = true;

                            }
                            if (!isExportListed && administration.size() > 0) {
                                //add export manually
                                Map<String, Object> export = new HashMap<String, Object>();
                                export.put("storyboard", "Administration");
                                export.put("storyboardId", "Export");
                                export.put("title", getActivity().getResources().getString(R.string.Export_data));
                                export.put("icon", "export");
                                export.put("type", "administration");
                                administration.add(1, export);
                            }
                        } else {
                            Logger.warn(logTag, "Listen failed.", error);
                        }

                        //add logout manually
                        Map<String, Object> logout = new HashMap<String, Object>();
                        // The log-out tile is appended last on every snapshot, even after a failed
                        // listen, so administration always ends with it and is never empty once
                        // this listener has fired.
                        logout.put("storyboard", "Password");
                        logout.put("storyboardId", "Password");
                        logout.put("title", getActivity().getString(R.string.Log_out));
                        logout.put("icon", "logout");
                        logout.put("type", "administration");
                        administration.add(logout);

                        buildHomeItems();
                    }
                });

        //listen to profile data for real time changes
        profileListener = firestore.collection("events").document("event"+eventId).collection("details").document("profile").addSnapshotListener(
                new EventListener<DocumentSnapshot>() {

                    @Override
                    public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                        if (error != null) {
                            Logger.warn(logTag, "Listen failed.", error);
                        } else if ((value != null) && (value.getData() != null)) {
                            // Each profile change replaces the event date, redraws the countdown
                            // and lets scheduleCountdownNotifications compare the new date with
                            // the saved one before rescheduling.
                            weddingDate = value.getTimestamp("date").toDate();
                            updateCountdown();
                            scheduleCountdownNotifications();
                            Logger.info(logTag,"snapshot"+value.getData().toString());
                            // save country for 24 hour color - start
                            helper.setCountryPreferences(value.getData().get("country").toString(), getContext());
                            // save country for 24 hour color - end
                            if (value.getData().get("colors") != null) {
                                // Each color entry is a map with id and color; the color is stored
                                // in the profile under its id, and the bottom navigation and
                                // countdown are restyled afterwards to pick up the new values.
                                List<Map<String,Object>> colors = (List<Map<String,Object>>) value.getData().get("colors");
                                for (int k=0;k<colors.size();k++) {
                                    helper.putProfileString(colors.get(k).get("id").toString(), colors.get(k).get("color").toString(), getContext());
                                }
                                helper.styleBottomNavigation(((Tabs) getActivity()).bottomNavigation, getContext());
                                applyCountdownColors();
                            }
                            // Budget and guest count are parsed through their text as a double and
                            // rounded to the nearest int, so 1234.6 becomes 1235.
                            budget = (int) Math.round(Double.parseDouble(value.getData().get("budget").toString()));
                            guestCount =  (int) Math.round(Double.parseDouble(value.getData().get("guests").toString()));
                            // The currency field is split as code;name:symbol, so AAA;Name:$ gives
                            // code AAA, name Name and symbol $; a value missing either separator
                            // throws ArrayIndexOutOfBoundsException in these lines.
                            currencyCode = value.getData().get("currency").toString().split("\\;")[0];
                            helper.putProfileString("currencyCode", currencyCode, getContext());
                            currency = value.getData().get("currency").toString().split("\\;")[1].split("\\:")[0];
                            helper.putProfileString("currency", currency, getContext());
                            helper.putProfileString("currencySymbol", value.getData().get("currency").toString().split("\\;")[1].split("\\:")[1], getContext());

                            // Only ever sets adsOff to 1; a false or missing value leaves any
                            // stored 1 unchanged.
                            if (value.getData().get("adsOff") != null && Boolean.parseBoolean(value.getData().get("adsOff").toString())) {
                                //ads are off
                                helper.putProfileInt("adsOff", 1, getContext());
                            }
                            Logger.info(logTag, "currencyCode:"+currencyCode+" currency:"+currency);
                        }
                        buildHomeItems();
                    }
                });

        // Styles the bottom navigation once with whatever colors are already stored, before any
        // profile snapshot has arrived.
        if (getActivity() != null)
        helper.styleBottomNavigation(((Tabs) getActivity()).bottomNavigation, getContext());
    }

    /**
     * Runs the Play review request only when neither appRated nor askedForRating is recorded and
     * Play services are available. A successful request marks appRated and logs a rating event. A
     * failed one resets the session counter to 0 and shows a fallback dialog whose buttons are
     * handled by RatingNoListener and RatingYesListener. Exceptions thrown while starting the
     * request are logged and dropped.
     */
    public void requestAppRating() {
        if (getContext() != null) {
            if (getActivity() != null) {
                if (helper.getProfileInt("appRated", getContext()) == 0 && helper.getProfileInt("askedForRating", getContext()) == 0) {
                    try {
                        if (CommonUtils.isPlayServicesAvailable(getContext())) {
                            ReviewManager reviewManager = ReviewManagerFactory.create(getContext());
                            com.google.android.gms.tasks.Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                            request.addOnCompleteListener((task) -> {
                                if (task.isSuccessful()) {
                                    ReviewInfo reviewInfo = task.getResult();
                                    if (getContext() != null) {
                                        helper.putProfileInt("appRated", 1, getContext());
                                    }
                                    Bundle tapped_rating = new Bundle();
                                    tapped_rating.putString("rating", String.valueOf(10));
                                    analytics.logEvent("app_rated", tapped_rating);
                                    analytics.setUserProperty("rating", "Yes");
                                } else {
                                    // There was some problem, log or handle the error if desired.
                                    helper.putProfileInt("session", 0, getContext());
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                    builder.setTitle(getActivity().getString(R.string.Rate));
                                    builder.setMessage(getActivity().getString(R.string.If_you_like_the_app__we_will_be_glad_if_you_rate_it_in_Google_Play));

                                    builder.setCancelable(false);
                                    // Inside this lambda, this is the HomeFragment itself, because
                                    // lambdas do not bind their own this; both listener classes
                                    // receive the fragment.
                                    builder.setNegativeButton(getActivity().getString(R.string.Next_time), new RatingNoListener(this));
                                    builder.setPositiveButton(getActivity().getString(R.string.Rate), new RatingYesListener(this));
                                    builder.create().show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Logger.info(logTag, "rate exc:"+e);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole home list from the current lists and runs again each time any listener
     * delivers data. A rebuild happens only when categories is non-empty and at least one of
     * tasks, payments or administration exists; otherwise the adapter keeps its previous items.
     * Sections always come in this order: one optional prompt, next tasks, next payments, guest
     * tools, event day, guides and inspiration, then administrative tools.
     */
    public void buildHomeItems() {
        if (tasks != null || payments != null || administration != null) {
            if (categories != null && categories.size() > 0) {
                List<Map<String, Object>> items = new ArrayList<>();


                // notifications section - start
                if (!tipped && getActivity() != null) {
                    // At most one prompt is added, tried in order: invite when the session count
                    // is a multiple of 7, invite-guest when it is a multiple of 9, otherwise tips
                    // once the stored event date has passed. With 63 sessions both multiples hold
                    // and invite wins. Both invite kinds also need more than five app actions, the
                    // matching invited flag at 0, fewer than two earlier showings and a userId
                    // other than 1.
                    if ((helper.getProfileInt("Analytics_sessions", getActivity()) % 7) == 0 && helper.getProfileInt("appAction", getActivity()) > 5 && helper.getProfileInt("invited", getActivity()) == 0 && helper.getProfileInt("notificationSectionInvited", getActivity()) < 2 && userId != 1) {
                        Map<String, Object> notification = new HashMap<>();
                        notification.put("type", "notificationSection");
                        notification.put("notificationType", "invite");
                        items.add(notification);
                    } else if ((helper.getProfileInt("Analytics_sessions", getActivity()) % 9) == 0 && helper.getProfileInt("appAction", getActivity()) > 5 && helper.getProfileInt("invitedGuest", getActivity()) == 0 && helper.getProfileInt("notificationSectionInvitedGuest", getActivity()) < 2 && userId != 1) {
                        Map<String, Object> notification = new HashMap<>();
                        notification.put("type", "notificationSection");
                        notification.put("notificationType", "inviteGuest");
                        items.add(notification);
                    } else if (helper.getProfileInt("tipped", getActivity()) != 1 && helper.getProfileString("weddingDate", getActivity()).length() > 0) {
                        // The stored date is the millisecond string written by
                        // scheduleCountdownNotifications, so the tips prompt can appear only after
                        // that method has saved a date.
                        Long date = Long.parseLong(helper.getProfileString("weddingDate", getActivity()));
                        if (date != null && date > 0) {
                            if (new java.util.Date().getTime() > date) {
                                Map<String, Object> notification = new HashMap<>();
                                notification.put("type", "notificationSection");
                                notification.put("notificationType", "tips");
                                items.add(notification);
                            }
                        }
                    }
                }
                //notifications section - end

                //add tasks
                if (tasks != null && tasks.size() > 0) {
                    // Collects the tasks that fall on the same calendar day and year as the
                    // soonest one, tasks.get(0), in the device's default time zone. For example,
                    // tasks at 9:00 and 18:00 on one day and a third on the next day give two
                    // entries and the plural title. Each chosen task map gets its category's icon
                    // and color written into it in place.
                    List<Map<String, Object>> todayTasks = new ArrayList<>();
                    for (int k = 0; k < tasks.size(); k++) {
                        Date date0 = (Date) tasks.get(0).get("date");
                        Date date1 = (Date) tasks.get(k).get("date");
                        Calendar calendar0 = Calendar.getInstance();
                        Calendar calendar1 = Calendar.getInstance();
                        calendar0.setTime(date0);
                        calendar1.setTime(date1);
                        if (calendar0.get(Calendar.DAY_OF_YEAR) == calendar1.get(Calendar.DAY_OF_YEAR) && calendar0.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR)) {
                            Map<String, Object> task = tasks.get(k);
                            Map<String, Object> style = getCategoryStyle(task.get("categoryId").toString());
                            task.put("icon", style.get("icon"));
                            task.put("color", style.get("color"));
                            todayTasks.add(task);
                        }
                    }
                    Map<String, Object> tasksTitle = new HashMap<>();
                    tasksTitle.put("type", "title");
                    tasksTitle.put("title", getActivity().getString(R.string.Next_task));
                    if (todayTasks.size() > 1) {
                        tasksTitle.put("title", getActivity().getString(R.string.Next_tasks));
                    }
                    items.add(tasksTitle);
                    items.addAll(todayTasks);
                }
                if (payments != null && payments.size() > 0) {
                    // Same grouping for unpaid payments around the soonest one, with a singular or
                    // plural title by count.
                    List<Map<String, Object>> todayPayments = new ArrayList<>();
                    for (int k = 0; k < payments.size(); k++) {
                        Date date0 = (Date) payments.get(0).get("date");
                        Date date1 = (Date) payments.get(k).get("date");
                        Calendar calendar0 = Calendar.getInstance();
                        Calendar calendar1 = Calendar.getInstance();
                        calendar0.setTime(date0);
                        calendar1.setTime(date1);
                        if (calendar0.get(Calendar.DAY_OF_YEAR) == calendar1.get(Calendar.DAY_OF_YEAR) && calendar0.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR)) {
                            Map<String, Object> task = payments.get(k);
                            Map<String, Object> style = getCategoryStyle(task.get("categoryId").toString());
                            task.put("icon", style.get("icon"));
                            task.put("color", style.get("color"));
                            todayPayments.add(task);
                        }
                    }
                    Map<String, Object> paymentsTitle = new HashMap<>();
                    paymentsTitle.put("type", "title");
                    paymentsTitle.put("title", getActivity().getString(R.string.Next_payment));
                    if (todayPayments.size() > 1) {
                        paymentsTitle.put("title", getActivity().getString(R.string.Next_payments));
                    }
                    items.add(paymentsTitle);
                    items.addAll(todayPayments);
                }

                //add guest tools
                Map<String, Object> tasksTitle = new HashMap<>();
                tasksTitle.put("type", "title");
                tasksTitle.put("title", getActivity().getString(R.string.Guests));
                items.add(tasksTitle);

                Map<String, Object> guestList = new HashMap<String, Object>();
                guestList.put("storyboard", "Guests");
                guestList.put("storyboardId", "Guests");
                guestList.put("title", getActivity().getString(R.string.Guest_list));
                guestList.put("icon", "guests");
                guestList.put("type", "administration");
                items.add(guestList);

                Map<String, Object> seatingPlan = new HashMap<String, Object>();
                seatingPlan.put("storyboard", "Guests");
                seatingPlan.put("storyboardId", "Seating");
                seatingPlan.put("title", getActivity().getString(R.string.Seating_plan));
                seatingPlan.put("icon", "seating");
                seatingPlan.put("type", "administration");
                items.add(seatingPlan);

                // The invitation tile appears only for user ids 2 and 3.
                if (userId == 2 || userId == 3) {
                    Map<String, Object> invitation = new HashMap<String, Object>();
                    invitation.put("storyboard", "Guests");
                    invitation.put("storyboardId", "Invitation");
                    invitation.put("title", getActivity().getString(R.string.Invitation));
                    invitation.put("icon", "invitation");
                    invitation.put("type", "administration");
                    items.add(invitation);
                }

                // add event day
                Map<String, Object> dayTitle = new HashMap<>();
                dayTitle.put("type", "title");
                dayTitle.put("title", getActivity().getResources().getString(R.string.Event_day));
                items.add(dayTitle);

                Map<String, Object> timeline = new HashMap<String, Object>();
                timeline.put("storyboard", "Day");
                timeline.put("storyboardId", "Timeline");
                timeline.put("title", getActivity().getResources().getString(R.string.Timeline_and_weather));
                timeline.put("icon", "timeline");
                timeline.put("type", "administration");
                items.add(timeline);

                Map<String, Object> playlist = new HashMap<String, Object>();
                playlist.put("storyboard", "Day");
                playlist.put("storyboardId", "Playlist");
                playlist.put("title", getActivity().getResources().getString(R.string.Playlist));
                playlist.put("icon", "playlist");
                playlist.put("type", "administration");
                items.add(playlist);

                //add guides and inspiration
                Map<String, Object> guides = new HashMap<>();
                guides.put("type", "title");
                guides.put("title", getActivity().getResources().getString(R.string.Guides___Inspiration));
                guides.put("specialTag", "new");
                // Adds 1 to a profile counter keyed by the section title plus new on every
                // rebuild, so it grows with each listener update rather than once per visit.
                helper.incrementProfileInt(guides.get("title").toString()+"new", 1, getActivity());
                items.add(guides);

                Map<String, Object> articles = new HashMap<String, Object>();
                articles.put("storyboard", "Articles");
                articles.put("storyboardId", "Articles");
                articles.put("title", getActivity().getResources().getString(R.string.Guides_and_Tips));
                articles.put("icon", "articles");
                articles.put("type", "administration");
                items.add(articles);

                Map<String, Object> inspiration = new HashMap<String, Object>();
                inspiration.put("storyboard", "Inspiration");
                inspiration.put("storyboardId", "Inspiration");
                inspiration.put("title", getActivity().getResources().getString(R.string.Inspiration_and_Mood_Board));
                inspiration.put("icon", "inspiration");
                inspiration.put("type", "administration");
                items.add(inspiration);

                Map<String, Object> notes = new HashMap<String, Object>();
                notes.put("storyboard", "Inspiration");
                notes.put("storyboardId", "Notes");
                notes.put("title", getActivity().getResources().getString(R.string.Notes2));
                notes.put("icon", "notes");
                notes.put("type", "administration");
                items.add(notes);


                Map<String, Object> socialInspiration = new HashMap<String, Object>();
                socialInspiration.put("storyboard", "SocialInspiration");
                socialInspiration.put("storyboardId", "SocialInspiration");
                socialInspiration.put("title", getActivity().getResources().getString(R.string._Inspiration));
                socialInspiration.put("icon", "hashtag");
                socialInspiration.put("type", "administration");
                items.add(socialInspiration);

                //add top administrative
                if (administration != null && administration.size() > 0) {
                    Map<String, Object> adminTitle = new HashMap<>();
                    adminTitle.put("type", "title");
                    adminTitle.put("title", getActivity().getString(R.string.Administrative_tools));
                    items.add(adminTitle);
                    items.addAll(administration);
                }

                // Only a complete build replaces the field, and the adapter code below reads this
                // field.
                this.items = items;
            }
        }

        // The adapter is created once, on the first call, and every later rebuild only swaps its
        // items; a list view made anew with the fragment's view gets it too.
        if (adapter == null) {
            // Before the first complete build, the field passed here is still null.
            adapter = new HomeAdapter(this, getContext(), items);
            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.setItems(items);
            if (listView.getAdapter() != adapter) listView.setAdapter(adapter);
        }
    }

   /**
    * Runs on a background thread through AsyncTask.execute and reschedules only when no event date
    * is saved or the profile date differs from the saved one. It cancels each stored id that
    * starts with countdownNotification, saves the new date in milliseconds, then schedules one
    * notification for every future day whose remaining count is a multiple of 5, each named
    * countdownNotification plus its day offset.
    */
   public void scheduleCountdownNotifications() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The ids come from the scheduledNotifications string set and are copied into a
                // list before anything is cancelled.
                Set<String> notificationIds = preferences.getStringSet("scheduledNotifications", new HashSet<>());
                List<String> notificationsArray = new ArrayList<>();
                notificationsArray.addAll(notificationIds);

                if (weddingDate != null && getActivity() != null) {
                    // reschedule only when no date is saved yet or the saved date changed
                    if (helper.getProfileString("weddingDate", getActivity()).toString().length() == 0 || weddingDate.getTime() != Long.parseLong(helper.getProfileString("weddingDate", getActivity()))) {
                        for (int k=0;k<notificationsArray.size();k++) {
                            if (notificationsArray.get(k).startsWith("countdownNotification")) {
                                helper.cancelNotification(notificationsArray.get(k), getActivity());
                            }
                        }
                        helper.putProfileString("weddingDate", Long.toString(weddingDate.getTime()), getActivity());
                        java.util.Date currentDate = new java.util.Date();
                        Long diffInMillisec = weddingDate.getTime()-currentDate.getTime();
                        // Whole days left, truncated, so 12 days and 20 hours gives 12; a date
                        // already past gives zero or less, and the loop below then schedules
                        // nothing.
                        int diffInDays = (int) TimeUnit.MILLISECONDS.toDays(diffInMillisec);
                        for (int k=0;k<diffInDays;k++) {
                            int leftDays = diffInDays - k;
                                // k counts days from now and leftDays the days left on that day:
                                // with diffInDays 12, k runs 0 to 11 and leftDays 12 to 1, so k =
                                // 2 and k = 7 qualify, for 10 and 5 days left. The multiple-of-10
                                // emoji is tested before the multiple-of-15 one, so 30 days left
                                // gets the former and 15 days the latter.
                                if ((leftDays) % 5 == 0) {
                                String emoji = "👑";
                                if ((leftDays) % 10 == 0)
                                    emoji = "\uD83C\uDF82";
                                else if ((leftDays) % 15 == 0)
                                    emoji = "\uD83C\uDF89";

                                // Offset 0 would fire at once and is skipped; the delay passed on
                                // is k days at 86400 per day, so k = 7 gives 604800.
                                if (k != 0) {
                                    int secondsInDay = 86400;
                                    int time = Math.round(k * secondsInDay);
                                    try {
                                        helper.scheduleNotification(getActivity().getString(R.string.Countdown), getActivity().getString(R.string.days_to_wedding_1)+leftDays+getActivity().getString(R.string.days_to_wedding_2)+" "+emoji, time, null, "countdownNotification" + k, getActivity());
                                    } catch (Exception e) {
                                        Logger.info(logTag, "schedule exc:"+e);
                                    }
                                }
                            }
                        }
                        // Widgets are refreshed once the new date has been saved.
                        if (getActivity() != null) helper.updateWidgets(getActivity().getApplicationContext(), getActivity());
                    }
                }
            }
        });
    }

   /**
    * Splits the time left until the event date into days, hours, minutes and seconds, and reposts
    * itself on handler every 1000 ms while a date is set. Each unit is the total in that unit
    * minus what the next larger unit already counts: for 93,784,000 ms this gives days 1, hours 26
    * − 24 = 2, minutes 1563 − 1560 = 3 and seconds 93784 − 93780 = 4. After the date passes the
    * difference is negative, and the same arithmetic gives negative fields.
    */
   public void updateCountdown() {
        if (weddingDate != null) {
            java.util.Date currentDate = new java.util.Date();
            Long diffInMillisec = weddingDate.getTime()-currentDate.getTime();
            int leftDays = (int) TimeUnit.MILLISECONDS.toDays(diffInMillisec);
            int leftHours = (int) (TimeUnit.MILLISECONDS.toHours(diffInMillisec) - TimeUnit.DAYS.toHours(leftDays));
            int leftMins = (int) (TimeUnit.MILLISECONDS.toMinutes(diffInMillisec) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diffInMillisec)));
            int leftSecs = (int) (TimeUnit.MILLISECONDS.toSeconds(diffInMillisec) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMillisec)));

            // numberFormat allows no fraction digits and groups digits by the app language set in
            // onCreate.
            daysTitle.setText(numberFormat.format(leftDays));
            hoursTitle.setText(numberFormat.format(leftHours));
            minutesTitle.setText(numberFormat.format(leftMins));
            secondsTitle.setText(numberFormat.format(leftSecs));

           handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000);
        }
    }

   /**
    * Color settings are stored as hex without the leading #, so it is added here; Color.parseColor
    * throws IllegalArgumentException on text it cannot parse. The numbers use countdownTextColor
    * and the unit labels use countdownTitleColor.
    */
   public void applyCountdownColors() {
        countdownCard.setCardBackgroundColor(Color.parseColor("#"+helper.getColorSetting("countdownBackgroundColor", getContext())));
        daysTitle.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTextColor", getContext())));
        daysLabel.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTitleColor", getContext())));
        hoursTitle.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTextColor", getContext())));
        hoursLabel.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTitleColor", getContext())));
        minutesTitle.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTextColor", getContext())));
        minutesLabel.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTitleColor", getContext())));
        secondsTitle.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTextColor", getContext())));
        secondsLabel.setTextColor(Color.parseColor("#"+helper.getColorSetting("countdownTitleColor", getContext())));
    }

   /**
    * Loads an interstitial and shows it as soon as it loads, at most once per five minutes and
    * never while another load is running. Without personalization, the request carries the npa=1
    * extra that asks the AdMob adapter for non-personalized ads. Each failed load retries after
    * 5000 ms and moves on through the ad unit sequence.
    */
   public void showInterstitialAd() {
        if (lastAdTime == null || (lastAdTime.getTime()+(300 * 1000) < new Date().getTime())) {
            if (!adLoading) {
                adLoading = true;
                Logger.info(logTag, "showAds:"+adLoadCount);

                if (getActivity() != null) {
                    if (helper.getProfileInt("adsPersonalized", getActivity()) == 1)
                        adsPersonalized = true;
                }

                AdRequest adRequest;
                if (adsPersonalized) {
                    adRequest = new AdRequest.Builder().build();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    adRequest = adRequestBuilder.build();
                }
                // The ad unit depends on attempts since the last success: counts 0 and 1 use the
                // first id, 2 and 3 the second, 4 and above the third.
                if (adLoadCount < 2)
                    adUnitId = "ca-app-pub-0000000000000000/0000000001";
                else if (adLoadCount < 4)
                    adUnitId = "ca-app-pub-0000000000000000/0000000002";
                else
                    adUnitId = "ca-app-pub-0000000000000000/0000000003";

                adLoadCount ++;

                // The flag is cleared before returning so that a later call can load again.
                if (getActivity() == null) {
                    adLoading = false;
                    return;
                }
                InterstitialAd.load(getActivity(),adUnitId , adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Logger.info(logTag, loadAdError.getMessage());
                        interstitialAd = null;
                        adLoading = false;
                        // The retry calls showInterstitialAd again, so it still passes the
                        // five-minute gate and the adLoading check; it is posted on a new Handler
                        // and keeps running across onPause.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showInterstitialAd();
                            }
                        }, 5000);
                    }
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        adLoading = false;
                        adLoadCount = 0;
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Logger.debug("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Logger.debug("TAG", "The ad failed to show.");
                                // lastAdTime has already been set before show was called, so this
                                // retry finds the five-minute gate closed and returns without
                                // loading.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        showInterstitialAd();
                                    }
                                }, 5000);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                interstitialAd = null;
                                Logger.debug("TAG", "The ad was shown.");
                            }
                        });
                        // lastAdTime is set only when an ad is actually shown, and that starts the
                        // five-minute wait.
                        if (interstitialAd != null && getActivity() != null) {
                            lastAdTime = new Date();
                            interstitialAd.show(getActivity());
                        } else {
                            Logger.debug("TAG", "The interstitial ad wasn't ready yet.");
                        }
                        Logger.info(logTag, "onAdLoaded");
                    }
                });
            }
        }
    }

   /**
    * Calls the turnOffAds cloud function with the event id and turns its result data into a map;
    * the completion listener runs on the main thread. A failed call, or a result carrying an error
    * entry, shows an error toast. Success stores adsOff as 1, which onResume checks before any ad.
    * The loading dialog is closed in both cases.
    */
   public void turnOffAds() {
        functions
                .getHttpsCallable("turnOffAds")
                .call(eventId)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        return (HashMap) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(
                        new OnCompleteListener<HashMap<String, Object>>() {
                            @Override
                            public void onComplete(Task<HashMap<String, Object>> task) {
                                if (progressDialog != null) progressDialog.dismiss();
                                helper.clearWindowFlag(getActivity().getWindow());
                                if (!task.isSuccessful()) {
                                    Logger.info(logTag, "!task: " + task.getException());
                                    Exception e = task.getException();
                                    if (e instanceof FirebaseFunctionsException) {
                                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                        Object details = ffe.getDetails();
                                        Logger.info(logTag,"exc: "+details);
                                    }
                                    helper.showErrorToast(getString(R.string.An_error_has_occurred)+task.getException(), getActivity());
                                } else {
                                    Logger.info(logTag, "task: "+String.valueOf(task.getResult()));
                                    // Both tests must hold for an error: a non-null error entry,
                                    // and a map text containing error.
                                    if (task.getResult().get("error") != null && task.getResult().toString().contains("error")) {
                                        helper.showErrorToast(getString(R.string.An_error_has_occurred), getActivity());
                                    } else {
                                        //all good
                                        helper.showSuccessToast(getString(R.string.Successfully), getActivity());
                                        analytics.logEvent("turn_off_ads_success", null);
                                        analytics.setUserProperty("adsOff", "Yes");
                                        helper.putProfileInt("adsOff", 1, getActivity());
                                    }
                                }
                            }
                        });
    }


    /**
     * Reads the event number and user id from the profile preferences and creates the Firestore,
     * analytics, functions and storage handles, all before onViewCreated calls loadData. It also
     * sets up the billing processor, the number format, the usage counters and a push topic
     * subscription for the event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(logTag, "debugtime before");

        // grab shared preferences - start
        preferences = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventId = preferences.getString("eventNumber", "");
        // eventId defaults to an empty string, and then every event path built here and in
        // loadData uses plain event.
        userId = preferences.getInt("userId", 0);
        // grab shared preferences - end

        // init firestore - start
        firestore = FirebaseFirestore.getInstance();
        FirebaseAuth.getInstance();
        // init firestore - end

        // init google analytics - start
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // init google analytics - end

        functions = FirebaseFunctions.getInstance();

        //init firestore storage
        storage = FirebaseStorage.getInstance();

        //billing - start
            billing = new BillingProcessor(getActivity(), helper.getPublicKey(), helper.getProjectNumber(), new BillingProcessor.IBillingHandler() {

                @Override
                public void onBillingInitialized() {
                    Logger.info(logTag, "onBillingInitialized: ");
                    // Once billing is ready, the price text of the tip product is saved as
                    // priceLocale; a details error is ignored.
                    billing.getPurchaseListingDetailsAsync("quincy.tips.0.99", new BillingProcessor.ISkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(List<com.anjlab.android.iab.v3.SkuDetails> products) {
                            com.anjlab.android.iab.v3.SkuDetails product = products.get(0);
                            if (product != null)
                                preferences.edit().putString("priceLocale", product.priceText).apply();
                        }

                        @Override
                        public void onSkuDetailsError(String error) {

                        }
                    });
                }

                @Override
                public void onProductPurchased(String productId, PurchaseInfo details) {
                    // Consuming the purchase lets the same product be bought again; the dialog and
                    // window flag below are cleared at once, before consumption reports back.
                    billing.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                        @Override
                        public void onPurchasesSuccess() {
                            // turnOffAds runs only after the consumption reports back through
                            // onPurchasesSuccess.
                            turnOffAds();
                        }

                        @Override
                        public void onPurchasesError() {

                        }
                    });
                    if (progressDialog != null) progressDialog.dismiss();
                    helper.clearWindowFlag(getActivity().getWindow());
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                    // A null error counts as a cancelled purchase and only logs an event;
                    // otherwise an error toast is posted through runOnUiThread and an error event
                    // is logged.
                    Logger.info(logTag, "onBillingError: " + errorCode);
                    if (progressDialog != null) progressDialog.dismiss();
                    if (getActivity() != null)
                        helper.clearWindowFlag(getActivity().getWindow());
                    if (error != null) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    helper.showErrorToast(getString(R.string.An_error_has_occurred) + "\n" + error.getLocalizedMessage(), getActivity());
                                }
                            });

                        }
                        analytics.logEvent("turn_off_ads_error", null);
                    } else {
                        analytics.logEvent("turn_off_ads_cancelled", null);
                    }
                }

                @Override
                public void onPurchaseHistoryRestored() {

                }
            });
        // billing - end

        //grab currency
        currency = helper.getProfileString("currency", getContext());

        //init number format
        numberFormat = NumberFormat.getNumberInstance(new Locale(helper.getLanguage2(getContext())));
        // Whole numbers only, so 1234 prints as 1,234 under an English locale.
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        // increment app counters - start
        helper.putProfileInt("appAction", (helper.getProfileInt("appAction", getContext()) + 1), getContext());
        helper.putProfileInt("session", (helper.getProfileInt("session", getContext()) + 1), getContext());
        helper.putProfileInt("Analytics_sessions", (helper.getProfileInt("Analytics_sessions", getContext()) + 1), getContext());
        analytics.setUserProperty("sessions", String.valueOf(helper.getProfileInt("Analytics_sessions", getContext())));
        // increment app counters - end

        // load map to cache - start
        if (helper.getProfileFloat("latitude", getContext()) == 0 && helper.getProfileFloat("longitude", getContext()) == 0) {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Logger.info(logTag, "map load");
                        MapView mMapView = new MapView(getContext());
                        mMapView.onCreate(null);
                        mMapView.onPause();
                        mMapView.onDestroy();
                    } catch (Exception e) {
                        Logger.info(logTag, "map load exc:"+e);
                    }
                }
            });

            thread.start();
        }
        // load map to cache - end

        FirebaseMessaging.getInstance().subscribeToTopic("event"+eventId).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Subscribes to the event's push topic, event plus eventId, and only logs whether
                // it worked.
                if (!task.isSuccessful()) {
                    Logger.debug(logTag, "not subscribed");
                } else {
                    Logger.info(logTag, "push subscribed");
                }

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to the parent
        // itself.
        View rootView = inflater.inflate(R.layout.home,parent, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout manager and the adapter pass on to the list view of the next view.
        listView.setLayoutManager(null);
        // The listeners are removed together with the view, so snapshots no longer reach its
        // widgets; loadData registers new ones when the view is created again.
        if (administrationListener != null) administrationListener.remove();
        if (categoriesListener != null) categoriesListener.remove();
        if (imagesListener != null) imagesListener.remove();
        if (paymentsListener != null) paymentsListener.remove();
        if (profileListener != null) profileListener.remove();
        if (tasksListener != null) tasksListener.remove();
    }

}
