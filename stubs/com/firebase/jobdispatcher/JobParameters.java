package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stands in for the job dispatcher library's JobParameters (com.firebase:firebase-jobdispatcher,
 * not served here): what a running job is told about itself.
 */
public interface JobParameters {
    String getTag();

    Bundle getExtras();
}
