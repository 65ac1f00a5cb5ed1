package com.mivedor.quinceanera.planner.organizer.Day;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Event.java - One entry of the day's timeline.
 */
public class Event extends BasicScreen {
    public Event() {
        super(R.string.Event, "eventMap");
    }
}
