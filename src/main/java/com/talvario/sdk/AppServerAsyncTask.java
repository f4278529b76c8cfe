/*
 * Wraps the blocking AppServerTask in an AsyncTask. doInBackground builds an anonymous
 * AppServerTask from the stored method, path, types and query parameters, runs it, and keeps its
 * status for onPostExecute. The anonymous task treats every parsed answer as success and ignores
 * network errors. The outcome therefore reaches callers only through mStatus and the response.
 * Subclasses hook in through the three callbacks and may keep sequence numbers in the SDK's
 * preferences.
 */
package com.talvario.sdk;

import android.os.AsyncTask;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.Sp;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An app-server call run in the background. doInBackgroundStartCallback prepares the request
 * (clearing mIsActive cancels it), doInBackgroundEndCallback gets the server's answer on the
 * background thread, onPostExecuteCallback and then the callback get it on the main thread.
 */
public abstract class AppServerAsyncTask<Req, Resp> extends AsyncTask<Void, Void, Resp> {
    /**
     * Static counter for task ids. The constructor increments it under the class lock, so
     * concurrent constructions get distinct ids starting at 1.
     */
    public static int sTaskCounter = 0;

    public final int mTaskId;
    public final HttpMethod mMethod;
    public final String mPath;
    public final Type mReqType;
    public final Type mRespType;
    public final QueuedNetworkCallback<Resp> mCallback;
    public final String mTag;
    public final Model mModel;
    /**
     * Clearing it in doInBackgroundStartCallback skips the request; the result is then null with
     * status NO_ACTION.
     */
    public boolean mIsActive = true;
    public Req mPostData;
    /**
     * Stays NO_ACTION when the request is skipped; otherwise it holds makeRequest's result.
     */
    public NetworkResultStatus mStatus = NetworkResultStatus.NO_ACTION;
    /**
     * Insertion-ordered, so query parameters go out in the order added. Putting a key again
     * replaces its value but keeps its place.
     */
    public final Map<String, String> mParameters = new LinkedHashMap<>();

    public AppServerAsyncTask(HttpMethod method, String path, Req postData, Type reqType, Type respType,
                              QueuedNetworkCallback<Resp> callback, String tag, Model model) {
        synchronized (AppServerAsyncTask.class) {
            mTaskId = ++sTaskCounter;
        }
        mMethod = method;
        mPath = path;
        mPostData = postData;
        mReqType = reqType;
        mRespType = respType;
        mCallback = callback;
        mTag = tag;
        mModel = model;
    }

    @Override
    public Resp doInBackground(Void... params) {
        doInBackgroundStartCallback();
        if (!mIsActive) {
            CLog.i(mTag, mTaskId + " nothing to send");
            mStatus = NetworkResultStatus.NO_ACTION;
            return null;
        }
        // mPostData is read only here, after the start callback, so that callback may still set or
        // replace it.
        AppServerTask<Req, Resp> task = new AppServerTask<Req, Resp>(mModel.getContext(), mPostData, mReqType, mRespType, mTag) {
            @Override
            public String getPath() {
                return mPath;
            }

            @Override
            public String getTag() {
                return mTag;
            }

            @Override
            public HttpMethod getHttpMethod() {
                return mMethod;
            }

            @Override
            public void handleNetworkError(NetworkException ne) {
            }

            @Override
            public NetworkResultStatus handleResult(Resp response) {
                return NetworkResultStatus.SUCCESS;
            }
        };
        // Parameters are copied in just before the request, so ones added by the start callback
        // are included.
        task.mParameters.putAll(mParameters);
        mStatus = task.makeRequest();
        Resp response = task.getResponse();
        // The end callback is skipped when nothing was parsed: on a failed request, an empty body,
        // or when mRespType is null.
        if (response != null) {
            doInBackgroundEndCallback(response);
        }
        return response;
    }

    @Override
    public void onPostExecute(Resp response) {
        if (response != null) {
            onPostExecuteCallback(response);
        }
        // The callback runs even with a null response, so it must check the status rather than
        // rely on a response.
        if (mCallback != null) {
            mCallback.onComplete(mStatus, response);
        }
    }

    public void doInBackgroundStartCallback() {
    }

    public void doInBackgroundEndCallback(Resp response) {
    }

    public void onPostExecuteCallback(Resp response) {
    }

    public void addParameter(String key, String value) {
        mParameters.put(key, value);
    }

    public int getSequenceNumber(String key) {
        // Per-key integer in the SDK's shared preferences, 0 when never set.
        return Sp.get(mModel.getContext()).getInt(key, 0);
    }

    public void setSequenceNumber(String key, int sequence) {
        // apply updates the in-memory value at once and writes to disk later, so a read right
        // after sees the new sequence.
        Sp.get(mModel.getContext()).edit().putInt(key, sequence).apply();
    }
}
