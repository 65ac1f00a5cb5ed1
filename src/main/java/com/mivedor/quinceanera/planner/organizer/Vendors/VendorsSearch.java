/*
 * Browses the vendor catalogue for the current event. Two one-shot Firestore reads load the
 * category groups and all vendors, and a live listener tracks which catalogue vendors the event
 * has saved. Both reads end in refreshVendors, which filters the vendors by selectedCategoryId and
 * creates the vendor adapter on its first call. The saved-vendor lists change only in the
 * listener, and a change there just asks the vendor adapter to redraw. trackVendorAction sends a
 * vendor id and an action name to the "addVendorAction" callable function.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * VendorsSearch.java - The vendor catalogue: a strip of categories and the vendors of the selected
 * one, with a heart for each vendor saved to the event.
 */
public class VendorsSearch extends AppCompatActivity {
    String logTag = "VendorsSearch";
    CommonUtils utils = new CommonUtils();
    FirebaseFirestore db;
    FirebaseFunctions functions;
    FirebaseAnalytics analytics;
    SharedPreferences preferences;
    String eventId;
    /** The user's role: 3 owner, 2 assistant, 1 viewer. */
    int accessLevel;
    /**
     * Empty until the groups load. It then takes the first group's categoryId unless it was
     * already set.
     */
    String selectedCategoryId = "";
    final ArrayList<Target> imageTargets = new ArrayList<>();
    /** Parallel lists: the catalogue id of each saved vendor and the id of its event document. */
    List<String> favouriteVendorIds = new ArrayList<>();
    /**
     * Index i in this list and in favouriteVendorIds describes the same saved vendor. Both lists
     * are rebuilt together in the listener.
     */
    List<String> favouriteDocumentIds = new ArrayList<>();
    List<HashMap<String, Object>> groups = new ArrayList<>();
    List<HashMap<String, Object>> vendors = new ArrayList<>();
    RecyclerView groupsList;
    RecyclerView vendorsList;
    VendorsSearchGroupAdapter groupAdapter;
    VendorsSearchAdapter vendorAdapter;
    ListenerRegistration favouritesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        BasicScreen.showNavigation(this, R.string.Vendors);

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventId = preferences.getString("eventNumber", "");
        accessLevel = preferences.getInt("userId", 0);
        db = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        groupsList = findViewById(R.id.groupsListView);
        groupsList.setVisibility(View.VISIBLE);
        groupsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        groupAdapter = new VendorsSearchGroupAdapter(this, groups);
        groupsList.setAdapter(groupAdapter);
        vendorsList = findViewById(R.id.listView);
        vendorsList.setLayoutManager(new LinearLayoutManager(this));

        db.collection("vendors").document("groups").collection("list").get().addOnSuccessListener(result -> {
            groups = new ArrayList<>();
            for (DocumentSnapshot document : result) {
                HashMap<String, Object> group = (HashMap<String, Object>) document.getData();
                group.put("id", document.getId());
                groups.add(group);
            }
            if (selectedCategoryId.isEmpty() && groups.size() > 0) selectedCategoryId = String.valueOf(groups.get(0).get("categoryId"));
            groupAdapter.updateItems(groups);
            // Both reads call refreshVendors. Whichever finishes first may show the empty row
            // until the other arrives.
            refreshVendors();
        });
        db.collection("vendors").document("items").collection("list").get().addOnSuccessListener(result -> {
            vendors = new ArrayList<>();
            for (DocumentSnapshot document : result) {
                HashMap<String, Object> vendor = (HashMap<String, Object>) document.getData();
                vendor.put("id", document.getId());
                vendors.add(vendor);
            }
            refreshVendors();
        });
        // The hearts follow the event's saved vendors as they are added and deleted.
        favouritesListener = db.collection("events").document("event" + eventId).collection("vendors").addSnapshotListener((result, e) -> {
            // The lists are cleared before the error check. On a failed listen they stay empty,
            // the stored count is not updated and the adapter is not notified.
            favouriteVendorIds = new ArrayList<>();
            favouriteDocumentIds = new ArrayList<>();
            if (e != null || result == null) {
                Logger.warn(logTag, "Listen failed.", e);
                return;
            }
            for (DocumentSnapshot document : result) {
                // Documents without initialId are skipped and are not counted in vendorsCount.
                if (document.get("initialId") == null) continue;
                favouriteVendorIds.add(document.get("initialId").toString());
                favouriteDocumentIds.add(document.getId());
            }
            utils.putProfileInt("vendorsCount", favouriteDocumentIds.size(), this);
            // The vendor adapter does not exist until refreshVendors first runs, so an early
            // snapshot only stores the lists.
            if (vendorAdapter != null) vendorAdapter.notifyDataSetChanged();
        });
        utils.hideSystemUi(getWindow());
        utils.logAnalyticsOpen("VendorsSearch", analytics, this);
    }

    /** Shows the vendors of the selected category, or the empty row when it has none. */
    public void refreshVendors() {
        List<HashMap<String, Object>> shown = new ArrayList<>();
        for (HashMap<String, Object> vendor : vendors) {
            // Both sides go through String.valueOf, so a numeric categoryId 3 matches the string
            // "3".
            if (selectedCategoryId.equals(String.valueOf(vendor.get("categoryId")))) shown.add(vendor);
        }
        // The empty map stands for "no vendors". It is also shown before the vendors have loaded.
        if (shown.isEmpty()) shown.add(new HashMap<>());
        // The adapter is created once; later calls only swap its items.
        if (vendorAdapter == null) {
            vendorAdapter = new VendorsSearchAdapter(this, shown);
            vendorsList.setAdapter(vendorAdapter);
        } else {
            vendorAdapter.updateItems(shown);
        }
    }

    public void selectGroup(int position) {
        // Only scrolls the strip to bring the group into view. It does not change
        // selectedCategoryId or the vendor list.
        groupsList.smoothScrollToPosition(position);
    }

    /** Records a view or a favourite change of a vendor on the server. */
    public void trackVendorAction(String vendorId, String action) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("vendorId", vendorId);
        data.put("action", action);
        // A failure is only logged, and the result of a successful call is not used.
        functions.getHttpsCallable("addVendorAction").call(data).addOnFailureListener(e -> Logger.debug(logTag, "!task: " + e));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the saved-vendor listener.
        if (favouritesListener != null) favouritesListener.remove();
    }
}
