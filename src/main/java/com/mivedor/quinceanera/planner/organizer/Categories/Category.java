/*
 * Screen for adding one category to the event. It reuses the task layout, hides the date, category
 * and list views a task needs, and keeps only the title field and save button. On save, a
 * non-empty title becomes a new document in the event's "categories" collection with a fixed
 * "other" icon and a default colour, and the screen closes once Firestore confirms the write.
 */
package com.mivedor.quinceanera.planner.organizer.Categories;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Category.java - Adds a category to the event's categories.
 */
public class Category extends AppCompatActivity {
    CommonUtils utils = new CommonUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task form is shared, so views that only tasks use must be hidden right after the
        // layout is set.
        setContentView(R.layout.task);
        BasicScreen.showNavigation(this, R.string.New_category);
        utils.hideViews(findViewById(R.id.dateButton), findViewById(R.id.categoryLabel), findViewById(R.id.categoryHint), findViewById(R.id.listView));

        EditText titleEditText = findViewById(R.id.titleEditText);
        Button saveButton = findViewById(R.id.saveButton);
        utils.styleRoundedButton(saveButton, 15);
        saveButton.setOnClickListener(v -> {
            String title = titleEditText.getText().toString().trim();
            // Whitespace-only input trims to empty and is rejected the same way, keeping the
            // screen open.
            if (title.isEmpty()) {
                utils.showAlertToast(getString(R.string.Enter_a_title), this);
                return;
            }
            // Icon and colour are not asked for here; the colour is stored as hex without '#',
            // matching how colours are read elsewhere.
            Map<String, Object> category = new HashMap<>();
            category.put("title", title);
            category.put("icon", "other");
            category.put("color", "93A1FF");
            String eventNumber = getSharedPreferences("profile", MODE_PRIVATE).getString("eventNumber", "");
            // add() lets Firestore pick the document id, so saving the same title twice creates
            // two categories. On failure the screen stays open with the title kept, so the user
            // can retry.
            FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("categories").add(category)
                    .addOnSuccessListener(reference -> finish())
                    .addOnFailureListener(e -> utils.showErrorToast(getString(R.string.An_error_has_occurred), this));
        });
        // Called after the content is set so the window already has its views.
        utils.hideSystemUi(getWindow());
    }
}
