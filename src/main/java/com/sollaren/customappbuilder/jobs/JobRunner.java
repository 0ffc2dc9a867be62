/*
 * Default IJobRunner that works on the android-job JobManager. Every operation gets the manager
 * through JobMgr.getJobManager and logs and returns when it is unavailable, and scheduling and
 * starting catch IllegalStateException and log it instead of throwing. scheduleJob adds a delayed
 * request only when none exists for the tag, while startJob can replace existing requests and run
 * at once.
 */
package com.sollaren.customappbuilder.jobs;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner implements IJobRunner {
    public static final Logger Log = LoggerFactory.getLogger(JobRunner.class);

    /**
     * True when the manager holds at least one request for the tag; false when the manager is
     * unavailable.
     */
    @Override
    public boolean alreadyScheduled(String jobTag) {
        final JobManager jobManager = JobMgr.getJobManager();

        if (null == jobManager) {
            Log.error("alreadyScheduled(): Could not get JobManager");
            return false;
        }

        return !jobManager.getAllJobRequestsForTag(jobTag).isEmpty();
    }

    @Override
    public void cancelJob(String jobTag) {
        final JobManager jobManager = JobMgr.getJobManager();

        if (null == jobManager) {
            Log.error("cancelJob(): Could not get JobManager");
            return;
        }

        Log.debug("Cancelling job {}", jobTag);

        jobManager.cancelAllForTag(jobTag);
    }

    @Override
    public void scheduleJob(String jobTag, final long startNowDelayMs,
                            long scheduleWindowEndOffsetMs, long backoffDelayMs) {
        try {
            if (!alreadyScheduled(jobTag)) {
                Log.debug("Scheduling {} job for {} ms", jobTag, startNowDelayMs);

                // Execution window runs from the delay to the delay plus the offset, so 10000 with
                // the default 10000 offset allows 10 to 20 s; retries use linear backoff with the
                // given base delay.
                JobRequest.Builder builder = new JobRequest.Builder(jobTag);
                builder
                        .setBackoffCriteria(backoffDelayMs, JobRequest.BackoffPolicy.LINEAR)
                        .setExecutionWindow(startNowDelayMs, startNowDelayMs + scheduleWindowEndOffsetMs);
                builder.build().schedule();
            } else {
                Log.debug("{} job already scheduled/started - won't schedule", jobTag);
            }
        } catch (IllegalStateException ise) {
            Log.error("scheduleJob(): ", ise);
        }
    }

    @Override
    public void startJob(String jobTag, long backoffDelayMs) {
        // Defaults to replacing any existing request for the tag.
        startJob(jobTag, backoffDelayMs, true);
    }

    @Override
    public void startJob(String jobTag, final long backoffDelayMs, boolean cancelExisting) {
        try {
            // With a request present, either cancel it and start a new one, or leave it and
            // return; with none, start directly.
            if (alreadyScheduled(jobTag)) {
                if (cancelExisting) {
                    Log.debug("{} job already scheduled/started - will cancel existing first",
                            jobTag);

                    final JobManager jobManager = JobMgr.getJobManager();

                    // Without a manager the method returns without starting the job.
                    if (null == jobManager) {
                        Log.error("startJob(): Could not get JobManager");
                        return;
                    }

                    jobManager.cancelAllForTag(jobTag);
                } else {
                    Log.debug("{} job already scheduled/started - will not cancel existing", jobTag);
                    return;
                }
            }

            Log.debug("Starting {} job now", jobTag);

            JobRequest.Builder builder = new JobRequest.Builder(jobTag);
            builder
                    .setBackoffCriteria(backoffDelayMs, JobRequest.BackoffPolicy.LINEAR)
                    .startNow();

            builder.build().schedule();
        } catch (IllegalStateException ise) {
            Log.error("startJob(): ", ise);
        }
    }
}
