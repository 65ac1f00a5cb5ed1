/*
 * Vendors tab; all of its behavior comes from BasicTab, which is given only the Vendors title.
 */
package com.mivedor.quinceanera.planner.organizer.Vendors;

import com.mivedor.quinceanera.planner.organizer.BasicTab;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * VendorsFragment.java - The vendors tab of Tabs.
 */
public class VendorsFragment extends BasicTab {
    public VendorsFragment() {
        super(R.string.Vendors);
    }
}
