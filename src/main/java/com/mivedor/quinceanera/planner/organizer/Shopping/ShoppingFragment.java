/*
 * Shows a two-tab screen (shopping list and wishlist) for one event, each tab pairing a horizontal
 * list of the event's newest items with a horizontal list of idea groups. onCreate reads the event
 * number, userId and stored registry values from preferences and gets the Firebase instances.
 * onViewCreated binds the views and builds the tabs. The first onResume where the profile "init"
 * flag is 1 calls loadData, which starts live Firestore listeners, one-shot queries and Cloud
 * Functions calls whose handlers replace the shared lists or profile values and then call
 * refreshLists to render the selected tab. On the wishlist tab, a registryStatus string moves
 * through onboarding steps on button taps and is saved locally, and to the server when userId is
 * 3; local reminders are also scheduled relative to a stored wedding date.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ShoppingFragment extends Fragment {
    /**
     * Tag passed to every Logger call in this fragment, so all of its log lines can be filtered
     * together.
     */
    String logTag = "Shopping";

    CommonUtils helper = new CommonUtils();

    /**
     * Read from the "profile" preferences in onCreate, defaulting to 0. Only the values 2 and 3
     * are tested: either one allows the share button, and 3 alone enables the server registry
     * calls.
     */
    int userId = 0;

    ImageButton addButton;

    TabLayout tabs;
    LinearLayout navigationBar;

    ItemAdapter itemAdapter;
    GroupAdapter groupAdapter;

    TextView myTitle;
    RecyclerView listView;

    TextView ideasTitle;
    RecyclerView ideasList;

    TextView footerLabel;

    /**
     * Currency name, first read from the profile in onCreate and then replaced when loadData
     * parses the event profile's "currency" field.
     */
    String currency = "";
    /**
     * Built in onCreate for the app language, with both minimum and maximum fraction digits set to
     * 0, so amounts print as whole numbers.
     */
    NumberFormat numberFormat;
    TextView navigationTitle;

    FirebaseFirestore firestore;
    private com.google.firebase.functions.FirebaseFunctions functions;
    private FirebaseAnalytics analytics;

    /**
     * These four lists are replaced with new objects on every load rather than changed in place.
     * Adapters therefore have to be handed the new list through updateItems.
     */
    List<Map<String, Object>> shoppingItems = new ArrayList<>();
    /**
     * Idea groups for the shopping tab, loaded once per loadData from shopping/groups/list.
     */
    List<Map<String, Object>> shoppingGroups = new ArrayList<>();
    /**
     * Newest wishlist entries. After a load, it either holds a single "empty" marker map, or real
     * items that may be followed by a "more" marker map.
     */
    List<Map<String, Object>> registryItems = new ArrayList<>();
    List<Map<String, Object>> registryGroups = new ArrayList<>();

    /**
     * The registrations are kept so that onDestroy can detach both live listeners. Each stays null
     * until loadData has run.
     */
    com.google.firebase.firestore.ListenerRegistration shoppingListener;
    com.google.firebase.firestore.ListenerRegistration registryListener;
    Button shareButton;

    /**
     * Lowercased country code from the "common" preferences. It chooses the registry site domain
     * and language parameter, and is also sent to getRegistryTag.
     */
    String country = "us";
    /**
     * Forms the Firestore document id "event" + eventNumber. It is an empty string when the
     * preference is missing.
     */
    String eventNumber;

    SharedPreferences profilePrefs;

    /**
     * Runs the delayed showOnboarding after the onboarding button is tapped. onResume clears every
     * pending callback on it.
     */
    Handler handler = new Handler();
    /**
     * Created on the first updateIdeasList call that builds the adapter, and used only for that
     * call's auto-scroll after 3 seconds.
     */
    Handler scrollHandler;
    /**
     * Onboarding state. Values tested are "", registryMightBeCreated, registryCreated,
     * itemMightBeAdded, and the three end states itemAdded, registryDeclined and registryOff.
     */
    String registryStatus;
    /**
     * Appended as the tag query parameter of the registry URL. It is loaded from the profile and
     * refreshed by getRegistryTag.
     */
    String registryTag;
    RelativeLayout onboardingLayout;
    TextView onboardingHeaderTitle;
    ImageView onboardingImage;
    TextView onboardingStepLabel;
    TextView onboardingTitle;
    TextView onboardingLabel;
    Button onboardingButton;
    Button confirmButton;
    ProgressBar onboardingProgress;

    Boolean shownFlag;

    /**
     * Created in onCreate and attached to ideasList in onViewCreated, so onCreate must run first.
     * snapToPosition also uses it to measure snap distances.
     */
    SnapHelper snapHelper;
    /**
     * Both managers lay out horizontally and not reversed. The first serves listView and the
     * second serves ideasList, which is also the manager the auto-scroll drives.
     */
    LinearLayoutManager shoppingLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager ideasLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    /**
     * Ensures loadData runs at most once per fragment instance, even across many resumes.
     */
    Boolean initialized = false;

    public ShoppingFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every return to the screen. It loads data once, restyles navigation, resets the
     * onboarding button's loading state and may switch tabs once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // If "init" is not yet 1, nothing is loaded now, and a later resume tries again because
        // initialized stays false.
        if (!initialized && helper.getProfileInt("init", getActivity()) == 1) {
            initialized = true;

            loadData();
        }

        helper.styleBottomNavigation(((Tabs) getActivity()).bottomNavigation, getContext());
        // Drops a pending 10-second showOnboarding queued by an onboarding tap, since the next
        // lines redraw onboarding straight away anyway.
        handler.removeCallbacksAndMessages(null);
        // Takes the onboarding button out of the loading state set on tap, for example after the
        // user comes back from the browser.
        helper.resetLoadingButton(onboardingButton, onboardingProgress, 255, 255, 255);

        if (tabs.getSelectedTabPosition() == 1) showOnboarding();

        // Turns Firestore networking on each time the screen resumes. The completion callback does
        // nothing.
        firestore.enableNetwork().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {

            }
        });

        // Switches to the wishlist tab once. On the first resume shoppingShown is 0, so there is
        // no switch and the flag becomes 1; on a later resume shoppingShown is 1 and registryShown
        // is 0, so tab 1 is selected and registryShown is set to 1, which stops it happening
        // again.
        if (helper.getProfileInt("registryShown", getActivity()) == 0 && helper.getProfileInt("shoppingShown", getActivity()) == 1) {
            tabs.getTabAt(1).select();
            helper.putProfileInt("registryShown", 1, getActivity());
        }

        helper.putProfileInt("shoppingShown", 1, getActivity());
    }

    /**
     * Starts every request for the screen at once. Results arrive in any order, and each handler
     * stores what it got and then calls refreshLists, so the view is redrawn after each arrival.
     */
    public void loadData() {
        /* Load registry status */
        if (!registryStatus.equals("registryDeclined") && !registryStatus.equals("itemAdded") && !registryStatus.equals("registryOff") && userId == 3) {
            // Reached only when registryStatus is none of registryDeclined, itemAdded and
            // registryOff, and userId is 3. Because onCreate turns an empty stored status into
            // registryOff, a profile with no saved status skips both this call and getRegistryTag.
            functions.getHttpsCallable("getRegistryStatus").call(eventNumber).continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> then(com.google.android.gms.tasks.Task<HttpsCallableResult> task) {
                    // If the call failed, getResult throws inside this continuation. continueWith
                    // then fails the chained task, so the listener below takes its failure branch.
                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                    return result;
                }
            }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<HashMap<String, Object>> task) {
                    // Failures are only logged. When the error is a FirebaseFunctionsException,
                    // its server details are logged as well.
                    if (!task.isSuccessful()) {
                        Logger.debug(logTag, "!task: " + task.getException());
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            Object details = ffe.getDetails();

                            Logger.debug(logTag, "login exc: " + details);
                        }
                    } else {
                        // The server can report an error as an "errorCode" key inside an otherwise
                        // successful result. That case is logged and nothing is stored.
                        if (task.getResult().get("errorCode") != null) {
                            Logger.debug(logTag, "error: " + task.getResult());
                        } else {
                            Logger.debug(logTag, "result: " + task.getResult());
                            // Only a non-empty status is taken. registryCode, registryUrl and
                            // invitationUrl must then be present, or toString on null throws
                            // inside this callback.
                            if (task.getResult().get("registryStatus") != null && task.getResult().get("registryStatus").toString().length() > 0) {
                                registryStatus = task.getResult().get("registryStatus").toString();
                                helper.putProfileString("registryStatus", registryStatus, getActivity());
                                helper.putProfileString("registryCode", task.getResult().get("registryCode").toString(), getActivity());
                                helper.putProfileString("registryUrl", task.getResult().get("registryUrl").toString(), getActivity());
                                helper.putProfileString("invitationUrl", task.getResult().get("invitationUrl").toString(), getActivity());

                                // Redraws onboarding for the new status, but only while the
                                // wishlist tab is showing.
                                if (tabs.getSelectedTabPosition() == 1) showOnboarding();
                            }
                        }
                    }
                }
            });

            functions.getHttpsCallable("getRegistryTag").call(country).continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> then(com.google.android.gms.tasks.Task<HttpsCallableResult> task) {
                    // Same unwrapping as the status call. The country code is the only argument
                    // sent.
                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                    return result;
                }
            }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<HashMap<String, Object>> task) {
                    if (!task.isSuccessful()) {
                        Logger.debug(logTag, "!task: " + task.getException());
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            Object details = ffe.getDetails();

                            Logger.debug(logTag, "login exc: " + details);
                        }
                    } else {
                        if (task.getResult().get("errorCode") != null) {
                            Logger.debug(logTag, "error: " + task.getResult());
                        } else {
                            Logger.debug(logTag, "result: " + task.getResult());
                            // An empty or missing tag leaves the current registryTag, whether
                            // loaded or defaulted, in place.
                            if (task.getResult().get("registryTag") != null && task.getResult().get("registryTag").toString().length() > 0) {
                                registryTag = task.getResult().get("registryTag").toString();
                                helper.putProfileString("registryTag", registryTag, getContext());
                            }
                        }
                    }
                }
            });
        }

        /* Load registry URL */
        functions.getHttpsCallable("getRegistryUrl").call(eventNumber).continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> then(com.google.android.gms.tasks.Task<HttpsCallableResult> task) {
                // getRegistryUrl runs on every loadData, whatever the userId or registryStatus,
                // and it does not change registryStatus.
                HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                return result;
            }
        }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<HashMap<String, Object>> task) {
                if (!task.isSuccessful()) {
                    Logger.debug(logTag, "!task: " + task.getException());
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        Object details = ffe.getDetails();

                        Logger.debug(logTag, "login exc: " + details);
                    }
                } else {
                    if (task.getResult().get("errorCode") != null) {
                        Logger.debug(logTag, "error: " + task.getResult());
                    } else {
                        Logger.debug(logTag, "result: " + task.getResult());
                        // Both values are stored only when the code is non-empty. registryUrl must
                        // also be present in that case, or toString on null throws.
                        if (task.getResult().get("registryCode") != null && task.getResult().get("registryCode").toString().length() > 0) {
                            helper.putProfileString("registryCode", task.getResult().get("registryCode").toString(), getActivity());
                            helper.putProfileString("registryUrl", task.getResult().get("registryUrl").toString(), getActivity());
                        }
                    }
                }
            }
        });

        /* Load shopping items */
        shoppingListener = firestore.collection("events").document("event" + eventNumber).collection("shopping").orderBy("addedDate", Query.Direction.DESCENDING).limit(3L).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                // The live query watches the three newest shopping documents by addedDate and
                // fires on every change. Rebuilding the list from scratch on each event means
                // deleted documents drop out.
                shoppingItems = new ArrayList<>();

                // A failed snapshot logs and leaves the list empty. Flow still continues, so the
                // "empty" marker is added below.
                if (e != null || snapshot == null) {
                    Logger.warn(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot doc : snapshot) {
                        Map<String, Object> item = doc.getData();
                        // The document id is copied into the map because getData holds only the
                        // fields. Notifications and adapters look items up by "id".
                        item.put("id", doc.getId());
                        if (doc.get("addedDate") != null) {
                            // Converts the Firestore Timestamp to java.util.Date so downstream
                            // code receives a Date.
                            item.put("addedDate", doc.getTimestamp("addedDate").toDate());
                        }

                        shoppingItems.add(item);
                    }
                }

                // Records the real item count (0 to 3) before any marker entry is appended.
                analytics.setUserProperty("shopping", String.valueOf(shoppingItems.size()));

                // Markers for the adapter: 0 documents gives [empty], 3 documents gives the three
                // items plus [more], and 1 or 2 documents are left as they are. Hitting the limit
                // of 3 is taken to mean more may exist.
                if (shoppingItems.size() == 0) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "empty");
                    shoppingItems.add(item);
                } else if (shoppingItems.size() == 3) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "more");
                    shoppingItems.add(item);
                }

                // Notifications are scheduled from the list that now carries its markers. The loop
                // there stops before index 3, so a "more" entry is never reached.
                scheduleNotifications();
                refreshLists();
            }
        });

        // Unlike the items, the groups are fetched once, ordered by descending popularity, and do
        // not update live.
        firestore.collection("shopping").document("groups").collection("list").orderBy("popularity", Query.Direction.DESCENDING).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                // On failure the groups list ends up empty, but refreshLists still runs so the
                // view matches it.
                shoppingGroups = new ArrayList<>();

                if (!task.isSuccessful()) {
                    Logger.warn(logTag, "Listen failed.", task.getException());
                } else {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Map<String, Object> map = document.getData();
                        map.put("id", document.getId());
                        shoppingGroups.add(map);
                    }
                }

                refreshLists();
            }
        });

        /* Load registry items */
        registryListener = firestore.collection("events").document("event" + eventNumber).collection("registry").orderBy("addedDate", Query.Direction.DESCENDING).limit(3L).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                // Mirrors the shopping listener for the event's "registry" collection, with the
                // same three-document limit and the same markers.
                registryItems = new ArrayList<>();

                if (e != null || snapshot == null) {
                    Logger.warn(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot doc : snapshot) {
                        Map<String, Object> item = doc.getData();
                        item.put("id", doc.getId());
                        if (doc.get("addedDate") != null) {
                            item.put("addedDate", doc.getTimestamp("addedDate").toDate());
                        }

                        registryItems.add(item);
                    }
                }

                // Sets the analytics user property to the real wishlist count, taken before
                // markers are added.
                analytics.setUserProperty("registry", String.valueOf(registryItems.size()));

                if (registryItems.size() == 0) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "empty");
                    registryItems.add(item);
                } else if (registryItems.size() == 3) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "more");
                    registryItems.add(item);
                }

                // Both listeners reschedule notifications, because the registry reminders depend
                // on registryItems and the shopping ones on shoppingItems.
                scheduleNotifications();
                refreshLists();
            }
        });

        firestore.collection("registry").document("groups").collection("list").orderBy("popularity", Query.Direction.DESCENDING).get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<QuerySnapshot> task) {
                // Wishlist idea groups, fetched once and ordered by descending popularity like the
                // shopping groups.
                registryGroups = new ArrayList<>();

                if (!task.isSuccessful()) {
                    Logger.warn(logTag, "Listen failed.", task.getException());
                } else {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Map<String, Object> map = document.getData();
                        map.put("id", document.getId());
                        registryGroups.add(map);
                    }
                }

                refreshLists();
            }
        });

        /* Load params */
        firestore.collection("shopping").document("parameters").get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<DocumentSnapshot> task) {
                // Shared parameters document. Its maps are copied into the profile for other
                // screens; none are read here.
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // Nothing is stored when the document is missing or getActivity() is null.
                    // "popularChoice" must be present and parse as an int, or this throws.
                    if (document.exists() && getActivity() != null) {
                        helper.putProfileMap("colorsParameters", document.getData().get("colors"), getActivity());
                        helper.putProfileMap("currenciesRates", document.getData().get("rates"), getActivity());

                        // Each value in "updates" must be a Timestamp, and it is stored as a
                        // millisecond string. For example, 12 seconds becomes "12000"; nanoseconds
                        // are dropped.
                        Map<String, Object> groupUpdatesData = (Map<String, Object>) document.getData().get("updates");
                        if (groupUpdatesData != null) {
                            Map<String, Object> groupUpdates = new HashMap<>();
                            Set<String> keys = groupUpdatesData.keySet();

                            for (String key : keys) {
                                // A value that is not a Timestamp fails the cast, and a null value
                                // throws at toDate.
                                com.google.firebase.Timestamp updateDate = (com.google.firebase.Timestamp) groupUpdatesData.get(key);
                                Logger.debug(logTag, "date" + updateDate.toDate());

                                groupUpdates.put(key, BigDecimal.valueOf(updateDate.getSeconds() * 1000L).toString());
                            }

                            helper.putProfileMap("groupUpdates", groupUpdates, getActivity());
                        }

                        helper.putProfileInt("popularChoice", Integer.parseInt(document.getData().get("popularChoice").toString()), getActivity());
                    } else {
                        Logger.info(logTag, "No such document");
                    }
                } else {
                    Logger.info(logTag, "get failed with " + task.getException());
                }
            }
        });

        /* Save currency code */
        if (helper.getProfileString("currencySymbol", getActivity()).length() == 0) {
            // The event profile is fetched only while no currency symbol is stored, so once a
            // symbol is saved this request is skipped.
            firestore.collection("events").document("event" + eventNumber).collection("details").document("profile").get().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            // The "currency" field is parsed as code;name:symbol. For example,
                            // "XYZ;Dollar:$" yields code XYZ, currency Dollar and symbol $. A
                            // value missing ";" or ":" throws an index error here.
                            String currencyCode = document.getData().get("currency").toString().split("\\;")[0];
                            helper.putProfileString("currencyCode", currencyCode, getContext());

                            currency = document.getData().get("currency").toString().split("\\;")[1].split("\\:")[0];
                            helper.putProfileString("currency", currency, getContext());

                            String currencySymbol = document.getData().get("currency").toString().split("\\;")[1].split("\\:")[1];
                            helper.putProfileString("currencySymbol", currencySymbol, getContext());
                        }
                    }
                }
            });
        }

        // Both are hidden until refreshLists or showOnboarding decides, from the loaded data and
        // the tab, whether to show them.
        shareButton.setVisibility(View.GONE);
        onboardingLayout.setVisibility(View.GONE);

        // The add button's visibility is decided by the helper from the user profile.
        helper.setImageButtonVisibilityByUser(addButton, getContext());

        helper.logAnalyticsOpen("Shopping", analytics, getActivity());
    }

    /**
     * Builds the groups adapter on the first call for the selected tab. Later calls only pass it
     * the current tab's new list.
     */
    public void updateIdeasList() {
        if (groupAdapter == null) {
            try {
                if (tabs.getSelectedTabPosition() == 0) {
                    // Any tab position other than 0 or 1 leaves groupAdapter null, and the adapter
                    // set below is then null.
                    groupAdapter = new GroupAdapter(this, getActivity(), shoppingGroups);
                } else if (tabs.getSelectedTabPosition() == 1) {
                    groupAdapter = new GroupAdapter(this, getActivity(), registryGroups);
                }

                ideasList.setAdapter(groupAdapter);

                // Three seconds after the adapter is first attached, the ideas list smooth-scrolls
                // toward position 10, which shows the user it can be scrolled. This happens only
                // once, because the adapter is never rebuilt.
                scrollHandler = new Handler();
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        androidx.recyclerview.widget.LinearSmoothScroller scroller = new androidx.recyclerview.widget.LinearSmoothScroller(ideasList.getContext()) {
                            private static final float SPEED = 15000f;

                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // Returns milliseconds per pixel, so a larger value scrolls more
                                // slowly. For example, at 480 dpi this gives 15000 / 480 = 31.25
                                // ms per pixel.
                                return SPEED / displayMetrics.densityDpi;
                            }
                        };

                        scroller.setTargetPosition(10);
                        ideasLayoutManager.startSmoothScroll(scroller);
                    }
                }, 3000);
            } catch (Exception e) {
                // Any error while building or attaching is only printed, and the next refresh
                // tries again only if groupAdapter is still null.
                e.printStackTrace();
            }
        } else {
            if (tabs.getSelectedTabPosition() == 0) {
                groupAdapter.updateItems(shoppingGroups);
            } else if (tabs.getSelectedTabPosition() == 1) {
                groupAdapter.updateItems(registryGroups);
            }
        }
    }

    /**
     * Called after every data arrival and every tab switch. It points both adapters at the
     * selected tab's lists and then sets the visibility of the title, lists and onboarding.
     */
    public void refreshLists() {
        updateItemAdapter();
        updateIdeasList();

        // Shows Share only on the wishlist tab, when the first registry entry is a real item
        // (markers carry a "type" key) and userId is 2 or 3.
        if (tabs.getSelectedTabPosition() == 1 && registryItems != null && registryItems.size() > 0 && registryItems.get(0).get("type") == null && (userId == 2 || userId == 3)) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // On the wishlist tab, showOnboarding decides whether the panel or the lists are visible.
        if (tabs.getSelectedTabPosition() == 1) {
            myTitle.setText(R.string.My_wishlist);

            showOnboarding();
        } else {
            myTitle.setText(R.string.My_shopping_list);

            // The shopping tab never shows onboarding, so every list view is made visible again
            // here.
            onboardingLayout.setVisibility(View.GONE);
            myTitle.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            ideasTitle.setVisibility(View.VISIBLE);
            ideasList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds every view, wires the click handlers and builds the two tabs. onResume reads tabs and
     * the onboarding views, so this has to run before it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        navigationBar = view.findViewById(R.id.navigation);
        navigationTitle = view.findViewById(R.id.navigationTitle);

        addButton = view.findViewById(R.id.addButton);
        // Opens ItemAdd with an itemMap whose "type" is shopping or registry, matching the
        // selected tab.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ItemAdd.class);
                Map<String, Object> itemMap = new HashMap<>();

                if (tabs.getSelectedTabPosition() == 0) {
                    itemMap.put("type", "shopping");
                } else if (tabs.getSelectedTabPosition() == 1) {
                    itemMap.put("type", "registry");
                }

                // The map is cast to HashMap so it travels as a Serializable extra.
                intent.putExtra("itemMap", (HashMap<String, Object>) itemMap);
                getContext().startActivity(intent);
            }
        });

        tabs = view.findViewById(R.id.tabs);
        myTitle = view.findViewById(R.id.myTitle);

        shareButton = view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Share screen. The button is visible only when refreshLists or
                // showOnboarding allows it.
                Intent intent = new Intent(getContext(), Share.class);
                getContext().startActivity(intent);
            }
        });
        helper.styleRoundedButton(shareButton, 10);

        listView = view.findViewById(R.id.myListView);
        // Item rows are kept with a small view cache and no vertical scrollbar, and the list lays
        // out horizontally through shoppingLayoutManager.
        listView.setHasFixedSize(true);
        listView.setItemViewCacheSize(4);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(shoppingLayoutManager);

        ideasTitle = view.findViewById(R.id.ideasTitle);

        ideasList = view.findViewById(R.id.ideasListView);
        ideasList.setHasFixedSize(true);
        ideasList.setItemViewCacheSize(5);
        ideasList.setDrawingCacheEnabled(true);
        ideasList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        ideasList.setVerticalScrollBarEnabled(false);
        ideasList.setLayoutManager(ideasLayoutManager);
        // Makes the horizontal ideas list settle with a card aligned after a fling. snapToPosition
        // relies on this same helper.
        snapHelper.attachToRecyclerView(ideasList);

        onboardingLayout = view.findViewById(R.id.onboardingLayout);
        onboardingHeaderTitle = view.findViewById(R.id.onboardingHeaderTitle);
        onboardingImage = view.findViewById(R.id.onboardingImageView);
        onboardingStepLabel = view.findViewById(R.id.onboardingStepLabel);
        onboardingTitle = view.findViewById(R.id.onboardingTitle);
        onboardingLabel = view.findViewById(R.id.onboardingLabel);

        onboardingButton = view.findViewById(R.id.onboardingButton);
        // Puts the button into its loading state, opens the country's registry page in a browser,
        // advances registryStatus, queues a redraw after 10 seconds and saves the status.
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.setLoading(onboardingButton, onboardingProgress, 255, 255, 255);

                // Defaults to the "com" domain with no language parameter. For example, "nl" maps
                // to domain "de" with "&language=nl_NL", and "mx" maps to "com.mx"; any unlisted
                // country keeps "com".
                String domainAmazon = "com";
                String languageAmazon = "";
                if (country.equals("gb")) {
                    domainAmazon = "co.uk";
                } else if (country.equals("de")) {
                    domainAmazon = "de";
                } else if (country.equals("fr")) {
                    domainAmazon = "fr";
                } else if (country.equals("es")) {
                    domainAmazon = "es";
                } else if (country.equals("it")) {
                    domainAmazon = "it";
                } else if (country.equals("cz")) {
                    domainAmazon = "de";
                    languageAmazon = "&language=cs_CZ";
                } else if (country.equals("nl")) {
                    domainAmazon = "de";
                    languageAmazon = "&language=nl_NL";
                } else if (country.equals("pl")) {
                    domainAmazon = "de";
                    languageAmazon = "&language=pl_PL";
                } else if (country.equals("tr")) {
                    domainAmazon = "de";
                    languageAmazon = "&language=tr_TR";
                } else if (country.equals("ca")) {
                    domainAmazon = "ca";
                } else if (country.equals("mx")) {
                    domainAmazon = "com.mx";
                }

                Intent registryIntent = new Intent(Intent.ACTION_VIEW);
                registryIntent.setData(Uri.parse("https://www.amazon." + domainAmazon + "/wedding?tag=" + registryTag + languageAmazon));
                startActivity(registryIntent);

                // Moves an empty status to registryMightBeCreated and registryCreated to
                // itemMightBeAdded. Every other status stays as it is.
                if (registryStatus == null || registryStatus.length() == 0) {
                    registryStatus = "registryMightBeCreated";
                }

                if (registryStatus.equals("registryCreated")) {
                    registryStatus = "itemMightBeAdded";
                }

                // Redraws onboarding after 10 seconds, so the confirm button appears. If the user
                // returns sooner, onResume cancels this and redraws right away.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showOnboarding();
                    }
                }, 10000);

                saveRegistryStatus();
            }
        });
        onboardingProgress = view.findViewById(R.id.onboardingPB);

        confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button clears the loading state and moves a tentative step to its
                // confirmed form.
                helper.resetLoadingButton(onboardingButton, onboardingProgress, 255, 255, 255);

                // registryMightBeCreated becomes registryCreated, and itemMightBeAdded becomes
                // itemAdded. A status can pass at most one step per tap, because the result of the
                // first check never matches the second.
                if (registryStatus.equals("registryMightBeCreated")) {
                    registryStatus = "registryCreated";
                }

                if (registryStatus.equals("itemMightBeAdded")) {
                    registryStatus = "itemAdded";
                }

                showOnboarding();
                saveRegistryStatus();
            }
        });

        footerLabel = view.findViewById(R.id.footerLabel);
        footerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining sets an end state. showOnboarding then restores the lists, and
                // loadData's status and tag calls are skipped from then on.
                registryStatus = "registryDeclined";
                showOnboarding();
                saveRegistryStatus();
            }
        });

        helper.setFont(myTitle, "recoleta-m", getContext());
        helper.setFont(shareButton, "demi", getContext());
        helper.setFont(ideasTitle, "recoleta-m", getContext());
        helper.setFont(onboardingHeaderTitle, "demi", getContext());
        helper.setFont(onboardingStepLabel, "demi", getContext());
        helper.setFont(onboardingTitle, "demi", getContext());
        helper.setFont(onboardingLabel, "regular", getContext());
        helper.setFont(onboardingButton, "demi", getContext());
        helper.setFont(confirmButton, "demi", getContext());
        helper.setFont(footerLabel, "regular", getContext());

        helper.styleRoundedButton(onboardingButton, 20);
        helper.setTabFonts(tabs, getContext());
        helper.styleTabLayout(tabs, getContext());
        helper.styleNavbar(navigationBar, navigationTitle, null, addButton, null, "edit", getContext());

        navigationTitle.setText(R.string.Purchases);

        /* Tabs */
        tabs.removeAllTabs();

        // Tabs are rebuilt with index 0 as the shopping list and index 1 as the wishlist. Every
        // tab-position check in this fragment relies on that order.
        TabLayout.Tab tab = tabs.newTab();
        tab.setText(R.string.Shopping_list);
        tabs.addTab(tab);

        tab = tabs.newTab();
        tab.setText(R.string.Wishlist);
        tabs.addTab(tab);

        // Tab 0 is selected before the custom views are made, so the loop below inflates the
        // selected layout for index 0.
        tabs.getTabAt(0).select();

        // Each tab gets an inflated TextView: the selected layout with the "demi" font, or the
        // not-selected layout with "regular".
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView tabTextView = null;

            if (tabs.getSelectedTabPosition() == i) {
                tabTextView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_textview_selected, null);
                helper.setFont(tabTextView, "demi", getActivity());
            } else {
                tabTextView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_textview_notselected, null);
                helper.setFont(tabTextView, "regular", getActivity());
            }

            tabs.getTabAt(i).setCustomView(tabTextView);
        }

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // On every selection, each custom tab view is recoloured and given its font
                // according to whether it is now selected.
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    if (tabs.getTabAt(i).getCustomView() == null) {
                        continue;
                    }

                    TextView tabTextView = (TextView) tabs.getTabAt(i).getCustomView();
                    if (tabTextView != null) {
                        if (tabs.getSelectedTabPosition() == i) {
                            tabTextView.setTextColor(getActivity().getResources().getColor(R.color.darkText));
                            helper.setFont(tabTextView, "demi", getActivity());
                        } else {
                            tabTextView.setTextColor(getActivity().getResources().getColor(R.color.lightGray));
                            helper.setFont(tabTextView, "regular", getActivity());
                        }
                    }
                }

                // refreshLists moves both adapters to the newly selected tab's lists and switches
                // the onboarding or list layout.
                refreshLists();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * No adapter is built while getActivity() is null; a later refresh retries. Once built, only
     * its data is replaced per tab.
     */
    public void updateItemAdapter() {
        if (itemAdapter == null) {
            if (getActivity() != null) {
                // The adapter is built with whichever tab is selected at that moment. Later tab
                // switches go through updateItems.
                if (tabs.getSelectedTabPosition() == 0) {
                    itemAdapter = new ItemAdapter(this, getActivity(), shoppingItems);
                } else if (tabs.getSelectedTabPosition() == 1) {
                    itemAdapter = new ItemAdapter(this, getActivity(), registryItems);
                }

                try {
                    // An error while attaching is printed. itemAdapter stays assigned, so later
                    // calls take the updateItems path.
                    listView.setAdapter(itemAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (tabs.getSelectedTabPosition() == 0) {
                itemAdapter.updateItems(shoppingItems);
            } else if (tabs.getSelectedTabPosition() == 1) {
                itemAdapter.updateItems(registryItems);
            }
        }
    }

    /**
     * Schedules local reminders from the stored weddingDate, which is kept in milliseconds as a
     * string. It does nothing when that value is missing or empty.
     */
    public void scheduleNotifications() {
        if (helper.getProfileString("weddingDate", getContext()) != null && helper.getProfileString("weddingDate", getContext()).length() > 0) {
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            // A non-numeric weddingDate makes Long.parseLong throw here.
            cal.setTimeInMillis(Long.parseLong(helper.getProfileString("weddingDate", getContext())));
            Date weddingDate = cal.getTime();

            /* Shopping Notifications */
            for (int i = 0; i < shoppingItems.size() && i != 3; i++) {
                // Looks at only the first three entries. A purchased item has its pending reminder
                // cancelled by id, and the loop moves to the next entry.
                if (shoppingItems.get(i).get("purchased") != null && shoppingItems.get(i).get("purchased").toString().equals("purchased")) {
                    helper.cancelNotification("shopping" + shoppingItems.get(i).get("id"), getActivity());
                    continue;
                }

                // Each item id is scheduled at most once, tracked by a per-id profile flag. Marker
                // maps have no id, so they are skipped.
                if (helper.getProfileInt("shoppingNotification" + shoppingItems.get(i).get("id"), getActivity()) != 1 && shoppingItems.get(i).get("id") != null) {
                    Calendar calForEvent = Calendar.getInstance();

                    // The reminder date is now plus (i + 1) * 2 weeks, so index 0 fires after 2
                    // weeks, index 1 after 4 and index 2 after 6.
                    calForEvent.add(Calendar.WEEK_OF_YEAR, (i + 1) * 2);
                    Date date = calForEvent.getTime();

                    long difference = date.getTime() - weddingDate.getTime();
                    // Scheduled only when that date falls before the wedding. The delay is in
                    // whole seconds; for example, 2 weeks gives 1,209,600.
                    if (difference < 0) {
                        int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                        helper.scheduleNotification(getContext().getString(R.string.Shopping_list), "🛍 " + getContext().getString(R.string.You_still_have_some_unpurchased_items_in_your_shopping_list) + ": " + helper.getLocalizedText(shoppingItems.get(i).get("title"), getContext()), diffInSec, null, "shopping" + shoppingItems.get(i).get("id"), getContext());
                    }

                    // The flag is set even when no reminder was scheduled because the date fell
                    // after the wedding, so that item is not considered again.
                    helper.putProfileInt("shoppingNotification" + shoppingItems.get(i).get("id"), 1, getContext());
                }
            }

            /* Registry Notifications */
            if (!helper.getProfileString("registryNotificationDate", getContext()).equals(helper.getProfileString("weddingDate", getContext())) && !helper.getProfileString("registryListShared", getContext()).equals("shared") && registryItems != null && registryItems.size() > 1) {
                // Runs once per weddingDate value, only while the wishlist is not marked shared
                // and registryItems has more than one entry. A lone item or a lone marker gives
                // size 1 and is skipped.
                cal.add(Calendar.WEEK_OF_YEAR, -8);
                // cal still holds the wedding date, so this reminder falls 8 weeks before it.
                Date date = cal.getTime();

                long difference = date.getTime() - now.getTime();
                if (difference > 0) {
                    int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                    helper.scheduleNotification(getContext().getString(R.string.Wishlist), "🎁 " + getContext().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_), diffInSec, null, "registryListNotShared1", getContext());
                }

                // Adding 4 weeks moves the date to 4 weeks before the wedding. It is scheduled
                // under a different id, and only if it is still in the future.
                cal.add(Calendar.WEEK_OF_YEAR, 4);
                date = cal.getTime();

                difference = date.getTime() - now.getTime();
                if (difference > 0) {
                    int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                    helper.scheduleNotification(getContext().getString(R.string.Wishlist), "🎁 " + getContext().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_), diffInSec, null, "registryListNotShared", getContext());
                }

                // Adding another 2 weeks gives 2 weeks before the wedding. Any of the three dates
                // already in the past is skipped.
                cal.add(Calendar.WEEK_OF_YEAR, 2);
                date = cal.getTime();

                difference = date.getTime() - now.getTime();
                if (difference > 0) {
                    int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                    helper.scheduleNotification(getContext().getString(R.string.Wishlist), "🎁 " + getContext().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_), diffInSec, null, "registryListNotShared2", getContext());
                }

                // Saves the wedding date these reminders were based on, so the block runs again
                // only if that date changes.
                helper.putProfileString("registryNotificationDate", helper.getProfileString("weddingDate", getContext()), getContext());
            }
        }
    }

    /**
     * Smoothly scrolls the ideas list so the given item lands where the snap helper would settle
     * it.
     */
    public void snapToPosition(int position) {
        View view = ideasList.getLayoutManager().findViewByPosition(position);
        // If the item is not currently laid out there is no view to measure, so nothing happens.
        if (view == null) {
            return;
        }

        int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(ideasList.getLayoutManager(), view);

        // Scrolls only when the helper returns a two-value distance that is not zero in both
        // directions.
        if (snapDistance != null && snapDistance.length == 2 && (snapDistance[0] != 0 || snapDistance[1] != 0)) {
            ideasList.smoothScrollBy(snapDistance[0], snapDistance[1]);
        }
    }

    /**
     * First hides the lists and shows the panel, then fills it for the current registryStatus. The
     * three end states reverse this and show the lists again.
     */
    public void showOnboarding() {
        Logger.debug(logTag, "registryStatus:" + registryStatus);

        onboardingLayout.setVisibility(View.VISIBLE);
        myTitle.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        ideasTitle.setVisibility(View.GONE);
        ideasList.setVisibility(View.GONE);

        confirmButton.setVisibility(View.GONE);

        onboardingHeaderTitle.setText(R.string.Only_2_steps_to_start);

        if (registryStatus.equals("")) {
            onboardingImage.setImageResource(R.drawable.amazonregistrystep1);
            // The step label puts the step number between two localized strings, giving step 1
            // here and step 2 in the later states.
            onboardingStepLabel.setText(getContext().getString(R.string.step_1) + "1" + getContext().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Create_an_online_wishlist);
            onboardingLabel.setText(R.string.Create_an_online_wishlist_with_the_largest_selection__discounts_up_to_20___simple_returns_and_exchanges_);
            onboardingButton.setText(R.string.Create_your_registry);
            confirmButton.setVisibility(View.GONE);
        } else if (registryStatus.equals("registryMightBeCreated")) {
            onboardingImage.setImageResource(R.drawable.amazonregistrystep1);
            onboardingStepLabel.setText(getContext().getString(R.string.step_1) + "1" + getContext().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Create_an_online_wishlist);
            onboardingLabel.setText(R.string.Create_an_online_wishlist_with_the_largest_selection__discounts_up_to_20___simple_returns_and_exchanges_);
            onboardingButton.setText(R.string.Create_your_registry);

            confirmButton.setText(R.string.I_have_created_a_wishlist_now);
            confirmButton.setVisibility(View.VISIBLE);
        } else if (registryStatus.equals("registryCreated")) {
            onboardingImage.setImageResource(R.drawable.amazonregistrystep2);
            onboardingStepLabel.setText(getContext().getString(R.string.step_1) + "2" + getContext().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Add_the_first_gift);
            onboardingLabel.setText(getContext().getString(R.string.Add_your_first_gift_to_the_created_wishlist_) + "\n" + getContext().getString(R.string.You_can_add_any_gift__Then_you_can_delete_it_at_any_time_));
            onboardingButton.setText(R.string.Add_to_the_wishlist);
            // In step 2 the button gets a white background and coloured text, and the rounded
            // style is applied again after the background change.
            onboardingButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
            onboardingButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setVisibility(View.GONE);
            helper.styleRoundedButton(onboardingButton, 20);
        } else if (registryStatus.equals("itemMightBeAdded")) {
            onboardingImage.setImageResource(R.drawable.amazonregistrystep2);
            onboardingStepLabel.setText(getContext().getString(R.string.step_1) + "2" + getContext().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Add_the_first_gift);
            onboardingLabel.setText(getContext().getString(R.string.Add_your_first_gift_to_the_created_wishlist_) + "\n" + getContext().getString(R.string.You_can_add_any_gift__Then_you_can_delete_it_at_any_time_));
            onboardingButton.setText(R.string.Add_to_the_wishlist);
            onboardingButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
            onboardingButton.setTextColor(Color.argb(255, 242, 99, 63));
            // The confirm button offers the move from itemMightBeAdded to itemAdded.
            confirmButton.setText(R.string.I_have_added_the_gift_to_the_wishlist);
            confirmButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setVisibility(View.VISIBLE);
            helper.styleRoundedButton(onboardingButton, 20);
        } else if (registryStatus.equals("itemAdded") || registryStatus.equals("registryDeclined") || registryStatus.equals("registryOff")) {
            onboardingLayout.setVisibility(View.GONE);
            myTitle.setText(R.string.My_wishlist);
            myTitle.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            ideasTitle.setVisibility(View.VISIBLE);
            ideasList.setVisibility(View.VISIBLE);

            shareButton.setVisibility(View.GONE);
            if (registryItems != null && registryItems.size() > 0 && registryItems.get(0).get("type") == null && (userId == 2 || userId == 3)) {
                shareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Always saves registryStatus to the profile. Only when userId is 3 is it also sent to the
     * server with the event number; the result is only logged.
     */
    public void saveRegistryStatus() {
        helper.putProfileString("registryStatus", registryStatus, getContext());
        if (userId == 3) {
            // The map is filled when it is created, so it carries the status as it is at this
            // call.
            HashMap<String, Object> params = new HashMap<String, Object>() {
                {
                    put("eventNumber", eventNumber);
                    put("registryStatus", registryStatus);
                }
            };

            functions.getHttpsCallable("saveRegistryStatus").call(params).continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> then(com.google.android.gms.tasks.Task<HttpsCallableResult> task) {
                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();

                    return result;
                }
            }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<HashMap<String, Object>> task) {
                    if (!task.isSuccessful()) {
                        Logger.debug(logTag, "!task: " + task.getException());
                        Exception e = task.getException();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            Object details = ffe.getDetails();

                            Logger.debug(logTag, "exc: " + details);
                        }
                    } else {
                        Logger.debug(logTag, "task: " + task.getResult());
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is assumed non-null here, since the fragment is attached before onCreate.
        profilePrefs = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = profilePrefs.getString("eventNumber", "");
        userId = profilePrefs.getInt("userId", 0);

        firestore = FirebaseFirestore.getInstance();
        functions = com.google.firebase.functions.FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Loads the saved registry values before any view uses them. showOnboarding and loadData
        // both compare registryStatus with no null check.
        registryStatus = helper.getProfileString("registryStatus", getContext());
        registryTag = helper.getProfileString("registryTag", getContext());

        // An empty or missing status becomes registryOff, which is an end state: onboarding stays
        // hidden and loadData skips the status and tag calls.
        if (registryStatus == null || registryStatus.length() == 0) {
            registryStatus = "registryOff";
        }
        // Used when no tag has been stored yet, until getRegistryTag returns one.
        if (registryTag == null || registryTag.length() == 0) registryTag = "AMAZON_ASSOCIATE_TAG";

        // Lowercased so that it matches the lowercase codes compared in the onboarding button
        // handler.
        country = getContext().getSharedPreferences("common", Context.MODE_PRIVATE).getString("country", "us").toLowerCase();
        currency = helper.getProfileString("currency", getContext());

        String language = helper.getLanguage2(getContext());
        Locale locale = new Locale(language);
        // The number format follows the app's two-letter language, with fraction digits fixed at
        // zero.
        numberFormat = NumberFormat.getNumberInstance(locale);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shopping layout without attaching it, as fragments require. onViewCreated
        // then binds its views.
        return inflater.inflate(R.layout.shopping, container, false);
    }

    @Override
    public void onDestroy() {
        // Detaches both live listeners so they stop sending events. Both are null if loadData
        // never ran, hence the checks.
        super.onDestroy();

        if (shoppingListener != null) {
            shoppingListener.remove();
        }

        if (registryListener != null) {
            registryListener.remove();
        }
    }
}
