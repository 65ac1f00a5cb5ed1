/*
 * Inspiration and mood board screen; BasicScreen does the work, given this title string and null
 * as the extra's key.
 */
package com.mivedor.quinceanera.planner.organizer.Inspiration;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Inspiration.java - Inspiration and mood board.
 */
public class Inspiration extends BasicScreen {
    public Inspiration() {
        super(R.string.Inspiration_and_Mood_Board, null);
    }
}
