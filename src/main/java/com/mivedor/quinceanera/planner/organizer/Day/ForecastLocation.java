package com.mivedor.quinceanera.planner.organizer.Day;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * ForecastLocation.java - The place whose forecast the timeline shows.
 */
public class ForecastLocation extends BasicScreen {
    public ForecastLocation() {
        super(R.string.Location, "forecastMap");
    }
}
