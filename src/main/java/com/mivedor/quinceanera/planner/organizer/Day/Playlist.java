package com.mivedor.quinceanera.planner.organizer.Day;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Playlist.java - The music of the event day.
 */
public class Playlist extends BasicScreen {
    public Playlist() {
        super(R.string.Playlist, null);
    }
}
