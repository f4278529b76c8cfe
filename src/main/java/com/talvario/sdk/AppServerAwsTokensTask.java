/*
 * Sends a GET to the tokens path; there is no request body, so getHttpMethod picks GET. The JSON
 * answer is parsed as AwsTokens. An answer without an access key counts as a local failure and is
 * not stored.
 */
package com.talvario.sdk;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.NetworkException;

/**
 * Fetches the AWS tokens for the results bucket and keeps them (AwsTokens.set).
 */
public class AppServerAwsTokensTask extends AppServerTask<Void, AwsTokens> {
    public static final String TAG = "AppServerAwsTokensTask";

    public AppServerAwsTokensTask(Context context) {
        // TypeToken captures the response type for Gson; a null request and request type mean no
        // body.
        super(context, null, null, new TypeToken<AwsTokens>() {}.getType(), TAG);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_aws_tokens";
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
        // Only logs the code; when no answer came, the code is -1.
        CLog.w(TAG, "code=" + ne.code);
    }

    @Override
    public NetworkResultStatus handleResult(AwsTokens tokens) {
        // Checked before AwsTokens.set, so an incomplete answer does not replace tokens already
        // held.
        if (tokens == null || tokens.accessKey == null) {
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        AwsTokens.set(tokens);
        return NetworkResultStatus.SUCCESS;
    }
}
