package com.mivedor.quinceanera.planner.organizer.Guests;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Seating.java - The seating plan of the event.
 */
public class Seating extends BasicScreen {
    public Seating() {
        super(R.string.Seating_plan, null);
    }
}
