/*
 * Screen that shows only the shared under-construction layout, titled with the more_title string.
 */
package com.talvario.drivewell;

import com.talvario.drivewell.app.DwFragment;

public class MoreFragment extends DwFragment {

    public MoreFragment() {
        mLayoutResId = R.layout.fragment_under_construction;
        mTitleResId = R.string.more_title;
    }
}
