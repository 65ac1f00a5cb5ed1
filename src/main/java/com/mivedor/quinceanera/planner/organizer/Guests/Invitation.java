package com.mivedor.quinceanera.planner.organizer.Guests;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Invitation.java - The online invitation for the guests.
 */
public class Invitation extends BasicScreen {
    public Invitation() {
        super(R.string.Invitation, null);
    }
}
