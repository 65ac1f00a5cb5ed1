/*
 * Opens a screen titled Ideas that shows the localized "title" of the map passed under "groupMap";
 * without that extra, the content text stays unchanged.
 */
package com.mivedor.quinceanera.planner.organizer.Shopping;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * GroupCollection.java - A group of shopping ideas.
 */
public class GroupCollection extends BasicScreen {
    public GroupCollection() {
        super(R.string.Ideas, "groupMap");
    }
}
