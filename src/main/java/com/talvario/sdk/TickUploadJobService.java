package com.talvario.sdk;

import android.content.Context;

import d.e.a.C;
import d.e.a.D;
import d.e.a.e_2;
import d.e.a.o;
import d.e.a.t;
import d.e.a.x;

public class TickUploadJobService extends x {

    /**
     * Cancels first and re-adds only when schedule is true, so at most one job exists under this
     * tag and passing false just clears it.
     */
    public static synchronized void scheduleTripUpload(Context context, boolean schedule) {

        e_2 dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.a("TickUploadJobService");  // cancel any job already scheduled under this tag

        if (schedule) {

            // service, tag, no replace, lifetime, trigger, recurring, retry strategy, network constraint
            o.a_2 builder = dispatcher.a();
            builder.a(TickUploadJobService.class);
            builder.d_4 = "TickUploadJobService";
            builder.j = false;
            builder.f = 2;
            builder.e = D.a;
            builder.i = true;
            builder.h = C.a;

            // 1 when uploads are limited to Wi-Fi and 2 otherwise; this value is the only entry in
            // the constraint array.
            int batteryRequirement = AppConfiguration.getConfiguration(context).isUploadOnWifiOnly() ? 1 : 2;
            builder.g = new int[]{batteryRequirement};

            FirebaseJobSchedulerUtils.schedule("TickUploadJobService", builder.h());
        }

        CLog.i("TickUploadJobService", "scheduleTripUpload: schedule="+schedule);
    }

    @Override
    public boolean onStartJob(final t params) {
        String sessionId = "TickUploadJobService";
        Sdk.init(this, sessionId);

        FirebaseJobSchedulerUtils.onStartJob("TickUploadJobService", params.getTag());

         // An unauthenticated run ends here with no upload and no reschedule request.
         if (!UserManager.get(this).isAuthenticated()) {
            CLog.w("TickUploadJobService", "onStartJob NOAUTH");
            return false;
        }

        TickUploadCallback callback = new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("TickUploadJobService","jobFinished id="+id+" needsReschedule="+needsReschedule);
                TickUploadJobService.this.jobFinished(params, needsReschedule);
            }
        };

        // While a drive is in progress, the run is reported finished with reschedule set to true
        // instead of uploading.
        if (CmtService.isInDrive()) {
            CLog.i("TickUploadJobService", "onStartJob, but rescheduling because currently in drive");
            callback.finished(true);
            return false;
        }

        // From here sync owns completion, and jobFinished is called only when the callback fires.
        TickUploader.get(this).sync(callback);

        // true means we're working on it asynchronously
        return true;
    }

    @Override
    public boolean onStopJob(t params) {
        CLog.w("TickUploadJobService", "onStopJob");
        return true;
    }

}
