/*
 * Runnable that reports a run of CounselorAlertJob as finished, using the job parameters and the
 * result flag it was given.
 */
package app.bridge;

import academy.obsanor.app.CounselorAlertJob;

import android.app.job.JobParameters;

import kotlin.jvm.internal.Ref;

public final class JobFinisher implements Runnable {
    public final CounselorAlertJob service;
    public final int jobId;
    public final JobParameters params;
    public final Ref.BooleanRef result;

    public JobFinisher(CounselorAlertJob service, int jobId, JobParameters params, Ref.BooleanRef result) {
        this.service = service;
        this.jobId = jobId;
        this.params = params;
        this.result = result;
    }

    @Override
    public final void run() {
        // Acts only while the service's startCount still equals the captured jobId; otherwise it
        // does nothing. result is a shared reference, so the flag is read when run() executes, not
        // when the finisher was created.
        if (this.service.startCount == this.jobId) {
            this.service.jobFinished(this.params, this.result.element);
        }
    }
}
