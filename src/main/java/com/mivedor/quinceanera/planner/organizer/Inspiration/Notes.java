/*
 * Notes screen; BasicScreen does the work, given its title string and null as the extra's key.
 */
package com.mivedor.quinceanera.planner.organizer.Inspiration;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Notes.java - The event's notes.
 */
public class Notes extends BasicScreen {
    public Notes() {
        super(R.string.Notes2, null);
    }
}
