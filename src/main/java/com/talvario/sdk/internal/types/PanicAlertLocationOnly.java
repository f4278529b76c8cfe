/*
 * Holds a panic alert built from app panic info and optional tag panic info, to which locations
 * and a user action are added later under the object's lock. The constructor copies the app panic
 * id and, when tag info is given, its MAC address, connection count and trip number; otherwise it
 * stores null and -1 markers. addLocations wraps each incoming Location in an AlertLocation and
 * appends it. toString reports the location count as -1 while no batch has arrived.
 */
package com.talvario.sdk.internal.types;

import com.talvario.sdk.CLog;
import com.talvario.sdk.TagConnectionState;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.PanicAlert;
import com.talvario.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Panic alert carrying only location.
 */
public class PanicAlertLocationOnly extends PanicAlert {
    public static final String TAG = "PanicAlertLocationOnly";
    public final long phoneTs;
    public List<AlertLocation> locations; // null until available
    public final String tagMacAddress;              // null if tag not present
    public final int tagConnectionNumber;        // -1 if tag not present
    public final int tripNumber;     // -1 if tag not present
    public UserAction userAction;
    public final String phoneAlertId;
    public final TagConnectionState tagConnectionState;
    public final int counter;

    /**
     * appPanicInfo must be non-null because its id is read directly; tagPanicInfo may be null.
     */
    public PanicAlertLocationOnly(long phoneTs, PanicAlertMedia.AppPanicInfo appPanicInfo, PanicAlertMedia.TagPanicInfo tagPanicInfo, TagConnectionState tagConnectionState, int counter) {
        this.phoneTs = phoneTs;
        this.phoneAlertId = appPanicInfo.appPanicId;
        if (tagPanicInfo != null) {
            this.tagMacAddress = tagPanicInfo.tagMacAddress;
            this.tagConnectionNumber = tagPanicInfo.tagConnectionCount;
            this.tripNumber = tagPanicInfo.tripNumber;
        } else {
            this.tagMacAddress = null;
            this.tagConnectionNumber = -1;
            this.tripNumber = -1;
        }
        this.tagConnectionState = tagConnectionState;
        this.counter = counter;
    }

    synchronized public void addLocations(Deque<Location> newLocations) {
        // A null or empty deque changes nothing, so locations stays null until the first non-empty
        // batch creates the list; later batches append after earlier ones.
        if (newLocations != null && newLocations.size() != 0) {
            if (this.locations == null) {
                this.locations = new ArrayList<>();
            }
            for (Location l : newLocations) {
                this.locations.add(new AlertLocation(l));
            }
        }
    }

    public UserAction getUserAction() {
        return this.userAction;
    }

    synchronized public void setUserAction(UserAction userAction) {
        // Only a different action is logged and stored, so setting the same action again does
        // nothing.
        if (userAction != this.userAction) {
            CLog.i(TAG, "set user action "  + userAction);
            this.userAction = userAction;
        }
    }

    @Override
    public String toString() {
        return "PanicAlert{" +
                "phoneTs=" + phoneTs +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                ", tagConnectionNumber=" + tagConnectionNumber +
                ", tripNumber=" + tripNumber +
                ", userAction=" + userAction +
                ", locations=" + ((locations != null) ? locations.size() : -1) +
                ", phoneAlertId=" + StringUtils.getShortenedString(phoneAlertId) +
                ", counter=" + counter +
                '}';
    }
}
