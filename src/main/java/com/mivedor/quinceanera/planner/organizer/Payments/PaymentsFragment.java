/*
 * Gives the payments tab its title by passing the Payments string resource to BasicTab, which
 * supplies all of its other behaviour.
 */
package com.mivedor.quinceanera.planner.organizer.Payments;

import com.mivedor.quinceanera.planner.organizer.BasicTab;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * PaymentsFragment.java - The payments tab of Tabs.
 */
public class PaymentsFragment extends BasicTab {
    public PaymentsFragment() {
        super(R.string.Payments);
    }
}
