/*
 * Lists the event's registry items live. onCreate subscribes to the event's "registry"
 * subcollection, and every snapshot rebuilds the adapter's whole list from each document's fields
 * plus its id. Unlike MyCollection, there is no ordering, no field is removed and no trailing row
 * is added. The listener is removed in onDestroy.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Share.java - The event's wishlist, where each gift's reservation is switched on or off before the
 * list is shared.
 */
public class Share extends AppCompatActivity {
    CommonUtils utils = new CommonUtils();
    FirebaseFirestore firestore;
    String eventNumber;
    IdeasAdapter adapter;
    ListenerRegistration listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        BasicScreen.showNavigation(this, R.string.Share);

        eventNumber = getSharedPreferences("profile", MODE_PRIVATE).getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();
        RecyclerView list = findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new IdeasAdapter(this, new ArrayList<>());
        list.setAdapter(adapter);
        // Without orderBy, Firestore returns the documents in document-id order.
        listener = firestore.collection("events").document("event" + eventNumber).collection("registry").addSnapshotListener((result, e) -> {
            List<Map<String, Object>> items = new ArrayList<>();
            // A failed listen leaves result null, and the adapter then receives an empty list.
            if (result != null) {
                for (DocumentSnapshot document : result) {
                    Map<String, Object> item = document.getData();
                    // The document id is stored under "id" next to the fields, overwriting any
                    // field of that name.
                    item.put("id", document.getId());
                    items.add(item);
                }
            }
            adapter.setItems(items);
        });
        utils.hideSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the registry listener when the screen is destroyed.
        listener.remove();
    }
}
