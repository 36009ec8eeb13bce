/*
 * Base for scheduled jobs: onStartJob runs performJob synchronously. A true result ends the job at
 * once, while false keeps it running until the subclass calls stopJob. endJob is the cleanup hook
 * called on every end path.
 */
package com.privonix.touch.android.services;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import com.privonix.touch.android.App;

public abstract class BaseJobService extends JobService {

    public static JobScheduler getScheduler() {
        return (JobScheduler) App.getContext().getSystemService(JOB_SCHEDULER_SERVICE);
    }

    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        // Returning false tells the system the work is finished; returning true says it is still
        // in progress.
        if(performJob()) {
            endJob();

            return false;
        } else {
            return true;
        }
    }

    public abstract boolean performJob();

    @Override
    public boolean onStopJob(JobParameters params) {
        endJob();

        return false; // Answers the question: "Should this job be retried?"
    }

    public abstract void endJob();

    protected void stopJob() {
        endJob();

        // Uses the parameters saved by onStartJob and asks for no reschedule.
        jobFinished(jobParameters, false);
    }
}
