package com.mivedor.quinceanera.planner.organizer.Vendors;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * VendorView.java - One vendor, opened from vendor search.
 */
public class VendorView extends BasicScreen {
    public VendorView() {
        super(R.string.Vendor, "vendorMap");
    }
}
