/*
 * Screen that shows only the shared under-construction layout under the link-tag title. It has no
 * behavior of its own.
 */
package com.talvario.drivewell;

import com.talvario.drivewell.app.DwFragment;

public class LinkTagScanFragment extends DwFragment {

    public static final String TAG = "LinkTagScanFragment";

    public LinkTagScanFragment() {
        mLayoutResId = R.layout.fragment_under_construction;
        mTitleResId = R.string.link_tag_title;
    }
}
