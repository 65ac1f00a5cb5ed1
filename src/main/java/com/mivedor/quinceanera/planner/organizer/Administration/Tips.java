package com.mivedor.quinceanera.planner.organizer.Administration;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Tips.java - A way to thank the app's makers.
 */
public class Tips extends BasicScreen {
    public Tips() {
        super(R.string.Say_thank_you, null);
    }
}
