package com.talvario.drivewell.app;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's screens: inflates mLayoutResId and shows mTitleResId as the title.
 */
public class DwFragment extends Fragment {
    public int mLayoutResId;
    public int mTitleResId;
    public View mFragmentView;
    public DwApp mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast makes every DwFragment require a DwApp host; any other activity throws
        // ClassCastException here.
        mActivity = (DwApp) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mLayoutResId must be set by the subclass constructor before this runs; the view is
        // returned unattached and kept in mFragmentView.
        mFragmentView = inflater.inflate(mLayoutResId, container, false);
        return mFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A title of 0 means no title, so the activity keeps whatever title it already shows.
        if (mTitleResId != 0) {
            mActivity.setActionBarTitle(getString(mTitleResId));
        }
    }
}
