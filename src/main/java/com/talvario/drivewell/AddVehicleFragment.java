/*
 * Collects a new vehicle's name, make and model from three text fields and builds a Vehicle from
 * them. The parent's button stays enabled only while the name holds a non-blank character.
 * configureUI must run first, since it binds the fields that the watcher, the validation and
 * getVehicle all read.
 */
package com.talvario.drivewell;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.amazonaws.util.StringUtils;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleType;

public class AddVehicleFragment extends com.talvario.drivewell.app.AddVehicleFragment {

    public EditText mName;
    public EditText mMake;
    public EditText mModel;

    /**
     * Only the name field gets this watcher, so edits to make or model never change the button
     * state; each change to the name re-runs validateOnChanged.
     */
    public TextWatcher tw = new TextWatcher() {
        public void      afterTextChanged(Editable s)                                         { }
        public void      beforeTextChanged(CharSequence s, int start, int count, int after)   { }
        public void      onTextChanged(CharSequence s, int start, int before, int count)      { mButton.setEnabled(validateOnChanged()); }
    };

    public static AddVehicleFragment newInstance() {
        return new AddVehicleFragment();
    }

    @Override
    public void configureUI() {
        mName = mFragmentView.findViewById(R.id.vehicleNameEntry);
        mName.addTextChangedListener(tw);

        mMake = mFragmentView.findViewById(R.id.vehicleMakeEntry);

        mModel = mFragmentView.findViewById(R.id.vehicleModelEntry);
    }

    @Override
    public Vehicle getVehicle() {
        // Blank make/model are stored as null; the name entry is passed as typed.
        return new Vehicle(0L, null, null, null,
                StringUtils.isBlank(mMake.getText().toString())? null : mMake.getText().toString(),
                StringUtils.isBlank(mModel.getText().toString())? null : mModel.getText().toString(),
                mName.getText().toString(), 0f, VehicleType.CAR, true, 0L, 0, null, null, null,
                null, false, null, null, null);
    }

    /**
     * Trimming means a name of "   " gives length 0 and disables the button, while " A " gives
     * length 1 and enables it.
     */
    public boolean validateOnChanged() {
        final int minLength = 1;
        return mName.getText().toString().trim().length() >= minLength;
    }
}
