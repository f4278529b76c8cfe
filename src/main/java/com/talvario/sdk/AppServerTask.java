/*
 * Builds, sends and interprets one request. makeRequest resets the last code and response, then
 * joins the configured server URL with getPath. It adds mParameters as query parameters and the
 * user's credentials and session id as headers; for POST it serializes mRequest with the shared
 * Gson. It maps the outcome to a NetworkResultStatus: no answer and non-2xx codes go through
 * handleNetworkError, an unreadable body is LOCAL_FAILURE, and otherwise handleResult decides.
 * Subclasses supply the path, tag and both handlers.
 */
package com.talvario.sdk;

import android.content.Context;
import android.util.Base64;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One blocking call to the app server: the request goes as JSON (GET with the parameters in the
 * query, POST with a body) to the server setting's URL plus getPath(), with the user's
 * credentials. makeRequest runs on the caller's thread.
 */
public abstract class AppServerTask<Req, Resp> {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by all tasks so connections are pooled; connecting may take up to 30 s and
     * each read up to 60 s.
     */
    public static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public final Context mContext;
    public final Req mRequest;
    public final Type mReqType;
    public final Type mRespType;
    public final String mTag;
    public final Map<String, String> mParameters = new LinkedHashMap<>();
    public int mCode = -1;
    public Resp mResponse;

    public AppServerTask(Context context, Req request, Type reqType, Type respType, String tag) {
        // Keeps the application context, so a task that outlives an activity does not hold on to
        // it.
        mContext = context.getApplicationContext();
        mRequest = request;
        mReqType = reqType;
        mRespType = respType;
        mTag = tag;
    }

    public abstract String getPath();

    public abstract String getTag();

    public abstract void handleNetworkError(NetworkException ne);

    public abstract NetworkResultStatus handleResult(Resp response);

    /// the JSON body as it goes out; subclasses may add to it
    public String postProcessJson(String json, Req request) {
        return json;
    }

    public HttpMethod getHttpMethod() {
        // A task built with a null request is a GET and any other is a POST; subclasses may
        // override this.
        return mRequest != null ? HttpMethod.POST : HttpMethod.GET;
    }

    public void addParameter(String key, String value) {
        mParameters.put(key, value);
    }

    public int getSequenceNumber(String key) {
        return Sp.get(mContext).getInt(key, 0);
    }

    /// the HTTP code of the last answer, -1 when none came
    public int getCode() {
        return mCode;
    }

    public Resp getResponse() {
        return mResponse;
    }

    public NetworkResultStatus makeRequest() {
        // Reset so a repeated call never reports the previous answer.
        mCode = -1;
        mResponse = null;
        HttpUrl url = HttpUrl.parse(InternalConfiguration.get(mContext).getAppServerUrl() + getPath());
        // HttpUrl.parse returns null for a string that is not an http or https URL, for example a
        // setting without a scheme.
        if (url == null) {
            CLog.e(getTag(), "bad server url " + InternalConfiguration.get(mContext).getAppServerUrl(), null);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        // Query parameters are added for every method, POST included, in insertion order.
        for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
            urlBuilder.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        SecretsProvider secrets = SdkSecretsProvider.getInstance(mContext);
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        // Basic auth is sent only when a user secret exists. The id and secret are joined with a
        // colon and Base64-encoded without line breaks.
        if (secrets.getUserSecret() != null) {
            String credentials = secrets.getUserID() + ":" + secrets.getUserSecret();
            builder.header("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        }
        // The session header is independent of the credentials and may be sent alone.
        if (secrets.getSessionId() != null) {
            builder.header("X-Session-Id", secrets.getSessionId());
        }
        if (getHttpMethod() == HttpMethod.POST) {
            // The "{}" branch matters only for subclasses that return POST while the request is
            // null.
            String json = mRequest == null ? "{}" : postProcessJson(GsonHelper.getGson().toJson(mRequest, mReqType), mRequest);
            builder.post(RequestBody.create(JSON, json));
        }

        String body;
        // try-with-resources closes the response, releasing the connection, on every path;
        // string() reads the whole body into memory.
        try (Response response = sClient.newCall(builder.build()).execute()) {
            mCode = response.code();
            body = response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            CLog.w(getTag(), "no answer: " + e);
            handleNetworkError(new NetworkException(-1, e.toString()));
            return NetworkResultStatus.NETWORK_FAILURE;
        }

        if (mCode < 200 || mCode >= 300) {
            CLog.w(getTag(), getPath() + " code=" + mCode);
            handleNetworkError(new NetworkException(mCode, body));
            // 4xx codes, e.g. 404, are CLIENT_ERROR; any other code outside 200..299, e.g. 503,
            // counts as NETWORK_FAILURE.
            return (mCode >= 400 && mCode < 500) ? NetworkResultStatus.CLIENT_ERROR : NetworkResultStatus.NETWORK_FAILURE;
        }
        try {
            // With no response type or an empty body, mResponse stays null and handleResult
            // receives null.
            if (mRespType != null && !body.isEmpty()) {
                mResponse = GsonHelper.getGson().fromJson(body, mRespType);
            }
        } catch (RuntimeException e) {
            CLog.e(getTag(), "unreadable answer from " + getPath(), e);
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        return handleResult(mResponse);
    }
}
