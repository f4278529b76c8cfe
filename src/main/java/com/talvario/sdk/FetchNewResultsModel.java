package com.talvario.sdk;

import android.content.Context;

/// the Model of a background job, with no screen attached
public class FetchNewResultsModel extends Model {

    public FetchNewResultsModel(Context context) {
        super(context);
    }
}
