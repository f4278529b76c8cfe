package com.talvario.drivewell.types;

import java.util.List;

/**
 * One page of results of a group query, with the sequence to ask for the next one.
 */
public class ResultSegment<T> {
    public List<T> results;
    public int sequence;
}
