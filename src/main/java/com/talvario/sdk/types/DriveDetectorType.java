package com.talvario.sdk.types;

/**
 * What detects drives: the phone alone, a tag, or an external source with or without a tag.
 */
public enum DriveDetectorType {
    PHONE_ONLY,
    TAG,
    EXTERNAL,
    EXTERNAL_WITH_TAG
}
