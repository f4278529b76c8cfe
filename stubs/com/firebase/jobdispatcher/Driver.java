package com.firebase.jobdispatcher;

/**
 * Stands in for the job dispatcher library's Driver (com.firebase:firebase-jobdispatcher, not
 * served here): the scheduler behind a FirebaseJobDispatcher.
 */
public interface Driver {
    void schedule(Job job);

    void cancel(String tag);
}
