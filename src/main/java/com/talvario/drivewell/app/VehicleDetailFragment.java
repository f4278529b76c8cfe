/*
 * Vehicle detail screen that shows only the under-construction layout, titled with the vehicles
 * menu string.
 */
package com.talvario.drivewell.app;

import com.talvario.drivewell.R;

public class VehicleDetailFragment extends DwFragment {

    public VehicleDetailFragment() {
        mLayoutResId = R.layout.fragment_under_construction;
        mTitleResId = R.string.menu_vehicles;
    }
}
