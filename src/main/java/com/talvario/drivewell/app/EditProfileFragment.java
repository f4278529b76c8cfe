/*
 * Profile screen. Each time its view is created, it rebuilds the item list through addProfileItems
 * and adds each item to the profile_items layout in list order. Subclasses can override
 * addProfileItems to supply other items.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.talvario.drivewell.R;
import com.talvario.drivewell.widgets.ProfileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile screen: one entry per profile item.
 */
public class EditProfileFragment extends DwFragment {
    public List<ProfileItem> mProfileItems = new ArrayList<>();

    public EditProfileFragment() {
        mLayoutResId = R.layout.fragment_edit_profile;
        mTitleResId = R.string.profile_title;
    }

    public void addProfileItems() {
        // Uses getActivity, so it must run while the fragment is attached, as it does from
        // onViewCreated.
        mProfileItems.add(new ProfileItem(getActivity(), R.string.profile_username));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list outlives the view, so it is cleared first. Otherwise a recreated view would get
        // the old items again, and an item still attached to the old layout cannot be added to a
        // new one.
        mProfileItems.clear();
        addProfileItems();
        LinearLayout items = (LinearLayout) view.findViewById(R.id.profile_items);
        for (ProfileItem item : mProfileItems) {
            items.addView(item);
        }
    }
}
