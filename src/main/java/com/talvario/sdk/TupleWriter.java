package com.talvario.sdk;

import com.talvario.sdk.util.GsonHelper;

import java.util.Locale;

/**
 * Writes tuples into the filter engine as JSON list entries, each under its type's name in snake
 * case without "Tuple" (FraudTuple under "fraud", PanicTriggerTuple under "panic_trigger").
 */
public class TupleWriter {

    public static void write(Object tuple) {
        String qualifier = tuple.getClass().getSimpleName().replaceAll("Tuple$", "")
                .replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
        FilterEngineProvider.get().pushJSONListEntry(qualifier, GsonHelper.getGson().toJson(tuple));
    }
}
