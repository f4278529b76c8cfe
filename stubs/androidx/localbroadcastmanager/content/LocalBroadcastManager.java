// Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager, which is not served here:
// broadcasts within the process, delivered on the main looper to the receivers whose filter matches.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<ReceiverRecord> mReceivers = new ArrayList<>();

    private static class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    /// one per application
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Unlike androidx, which creates its single instance once and keeps it, this stub makes a
        // new instance, with no receivers, whenever the application context differs.
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new LocalBroadcastManager(app);
        }
        return sInstance;
    }

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                if (mReceivers.get(i).receiver == receiver) {
                    mReceivers.remove(i).dead = true;
                }
            }
        }
    }

    /// true when a receiver matched; they get the intent later, on the main looper
    public boolean sendBroadcast(final Intent intent) {
        List<ReceiverRecord> matched = new ArrayList<>();
        synchronized (mReceivers) {
            for (ReceiverRecord record : mReceivers) {
                if (record.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(mAppContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), TAG) >= 0) {
                    matched.add(record);
                }
            }
        }
        for (final ReceiverRecord record : matched) {
            mMainHandler.post(() -> {
                if (!record.dead) {
                    record.receiver.onReceive(mAppContext, intent);
                }
            });
        }
        return !matched.isEmpty();
    }
}
