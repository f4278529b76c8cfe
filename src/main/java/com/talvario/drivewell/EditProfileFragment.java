/*
 * After the parent adds its profile items, caps the username item's input length at the
 * usernameEditMaxLength integer resource. Items are matched by their header string resource, so
 * the other items keep whatever length the parent set.
 */
package com.talvario.drivewell;

import com.talvario.drivewell.widgets.ProfileItem;

public class EditProfileFragment extends com.talvario.drivewell.app.EditProfileFragment {

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public void addProfileItems () {
        super.addProfileItems();

        for (ProfileItem profileItem : mProfileItems) {
            if (profileItem.getHeaderResourceId() == R.string.profile_username) {
                profileItem.setMaxLength(getResources().getInteger(R.integer.usernameEditMaxLength));
            }
        }
    }
}
