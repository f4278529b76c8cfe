/*
 * Shows a fleet vehicle's details and its linked tag's status, using a Vehicle passed in the
 * fragment arguments under ARG_VEHICLE. onCreate sets the layout, title and date formatter.
 * onActivityCreated then reads the vehicle, fills each labelled row through setRow and wires the
 * link button, and onResume builds the action bar title from the same vehicle. The button opens
 * LinkTagScanFragment with the vehicle, and its label depends on whether TagStatusManager knows a
 * tag for the vehicle's MAC address.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.drivewell.app.DwFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class FleetVehicleDetailFragment extends DwFragment {
    public static String TAG = "FleetVehicleDetailFragment";

    public static final String ARG_VEHICLE = "vehicle";

    public DateFormat mDateTimeFormatter;

    public Vehicle v;

    public static FleetVehicleDetailFragment newInstance(Vehicle vehicle) {
        FleetVehicleDetailFragment fragment = new FleetVehicleDetailFragment();
        CLog.v(TAG, "FleetVehicleDetailFragment newInstance");
        Bundle args = new Bundle();
        args.putParcelable(ARG_VEHICLE, vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    public FleetVehicleDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Hides the whole row for null or empty text, so a vehicle with no model shows no model row
     * rather than an empty one. Title and body are set only when the row is shown.
     */
    private void setRow(View layout, int titleId, String text) {
        if (text == null || text.isEmpty()) {
            layout.setVisibility(View.GONE);
        } else {
            ((TextView)layout.findViewById(R.id.title)).setText(titleId);
            ((TextView)layout.findViewById(R.id.body)).setText(text);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept in a field because the click listener and onResume read the vehicle after this
        // method returns.
        v = getArguments().getParcelable(ARG_VEHICLE);

        setRow(mFragmentView.findViewById(R.id.registration), R.string.vehicle_detail_registration, v.registration);
        setRow(mFragmentView.findViewById(R.id.make), R.string.vehicle_detail_make, v.make);
        setRow(mFragmentView.findViewById(R.id.model), R.string.vehicle_detail_model, v.model);
        setRow(mFragmentView.findViewById(R.id.vehicleId), R.string.vehicle_detail_vehicle_id, v.vehicleId);
        final ViewGroup tagLayout = mFragmentView.findViewById(R.id.tagLayout);
        Button linkButton = mFragmentView.findViewById(R.id.link_button);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putParcelable(ARG_VEHICLE, v);
                mActivity.showFragment(LinkTagScanFragment.TAG, args);
            }
        });
        // A null summary means no known tag, so the button offers to link one and the tag section
        // is hidden. Otherwise the button gets the other label and the tag rows are filled.
        TagSummary tagSummary = TagStatusManager.get(mActivity).getTagSummary(v.tagMacAddress);
        if (tagSummary == null) {
            linkButton.setText(R.string.tagLinkVehicleLinkBigButton);
            tagLayout.setVisibility(View.GONE);
        } else {
            linkButton.setText(R.string.vehicle_detail_button);
            setRow(mFragmentView.findViewById(R.id.mac), R.string.tag_detail_mac, tagSummary.mac);
            setRow(mFragmentView.findViewById(R.id.status), R.string.tag_detail_status, getString(tagSummary.isConnected ? R.string.tag_detail_connected : R.string.tag_detail_not_connected));
            // Date reads lastConnectionTs as epoch milliseconds, and the result is formatted in
            // the short date and time style created in onCreate.
            setRow(mFragmentView.findViewById(R.id.last_connected), R.string.tag_detail_last_connected, mDateTimeFormatter.format(new Date(tagSummary.lastConnectionTs)));
            setRow(mFragmentView.findViewById(R.id.version), R.string.tag_detail_version, tagSummary.getVersion());
            tagLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicle_detail_fleet;
        mTitleResId = R.string.menu_vehicles;

        mDateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title falls back in order: make and model joined by a space, then registration, then
        // nickname. With make null and model "Transit" it is "Transit"; with both null and
        // registration "AB12" it is "AB12"; if all are missing or empty it is blank.
        final StringBuilder title = new StringBuilder();
        if (v.make != null)
            title.append(v.make);
        if (v.model != null) {
            if (title.length() > 0)
                title.append(" ");
            title.append(v.model);
        }

        if (title.length() == 0) {
            if (v.registration != null && !v.registration.isEmpty())
                title.append(v.registration);
        }

        if (title.length() == 0) {
            if (v.nickname != null && !v.nickname.isEmpty())
                title.append(v.nickname);
        }
        mActivity.setActionBarTitle(title.toString());
    }
}
