/*
 * Posts a friend invitation request to the app server, reports the result on the event bus, and on
 * success records the sent requests and, for an invite by phone number, opens the SMS app with the
 * text the server returned. doInBackgroundEndCallback posts an InviteFriendResponse carrying the
 * invitees from the original request, then onPostExecuteCallback does the follow-up work with the
 * same reply. The request is kept from the constructor because both callbacks read its mobile
 * number.
 */
package com.talvario.sdk;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.Toast;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.FriendMobileText;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Asynchronous task to invite friends.  Sends friend invitations.
 */
public class InviteFriendTask extends AppServerAsyncTask<InviteFriendRequest, InviteFriendsResponse> {

    public static final String TAG = "InviteFriendTask";
    public List<InviteFriendRequest.Invitee> invitees;
    public final InviteFriendRequest mRequest;
    public boolean isPhoneInvite = false;

    public InviteFriendTask(InviteFriendRequest inviteFriendRequest, QueuedNetworkCallback<InviteFriendsResponse> callback, Model model) {
        super(HttpMethod.POST, "/mobile/v3/invite_friends", inviteFriendRequest,
                new TypeToken<InviteFriendRequest>() {
                }.getType(),
                new TypeToken<InviteFriendsResponse>() {
                }.getType(),
                callback, TAG, model);
        this.invitees = inviteFriendRequest.to;
        this.mRequest = inviteFriendRequest;
    }


    @Override
    public void doInBackgroundEndCallback(InviteFriendsResponse response) {
        // An invite counts as a phone invite whenever the request carries a mobile number.
        isPhoneInvite = (mRequest.getMobile()!=null);
        BusProvider.BUS.post(new InviteFriendResponse(this.invitees, response.isSuccess, isPhoneInvite));
    }

    private void sendSms(String message, String mobile) {
        try {
            // This is null when no default SMS app is set, and then the intent is left open to any
            // app that handles smsto.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mModel.getContext());
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            sendIntent.setType("text/plain");
            sendIntent.putExtra("sms_body", message);
            sendIntent.setData(Uri.parse("smsto:"+mobile));
            sendIntent.putExtra("exit_on_sent", true);

            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            // Required because the model's context need not be an Activity, and Android needs a
            // new task to start an activity from any other context.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mModel.getContext().startActivity(sendIntent);

        } catch (Exception e) {
            // A failure to open the SMS app is shown to the user instead of being thrown out of
            // the callback.
            Toast.makeText(mModel.getContext(), "Error sending SMS.  Please send an email instead.", Toast.LENGTH_LONG).show();
            CLog.e(TAG, "sendSms", e);
        }

    }

    @Override
    public void onPostExecuteCallback(InviteFriendsResponse response) {
        if (response.isSuccess) {
            mModel.getFriendManager().saveFriendRequestsSent(response);

            String mobile = mRequest.getMobile();
            if (mobile != null) {
                List<FriendMobileText> mobileTexts = response.mobileTexts;
                // A null or empty list sends nothing; each entry whose number equals the requested
                // one opens its own SMS screen.
                if (mobileTexts != null && mobileTexts.size() > 0) {
                    for (FriendMobileText fmt : mobileTexts) {
                        // sanity: ensure it matches what we are expecting!
                        if (mobile.equals(fmt.mobile)) {
                            sendSms(fmt.text, fmt.mobile);
                        }
                    }
                }
            }
        }
    }
}
