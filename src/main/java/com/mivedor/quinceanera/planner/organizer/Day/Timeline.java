/*
 * Shows the event day's plan as one scrolling list: a header row that shows the forecast, then the
 * entries of the chosen weather plan grouped under a row for each day. onCreate reads the event
 * number and role from the "profile" preferences, builds the list with the header row, then starts
 * two Firestore snapshot listeners. The forecast listener refreshes only the header row. The
 * timeline listener rebuilds the whole row list on each snapshot. Both listeners live until
 * onDestroy removes them.
 */
package com.mivedor.quinceanera.planner.organizer.Day;

import android.content.SharedPreferences;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Timeline.java - The plan of the event day under the forecast for its place: the timeline entries
 * (events/event<n>/timeline, each with date, title, notes and weather "good" or "bad") of the plan
 * for good or bad weather, by day, and the forecast (events/event<n>/details/forecast).
 */
public class Timeline extends AppCompatActivity {
    /**
     * Shared helper for date titles, capitalizing and hiding the system bars.
     */
    CommonUtils utils = new CommonUtils();
    /** The forecast of the event's place and day, or null while there is none. */
    HashMap<String, Object> forecastMap;
    /** Weather condition codes by the picture that shows them. */
    List<String> sunnyCodes = Arrays.asList("Clear", "MostlyClear", "Hot");
    /**
     * Arrays.asList gives fixed-size lists, so a new code must go into the literal; add() on these
     * lists throws UnsupportedOperationException.
     */
    List<String> cloudyCodes = Arrays.asList("PartlyCloudy", "MostlyCloudy", "Cloudy", "Foggy", "Haze", "Windy", "Breezy");
    List<String> rainCodes = Arrays.asList("Drizzle", "Rain", "HeavyRain", "SunShowers", "FreezingDrizzle", "FreezingRain");
    List<String> snowCodes = Arrays.asList("Flurries", "Snow", "HeavySnow", "Sleet", "Hail", "Blizzard", "BlowingSnow", "WintryMix");
    List<String> thunderCodes = Arrays.asList("IsolatedThunderstorms", "ScatteredThunderstorms", "Thunderstorms");
    List<String> stormCodes = Arrays.asList("StrongStorms", "TropicalStorm", "Hurricane");
    /** 1 for a viewer, who cannot open the entries. */
    int mode = 0;
    /**
     * Once true, reloadTimeline returns at once, and nothing in this class sets it back to false,
     * so a caller that wants the other tab's plan must clear it first.
     */
    Boolean loaded = false;
    /** 0 the plan for good weather, 1 for bad. */
    int selectedTab = 0;
    /**
     * Read from the "profile" preferences that Create fills in; it forms the document id "event" +
     * eventNumber for both queries.
     */
    String eventNumber;
    TimelineAdapter adapter;
    /**
     * Row 0 is always the header; each timeline snapshot replaces the whole list rather than
     * editing it.
     */
    List<Map<String, Object>> rows = new ArrayList<>();
    ListenerRegistration timelineListener, forecastListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        BasicScreen.showNavigation(this, R.string.Timeline_and_weather);

        SharedPreferences preferences = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        // Only a stored userId of 1 gives viewer mode; any other value, or none, gives 0.
        mode = preferences.getInt("userId", 0) == 1 ? 1 : 0;
        RecyclerView list = findViewById(R.id.listView);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The header row exists before any data arrives, so the forecast listener's
        // notifyItemChanged(0) always has a row to refresh.
        rows.add(header());
        adapter = new TimelineAdapter(this, rows);
        list.setAdapter(adapter);

        forecastListener = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("details").document("forecast")
                .addSnapshotListener((forecast, e) -> {
                    // A missing document or a failed read (null snapshot) both leave forecastMap
                    // null.
                    forecastMap = forecast != null && forecast.exists() ? (HashMap<String, Object>) forecast.getData() : null;
                    // Only the header shows the forecast, so only row 0 is rebound.
                    adapter.notifyItemChanged(0);
                });
        // The adapter must already exist here, because the timeline callback calls
        // adapter.setItems.
        reloadTimeline();
        utils.hideSystemUi(getWindow());
    }

    private static Map<String, Object> header() {
        Map<String, Object> header = new HashMap<>();
        header.put("type", "header");
        return header;
    }

    /** Loads the plan of the selected tab, unless it is loaded already. */
    public void reloadTimeline() {
        if (loaded) return;
        loaded = true;
        // Drops the previous query so that only one listener feeds rows.
        if (timelineListener != null) timelineListener.remove();
        timelineListener = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("timeline")
                .whereEqualTo("weather", selectedTab == 0 ? "good" : "bad").orderBy("date")
                .addSnapshotListener((result, e) -> {
                    // The header is put back first on every rebuild, so it stays at index 0.
                    List<Map<String, Object>> newRows = new ArrayList<>();
                    newRows.add(header());
                    Calendar lastDay = null;
                    // A failed query gives a null result, which leaves a list holding only the
                    // header.
                    if (result != null) {
                        for (DocumentSnapshot document : result) {
                            Date date = document.getTimestamp("date").toDate();
                            Calendar day = Calendar.getInstance();
                            day.setTime(date);
                            // A day row is added whenever the calendar day differs from the
                            // previous entry's. Both day-of-year and year are compared, so the
                            // same date in two years still splits. This relies on orderBy("date")
                            // keeping each day together: entries at 10:00 and 18:00 on one day and
                            // 09:00 the next give header, date, entry, entry, date, entry.
                            if (lastDay == null || lastDay.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR) || lastDay.get(Calendar.YEAR) != day.get(Calendar.YEAR)) {
                                Map<String, Object> dayRow = new HashMap<>();
                                dayRow.put("type", "date");
                                dayRow.put("title", utils.capitalize(utils.formatDateTitle(date, this)));
                                newRows.add(dayRow);
                            }
                            lastDay = day;
                            // Each entry keeps its document fields, gains its document id, and has
                            // its Timestamp replaced by a Date plus an "HH:mm" string under
                            // "time".
                            HashMap<String, Object> entry = (HashMap<String, Object>) document.getData();
                            entry.put("id", document.getId());
                            entry.put("date", date);
                            entry.put("time", formatDate(date, "time"));
                            newRows.add(entry);
                        }
                    }
                    rows = newRows;
                    adapter.setItems(rows);
                });
    }

    /** "time" gives the hour, anything else ("wedding") the whole date. */
    public String formatDate(Date date, String format) {
        // A 24-hour clock in the default locale, so half past six in the evening is "18:30".
        if (format.equals("time")) return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        return utils.capitalize(utils.formatDate(date, this));
    }

    /** A temperature in degrees Celsius, shown in Celsius and Fahrenheit. */
    public String formatTemperature(String celsius) {
        // Non-numeric text throws NumberFormatException. For "21.5": Math.round(21.5) is 22, and
        // 21.5 × 9 / 5 + 32 = 70.7 rounds to 71, giving "22°C / 71°F".
        double degrees = Double.parseDouble(celsius);
        return Math.round(degrees) + "°C / " + Math.round(degrees * 9 / 5 + 32) + "°F";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always sets forecastListener; timelineListener may be null, so it is checked
        // first.
        forecastListener.remove();
        if (timelineListener != null) timelineListener.remove();
    }
}
