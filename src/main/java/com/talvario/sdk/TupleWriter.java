package com.talvario.sdk;

import com.talvario.sdk.util.GsonHelper;

/**
 * Queues a tuple for upload as JSON, under a qualifier made from its class name (FraudTuple:
 * "fraud", PanicTriggerTuple: "panic_trigger"). Requires Sdk.init.
 */
public class TupleWriter {

    public static void write(Object tuple) {
        String qualifier = tuple.getClass().getSimpleName().replaceAll("Tuple$", "")
                .replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
        TupleQueue.get(Sdk.getContext()).pushJSON(qualifier, GsonHelper.getGson().toJson(tuple));
    }
}
