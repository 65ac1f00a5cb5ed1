/*
 * Guest-list screen: all behavior comes from BasicScreen, given its title string and null as the
 * extra's key.
 */
package com.mivedor.quinceanera.planner.organizer.Guests;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Guests.java - The event's guest list.
 */
public class Guests extends BasicScreen {
    public Guests() {
        super(R.string.Guest_list, null);
    }
}
