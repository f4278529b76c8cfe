/*
 * Holds the twenty fields of one vehicle and flattens them into an Android Parcel, so it can
 * travel inside a Bundle. writeToParcel writes the fields in a fixed order. The Parcel constructor
 * reads them back in that same order, and CREATOR is the hook the platform calls to rebuild one.
 * Adding or moving a field on only one side shifts every later value, so both sides and the main
 * constructor must change together.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's vehicles. Passed between screens as a Parcelable.
 */
public class Vehicle implements Parcelable {
    public long id;
    public String vehicleId;
    public String registration;
    public String vin;
    public String make;
    public String model;
    public String nickname;
    public float odometer;
    public VehicleType vehicleType;
    public boolean active;
    public long createdTs;
    public int year;
    public String tagMacAddress;
    public String color;
    public String fuelType;
    public String imageUrl;
    public boolean shared;
    public String ownerName;
    public String groupId;
    public String notes;

    public Vehicle(long id, String vehicleId, String registration, String vin, String make, String model,
                   String nickname, float odometer, VehicleType vehicleType, boolean active, long createdTs,
                   int year, String tagMacAddress, String color, String fuelType, String imageUrl,
                   boolean shared, String ownerName, String groupId, String notes) {
        this.id = id;
        this.vehicleId = vehicleId;
        this.registration = registration;
        this.vin = vin;
        this.make = make;
        this.model = model;
        this.nickname = nickname;
        this.odometer = odometer;
        this.vehicleType = vehicleType;
        this.active = active;
        this.createdTs = createdTs;
        this.year = year;
        this.tagMacAddress = tagMacAddress;
        this.color = color;
        this.fuelType = fuelType;
        this.imageUrl = imageUrl;
        this.shared = shared;
        this.ownerName = ownerName;
        this.groupId = groupId;
        this.notes = notes;
    }

    /**
     * Java evaluates arguments left to right, so these reads run in parameter order, which matches
     * the write order below. The two booleans come back true for any non-zero int.
     */
    public Vehicle(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readFloat(), (VehicleType) in.readSerializable(),
                in.readInt() != 0, in.readLong(), in.readInt(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readInt() != 0, in.readString(), in.readString(),
                in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(vehicleId);
        out.writeString(registration);
        out.writeString(vin);
        out.writeString(make);
        out.writeString(model);
        out.writeString(nickname);
        out.writeFloat(odometer);
        // The enum goes through Java serialization; a null type is written as null and reads back
        // as null, as the fleet test's vehicle needs.
        out.writeSerializable(vehicleType);
        // Booleans are stored as ints: 1 for true, 0 for false.
        out.writeInt(active ? 1 : 0);
        out.writeLong(createdTs);
        out.writeInt(year);
        out.writeString(tagMacAddress);
        out.writeString(color);
        out.writeString(fuelType);
        out.writeString(imageUrl);
        out.writeInt(shared ? 1 : 0);
        out.writeString(ownerName);
        out.writeString(groupId);
        out.writeString(notes);
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * getParcelable on a Bundle uses this to rebuild a Vehicle, and newArray allocates typed
     * arrays of them.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };
}
