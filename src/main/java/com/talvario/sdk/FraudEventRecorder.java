package com.talvario.sdk;

import com.talvario.sdk.tuple.FraudTuple;

/**
 * Records events that may tell of fraud as fraud tuples. Requires Sdk.init.
 */
public class FraudEventRecorder {
    public static final String TAG = "FraudEventRecorder";

    public static void record(FraudTuple.FraudEvent event) {
        CLog.i(TAG, "record " + event);
        TupleWriter.write(new FraudTuple(event));
    }
}
