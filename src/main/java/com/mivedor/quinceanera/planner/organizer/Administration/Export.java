/*
 * Opens the base screen titled Export data; no map is handed to it, so its content text stays
 * unset.
 */
package com.mivedor.quinceanera.planner.organizer.Administration;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Export.java - Export of the event's data.
 */
public class Export extends BasicScreen {
    public Export() {
        super(R.string.Export_data, null);
    }
}
