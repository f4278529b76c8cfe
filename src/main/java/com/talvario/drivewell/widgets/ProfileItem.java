/*
 * Vertical layout built in code: a header TextView taken from a string resource sits above an
 * EditText, and getHeaderResourceId returns the header's id.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One profile entry: its header above an editable value.
 */
public class ProfileItem extends LinearLayout {
    public final int mHeaderResId;
    public final EditText mEntry;

    public ProfileItem(Context context, int headerResId) {
        super(context);
        setOrientation(VERTICAL);
        mHeaderResId = headerResId;
        TextView header = new TextView(context);
        // headerResId must be a string resource; setText(int) resolves it and throws if it is not
        // found.
        header.setText(headerResId);
        addView(header);
        mEntry = new EditText(context);
        addView(mEntry);
    }

    public int getHeaderResourceId() {
        return mHeaderResId;
    }

    public void setMaxLength(int maxLength) {
        // Replaces any filters already on the entry with this single length limit.
        mEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
}
