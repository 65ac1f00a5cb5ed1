package com.mivedor.quinceanera.planner.organizer.Vendors;

import android.content.Intent;
import android.os.Bundle;

import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * LocationClass.java - Where the vendors are searched. Opened with goToSearch, it hands on to the
 * vendor search.
 */
public class LocationClass extends BasicScreen {
    public LocationClass() {
        super(R.string.Location, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("goToSearch", false)) {
            startActivity(new Intent(this, VendorsSearch.class));
            finish();
        }
    }
}
