/*
 * Creates or edits one task. The intent's "taskMap" seeds the title, the date and the category and
 * vendor filters. Two Firestore listeners on the event's categories and vendors keep the choice
 * rows current. A categories snapshot replaces categories, then resetFilters recomputes the label
 * and suggestions from selectedFilters, then reloadItems rebuilds the rows. A vendors snapshot
 * only rebuilds the rows. save writes the title, date and both filters back, updating the document
 * named by taskMap's "id" or adding a new one. Both listeners are removed in onDestroy.
 */
package com.mivedor.quinceanera.planner.organizer.Tasks;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.R;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task.java - One task of the event, new or opened from a list ("taskMap"): its title, date and
 * category, the suggestions of the chosen category and the purchase it belongs to.
 */
public class Task extends AppCompatActivity {
    CommonUtils utils = new CommonUtils();
    SharedPreferences preferences;
    /**
     * The task as opened, or an empty map for a new task. Its "id" decides between update and add
     * in save, and its "shoppingItemId" adds the purchase row.
     */
    HashMap<String, Object> taskMap;
    /** The category or vendor row chosen last, and the filters it set: categoryId and vendorId. */
    HashMap<String, Object> selectedItem;
    /**
     * Holds the keys categoryId and vendorId. "none" means nothing is chosen, and save refuses a
     * categoryId of "none".
     */
    HashMap<String, Object> selectedFilters = new HashMap<>();
    final ArrayList<Target> loadedImages = new ArrayList<>();
    List<HashMap<String, Object>> categories = new ArrayList<>();
    /** The vendors saved to the event from the vendor search. */
    List<HashMap<String, Object>> vendors = new ArrayList<>();
    List<HashMap<String, Object>> suggestions = new ArrayList<>();
    TaskItemsAdapter adapter;
    EditText titleEditText;
    Button dateButton;
    TextView categoryLabel;
    TextView categoryHint;
    Button saveButton;
    ProgressBar saveProgress;
    /**
     * Defaults to the moment the screen opens.
     */
    Date date = new Date();
    CollectionReference eventTasks;
    ListenerRegistration categoriesListener;
    ListenerRegistration vendorsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task);
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // A missing extra means a new task. The empty map below makes the later get calls return
        // null instead of failing.
        taskMap = (HashMap<String, Object>) getIntent().getSerializableExtra("taskMap");
        if (taskMap == null) taskMap = new HashMap<>();

        BasicScreen.showNavigation(this, R.string.Task);

        titleEditText = findViewById(R.id.titleEditText);
        titleEditText.setText(utils.getLocalizedText(taskMap.get("title"), this));
        // Any value that is not a Date, including null, leaves date at the current time.
        if (taskMap.get("date") instanceof Date) date = (Date) taskMap.get("date");
        dateButton = findViewById(R.id.dateButton);
        dateButton.setOnClickListener(v -> {
            // The picker opens on the current date. calendar.set(year, month, day) keeps the time
            // of day from date, so only the calendar day changes. The month is zero-based, as the
            // picker reports it.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            new DatePickerDialog(this, (picker, year, month, day) -> {
                calendar.set(year, month, day);
                date = calendar.getTime();
                showDate();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        showDate();
        categoryLabel = findViewById(R.id.categoryLabel);
        categoryHint = findViewById(R.id.categoryHint);
        // The hint stays visible until the profile's categoryChanged value is 1.
        categoryHint.setVisibility(preferences.getInt("categoryChanged", 0) == 1 ? View.GONE : View.VISIBLE);
        // A task without a category or vendor starts at "none". resetFilters then matches no
        // category and shows the "Choose a category" label.
        selectedFilters.put("categoryId", taskMap.get("categoryId") == null ? "none" : taskMap.get("categoryId"));
        selectedFilters.put("vendorId", taskMap.get("vendorId") == null ? "none" : taskMap.get("vendorId"));

        RecyclerView list = findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TaskItemsAdapter(this, new ArrayList<>());
        list.setAdapter(adapter);

        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        saveButton.setOnClickListener(v -> save());
        utils.styleRoundedButton(saveButton, 15);
        utils.setFont(titleEditText, "demi", this);
        utils.setFont(saveButton, "demi", this);

        String eventNumber = preferences.getString("eventNumber", "");
        eventTasks = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("tasks");
        // The categories listener calls resetFilters before reloadItems because reloadItems
        // appends the suggestions that resetFilters has just collected.
        categoriesListener = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("categories")
                .addSnapshotListener((result, e) -> {
                    categories = new ArrayList<>();
                    if (result != null) {
                        for (DocumentSnapshot document : result) {
                            HashMap<String, Object> category = (HashMap<String, Object>) document.getData();
                            category.put("id", document.getId());
                            // Tags the row kind. reloadItems adds rows tagged "vendor", "add" and
                            // "referencedShoppingItem".
                            category.put("type", "category");
                            categories.add(category);
                        }
                    }
                    resetFilters();
                    reloadItems();
                });
        // Vendor changes do not touch the suggestions, which come only from categories, so this
        // listener skips resetFilters.
        vendorsListener = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("vendors")
                .addSnapshotListener((result, e) -> {
                    vendors = new ArrayList<>();
                    if (result != null) {
                        for (DocumentSnapshot document : result) {
                            HashMap<String, Object> vendor = (HashMap<String, Object>) document.getData();
                            vendor.put("id", document.getId());
                            vendors.add(vendor);
                        }
                    }
                    reloadItems();
                });
        utils.hideSystemUi(getWindow());
    }

    void showDate() {
        dateButton.setText(utils.capitalize(utils.formatDate(date, this)));
    }

    /** Applies the filters: the chosen category's name, and its suggestions. */
    public void resetFilters() {
        // Both the suggestions and the label are reset first. If no category id equals the chosen
        // one, the label stays "Choose a category" and the suggestions stay empty.
        suggestions = new ArrayList<>();
        categoryLabel.setText(R.string.Choose_a_category);
        for (HashMap<String, Object> category : categories) {
            if (!category.get("id").equals(selectedFilters.get("categoryId"))) continue;
            categoryLabel.setText(utils.getLocalizedText(category.get("title"), this));
            if (category.get("suggestions") instanceof List) {
                // Each suggestion map is copied into a new HashMap, so changes to a suggestion row
                // do not reach the category's own list. The copy is shallow.
                for (Object suggestion : (List<?>) category.get("suggestions")) suggestions.add(new HashMap<>((Map<String, Object>) suggestion));
            }
        }
    }

    /** The rows: every category, a row for each saved vendor of one of them ("Category - Vendor"),
     * the row that adds a category, the suggestions and the related purchase. */
    public void reloadItems() {
        // Rows are built in this order: categories, vendor rows, the add row, suggestions, then
        // the purchase row. With 2 categories, one vendor saved under the first, 3 suggestions and
        // a linked shopping item, that gives 2 + 1 + 1 + 3 + 1 = 8 rows.
        List<HashMap<String, Object>> items = new ArrayList<>(categories);
        for (HashMap<String, Object> vendor : vendors) {
            for (HashMap<String, Object> category : categories) {
                // A vendor whose categoryId matches no loaded category gets no row.
                if (!category.get("id").equals(vendor.get("categoryId"))) continue;
                HashMap<String, Object> row = new HashMap<>();
                row.put("type", "vendor");
                row.put("id", vendor.get("id"));
                row.put("categoryId", category.get("id"));
                row.put("vendorTitle", utils.getLocalizedText(vendor.get("title"), this));
                // The vendor row carries its category's title, color and icon. The vendor's own
                // name goes in vendorTitle.
                row.put("title", category.get("title"));
                row.put("color", category.get("color"));
                row.put("icon", category.get("icon"));
                items.add(row);
            }
        }
        HashMap<String, Object> add = new HashMap<>();
        add.put("type", "add");
        items.add(add);
        items.addAll(suggestions);
        if (taskMap.get("shoppingItemId") != null) {
            HashMap<String, Object> purchase = new HashMap<>();
            purchase.put("type", "referencedShoppingItem");
            items.add(purchase);
        }
        adapter.updateItems(items);
    }

    /** Adds the task, or updates the one opened; it needs a title and a category. */
    void save() {
        String title = titleEditText.getText().toString().trim();
        // The title is trimmed first, so a title of only spaces counts as empty. When both the
        // title and the category are missing, only the title message is shown.
        if (title.isEmpty() || "none".equals(selectedFilters.get("categoryId"))) {
            utils.showAlertToast(getString(title.isEmpty() ? R.string.Enter_a_title : R.string.Choose_a_category), this);
            return;
        }
        // The button stays in its loading state until the write ends. On success the screen
        // closes; on failure the button is reset.
        utils.setLoading(saveButton, saveProgress, 255, 255, 255);
        Map<String, Object> data = new HashMap<>();
        data.put("title", title);
        // The picked date is stored as a Firestore Timestamp.
        data.put("date", new Timestamp(date));
        data.put("categoryId", selectedFilters.get("categoryId"));
        data.put("vendorId", selectedFilters.get("vendorId"));
        // The fully qualified name is needed because this activity's own class is named Task.
        com.google.android.gms.tasks.Task<?> write;
        if (taskMap.get("id") != null) {
            // update keeps the task's existing status and fails if the document no longer exists,
            // which leads to the failure branch. Only a new task gets "undone".
            write = eventTasks.document(taskMap.get("id").toString()).update(data);
        } else {
            data.put("status", "undone");
            write = eventTasks.add(data);
        }
        write.addOnSuccessListener(result -> {
            utils.showSuccessToast(getString(R.string.Successfully), this);
            finish();
        }).addOnFailureListener(e -> {
            utils.resetLoadingButton(saveButton, saveProgress, 255, 255, 255);
            utils.showErrorToast(getString(R.string.An_error_has_occurred), this);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are removed, so neither snapshot can reach views that have been
        // destroyed.
        categoriesListener.remove();
        vendorsListener.remove();
    }
}
