// Stand-in for the tag device and its Bluetooth controller, which can't be had here. connect and
// disconnect play the tag coming and going (reaching TagConnectionStatusObserver and
// TagStatusManager), notifyPanic plays a panic pressed on the tag, and the tag camera's image is
// read over HTTP from the tag Wi-Fi base URL setting.
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.types.PanicAlert;
import com.talvario.sdk.types.TagConnectionStatus;
import com.talvario.sdk.types.TagSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

public class TagController {
    public static final String TAG = "TagController";
    public static final String VERSION = "stand-in-1.0";

    public static TagController sInstance;

    public final Context mContext;
    public volatile TagTrip mTrip; // null while no tag is connected
    public int mConnectionCount = 0;
    /// the panic states the tag accepted, in order
    public final List<Boolean> mPanicStates = Collections.synchronizedList(new ArrayList<Boolean>());

    public static synchronized TagController get(Context context) {
        if (sInstance == null) {
            sInstance = new TagController(context);
        }
        return sInstance;
    }

    public TagController(Context context) {
        mContext = context.getApplicationContext();
    }

    /// true once the tag controller is set up
    public static boolean isAvailable() {
        return sInstance != null;
    }

    /// the tag with this MAC connects, recording trip tripNumber
    public void connect(String mac, int tripNumber) {
        mTrip = new TagTrip(mac, tripNumber, ++mConnectionCount);
        TagStatusManager.get(mContext).onTagSummary(new TagSummary(mac, true, Clock.now(), VERSION));
        TagConnectionStatusObserver.get().onTagConnectionStatus(TagConnectionStatus.CONNECTED);
    }

    public void disconnect() {
        TagTrip trip = mTrip;
        mTrip = null;
        if (trip != null) {
            TagSummary last = TagStatusManager.get(mContext).getTagSummary(trip.macAddress);
            TagStatusManager.get(mContext).onTagSummary(new TagSummary(trip.macAddress, false, last.lastConnectionTs, VERSION));
            TagConnectionStatusObserver.get().onTagConnectionStatus(TagConnectionStatus.DISCONNECTED);
        }
    }

    /// null while no tag is connected
    public TagTrip getCurrentTrip() {
        return mTrip;
    }

    public TagConnectionState getConnectionState() {
        return mTrip != null ? TagConnectionState.CONNECTED : TagConnectionState.DISCONNECTED;
    }

    /// false when no tag is connected to take it
    public boolean sendPanicState(boolean panic) {
        if (mTrip == null) {
            return false;
        }
        mPanicStates.add(panic);
        return true;
    }

    /// the tag's panic button was pressed: the tag reports it
    public void notifyPanic(int counter, int nonce, int secondsAgo) {
        PanicAlertManager.get(mContext).onTagPanicNotification(new TagPanicNotification(counter, nonce, secondsAgo));
    }

    /// fetches the camera's still image from the tag, off the caller's thread
    public void getImage(PanicAlert.Camera camera, Observer<byte[]> observer) {
        final String url = InternalConfiguration.get(mContext).getTagWiFiBaseUrl() + "/"
                + InternalConfiguration.get(mContext).getSafetyManagerWiFiCabinImagePath();
        Observable.fromCallable(() -> {
            try (Response response = AppServerTask.sClient.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("tag image " + camera + ": HTTP " + response.code());
                }
                return response.body().bytes();
            }
        }).subscribeOn(Schedulers.io()).subscribe(observer);
    }
}
