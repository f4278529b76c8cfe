package com.talvario.sdk.types;

/**
 * The user's label of one drive: transportation mode and whether it was a business drive, with a
 * note. Any of the three may be null (not set).
 */
public class TripLabel {
    public final String driveId;
    public final UserTransportationMode userTransportationMode;
    public final Boolean business;
    public final String businessNote;

    public TripLabel(String driveId, UserTransportationMode userTransportationMode, Boolean business, String businessNote) {
        this.driveId = driveId;
        this.userTransportationMode = userTransportationMode;
        this.business = business;
        this.businessNote = businessNote;
    }

    @Override
    public String toString() {
        return "TripLabel{driveId=" + driveId + ", mode=" + userTransportationMode + ", business=" + business + '}';
    }
}
