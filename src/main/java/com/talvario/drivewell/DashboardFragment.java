/*
 * Subclasses the app's dashboard so its reward card comes from a NewRewardsCardManager, and logs
 * each creation made through newInstance.
 */
package com.talvario.drivewell;

import com.talvario.drivewell.cards.DashboardCardManager;
import com.talvario.drivewell.cards.new_reward.NewRewardsCardManager;
import com.talvario.sdk.CLog;

public class DashboardFragment extends com.talvario.drivewell.app.DashboardFragment {

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        CLog.v("DashboardFragment", "DashboardFragment newInstance");
        return fragment;
    }

    /**
     * A fresh manager is built on every call; none is cached here.
     */
    @Override
    public DashboardCardManager getRewardCardManager() {
        return new NewRewardsCardManager();
    }
}
