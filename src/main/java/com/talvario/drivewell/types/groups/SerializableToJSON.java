/*
 * Contract for objects that produce their own JSON text and name their reflective types.
 */
package com.talvario.drivewell.types.groups;

import java.lang.reflect.Type;

public interface SerializableToJSON {
    String toJSONString();

    Type getSerializableType();

    Type getResultSegmentType();
}
