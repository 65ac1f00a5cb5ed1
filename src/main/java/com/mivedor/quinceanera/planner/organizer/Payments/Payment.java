package com.mivedor.quinceanera.planner.organizer.Payments;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Payment.java - One payment of the event, opened from its row.
 */
public class Payment extends BasicScreen {
    public Payment() {
        super(R.string.Payment, "paymentMap");
    }
}
