/*
 * Shows one event list as a live, newest-first feed. onCreate reads the list kind from the intent
 * and loads the currency code, symbol, rates and number format from the stored profile. It then
 * subscribes to the event's Firestore subcollection of that name. Each snapshot replaces the
 * adapter's rows as a whole, so nothing is merged between updates. getPrice converts a stored
 * price with the profile's rates, so it relies on currencyCode and currencyRates being set in
 * onCreate first. The listener registered here is removed in onDestroy.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MyCollection.java - Every item of one of the event's lists ("shopping" or "registry", the "type"
 * extra), newest first, with prices in the event's currency and a share row at the end.
 */
public class MyCollection extends AppCompatActivity {
    CommonUtils utils = new CommonUtils();
    String type;
    String currencySymbol;
    String currencyCode;
    HashMap<String, Object> currencyRates;
    NumberFormat priceFormat;
    FirebaseAnalytics analytics;
    MyCollectionAdapter adapter;
    ListenerRegistration listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        type = getIntent().getStringExtra("type");
        // A missing "type" extra falls back to "shopping". Any other value gets the wishlist title
        // and is still used as the subcollection name in the query below.
        if (type == null) type = "shopping";
        BasicScreen.showNavigation(this, type.equals("shopping") ? R.string.My_shopping_list : R.string.My_wishlist);

        analytics = FirebaseAnalytics.getInstance(this);
        currencySymbol = utils.getProfileString("currencySymbol", this);
        currencyCode = utils.getProfileString("currencyCode", this);
        currencyRates = utils.getProfileMap("currenciesRates", this);
        // Prices are formatted with the grouping of the app language and no decimals. In English,
        // 1234.56 is shown as "1,235".
        priceFormat = NumberFormat.getNumberInstance(new Locale(utils.getLanguage2(this)));
        priceFormat.setMaximumFractionDigits(0);

        RecyclerView list = findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyCollectionAdapter(this, new ArrayList<>());
        list.setAdapter(adapter);
        String eventNumber = getSharedPreferences("profile", MODE_PRIVATE).getString("eventNumber", "");
        // Firestore's orderBy leaves out documents that have no addedDate field, so such items
        // never reach the list.
        listener = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection(type)
                .orderBy("addedDate", Query.Direction.DESCENDING).addSnapshotListener((result, e) -> {
                    List<Map<String, Object>> items = new ArrayList<>();
                    // A failed listen gives a null result, and the list then shows only the
                    // trailing empty row.
                    if (result != null) {
                        for (DocumentSnapshot document : result) {
                            Map<String, Object> item = document.getData();
                            item.put("id", document.getId());
                            // The timestamp has already served for ordering and is dropped from
                            // the row map. The document id is kept under "id", overwriting any
                            // field of that name.
                            item.remove("addedDate");
                            items.add(item);
                        }
                    }
                    // The empty map is appended after the items on every snapshot, even when there
                    // are none, so the list never has zero rows.
                    items.add(new HashMap<>());
                    adapter.setItems(items);
                });
        utils.hideSystemUi(getWindow());
        utils.logAnalyticsOpen(type + "MyCollection", analytics, this);
    }

    /** The stored price is in US dollars; it is converted with the stored rates when they hold the
     * event's currency. */
    public double getPrice(Map<String, Object> item) {
        // With no "price" field the result is 0. With a price but no rate for currencyCode, the
        // stored price is returned unconverted.
        double price = 0;
        if (item.get("price") != null) {
            price = Double.parseDouble(item.get("price").toString());
            if (currencyRates.containsKey(currencyCode)) {
                // Dividing by the USD rate makes the stored rates work from any base. With USD 1.0
                // and MXN 17.0, a price of 20 becomes 20 × 17 / 1 = 340.
                price = price * (Double.parseDouble(currencyRates.get(currencyCode).toString()) / Double.parseDouble(currencyRates.get("USD").toString()));
            }
        }
        return price;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the snapshot listener, so no more snapshots reach an adapter whose screen is gone.
        listener.remove();
    }
}
