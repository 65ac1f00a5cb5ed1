/*
 * Checks that the timeline screen lists the event's entries for the chosen weather, grouped under
 * one date header per day, and that a forecast written after launch appears without relaunching.
 * Entries are written to the event's timeline collection before the screen opens and the forecast
 * afterwards, so the screen has to pick up live changes. Tapping an entry hands its data to the
 * Event screen.
 */
package com.mivedor.quinceanera.planner.organizer.Day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.Timestamp;
import com.mivedor.quinceanera.planner.organizer.AppTest;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** The day's timeline under the forecast, for good and bad weather. */
public class TimelineTest extends AppTest {

    /**
     * Builds a time in May of next year, so every entry lies in the future, on the given day and
     * hour with minutes and seconds set to zero.
     */
    private static Timestamp at(int day, int hour) {
        Calendar date = Calendar.getInstance();
        date.set(date.get(Calendar.YEAR) + 1, Calendar.MAY, day, hour, 0, 0);
        return new Timestamp(date.getTime());
    }

    @Test
    public void theTimelineShowsThePlanForTheChosenWeatherUnderTheForecast() {
        seedEvent();
        loginAs(3);
        event().collection("timeline").document("e1").set(map("title", "Mass", "notes", "Bring the rings", "date", at(9, 14), "weather", "good"));
        event().collection("timeline").document("e2").set(map("title", "Waltz in the garden", "notes", "", "date", at(9, 20), "weather", "good"));
        event().collection("timeline").document("e3").set(map("title", "Brunch", "notes", "", "date", at(10, 11), "weather", "good"));
        event().collection("timeline").document("e4").set(map("title", "Waltz in the hall", "notes", "", "date", at(9, 20), "weather", "bad"));
        Timeline screen = launch(Timeline.class, null);
        List<String> texts = screenTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Location not set", "14:00", "Mass", "Bring the rings", "20:00", "Waltz in the garden", "Brunch")));
        // One date header per day: e1 and e2 fall on the 9th, e3 on the 10th, and e4 belongs only
        // to bad weather.
        assertEquals(2, texts.stream().filter(text -> text.matches("\\d+ May, .*")).count());
        assertFalse(texts.contains("Waltz in the hall"));

        // Fahrenheit is rounded from Celsius: 22.4 shows as 22°C, and 22.4 × 9/5 + 32 = 72.3 shows
        // as 72°F; the maximum of 27 gives 80.6, shown as 81°F.
        event().collection("details").document("forecast").set(map("eventLatitude", 19.4, "eventLongitude", -99.1, "temperature", 22.4,
                "temperatureMin", 15, "temperatureMax", 27, "conditions", map("en", "Sunny"), "conditionsCode", "Clear", "weddingDate", at(9, 14)));
        idle(200);
        texts = screenTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Sunny", "22°C / 72°F", "Min 15°C / 59°F / Max 27°C / 81°F")));

        tap(screen, "🌧️ Bad weather");
        idle(200);
        texts = screenTexts(screen);
        assertTrue(texts.contains("Waltz in the hall") && !texts.contains("Mass"));
        tap(screen, "Waltz in the hall");
        Intent event = shadowOf(screen).getNextStartedActivity();
        assertEquals(Event.class.getName(), event.getComponent().getClassName());
        assertEquals("Waltz in the hall", ((HashMap<?, ?>) event.getSerializableExtra("eventMap")).get("title"));
    }
}
