/*
 * Base for the add-vehicle screen. Once the view exists, it finds the save button and disables it.
 * A click passes the subclass's vehicle as a parcelable argument to the vehicle detail screen.
 * configureUI then lets the subclass wire its inputs.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talvario.drivewell.FleetVehicleDetailFragment;
import com.talvario.drivewell.R;
import com.talvario.sdk.types.Vehicle;

/**
 * Add-vehicle screen: the subclass wires the entries and builds the vehicle; save opens its
 * detail screen.
 */
public abstract class AddVehicleFragment extends DwFragment {
    public static final String TAG = "AddVehicleFragment";

    public Button mButton;

    public AddVehicleFragment() {
        mLayoutResId = R.layout.fragment_add_vehicle;
        mTitleResId = R.string.add_vehicle_title;
    }

    public abstract void configureUI();

    public abstract Vehicle getVehicle();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButton = view.findViewById(R.id.save_button);
        // Starts disabled, and nothing in this class enables it; enabling is left to the subclass
        // through the public mButton.
        mButton.setEnabled(false);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putParcelable(FleetVehicleDetailFragment.ARG_VEHICLE, getVehicle());
                // Goes through DwApp.showFragment, which logs a warning and opens nothing unless
                // getNewOverrideFragment or getBaseFragment knows this tag.
                mActivity.showFragment("VehicleDetailFragment", args);
            }
        });
        // Runs last, so the subclass sees the button already found, disabled and wired.
        configureUI();
    }
}
