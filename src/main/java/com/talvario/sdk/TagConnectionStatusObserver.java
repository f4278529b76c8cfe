package com.talvario.sdk;

import com.talvario.sdk.types.TagConnectionStatus;

import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Publishes the tag connection's changes; a new subscriber first gets the latest one.
 */
public class TagConnectionStatusObserver {
    public static TagConnectionStatusObserver sInstance;

    public final BehaviorSubject<TagConnectionStatus> mSubject = BehaviorSubject.create();

    public static synchronized TagConnectionStatusObserver get() {
        if (sInstance == null) {
            sInstance = new TagConnectionStatusObserver();
        }
        return sInstance;
    }

    public void subscribe(Observer<TagConnectionStatus> observer) {
        mSubject.subscribe(observer);
    }

    /// called by the tag connection when the tag connects or disconnects
    public void onTagConnectionStatus(TagConnectionStatus status) {
        mSubject.onNext(status);
    }
}
