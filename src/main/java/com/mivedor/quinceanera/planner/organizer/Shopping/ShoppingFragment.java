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
import androidx.recyclerview.widget.o;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.a0;
import com.google.firebase.firestore.b0;
import com.google.firebase.firestore.m;
import com.google.firebase.firestore.n;
import com.google.firebase.firestore.w;
import com.google.firebase.firestore.z;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.t;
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
    String logTag = "Shopping";

    CommonUtils prefs = new CommonUtils();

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

    String currency = "";
    NumberFormat numberFormat;
    TextView navigationTitle;

    FirebaseFirestore firestore;
    private com.google.firebase.functions.o functions;
    private FirebaseAnalytics analytics;

    List<Map<String, Object>> shoppingItems = new ArrayList<>();
    List<Map<String, Object>> shoppingGroups = new ArrayList<>();
    List<Map<String, Object>> registryItems = new ArrayList<>();
    List<Map<String, Object>> registryGroups = new ArrayList<>();

    com.google.firebase.firestore.w shoppingListener;
    com.google.firebase.firestore.w registryListener;
    Button shareButton;

    String country = "us";
    String eventNumber;

    SharedPreferences profilePrefs;

    Handler handler = new Handler();
    Handler scrollHandler;
    String registryStatus;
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

    o snapHelper;
    LinearLayoutManager shoppingLayoutManager = new LinearLayoutManager(t(), LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager ideasLayoutManager = new LinearLayoutManager(t(), LinearLayoutManager.HORIZONTAL, false);
    Boolean initialized = false;

    public ShoppingFragment() {
        List<Map<String, Object>> shoppingItems = new ArrayList<>();
    }

    @Override
    public void H0() {
        super.H0();
    }

    /**
     * loadData runs at most once per instance, and only after the profile "init" flag is 1.
     */
    @Override
    public void M0() {
        super.M0();

        if (!initialized && prefs.getProfileInt("init", m()) == 1) {
            initialized = true;

            loadData();
        }

        prefs.styleBottomNavigation(((Tabs) m()).bottomNavigation, t());
        // This drops a pending delayed redraw of the onboarding panel and clears the button's
        // loading state left from leaving the screen.
        handler.removeCallbacksAndMessages(null);
        prefs.resetLoadingButton(onboardingButton, onboardingProgress, 255, 255, 255);

        if (tabs.getSelectedTabPosition() == 1) showOnboarding();

        firestore.c().d(new com.google.android.gms.tasks.e_2<Void>() {
            @Override
            public void a(com.google.android.gms.tasks.j<Void> task) {

            }
        });

        // The check comes before shoppingShown is written. On the first visit nothing switches; on
        // the next visit the wishlist tab is selected once, and registryShown stops it from
        // happening again.
        if (prefs.getProfileInt("registryShown", m()) == 0 && prefs.getProfileInt("shoppingShown", m()) == 1) {
            tabs.x(1).l();
            prefs.putProfileInt("registryShown", 1, m());
        }

        prefs.putProfileInt("shoppingShown", 1, m());
    }

    /**
     * Server calls for registry status and tag run only for userId 3, and only while the status is
     * not final. "registryDeclined", "itemAdded" and "registryOff" are final, so they are never
     * queried again. The registry URL and all Firestore loads run for every user.
     */
    public void loadData() {
        /* Load registry status */
        if (!registryStatus.equals("registryDeclined") && !registryStatus.equals("itemAdded") && !registryStatus.equals("registryOff") && userId == 3) {
            functions.f("getRegistryStatus").a(eventNumber).j(new com.google.android.gms.tasks.c_2<t, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> a(com.google.android.gms.tasks.j<t> task) {
                    HashMap<String, Object> result = (HashMap<String, Object>) task.o().a();

                    return result;
                }
            }).d(new com.google.android.gms.tasks.e_2<HashMap<String, Object>>() {
                @Override
                public void a(com.google.android.gms.tasks.j<HashMap<String, Object>> task) {
                    if (!task.s()) {
                        Logger.debug(logTag, "!task: " + task.n());
                        Exception e = task.n();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            ffe.b();
                            Object details = ffe.c();

                            Logger.debug(logTag, "login exc: " + details);
                        }
                    } else {
                        if (task.o().get("errorCode") != null) {
                            Logger.debug(logTag, "error: " + task.o());
                        } else {
                            Logger.debug(logTag, "result: " + task.o());
                            // A non-empty server status overrides the local one. registryCode,
                            // registryUrl and invitationUrl are then expected in the same result,
                            // since toString is called on each without a null check.
                            if (task.o().get("registryStatus") != null && task.o().get("registryStatus").toString().length() > 0) {
                                registryStatus = task.o().get("registryStatus").toString();
                                prefs.putProfileString("registryStatus", registryStatus, m());
                                prefs.putProfileString("registryCode", task.o().get("registryCode").toString(), m());
                                prefs.putProfileString("registryUrl", task.o().get("registryUrl").toString(), m());
                                prefs.putProfileString("invitationUrl", task.o().get("invitationUrl").toString(), m());

                                // The onboarding panel is redrawn only if the wishlist tab is
                                // showing, so the new status becomes visible at once.
                                if (tabs.getSelectedTabPosition() == 1) showOnboarding();
                            }
                        }
                    }
                }
            });

            functions.f("getRegistryTag").a(country).j(new com.google.android.gms.tasks.c_2<t, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> a(com.google.android.gms.tasks.j<t> task) {
                    HashMap<String, Object> result = (HashMap<String, Object>) task.o().a();

                    return result;
                }
            }).d(new com.google.android.gms.tasks.e_2<HashMap<String, Object>>() {
                @Override
                public void a(com.google.android.gms.tasks.j<HashMap<String, Object>> task) {
                    if (!task.s()) {
                        Logger.debug(logTag, "!task: " + task.n());
                        Exception e = task.n();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            ffe.b();
                            Object details = ffe.c();

                            Logger.debug(logTag, "login exc: " + details);
                        }
                    } else {
                        if (task.o().get("errorCode") != null) {
                            Logger.debug(logTag, "error: " + task.o());
                        } else {
                            Logger.debug(logTag, "result: " + task.o());
                            if (task.o().get("registryTag") != null && task.o().get("registryTag").toString().length() > 0) {
                                registryTag = task.o().get("registryTag").toString();
                                prefs.putProfileString("registryTag", registryTag, t());
                            }
                        }
                    }
                }
            });
        }

        /* Load registry URL */
        functions.f("getRegistryUrl").a(eventNumber).j(new com.google.android.gms.tasks.c_2<t, HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> a(com.google.android.gms.tasks.j<t> task) {
                HashMap<String, Object> result = (HashMap<String, Object>) task.o().a();

                return result;
            }
        }).d(new com.google.android.gms.tasks.e_2<HashMap<String, Object>>() {
            @Override
            public void a(com.google.android.gms.tasks.j<HashMap<String, Object>> task) {
                if (!task.s()) {
                    Logger.debug(logTag, "!task: " + task.n());
                    Exception e = task.n();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        ffe.b();
                        Object details = ffe.c();

                        Logger.debug(logTag, "login exc: " + details);
                    }
                } else {
                    if (task.o().get("errorCode") != null) {
                        Logger.debug(logTag, "error: " + task.o());
                    } else {
                        Logger.debug(logTag, "result: " + task.o());
                        // registryUrl is expected whenever registryCode is non-empty.
                        if (task.o().get("registryCode") != null && task.o().get("registryCode").toString().length() > 0) {
                            prefs.putProfileString("registryCode", task.o().get("registryCode").toString(), m());
                            prefs.putProfileString("registryUrl", task.o().get("registryUrl").toString(), m());
                        }
                    }
                }
            }
        });

        /* Load shopping items */
        shoppingListener = firestore.a("events").K("event" + eventNumber).f("shopping").s("addedDate", z.b_2.DESCENDING).o(3L).a(new n<b0>() {
            @Override
            public void a(b0 snapshot, FirebaseFirestoreException e) {
                // The list is rebuilt from scratch on every snapshot, and the field gets a new
                // reference. Adapters only see the change through refreshLists. The query returns
                // at most the 3 newest items by addedDate.
                shoppingItems = new ArrayList<>();

                if (e != null || snapshot == null) {
                    Logger.warn(logTag, "Listen failed.", e);
                } else {
                    for (a0 doc : snapshot) {
                        Map<String, Object> item = doc.h();
                        item.put("id", doc.m());
                        if (doc.f("addedDate") != null) {
                            item.put("addedDate", doc.p("addedDate").i());
                        }

                        shoppingItems.add(item);
                    }
                }

                // The count is taken before any placeholder is added, so it is the real item
                // count, 0 to 3.
                analytics.b("shopping", String.valueOf(shoppingItems.size()));

                // Placeholder rows carry only "type" and no "id". An error or empty result shows
                // "empty". Hitting the 3-item limit adds "more", because further items may exist.
                if (shoppingItems.size() == 0) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "empty");
                    shoppingItems.add(item);
                } else if (shoppingItems.size() == 3) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "more");
                    shoppingItems.add(item);
                }

                scheduleNotifications();
                refreshLists();
            }
        });

        // This is a one-time read, not a listener, ordered by popularity with the highest first.
        // On failure the list stays empty but the lists are still refreshed.
        firestore.a("shopping").K("groups").f("list").s("popularity", z.b_2.DESCENDING).g().d(new com.google.android.gms.tasks.e_2<b0>() {
            @Override
            public void a(com.google.android.gms.tasks.j<b0> task) {
                shoppingGroups = new ArrayList<>();

                if (!task.s()) {
                    Logger.warn(logTag, "Listen failed.", task.n());
                } else {
                    for (a0 document : task.o()) {
                        Map<String, Object> map = document.h();
                        map.put("id", document.m());
                        shoppingGroups.add(map);
                    }
                }

                refreshLists();
            }
        });

        /* Load registry items */
        registryListener = firestore.a("events").K("event" + eventNumber).f("registry").s("addedDate", z.b_2.DESCENDING).o(3L).a(new n<b0>() {
            @Override
            public void a(b0 snapshot, FirebaseFirestoreException e) {
                // Same rules as the shopping listener: newest 3 by addedDate, rebuilt on each
                // snapshot, with an "empty" or "more" placeholder added afterwards.
                registryItems = new ArrayList<>();

                if (e != null || snapshot == null) {
                    Logger.warn(logTag, "Listen failed.", e);
                } else {
                    for (a0 doc : snapshot) {
                        Map<String, Object> item = doc.h();
                        item.put("id", doc.m());
                        if (doc.f("addedDate") != null) {
                            item.put("addedDate", doc.p("addedDate").i());
                        }

                        registryItems.add(item);
                    }
                }

                analytics.b("registry", String.valueOf(registryItems.size()));

                if (registryItems.size() == 0) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "empty");
                    registryItems.add(item);
                } else if (registryItems.size() == 3) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("type", "more");
                    registryItems.add(item);
                }

                scheduleNotifications();
                refreshLists();
            }
        });

        firestore.a("registry").K("groups").f("list").s("popularity", z.b_2.DESCENDING).g().d(new com.google.android.gms.tasks.e_2<b0>() {
            @Override
            public void a(com.google.android.gms.tasks.j<b0> task) {
                registryGroups = new ArrayList<>();

                if (!task.s()) {
                    Logger.warn(logTag, "Listen failed.", task.n());
                } else {
                    for (a0 document : task.o()) {
                        Map<String, Object> map = document.h();
                        map.put("id", document.m());
                        registryGroups.add(map);
                    }
                }

                refreshLists();
            }
        });

        /* Load params */
        firestore.a("shopping").K("parameters").i().d(new com.google.android.gms.tasks.e_2<m>() {
            @Override
            public void a(com.google.android.gms.tasks.j<m> task) {
                if (task.s()) {
                    m document = task.o();
                    // Nothing is stored when the document is missing or m() is null.
                    // "popularChoice" must be present and parse as an int, or this throws.
                    if (document.b() && m() != null) {
                        prefs.putProfileMap("colorsParameters", document.h().get("colors"), m());
                        prefs.putProfileMap("currenciesRates", document.h().get("rates"), m());

                        Map<String, Object> groupUpdatesData = (Map<String, Object>) document.h().get("updates");
                        if (groupUpdatesData != null) {
                            Map<String, Object> groupUpdates = new HashMap<>();
                            Set<String> keys = groupUpdatesData.keySet();

                            for (String key : keys) {
                                com.google.firebase.k updateDate = (com.google.firebase.k) groupUpdatesData.get(key);
                                Logger.debug(logTag, "date" + updateDate.i());

                                // Each value is scaled by 1000 and stored as plain digits. For
                                // example, 1500 becomes "1500000"; BigDecimal avoids exponent
                                // notation.
                                groupUpdates.put(key, BigDecimal.valueOf(updateDate.e() * 1000L).toString());
                            }

                            prefs.putProfileMap("groupUpdates", groupUpdates, m());
                        }

                        prefs.putProfileInt("popularChoice", Integer.parseInt(document.h().get("popularChoice").toString()), m());
                    } else {
                        Logger.info(logTag, "No such document");
                    }
                } else {
                    Logger.info(logTag, "get failed with " + task.n());
                }
            }
        });

        /* Save currency code */
        if (prefs.getProfileString("currencySymbol", m()).length() == 0) {
            // Fetched only while no currency symbol is stored. The "currency" field must look like
            // "code;name:symbol", e.g. "USD;Dollar:$" gives "USD", "Dollar" and "$". Missing
            // separators throw ArrayIndexOutOfBoundsException.
            firestore.a("events").K("event" + eventNumber).f("details").K("profile").i().d(new com.google.android.gms.tasks.e_2<m>() {
                @Override
                public void a(com.google.android.gms.tasks.j<m> task) {
                    if (task.s()) {
                        m document = task.o();
                        if (document.b()) {
                            String currencyCode = document.h().get("currency").toString().split("\\;")[0];
                            prefs.putProfileString("currencyCode", currencyCode, t());

                            currency = document.h().get("currency").toString().split("\\;")[1].split("\\:")[0];
                            prefs.putProfileString("currency", currency, t());

                            String currencySymbol = document.h().get("currency").toString().split("\\;")[1].split("\\:")[1];
                            prefs.putProfileString("currencySymbol", currencySymbol, t());
                        }
                    }
                }
            });
        }

        shareButton.setVisibility(View.GONE);
        onboardingLayout.setVisibility(View.GONE);

        prefs.setImageButtonVisibilityByUser(addButton, t());

        prefs.logAnalyticsOpen("Shopping", analytics, m());
    }

    /**
     * The adapter is built once, with the list of whichever tab is selected at that moment. Later
     * calls only swap in the list for the current tab. The auto-scroll is scheduled only on that
     * first build.
     */
    public void updateIdeasList() {
        if (groupAdapter == null) {
            try {
                if (tabs.getSelectedTabPosition() == 0) {
                    groupAdapter = new GroupAdapter(this, m(), shoppingGroups);
                } else if (tabs.getSelectedTabPosition() == 1) {
                    groupAdapter = new GroupAdapter(this, m(), registryGroups);
                }

                ideasList.setAdapter(groupAdapter);

                scrollHandler = new Handler();
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        androidx.recyclerview.widget.g_2 scroller = new androidx.recyclerview.widget.g_2(ideasList.getContext()) {
                            private static final float SPEED = 15000f;

                            @Override
                            protected float v(DisplayMetrics displayMetrics) {
                                // The value scales inversely with screen density; e.g. at 480 dpi
                                // it is 15000 / 480 = 31.25.
                                return SPEED / displayMetrics.densityDpi;
                            }
                        };

                        // After 3 seconds the ideas list scrolls to position 10.
                        scroller.p(10);
                        ideasLayoutManager.J1(scroller);
                    }
                }, 3000);
            } catch (Exception e) {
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

    public void refreshLists() {
        updateItemAdapter();
        updateIdeasList();

        // Same share rule as in showOnboarding: wishlist tab, a real first item, and userId 2 or
        // 3.
        if (tabs.getSelectedTabPosition() == 1 && registryItems != null && registryItems.size() > 0 && registryItems.get(0).get("type") == null && (userId == 2 || userId == 3)) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        if (tabs.getSelectedTabPosition() == 1) {
            myTitle.setText(R.string.My_wishlist);

            showOnboarding();
        } else {
            myTitle.setText(R.string.My_shopping_list);

            onboardingLayout.setVisibility(View.GONE);
            myTitle.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            ideasTitle.setVisibility(View.VISIBLE);
            ideasList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void Q0(View view, Bundle savedInstanceState) {
        super.Q0(view, savedInstanceState);

        navigationBar = view.findViewById(R.id.navigation);
        navigationTitle = view.findViewById(R.id.navigationTitle);

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "type" extra tells ItemAdd which list the new item belongs to, based on the
                // selected tab.
                Intent intent = new Intent(t(), ItemAdd.class);
                Map<String, Object> itemMap = new HashMap<>();

                if (tabs.getSelectedTabPosition() == 0) {
                    itemMap.put("type", "shopping");
                } else if (tabs.getSelectedTabPosition() == 1) {
                    itemMap.put("type", "registry");
                }

                intent.putExtra("itemMap", (HashMap<String, Object>) itemMap);
                t().startActivity(intent);
            }
        });

        tabs = view.findViewById(R.id.tabs);
        myTitle = view.findViewById(R.id.myTitle);

        shareButton = view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(t(), Share.class);
                t().startActivity(intent);
            }
        });
        prefs.styleRoundedButton(shareButton, 10);

        listView = view.findViewById(R.id.myListView);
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

        onboardingLayout = view.findViewById(R.id.onboardingLayout);
        onboardingHeaderTitle = view.findViewById(R.id.onboardingHeaderTitle);
        onboardingImage = view.findViewById(R.id.onboardingImageView);
        onboardingStepLabel = view.findViewById(R.id.onboardingStepLabel);
        onboardingTitle = view.findViewById(R.id.onboardingTitle);
        onboardingLabel = view.findViewById(R.id.onboardingLabel);

        onboardingButton = view.findViewById(R.id.onboardingButton);
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setLoading(onboardingButton, onboardingProgress, 255, 255, 255);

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

                // Countries without their own store domain fall back to "de" with a language
                // parameter. Countries not listed here use "com". registryTag is never null here
                // because it gets a default when first read.
                Intent registryIntent = new Intent(Intent.ACTION_VIEW);
                registryIntent.setData(Uri.parse("https://www.amazon." + domainAmazon + "/wedding?tag=" + registryTag + languageAmazon));
                I1(registryIntent);

                // Status steps: "" or null goes to "registryMightBeCreated", and "registryCreated"
                // goes to "itemMightBeAdded". Pressing again while a "might be" status is set
                // leaves it unchanged.
                if (registryStatus == null || registryStatus.length() == 0) {
                    registryStatus = "registryMightBeCreated";
                }

                if (registryStatus.equals("registryCreated")) {
                    registryStatus = "itemMightBeAdded";
                }

                // After 10 seconds the panel is redrawn, so the confirm button for the new status
                // appears once the user is likely back.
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
                prefs.resetLoadingButton(onboardingButton, onboardingProgress, 255, 255, 255);

                // Confirming finishes the current step: "registryMightBeCreated" becomes
                // "registryCreated", and "itemMightBeAdded" becomes "itemAdded". Other statuses
                // stay unchanged.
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
                // Declining is final. loadData no longer asks the server for status, and
                // showOnboarding shows the plain wishlist.
                registryStatus = "registryDeclined";
                showOnboarding();
                saveRegistryStatus();
            }
        });

        prefs.setFont(myTitle, "recoleta-m", t());
        prefs.setFont(shareButton, "demi", t());
        prefs.setFont(ideasTitle, "recoleta-m", t());
        prefs.setFont(onboardingHeaderTitle, "demi", t());
        prefs.setFont(onboardingStepLabel, "demi", t());
        prefs.setFont(onboardingTitle, "demi", t());
        prefs.setFont(onboardingLabel, "regular", t());
        prefs.setFont(onboardingButton, "demi", t());
        prefs.setFont(confirmButton, "demi", t());
        prefs.setFont(footerLabel, "regular", t());

        prefs.styleRoundedButton(onboardingButton, 20);
        prefs.setTabFonts(tabs, t());
        prefs.styleTabLayout(tabs, t());
        prefs.styleNavbar(navigationBar, navigationTitle, null, addButton, null, "edit", t());

        navigationTitle.setText(R.string.Purchases);

        /* Tabs */
        tabs.C();

        // Tab positions matter elsewhere: 0 is the shopping list and 1 is the wishlist, and every
        // tab check in this class relies on that order.
        TabLayout.g_2 tab = tabs.z();
        tab.r(R.string.Shopping_list);
        tabs.e(tab);

        tab = tabs.z();
        tab.r(R.string.Wishlist);
        tabs.e(tab);

        // Tab 0 is selected before the custom views are inflated, so its view gets the selected
        // layout and the "demi" font.
        tabs.x(0).l();

        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView tabTextView = null;

            if (tabs.getSelectedTabPosition() == i) {
                tabTextView = (TextView) LayoutInflater.from(m()).inflate(R.layout.tab_textview_selected, null);
                prefs.setFont(tabTextView, "demi", m());
            } else {
                tabTextView = (TextView) LayoutInflater.from(m()).inflate(R.layout.tab_textview_notselected, null);
                prefs.setFont(tabTextView, "regular", m());
            }

            tabs.x(i).o(tabTextView);
        }

        tabs.d(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.g_2 tab) {

            }

            @Override
            public void b(TabLayout.g_2 tab) {
                // Tabs without a custom view are skipped. The selected tab gets dark text and
                // "demi"; the others get light gray and "regular". The lists for the new tab are
                // then reloaded.
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    if (tabs.x(i).e() == null) {
                        continue;
                    }

                    TextView tabTextView = (TextView) tabs.x(i).e();
                    if (tabTextView != null) {
                        if (tabs.getSelectedTabPosition() == i) {
                            tabTextView.setTextColor(m().getResources().getColor(R.color.darkText));
                            prefs.setFont(tabTextView, "demi", m());
                        } else {
                            tabTextView.setTextColor(m().getResources().getColor(R.color.lightGray));
                            prefs.setFont(tabTextView, "regular", m());
                        }
                    }
                }

                refreshLists();
            }

            @Override
            public void c(TabLayout.g_2 tab) {

            }
        });
    }

    /**
     * No adapter is built while m() is null; a later refresh retries. Once built, only its data is
     * replaced per tab.
     */
    public void updateItemAdapter() {
        if (itemAdapter == null) {
            if (m() != null) {
                if (tabs.getSelectedTabPosition() == 0) {
                    itemAdapter = new ItemAdapter(this, m(), shoppingItems);
                } else if (tabs.getSelectedTabPosition() == 1) {
                    itemAdapter = new ItemAdapter(this, m(), registryItems);
                }

                try {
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
     * This runs from both snapshot listeners, so it may see only one list loaded so far. A stored
     * wedding date must parse as epoch milliseconds, or Long.parseLong throws.
     */
    public void scheduleNotifications() {
        if (prefs.getProfileString("weddingDate", t()) != null && prefs.getProfileString("weddingDate", t()).length() > 0) {
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(prefs.getProfileString("weddingDate", t())));
            Date weddingDate = cal.getTime();

            /* Shopping Notifications */
            for (int i = 0; i < shoppingItems.size() && i != 3; i++) {
                // A purchased item has its pending reminder cancelled under the same "shopping" +
                // id key that scheduling uses.
                if (shoppingItems.get(i).get("purchased") != null && shoppingItems.get(i).get("purchased").toString().equals("purchased")) {
                    prefs.cancelNotification("shopping" + shoppingItems.get(i).get("id"), m());
                    continue;
                }

                if (prefs.getProfileInt("shoppingNotification" + shoppingItems.get(i).get("id"), m()) != 1 && shoppingItems.get(i).get("id") != null) {
                    Calendar calForEvent = Calendar.getInstance();

                    calForEvent.add(Calendar.WEEK_OF_YEAR, (i + 1) * 2);
                    Date date = calForEvent.getTime();

                    // A negative difference means the reminder date is still before the wedding.
                    // Example: 2 weeks out is 1,209,600 seconds, which fits the int cast.
                    long difference = date.getTime() - weddingDate.getTime();
                    if (difference < 0) {
                        int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                        prefs.scheduleNotification(t().getString(R.string.Shopping_list), "🛍 " + t().getString(R.string.You_still_have_some_unpurchased_items_in_your_shopping_list) + ": " + prefs.getLocalizedText(shoppingItems.get(i).get("title"), t()), diffInSec, null, "shoppingItemNotPurchased", t());
                    }

                    // The per-id flag is set even when the reminder fell after the wedding and was
                    // not scheduled, so each item is considered only once.
                    prefs.putProfileInt("shoppingNotification" + shoppingItems.get(i).get("id"), 1, t());
                }
            }

            /* Registry Notifications */
            if (!prefs.getProfileString("registryNotificationDate", t()).equals(prefs.getProfileString("weddingDate", t())) && !prefs.getProfileString("registryListShared", t()).equals("shared") && registryItems != null && registryItems.size() > 1) {
                // cal still holds the wedding date, so the three steps give 8, 4 and 2 weeks
                // before it (-8, then +4, then +2). Dates already in the past are skipped.
                cal.add(Calendar.WEEK_OF_YEAR, -8);
                Date date = cal.getTime();

                long difference = date.getTime() - now.getTime();
                if (difference > 0) {
                    int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                    prefs.scheduleNotification(t().getString(R.string.Wishlist), "🎁 " + t().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_), diffInSec, null, "registryListNotShared1", t());
                }

                cal.add(Calendar.WEEK_OF_YEAR, 4);
                date = cal.getTime();

                difference = date.getTime() - now.getTime();
                if (difference > 0) {
                    int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                    prefs.scheduleNotification(t().getString(R.string.Wishlist), "🎁 " + t().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_), diffInSec, null, "registryListNotShared", t());
                }

                cal.add(Calendar.WEEK_OF_YEAR, 2);
                date = cal.getTime();

                difference = date.getTime() - now.getTime();
                if (difference > 0) {
                    int diffInSec = (int) Math.round((date.getTime() - now.getTime()) / 1000.0);
                    prefs.scheduleNotification(t().getString(R.string.Wishlist), "🎁 " + t().getString(R.string.You_haven_t_shared_your_wishlist_yet__Do_it_now_), diffInSec, null, "registryListNotShared", t());
                }

                // Storing the wedding date itself makes this block run once per wedding date, and
                // run again if that date changes.
                prefs.putProfileString("registryNotificationDate", prefs.getProfileString("weddingDate", t()), t());
            }
        }
    }

    /**
     * Nothing happens if the item at that position is not laid out, or if it is already snapped
     * (zero distance).
     */
    public void snapToPosition(int position) {
        View view = ideasList.getLayoutManager().C(position);
        if (view == null) {
            return;
        }

        int[] snapDistance = snapHelper.c(ideasList.getLayoutManager(), view);

        if (snapDistance != null && snapDistance.length == 2 && (snapDistance[0] != 0 || snapDistance[1] != 0)) {
            ideasList.m1(snapDistance[0], snapDistance[1]);
        }
    }

    /**
     * This takes over the wishlist tab with the onboarding panel. Only the final statuses
     * "itemAdded", "registryDeclined" and "registryOff" restore the lists. Any status matching no
     * branch leaves the panel visible with the lists hidden.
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
            onboardingStepLabel.setText(t().getString(R.string.step_1) + "1" + t().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Create_an_online_wishlist);
            onboardingLabel.setText(R.string.Create_an_online_wishlist_with_the_largest_selection__discounts_up_to_20___simple_returns_and_exchanges_);
            onboardingButton.setText(R.string.Create_your_registry);
            confirmButton.setVisibility(View.GONE);
        } else if (registryStatus.equals("registryMightBeCreated")) {
            onboardingImage.setImageResource(R.drawable.amazonregistrystep1);
            onboardingStepLabel.setText(t().getString(R.string.step_1) + "1" + t().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Create_an_online_wishlist);
            onboardingLabel.setText(R.string.Create_an_online_wishlist_with_the_largest_selection__discounts_up_to_20___simple_returns_and_exchanges_);
            onboardingButton.setText(R.string.Create_your_registry);

            confirmButton.setText(R.string.I_have_created_a_wishlist_now);
            confirmButton.setVisibility(View.VISIBLE);
        } else if (registryStatus.equals("registryCreated")) {
            onboardingImage.setImageResource(R.drawable.amazonregistrystep2);
            onboardingStepLabel.setText(t().getString(R.string.step_1) + "2" + t().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Add_the_first_gift);
            onboardingLabel.setText(t().getString(R.string.Add_your_first_gift_to_the_created_wishlist_) + "\n" + t().getString(R.string.You_can_add_any_gift__Then_you_can_delete_it_at_any_time_));
            onboardingButton.setText(R.string.Add_to_the_wishlist);
            onboardingButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
            onboardingButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setVisibility(View.GONE);
            prefs.styleRoundedButton(onboardingButton, 20);
        } else if (registryStatus.equals("itemMightBeAdded")) {
            onboardingImage.setImageResource(R.drawable.amazonregistrystep2);
            onboardingStepLabel.setText(t().getString(R.string.step_1) + "2" + t().getString(R.string.step_2));
            onboardingTitle.setText(R.string.Add_the_first_gift);
            onboardingLabel.setText(t().getString(R.string.Add_your_first_gift_to_the_created_wishlist_) + "\n" + t().getString(R.string.You_can_add_any_gift__Then_you_can_delete_it_at_any_time_));
            onboardingButton.setText(R.string.Add_to_the_wishlist);
            onboardingButton.setBackgroundColor(Color.argb(255, 255, 255, 255));
            onboardingButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setText(R.string.I_have_added_the_gift_to_the_wishlist);
            confirmButton.setTextColor(Color.argb(255, 242, 99, 63));
            confirmButton.setVisibility(View.VISIBLE);
            prefs.styleRoundedButton(onboardingButton, 20);
        } else if (registryStatus.equals("itemAdded") || registryStatus.equals("registryDeclined") || registryStatus.equals("registryOff")) {
            onboardingLayout.setVisibility(View.GONE);
            myTitle.setText(R.string.My_wishlist);
            myTitle.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            ideasTitle.setVisibility(View.VISIBLE);
            ideasList.setVisibility(View.VISIBLE);

            shareButton.setVisibility(View.GONE);
            // The share button requires a real first item (placeholders have "type") and userId 2
            // or 3.
            if (registryItems != null && registryItems.size() > 0 && registryItems.get(0).get("type") == null && (userId == 2 || userId == 3)) {
                shareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The status is always saved locally. It is sent to the server only for userId 3, and a server
     * failure is just logged.
     */
    public void saveRegistryStatus() {
        prefs.putProfileString("registryStatus", registryStatus, t());
        if (userId == 3) {
            HashMap<String, Object> params = new HashMap<String, Object>() {
                {
                    put("eventNumber", eventNumber);
                    put("registryStatus", registryStatus);
                }
            };

            functions.f("saveRegistryStatus").a(params).j(new com.google.android.gms.tasks.c_2<t, HashMap<String, Object>>() {
                @Override
                public HashMap<String, Object> a(com.google.android.gms.tasks.j<t> task) {
                    HashMap<String, Object> result = (HashMap<String, Object>) task.o().a();

                    return result;
                }
            }).d(new com.google.android.gms.tasks.e_2<HashMap<String, Object>>() {
                @Override
                public void a(com.google.android.gms.tasks.j<HashMap<String, Object>> task) {
                    if (!task.s()) {
                        Logger.debug(logTag, "!task: " + task.n());
                        Exception e = task.n();
                        if (e instanceof FirebaseFunctionsException) {
                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                            ffe.b();
                            Object details = ffe.c();

                            Logger.debug(logTag, "exc: " + details);
                        }
                    } else {
                        Logger.debug(logTag, "task: " + task.o());
                    }
                }
            });
        }
    }

    /**
     * eventNumber defaults to "" and userId to 0 when the profile has no values.
     */
    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);

        profilePrefs = m().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = profilePrefs.getString("eventNumber", "");
        userId = profilePrefs.getInt("userId", 0);

        firestore = FirebaseFirestore.g();
        functions = com.google.firebase.functions.o.g();
        analytics = FirebaseAnalytics.getInstance(m());

        String amazonCountry = prefs.getProfileString("amazonCountry", t());
        String marketCountry = prefs.getProfileString("marketCountry", t());

        registryStatus = prefs.getProfileString("registryStatus", t());
        registryTag = prefs.getProfileString("registryTag", t());

        // With nothing stored, the status becomes "registryOff". loadData treats that as final, so
        // no server status is requested.
        if (registryStatus == null || registryStatus.length() == 0) {
            registryStatus = "";
            registryStatus = "registryOff";
        }
        if (registryTag == null || registryTag.length() == 0) registryTag = "AMAZON_ASSOCIATE_TAG";

        // The country code is lowercased so it matches the domain checks in the onboarding button
        // handler.
        country = t().getSharedPreferences("common", Context.MODE_PRIVATE).getString("country", "us").toLowerCase();
        currency = prefs.getProfileString("currency", t());

        Calendar cal = Calendar.getInstance();
        String language = prefs.getLanguage2(t());
        Locale locale = new Locale(language);
        numberFormat = NumberFormat.getNumberInstance(locale);
        // Numbers are formatted with no decimals; e.g. 1234.56 becomes "1,235" for an English
        // locale.
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        snapHelper = new androidx.recyclerview.widget.h();
        snapHelper.b(ideasList);
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shopping, container, false);
    }

    /**
     * This removes both snapshot listeners registered in loadData. Both stay null if loadData
     * never ran.
     */
    @Override
    public void w0() {
        super.w0();

        if (shoppingListener != null) {
            shoppingListener.remove();
        }

        if (registryListener != null) {
            registryListener.remove();
        }
    }
}
