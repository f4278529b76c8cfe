/*
 * Supplies the dashboard cards from the new_reward_cards string array resource.
 */
package com.talvario.drivewell.cards.new_reward;

import android.content.Context;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.DashboardCardManager;

import java.util.Arrays;
import java.util.List;

public class NewRewardsCardManager extends DashboardCardManager {

    @Override
    public List<String> getCards(Context context) {
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove cards.
        return Arrays.asList(context.getResources().getStringArray(R.array.new_reward_cards));
    }
}
