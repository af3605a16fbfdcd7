/*
 * Hands each job start to one shared single-thread executor as a DispatchRunnable carrying this
 * service, the new startCount value and the job parameters; both callbacks increment startCount,
 * so a value captured at one start no longer matches once the job is stopped or started again.
 */
package academy.obsanor.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.bridge.DispatchRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CounselorAlertJob extends JobService {
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile int startCount;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final int generation = ++startCount;
        worker.execute(new DispatchRunnable(this, generation, params, 0));
        // Returning true tells the system the work goes on after this method returns; in onStopJob
        // it asks for the job to be rescheduled.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        ++startCount;
        return true;
    }
}
