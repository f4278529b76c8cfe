package com.talvario.sdk;

import com.talvario.sdk.tuple.FraudTuple;

/**
 * Records events which might indicate fraud, as fraud tuples.
 */
public class FraudEventRecorder {
    public static final String TAG = "FraudEventRecorder";

    public static void record(FraudTuple.FraudEvent event) {
        CLog.i(TAG, "record " + event);
        TupleWriter.write(new FraudTuple(event));
    }
}
