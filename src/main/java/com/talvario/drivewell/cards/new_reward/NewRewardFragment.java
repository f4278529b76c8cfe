/*
 * Rewards screen that shows only the shared under-construction layout under the rewards title.
 */
package com.talvario.drivewell.cards.new_reward;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwFragment;

public class NewRewardFragment extends DwFragment {

    public NewRewardFragment() {
        mLayoutResId = R.layout.fragment_under_construction;
        mTitleResId = R.string.rewards_title;
    }
}
