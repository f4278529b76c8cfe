/*
 * Base for the home screen. Once the view exists, it asks the subclass's card manager for card
 * texts. It inflates one dashboard_card TextView per text into the cards LinearLayout, in list
 * order.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.cards.DashboardCardManager;

/**
 * Home screen: one card per entry of the card manager.
 */
public abstract class DashboardFragment extends DwFragment {

    public DashboardFragment() {
        mLayoutResId = R.layout.fragment_dashboard;
        mTitleResId = R.string.dashboard_title;
    }

    public abstract DashboardCardManager getRewardCardManager();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout cards = (LinearLayout) view.findViewById(R.id.cards);
        for (String card : getRewardCardManager().getCards(getActivity())) {
            // attachToRoot is false so the container's layout params apply without attaching the
            // view. Passing true would attach it already, and the addView below would then fail.
            TextView cardView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.dashboard_card, cards, false);
            cardView.setText(card);
            cards.addView(cardView);
        }
    }
}
