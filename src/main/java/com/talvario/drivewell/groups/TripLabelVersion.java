/*
 * Tracks, for each drive id, the latest trip label and the short user id that set it, and for each
 * short user id the set of drive ids that user has labelled. Both public update methods go through
 * the three-argument updateDriveLabelVersion, which writes both maps together.
 * getNewestTripLabelVersion walks a user's drive set and looks each drive up in the version map.
 * The object serializes itself to JSON with Gson and reports Gson Type tokens for itself and for a
 * ResultSegment of itself.
 */
package com.talvario.drivewell.groups;

import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.types.groups.SerializableToJSON;
import com.talvario.drivewell.types.groups.TripLabel;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TripLabelVersion implements SerializableToJSON {
    public HashMap<String, VersionSpec> mVersionMap = new HashMap<>();
    /**
     * Drive ids are only ever added here. If another user relabels a drive, it stays in the
     * earlier user's set and also joins the new user's set.
     */
    public HashMap<Integer, HashSet<String>> mUserLabelledDrives = new HashMap<>();
    
    /**
     * Anonymous TypeToken subclasses keep their generic type arguments at runtime, so Gson can
     * rebuild a ResultSegment<TripLabelVersion> instead of a raw ResultSegment.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<TripLabelVersion>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<TripLabelVersion>>() {}.getType();
    
    
    public boolean hasDriveLabelVersion(String driveId) {
        return mVersionMap.containsKey(driveId);
    }

    public VersionSpec getDriveCurrentLabelVersion(String driveId) {
        return mVersionMap.get(driveId);
    }

    public TripLabelVersion updateDriveLabelVersion(int shortUserId, TripLabel tripLabel) {
        // Uses the label's own id as the drive id.
        return updateDriveLabelVersion(tripLabel.id, shortUserId, tripLabel);
    }

    public TripLabelVersion updateLabels(List<TripLabel> newLabels,int shortUserId) {
        for(TripLabel label : newLabels) {
            updateDriveLabelVersion(label.id, shortUserId,label);
        }
        return this;
    }

    public TripLabelVersion updateDriveLabelVersion(String driveId, int shortUserId, TripLabel label) {
        VersionSpec versionSpec = mVersionMap.get(driveId);
        if (versionSpec == null) {
            mVersionMap.put(driveId, VersionSpec.make(shortUserId, label));
        } else {
            versionSpec.shortUserId = shortUserId;
            versionSpec.label = label;
        }

        HashSet<String> s = mUserLabelledDrives.get(shortUserId);
        if (null == s) {
            s = new HashSet<String>();
            mUserLabelledDrives.put(shortUserId,s);
        }
        s.add(driveId);

        return this;
    }

    public boolean isEmpty() {
        return mVersionMap.isEmpty();
    }

    public boolean hasDriveLabels(int shortUserId) {
        return mUserLabelledDrives.containsKey(shortUserId);
    }
    
    /**
     * Returns the highest label.version across the user's drives, or null when the user has none.
     * For drives with versions 3, 7 and 5, the loop takes 3, then 7, and stays at 7.
     */
    public Integer getNewestTripLabelVersion(int shortUserId) {
        Integer version = null;
        if(hasDriveLabels(shortUserId)) {
            HashSet<String> driveids = mUserLabelledDrives.get(shortUserId);
            for (String key : driveids) {
                if(version==null) {
                    version = mVersionMap.get(key).label.version;
                } else if (mVersionMap.get(key).label.version > version) {
                    version = mVersionMap.get(key).label.version;
                }
            }
        }
        return version;
    }


    public static class VersionSpec {
        public int shortUserId;
        public TripLabel label;

        public static VersionSpec make(int shortUserId, TripLabel label) {
            VersionSpec spec = new VersionSpec();
            spec.shortUserId = shortUserId;
            spec.label = label;
            return spec;
        }

        @Override
        public String toString() {
            return "[short_user_id: " + shortUserId + ", label: " + label + "]";
        }

    }

    @Override
    public String toJSONString() {
        Gson gson = GsonHelper.getGson();
        return gson.toJson(this, TripLabelVersion.class);
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

}
