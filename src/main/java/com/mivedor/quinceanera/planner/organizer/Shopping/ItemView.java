package com.mivedor.quinceanera.planner.organizer.Shopping;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * ItemView.java - One shopping or wishlist item.
 */
public class ItemView extends BasicScreen {
    public ItemView() {
        super(R.string.Item, "itemMap");
    }
}
