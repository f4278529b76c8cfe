package com.talvario.drivewell.cards;

import android.content.Context;

import java.util.List;

/**
 * Gives the dashboard its cards, one text each.
 */
public abstract class DashboardCardManager {

    public abstract List<String> getCards(Context context);
}
