/*
 * Sets the under-construction layout and the panic-button screen title as resource ids held by the
 * DwFragment base, and newInstance simply calls the no-argument constructor.
 */
package com.talvario.drivewell.app;

import com.talvario.drivewell.R;

public class PanicButtonTestFragment extends DwFragment {

    public static final String TAG = "PanicButtonTestFragment";
    public static final String ARG_IS_PANIC_ENABLED = "ARG_IS_PANIC_ENABLED";

    public PanicButtonTestFragment() {
        mLayoutResId = R.layout.fragment_under_construction;
        mTitleResId = R.string.panic_button_screen_title;
    }

    public static PanicButtonTestFragment newInstance() {
        return new PanicButtonTestFragment();
    }

}
