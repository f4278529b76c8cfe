package com.talvario.sdk.types;

import java.util.List;

/**
 * A fleet's drive recording schedule: the weekly shifts (day 1 = Monday, times "HH:mm" in the
 * schedule's time zone) during which drives are recorded.
 */
public class RecordingSchedule {
    public String timezone;
    public List<Shift> shifts;

    public static class Shift {
        public int dayOfWeek;
        public String start;
        public String end;

        @Override
        public String toString() {
            return dayOfWeek + " " + start + "-" + end;
        }
    }

    @Override
    public String toString() {
        return "RecordingSchedule{timezone=" + timezone + ", shifts=" + shifts + '}';
    }
}
