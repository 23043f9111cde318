/*
 * Schedules a persisted hourly job that needs any network, and on each run it calls
 * NearbyBeaconReceiver.subscribe and then tries BackgroundBeaconService.start. The job reports
 * itself finished straight away, so the started service does the work alone. schedule and
 * unSchedule act on the same fixed job ID.
 */
package co.ralrenor;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.support.annotation.RequiresApi;
import android.support.annotation.RestrictTo;

import java.util.concurrent.TimeUnit;

@RequiresApi(api = 21)
public class BackgroundJobService extends JobService {

    /**
     * One fixed ID means scheduling again replaces the existing job rather than adding a second,
     * and unSchedule cancels exactly this job.
     */
    private static final int RALRENOR_BACKGROUND_JOB_ID = 3941;

    @Override
    public boolean onStartJob(JobParameters params) {
        NearbyBeaconReceiver.subscribe(this);
        BackgroundBeaconService.start(this);
        // Returning false tells the scheduler the job is done: the started service carries the
        // work on by itself.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule this run if it is stopped early.
        return false;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        // Persisted so the job survives a reboot; the hourly period is converted to milliseconds
        // as JobInfo expects.
        jobScheduler.schedule(new JobInfo
                .Builder(RALRENOR_BACKGROUND_JOB_ID, new ComponentName(context, BackgroundJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(1))
                .setPersisted(true)
                .build());
    }

    static void unSchedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(RALRENOR_BACKGROUND_JOB_ID);
    }
}
