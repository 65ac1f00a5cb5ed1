/*
 * Shows an event's tasks in a RecyclerView, fed by two live Firestore listeners on the event's
 * "tasks" and "categories" collections. Each snapshot replaces the whole tasks or categories list
 * and calls rebuildList. rebuildList turns both lists into one flat list of row maps, tagged by
 * "type", and hands it to TaskAdapter. Task snapshots also schedule or cancel local notifications
 * on a background thread. The listeners start once, on the first onResume after the profile "init"
 * value reads 1, and onDestroy removes them. onCreate and onViewCreated must both run before
 * subscribeToData, since they set prefs, eventId, firestore, monthFormat and the views it uses.
 */
package com.mivedor.quinceanera.planner.organizer.Tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TasksFragment extends Fragment {

    // region Variables
    CommonUtils helper = new CommonUtils();

    ImageButton deleteButton;
    ImageButton addButton;
    TextView emptyLabel;
    Button emptyButton;
    ProgressBar loadingBar;
    ImageView emptyImageView;
    RecyclerView listView;
    String logTag = "Tasks";

    LinearLayout navigation;
    TextView navigationTitle;

    SharedPreferences prefs;
    int userId = 0;
    /**
     * Read in onCreate, defaulting to an empty string; the Firestore event document id is "event"
     * followed by this value.
     */
    String eventId;

    private FirebaseAnalytics analytics;
    FirebaseFirestore firestore;

    NumberFormat numberFormat;

    /**
     * Stays null until the first rebuildList call creates it; later calls pass new rows through
     * updateItems instead.
     */
    TaskAdapter adapter;
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

    /**
     * Each snapshot replaces categories and tasks with new lists rather than changing them in
     * place.
     */
    List<Map<String, Object>> categories = new ArrayList<>();
    List<Map<String, Object>> tasks = new ArrayList<>();
    /**
     * Last row list built by rebuildList, which isDateFree reads; header, month, date and category
     * rows carry a "type" key, task rows normally do not.
     */
    List<HashMap<String, Object>> items = new ArrayList<>();

    SimpleDateFormat monthFormat;

    /**
     * Set to false in subscribeToData when the "showCompletedTasks" preference is false; done
     * tasks are then left out in both sort modes.
     */
    Boolean showCompleted = true;
    /**
     * Stops onResume from attaching the Firestore listeners a second time.
     */
    Boolean initialized = false;
    /**
     * 0 groups rows by month and day; any other value groups them under category titles sorted by
     * name.
     */
    int sortMode = 0;
    /**
     * Toggled by deleteButton, after which the list is rebuilt so the rows are drawn again.
     */
    Boolean deleteMode = false;

    /**
     * Kept so that onDestroy can detach both listeners.
     */
    ListenerRegistration categoriesListener;
    ListenerRegistration taskListener;
    // endregion

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // If the "init" profile value is not yet 1, nothing subscribes, and each later resume
        // checks it again.
        if (!initialized && helper.getProfileInt("init", getActivity()) == 1) {
            initialized = true;
            subscribeToData();
        }

        // The cast requires the host activity to be Tabs.
        helper.styleBottomNavigation(((Tabs)getActivity()).bottomNavigation, getContext());
    }

    /**
     * Allows a new task only while fewer than 400 tasks are loaded, counting done ones; at 400 or
     * more it shows the alert instead.
     */
    public void addTask() {
        if (tasks != null && tasks.size() < 400) {
            helper.presentActivity("Tasks", "Task", getContext());
        } else {
            // two raw resource ids, one per line
            helper.showAlertToast("2131821116\n2131820678", getContext());
        }
    }

    /**
     * Scans the built rows, not tasks, and checks only rows without a "type" key, so header and
     * title rows are skipped. It returns false as soon as a task that is not done falls in the
     * same period as day. For example, with a day of 5 Mar and type "month", a pending task on 28
     * Mar returns false, while with type "day" it does not.
     */
    public Boolean isDateFree(Date day, String type) {
        Calendar day1 = Calendar.getInstance();
        Calendar day2 = Calendar.getInstance();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).get("type") == null) {
                if (type.equals("day")) {
                    day1.setTime(day);
                    day2.setTime((Date)items.get(i).get("date"));

                    // For "day", a match needs both the same day of year and the same year.
                    if (day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR) && day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && !items.get(i).get("status").toString().equals("done")) {
                        return false;
                    }
                } else {
                    day1.setTime(day);
                    day2.setTime((Date)items.get(i).get("date"));

                    // Any type other than "day" compares month and year only.
                    if (day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH) && day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && !items.get(i).get("status").toString().equals("done")) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns false when the category has a task that is not done whose date is before now and on
     * an earlier calendar day. For example, at 10 Mar 09:00, a pending task dated 9 Mar makes the
     * category not clear. A pending task at 10 Mar 08:00 leaves it clear, because it is on today's
     * date.
     */
    public Boolean isCategoryClear(String categoryId) {
        Date nowDate = new Date();

        Calendar dateNow = Calendar.getInstance();
        dateNow.setTime(nowDate);

        Calendar taskDate = Calendar.getInstance();

        List<Map<String, Object>> tasksCopy = new ArrayList<>();
        // The loop works on this copy of the list taken at the start of the call.
        tasksCopy.addAll(tasks);

        for (int i = 0; i < tasksCopy.size(); i++) {
            if (tasksCopy.get(i).get("type") == null && tasksCopy.get(i).get("categoryId").toString().equals(categoryId) && !tasksCopy.get(i).get("status").toString().equals("done")) {
                Date taskDateObject = (Date)tasksCopy.get(i).get("date");

                taskDate.setTime(taskDateObject);

                if ((dateNow.get(Calendar.DAY_OF_YEAR) != taskDate.get(Calendar.DAY_OF_YEAR) || dateNow.get(Calendar.YEAR) != taskDate.get(Calendar.YEAR)) && nowDate.getTime() > taskDateObject.getTime()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "LLLL" gives the full stand-alone month name in the app's language, used for the month
        // title rows.
        monthFormat = new SimpleDateFormat("LLLL", new Locale(helper.getLanguage2(getContext())));

        navigation = view.findViewById(R.id.navigation);
        navigationTitle = view.findViewById(R.id.navigationTitle);

        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!deleteMode) {
                    deleteMode = true;
                } else {
                    deleteMode = false;
                }

                rebuildList();
            }
        });

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTask();
            }
        });

        // A Handler created here with no reference kept.
        new Handler();

        listView = view.findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(true);
        listView.setLayoutManager(layoutManager);
        listView.setNestedScrollingEnabled(false);

        emptyImageView = view.findViewById(R.id.emptyImageView);
        emptyLabel = view.findViewById(R.id.emptyLabel);
        emptyButton = view.findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTask();
            }
        });
        loadingBar = view.findViewById(R.id.loadingPB);
        // Tints the spinner's indeterminate drawable with a fixed pink through a multiply filter.
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 237, 129, 158), PorterDuff.Mode.MULTIPLY);
        // The spinner stays visible until rebuildList has both lists non-empty, or shows the empty
        // state.
        loadingBar.setVisibility(View.VISIBLE);

        helper.styleNavbar(navigation, navigationTitle, deleteButton, addButton, null, "edit", getContext());
        navigationTitle.setText(R.string.Tasks);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing values fall back to an empty eventId and a userId of 0.
        prefs = getActivity().getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventId = prefs.getString("eventNumber", "");
        userId = prefs.getInt("userId", 0);
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(getActivity());
        numberFormat = NumberFormat.getNumberInstance(new Locale(helper.getLanguage2(getContext())));
        numberFormat.setMinimumFractionDigits(0);
        // With both fraction limits at 0, values are rounded to whole numbers; for example, 1234.6
        // becomes 1235 with grouping for the locale.
        numberFormat.setMaximumFractionDigits(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tasks, container, false);
    }

    /**
     * Falls back to the "other" icon and a fixed color when categories is null or no category id
     * equals cid. The first matching category wins.
     */
    public Map<String, Object> getCategoryStyle(String cid) {
        Map<String, Object> info = new HashMap<>();
        info.put("icon", "other");
        info.put("color", "93A1FF");

        if (categories != null) {
            for (int l = 0; l < categories.size(); l++) {
                if (categories.get(l).get("id").equals(cid)) {
                    info.put("icon", categories.get(l).get("icon"));
                    info.put("color", categories.get(l).get("color"));

                    return info;
                }
            }
        }

        return info;
    }

    public void subscribeToData() {
        // Only a false preference changes the flag; nothing here sets it back to true.
        if (!prefs.getBoolean("showCompletedTasks", true)) {
            showCompleted = false;
        }

        monthFormat.setTimeZone(TimeZone.getDefault());

        // Runs before any data arrives. With both lists empty, it builds a header-only row list
        // and creates the adapter.
        rebuildList();
        // Tasks arrive in ascending date order, which the month and day grouping in rebuildList
        // depends on.
        taskListener = firestore.collection("events").document("event" + eventId).collection("tasks").orderBy("date").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot data, @Nullable FirebaseFirestoreException error) {
                // A new list for every snapshot, so a failed listen leaves tasks empty.
                tasks = new ArrayList<>();

                if (error == null && data != null) {
                    for (QueryDocumentSnapshot document : data) {
                        Map<String, Object> item = document.getData();
                        item.put("id", document.getId());
                        // Every task needs a "date" Timestamp; it is stored as a Date because the
                        // rest of the class casts it to Date.
                        item.put("date", document.getTimestamp("date").toDate());

                        // "completed" is converted to a Date only when the field is present.
                        if (item.get("completed") != null) {
                            item.put("completed", document.getTimestamp("completed").toDate());
                        }

                        Logger.debug(logTag, "date:" + item.get("date"));

                        tasks.add(item);
                    }

                    // Records the current task count as an analytics user property.
                    analytics.setUserProperty("tasks", String.valueOf(tasks.size()));
                } else {
                    Logger.error(logTag, "Listen failed.", error);

                    helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Tasks", 0, null, getContext());
                }

                // The list is rebuilt before notifications are rescheduled, and both happen on
                // every task snapshot, errors included.
                rebuildList();
                scheduleNotifications();
            }
        });

        // Categories come unordered; category sort mode sorts them by title inside rebuildList.
        categoriesListener = firestore.collection("events").document("event" + eventId).collection("categories").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot data, @Nullable FirebaseFirestoreException error) {
                categories = new ArrayList<>();

                if (error == null && data != null) {
                    for (QueryDocumentSnapshot document : data) {
                        Map<String, Object> item = document.getData();
                        item.put("id", document.getId());

                        categories.add(item);
                    }
                } else {
                    Logger.error(logTag, "Listen failed.", error);

                    helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Tasks", 0, null, getContext());
                }

                rebuildList();
            }
        });

        helper.setDeveloperButtonVisibility(deleteButton, getContext());
        helper.setImageButtonVisibilityByUser(addButton, getContext());

        helper.logAnalyticsOpen("Tasks", analytics, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching the listeners stops snapshot callbacks from touching this fragment after it is
        // destroyed.
        if (categoriesListener != null) {
            categoriesListener.remove();
        }
        if (taskListener != null) {
            taskListener.remove();
        }
    }

    /**
     * Builds a full row list only when both tasks and categories are non-empty; otherwise it
     * builds just the header row. The empty state is shown only when the adapter already exists
     * and tasks is empty. So on the very first call, and while tasks exist but categories do not,
     * the spinner keeps showing.
     */
    public void rebuildList() {
        Logger.debug(logTag, "reloadList start");
        new Date();
        Date lastAddedDate = new Date();

        Calendar lastDate = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        Logger.debug(logTag, "reloadList calendars");

        if (tasks.size() > 0 && categories.size() > 0) {
            helper.hideViews(emptyImageView, emptyLabel, emptyButton);

            List<HashMap<String, Object>> data = new ArrayList<>();

            // The header row is always first, so a data size of 1 means no task row has been added
            // yet.
            HashMap<String, Object> headerDummyItem = new HashMap<>();
            headerDummyItem.put("type", "header");
            data.add(headerDummyItem);

            if (sortMode == 0) {
                Logger.debug(logTag, "reloadList FOR start");
                for (int i = 0; i < tasks.size(); i++) {
                    if (showCompleted || !tasks.get(i).get("status").toString().equals("done")) {
                        Date currentDateObject = (Date) tasks.get(i).get("date");

                        lastDate.setTime(lastAddedDate);
                        currentDate.setTime(currentDateObject);

                        // Starts a new month section when this is the first task shown, or when its
                        // year or month differs from the task shown before it. Otherwise a date row
                        // is added only when the day changes. Tasks skipped as done are not
                        // compared. Example: tasks on 3 Mar, 3 Mar, 10 Mar and 2 Apr give header,
                        // "March", 3 Mar, task, task, 10 Mar, task, "April", 2 Apr, task.
                        if (!(i == 0 || data.size() == 1 || (lastDate.get(Calendar.YEAR) != currentDate.get(Calendar.YEAR) || lastDate.get(Calendar.MONTH) != currentDate.get(Calendar.MONTH)))) {
                            // Within one month and year, a new date row is added only when the day
                            // of year changes from the previously shown task.
                            if (lastDate.get(Calendar.DAY_OF_YEAR) != currentDate.get(Calendar.DAY_OF_YEAR)) {
                                Map<String, Object> dateLabel = new HashMap<>();
                                dateLabel.put("type", "date");
                                // Date rows show the formatted date in upper case and keep the
                                // task's Date for the adapter.
                                dateLabel.put("title", helper.formatDateTitle(currentDateObject, getContext()).toUpperCase());
                                dateLabel.put("date", tasks.get(i).get("date"));

                                data.add((HashMap<String, Object>)dateLabel);
                            }
                        } else {
                            Map<String, Object> dateTitle = new HashMap<>();
                            dateTitle.put("type", "dateTitle");
                            dateTitle.put("title", helper.capitalize(monthFormat.format(currentDateObject)));
                            dateTitle.put("date", tasks.get(i).get("date"));

                            data.add((HashMap<String, Object>)dateTitle);

                            Map<String, Object> dateLabel = new HashMap<>();
                            dateLabel.put("type", "date");
                            dateLabel.put("title", helper.formatDateTitle(currentDateObject, getContext()).toUpperCase());
                            dateLabel.put("date", tasks.get(i).get("date"));

                            data.add((HashMap<String, Object>)dateLabel);
                        }

                        // The task map itself gains "icon" and "color" here, so the values stay in
                        // tasks until the next snapshot replaces it. The cast requires each task
                        // map to be a HashMap.
                        HashMap<String, Object> entry = (HashMap<String, Object>)tasks.get(i);

                        Map<String, Object> categoryStyle = getCategoryStyle(entry.get("categoryId").toString());
                        entry.put("icon", categoryStyle.get("icon"));
                        entry.put("color", categoryStyle.get("color"));

                        data.add(entry);
                        // Only shown tasks update the comparison date, so skipped done tasks never
                        // start a section.
                        lastAddedDate = currentDateObject;
                    }
                }
                Logger.debug(logTag, "reloadList FOR end");
            } else {
                // Refers to the same list as categories, so sorting reorders categories in place.
                List<Map<String, Object>> categoriesCopy = categories;

                Collections.sort(categoriesCopy, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> t1, Map<String, Object> t2) {
                        // Orders categories by their localized title, ignoring case.
                        return helper.getLocalizedText(t1.get("title"), getContext()).compareToIgnoreCase(helper.getLocalizedText(t2.get("title"), getContext()));
                    }
                });

                for (int i = 0; i < categoriesCopy.size(); i++) {
                    List<HashMap<String, Object>> categoryTasks = new ArrayList<>();

                    for (int j = 0; j < tasks.size(); j++) {
                        // Tasks keep their date order inside each category. A task whose
                        // categoryId matches no category never appears in this mode, and
                        // categories with no visible tasks get no title row.
                        if ((showCompleted || !tasks.get(j).get("status").toString().equals("done")) && tasks.get(j).get("categoryId").toString().equals(categoriesCopy.get(i).get("id").toString())) {
                            HashMap<String, Object> entry = (HashMap<String, Object>)tasks.get(j);

                            Map<String, Object> categoryStyle = getCategoryStyle(entry.get("categoryId").toString());
                            entry.put("icon", categoryStyle.get("icon"));
                            entry.put("color", categoryStyle.get("color"));

                            categoryTasks.add(entry);
                        }
                    }

                    if (categoryTasks.size() > 0) {
                        HashMap<String, Object> categoryTitle = new HashMap<>();

                        categoryTitle.put("type", "categoryTitle");
                        categoryTitle.put("title", helper.getLocalizedText(categoriesCopy.get(i).get("title"), getContext()));
                        categoryTitle.put("id", categoriesCopy.get(i).get("id"));

                        data.add(categoryTitle);
                        data.addAll(categoryTasks);
                    }
                }
            }

            // Replacing items here is what isDateFree sees next.
            items = data;

            loadingBar.setVisibility(View.GONE);
        } else {
            List<HashMap<String, Object>> data = new ArrayList<>();
            HashMap<String, Object> headerDummyItem = new HashMap<>();

            headerDummyItem.put("type", "header");
            data.add(headerDummyItem);

            // Shows the empty state only after the adapter exists and the tasks list is empty.
            if (adapter != null && tasks != null && categories != null && tasks.size() == 0) {
                loadingBar.setVisibility(View.GONE);
                helper.showEmptyState(emptyImageView, emptyLabel, emptyButton, "Tasks", 0, null, getContext());
            }

            items = data;
        }

        // The adapter is created once, with the first row list; later rebuilds pass the new list
        // to updateItems.
        if (adapter == null) {
            adapter = new TaskAdapter(this, getContext(), items);

            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateItems(items);
        }
    }

    /**
     * Runs on AsyncTask's shared executor, so the loop does not block the caller.
     */
    public void scheduleNotifications() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Calendar nowDate = Calendar.getInstance();
                List<Map<String, Object>> taskCopy = new ArrayList<>();
                // The loop works on this copy of tasks, taken when the runnable starts.
                taskCopy.addAll(tasks);

                for (int i = 0; i < taskCopy.size(); i++) {
                    Logger.debug(logTag, "schedule task");

                    if (taskCopy.get(i) != null && !taskCopy.get(i).get("status").toString().equals("done")) {
                        Calendar taskDate = Calendar.getInstance();
                        taskDate.setTime((Date) taskCopy.get(i).get("date"));

                        // Because && binds tighter than ||, a task is scheduled if its date is
                        // still ahead, or if it is on today's day of year and less than 86400000
                        // ms (24 hours) old. For example, at 14:00 a task from 09:00 today is
                        // scheduled. A task from 20:00 yesterday is neither scheduled nor
                        // cancelled.
                        if (nowDate.getTimeInMillis() - ((Date) taskCopy.get(i).get("date")).getTime() < 0 || nowDate.get(Calendar.DAY_OF_YEAR) == taskDate.get(Calendar.DAY_OF_YEAR) && nowDate.getTimeInMillis() - ((Date) taskCopy.get(i).get("date")).getTime() < 86400000) {
                            try {
                                // The title gets a fixed symbol prefix, and the task id is the
                                // notification key. A failure for one task is logged and the loop
                                // goes on.
                                helper.scheduleNotification(getActivity().getString(R.string.Task), "\ud83d\uddd3 " + helper.getLocalizedText(taskCopy.get(i).get("title"), getActivity()), 0, (Date) taskCopy.get(i).get("date"), taskCopy.get(i).get("id").toString(), getActivity());
                            } catch (Exception e1) {
                                Logger.debug(logTag, "schedule exc:" + e1);
                            }
                        }
                    } else {
                        try {
                            // Done tasks have their notification cancelled by the same task id.
                            helper.cancelNotification(taskCopy.get(i).get("id").toString(), getContext());
                        } catch (Exception e2) {
                            Logger.debug(logTag, "cancel notif exc:" + e2);
                        }
                    }
                }

                Logger.debug(logTag, "reloadList notifications async finish");
            }
        });

        // Logged as soon as the work is queued, usually before the background loop finishes.
        Logger.debug(logTag, "reloadList notifications finish");
    }
}
