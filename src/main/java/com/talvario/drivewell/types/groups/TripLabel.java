package com.talvario.drivewell.types.groups;

/**
 * A drive's label as a group member sees it: the drive id and the label's version.
 */
public class TripLabel {
    public String id;
    public int version;

    public TripLabel(String id, int version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public String toString() {
        return "TripLabel{id=" + id + ", version=" + version + '}';
    }
}
