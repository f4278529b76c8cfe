/*
 * Groups the data for one panic alert: a RosettaClock, app-side panic info, optional tag-side
 * panic info and a ticks string. AppPanicInfo can be copied with a new counter and last-message
 * flag, and TagPanicInfo is built either from explicit fields or from a TagTrip. PanicTriggerTuple
 * pairs an app panic id with its trigger source. The toString methods shorten the app panic id and
 * print only the length of ticks.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.TagTrip;
import com.talvario.sdk.types.PanicAlert;
import com.talvario.sdk.util.StringUtils;

public class PanicAlertMedia extends PanicAlert {
    public static final String TAG = "PanicAlertMedia";
    public final RosettaClock rosetta;
    public final AppPanicInfo appPanicInfo;
    public final TagPanicInfo tagPanicInfo; // may be null

    /**
     * Marked transient, so default Java serialization skips it.
     */
    public transient String ticks;  // may be null

    public PanicAlertMedia(RosettaClock rosetta, AppPanicInfo appPanicInfo, TagPanicInfo tagPanicInfo) {
        this.rosetta = rosetta;
        this.appPanicInfo = appPanicInfo;
        this.tagPanicInfo = tagPanicInfo;
    }

    public static class AppPanicInfo {
        public final String appPanicId;
        public final int secondsAgo;
        public final TriggerSource triggerSource;
        public final SourceDevice panicSourceDevice;
        public int counter;
        /**
         * Boxed so it can be absent: the first constructor leaves it null, and the copy
         * constructor sets it only to true or null, never false.
         */
        public Boolean lastMessage; // true if last update, else null

        public AppPanicInfo(String appPanicId, int secondsAgo, TriggerSource triggerSource, SourceDevice panicSourceDevice) {
            this.appPanicId = appPanicId;
            this.secondsAgo = secondsAgo;
            this.triggerSource = triggerSource;
            this.panicSourceDevice = panicSourceDevice;
            this.counter = 0;
        }

        /**
         * Copies id, secondsAgo, trigger source and source device from old and replaces the
         * counter; lastEntry false gives null, so toString omits lastMessage.
         */
        public AppPanicInfo(AppPanicInfo old, int counter, boolean lastEntry) {
            this.appPanicId = old.appPanicId;
            this.secondsAgo = old.secondsAgo;
            this.triggerSource = old.triggerSource;
            this.counter = counter;
            this.lastMessage = lastEntry ? true : null;
            this.panicSourceDevice = old.panicSourceDevice;
        }

        @Override
        public String toString() {
            return "[appPanicId=" + StringUtils.getShortenedString(appPanicId) + ", secondsAgo=" + secondsAgo + ", triggerSource=" + triggerSource +
                    ", panicSourceDevice=" + panicSourceDevice +
                    ", counter=" + counter + (lastMessage != null ? ", lastMessage=" + lastMessage : "") +
                    ']';
        }

    }

    public static class PanicTriggerTuple {
        public final String appPanicId;
        public final TriggerSource triggerSource;

        public PanicTriggerTuple(String appPanicId, TriggerSource triggerSource) {
            this.appPanicId = appPanicId;
            this.triggerSource = triggerSource;
        }

        @Override
        public String toString() {
            return "PanicTriggerTuple{" +
                    "appPanicId='" + appPanicId + '\'' +
                    ", triggerSource=" + triggerSource +
                    '}';
        }
    }

    public static class TagPanicInfo {
        public final String tagMacAddress;
        public final int tagConnectionCount;
        public final int tripNumber;
        public final int tagPanicId;
        public final int tagPanicNonce;
        public final int secondsAgo;
        public final SourceDevice panicSourceDevice;

        /**
         * The argument order puts tripNumber before tagConnectionCount, the reverse of the field
         * declarations, so callers must not swap them.
         */
        public TagPanicInfo(String tagMacAddress, int tripNumber, int tagConnectionCount, int tagPanicId, int tagPanicNonce, int secondsAgo, SourceDevice panicSourceDevice) {
            this.tagMacAddress = tagMacAddress;
            this.tripNumber = tripNumber;
            this.tagConnectionCount = tagConnectionCount;
            this.tagPanicId = tagPanicId;
            this.tagPanicNonce = tagPanicNonce;
            this.secondsAgo = secondsAgo;
            this.panicSourceDevice = panicSourceDevice;
        }

        /**
         * Builds info from a trip alone: the panic id and nonce are set to -1, secondsAgo to 0 and
         * the source device to null.
         */
        public TagPanicInfo(TagTrip trip) {
            this.tagMacAddress = trip.macAddress;
            this.tagConnectionCount = trip.getConnectionCount();
            this.tripNumber = trip.tripNumber;
            this.tagPanicId = -1;
            this.tagPanicNonce = -1;
            this.secondsAgo = 0;
            this.panicSourceDevice = null;
        }

        @Override
        public String toString() {
            return "[" + "tagMacAddress='" + tagMacAddress + '\'' + ", tripNumber=" + tripNumber + ", tagConnectionCount=" + tagConnectionCount + ", tagPanicId=" + tagPanicId + ", tagPanicNonce=" + tagPanicNonce +
                    ", secondsAgo=" + secondsAgo + ", panicSourceDevice=" + panicSourceDevice + ']' ;
        }
    }

    @Override
    public String toString() {
        // Prints ticks as its length, or "0" when null, instead of its content.
        return "panic_id=" + StringUtils.getShortenedString(appPanicInfo.appPanicId) + " [rosetta=" + rosetta + ", appPanicInfo=" + appPanicInfo + ", tagPanicInfo=" + tagPanicInfo+
                ", ticksLength=" + ((ticks != null) ? ticks.length() : "0") + ']';
    }
}
