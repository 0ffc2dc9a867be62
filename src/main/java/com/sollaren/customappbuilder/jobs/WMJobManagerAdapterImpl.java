/*
 * Implements JobManagerAdapter on AndroidX WorkManager and identifies every job by its tag. Each
 * schedule or start call builds a one-time work request for the given worker class. That request
 * has a linear backoff in milliseconds, gets the tag added and is enqueued through the WorkManager
 * instance for the stored context. Cancellation also works by tag, or covers all work at once. The
 * overloads without cancelCurrent pass true. By default, any earlier work with the same tag is
 * cancelled before the new request is enqueued.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMJobManagerAdapterImpl implements JobManagerAdapter
{
    public static final Logger Log = LoggerFactory.getLogger(WMJobManagerAdapterImpl.class);

    private Context context;

    public WMJobManagerAdapterImpl(Context context){
        this.context = context;
    }


    /**
     * Builds a WorkManager Configuration with no options set, so every setting keeps the library
     * default.
     */
    public static Configuration getWorkManagerConfiguration(){
        return new Configuration.Builder()
                .build();
    }

    @Override
    public void cancelAllJobs() {
        Log.debug("Cancelling all jobs");
        WorkManager.getInstance(context).cancelAllWork();
    }

    @Override
    public void cancelJob(String tag) {
        Log.debug("Cancelling job {}", tag);
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
    }

    @Override
    public void scheduleJob(String tag, Class jobClass, long delay, long backoff) {
        scheduleJob(tag, jobClass, delay, backoff, true);
    }

    @Override
    public void startJob(String tag, Class jobClass, long backoff) {
        startJob(tag, jobClass, backoff, true);
    }

    @Override
    public void scheduleJob(String tag, Class jobClass, long delay, long backoff, boolean cancelCurrent) {
        try {
            Log.debug("Scheduling {}, {} job for {} ms, cancelFirst={}", jobClass.getName(), tag, delay, cancelCurrent);

            // With true, the new request replaces earlier work carrying the same tag. With false,
            // earlier work stays queued beside the new request.
            if(cancelCurrent)
                WorkManager.getInstance(context).cancelAllWorkByTag((tag));

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(jobClass)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, backoff, TimeUnit.MILLISECONDS)
                    .addTag(tag)
                    .build();

            WorkManager.getInstance(context).enqueue(request);
        } catch (IllegalStateException e) {
            Log.error("scheduleJob(): ", e);
        }
    }

    @Override
    public void startJob(String tag, Class jobClass, long backoff, boolean cancelCurrent)
    {
        try {
            Log.debug("Starting {}, {} job now, cancelFirst={}", jobClass.getName(), tag, cancelCurrent);

            if(cancelCurrent)
                WorkManager.getInstance(context).cancelAllWorkByTag((tag));

            // Matches scheduleJob except that the initial delay is zero. The worker becomes
            // eligible to run as soon as WorkManager picks it up, and it keeps the same linear
            // backoff and tag.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(jobClass)
                    .setInitialDelay(0, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, backoff, TimeUnit.MILLISECONDS)
                    .addTag(tag)
                    .build();


            WorkManager.getInstance(context).enqueue(request);
        } catch (IllegalStateException e) {
            Log.error("startJob(): ", e);
        }
    }
}
