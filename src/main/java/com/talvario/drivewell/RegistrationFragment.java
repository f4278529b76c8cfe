/*
 * Registration screen that shows only the shared under-construction layout under the registration
 * title.
 */
package com.talvario.drivewell;

import com.talvario.drivewell.app.DwFragment;

public class RegistrationFragment extends DwFragment {

    /**
     * Factory equivalent to the no-argument constructor; it sets no arguments.
     */
    public static RegistrationFragment newInstance() {
        return new RegistrationFragment();
    }

    public RegistrationFragment() {
        mLayoutResId = R.layout.fragment_under_construction;
        mTitleResId = R.string.registration_title;
    }
}
