/*
 * Singleton that sets up the android-job library and starts or cancels the app's background jobs
 * in three groups: core, purge and download. init routes the library's logging into slf4j, creates
 * the JobManager, drops leftover requests, registers a creator that maps tags to job classes, and
 * then calls startJobs. Each group is gated by checks on the user database being open, being
 * logged in with no login error, not logging out and, for downloads, the messaging module; flags
 * record which groups were started and are reset by the cancel methods. It also keeps an in-memory
 * map of per-tag Bundles that BaseJobWork uses to keep values across runs.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.os.Bundle;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.EntityIdCounterRefreshJob;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.MessageDownloadJob;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;
import com.evernote.android.job.util.JobLogger;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all jobs.  startJobs and the cancel methods manage the various groups of jobs.
 */
public class JobMgr {
    private static final Logger Log = LoggerFactory.getLogger(JobMgr.class);

    /**
     * Three placeholders, filled with the library's tag, message and throwable.
     */
    private static String LOG_FORMAT = "tag:{} message:{} throwable:{}";

    private static JobMgr instance;

    /**
     * These flags are only reported through getters; the start methods set them without checking
     * them first.
     */
    private boolean coreJobsStarted;
    private boolean downloadJobsStarted;
    private boolean purgeJobStarted;

    /**
     * Keyed by job tag; held only in memory and cleared only by cancelAllJobs.
     */
    private HashMap<String, Bundle> extras = new HashMap<>();

    private JobMgr () { }

    public static synchronized JobMgr getInstance() {
        if (instance == null) {
            instance = new JobMgr();
        }

        return instance;
    }

    /**
     * Returns null when JobManager.instance throws IllegalStateException, so every caller must
     * check for null.
     */
    static public JobManager getJobManager() {
        JobManager jobManager = null;

        try {
            jobManager = JobManager.instance();
        } catch (IllegalStateException ise) {
            Log.error("getJobManager(): ", ise);
        }

        return jobManager;
    }

    private boolean shouldCoreJobsBeStarted(IDataAccess dataAccess) {
        return dataAccess.isUserDatabaseOpen() && dataAccess.isLoggedIn() &&
                (dataAccess.getLoginError() == null);
    }

    /**
     * Adds to the core checks that no logout is running and the messaging module is present.
     */
    private boolean shouldDownloadJobsBeStarted(IDataAccess dataAccess) {
        return shouldCoreJobsBeStarted(dataAccess) && !dataAccess.isLoggingOut() &&
                dataAccess.getModules(false).isMessagingModulePresent();
    }

    private boolean shouldPurgeJobBeStarted(IDataAccess dataAccess) {
        return shouldCoreJobsBeStarted(dataAccess) && !dataAccess.isLoggingOut();
    }

    /**
     * Outside logout, transport and push registration are scheduled after their startup delays and
     * the password status job is added on secure builds; during logout, transport and push
     * registration start at once with no password status job.
     */
    private void startCoreJobs(Context context, IDataAccess dataAccess) {
        Log.debug("Starting core jobs");

        if (!dataAccess.isLoggingOut()) {
            TransportJob.scheduleJob(TransportJob.getStartupDelay());
            TransportJob.getInstance().initJobThread(context);

            PushRegJob.scheduleJob(PushRegJob.getStartupDelay());

            if (BuildConfigUtils.isSecure()) {
                PasswordStatusJob.scheduleJob(PasswordStatusJob.getStartupDelay());
            }
        } else {
            TransportJob.startJob();
            PushRegJob.startJob();
        }

        // Set even when the runner logged a scheduling error.
        coreJobsStarted = true;
    }

    private void startPurgeJob() {
        Log.debug("Starting purge job");

        PurgeJob.scheduleJob(PurgeJob.getStartupDelay());
        purgeJobStarted = true;
    }

    /**
     * The transport thread is cancelled first, even when no JobManager is available; in that case
     * the method returns early with flags and extras left as they were. Clearing extras makes the
     * next logout run record a new start time.
     */
    public void cancelAllJobs() {
        Log.debug("Cancelling all jobs");

        TransportJob.getInstance().cancelJobThread();

        final JobManager jobManager = JobMgr.getJobManager();

        if (null == jobManager) {
            Log.error("cancelAllJobs(): Could not get JobManager");
            return;
        }

        jobManager.cancelAll();
        extras.clear();

        coreJobsStarted = false;
        purgeJobStarted = false;
        downloadJobsStarted = false;
    }

    /**
     * Cancels all three download tags, though startDownloadJobs schedules the message download
     * only on feature phones.
     */
    public void cancelDownloadJobs() {
        Log.debug("Canceling download jobs");

        final JobManager jobManager = JobMgr.getJobManager();

        if (null == jobManager) {
            Log.error("cancelDownloadJobs(): Could not get JobManager");
            return;
        }

        jobManager.cancelAllForTag("user_download_job");
        jobManager.cancelAllForTag("group_download_job");
        jobManager.cancelAllForTag("message_download_job");

        downloadJobsStarted = false;
    }

    public void cancelPurgeJob() {
        Log.debug("Canceling purge job");

        final JobManager jobManager = JobMgr.getJobManager();

        if (null == jobManager) {
            Log.error("cancelPurgeJob(): Could not get JobManager");
            return;
        }

        jobManager.cancelAllForTag("purge_job");
        purgeJobStarted = false;
    }

    /**
     * Null when nothing was saved for the tag; BaseJobWork then uses a new empty Bundle.
     */
    public Bundle getExtra(String jobTag) {
        return extras.get(jobTag);
    }

    public void init(Context context, IDataAccess dataAccess) {
        // Turns off the library's own logcat output so its messages reach only the slf4j logger
        // added next.
        JobConfig.setLogcatEnabled(false);

        JobConfig.addLogger(new JobLogger() {
            @Override
            public void log(int logVal, String tag, String message, Throwable throwable) {
                // Maps Android log priorities to slf4j levels: ERROR and ASSERT go to error, and
                // VERBOSE, DEBUG and any other value go to debug.
                switch(logVal) {
                    case android.util.Log.INFO:
                        Log.info(LOG_FORMAT, tag, message, throwable);
                        break;
                    case android.util.Log.WARN:
                        Log.warn(LOG_FORMAT, tag, message, throwable);
                        break;
                    case android.util.Log.ERROR:
                    case android.util.Log.ASSERT:
                        Log.error(LOG_FORMAT, tag, message, throwable);
                        break;
                    default:
                        Log.debug(LOG_FORMAT, tag, message, throwable);
                        break;
                }
            }
        });

        Log.debug("init(): JobConfig.isCloseDatabase={}", JobConfig.isCloseDatabase());

        try {
            JobManager.create(context.getApplicationContext());
        } catch (JobManagerCreateException jmce) {
            Log.error("init(): ", jmce);
            return;
        }

        JobManager jobManager = JobMgr.getJobManager();

        if (null != jobManager) {
            try {
                // Drops any requests left from an earlier process before the creator is added, so
                // startJobs schedules every job from scratch; a failure here, or in create,
                // returns without starting jobs.
                jobManager.cancelAll();
            } catch (IllegalStateException ise) {
                Log.error("init(): ", ise);
                return;
            }

            jobManager.addJobCreator(new CustomJobCreator());
        } else {
            Log.error("init(): Could not get JobManager");
            return;
        }

        startJobs(context, dataAccess);
    }

    public boolean isCoreJobsStarted() {
        return coreJobsStarted;
    }

    public boolean isDownloadJobsStarted() {
        return downloadJobsStarted;
    }

    public boolean isPurgeJobStarted() {
        return purgeJobStarted;
    }

    /**
     * Replaces any Bundle already stored for the tag.
     */
    public void saveExtra(String jobTag, Bundle extras) {
        this.extras.put(jobTag, extras);
    }

    /**
     * Public and not gated by the download checks, so a direct caller must check the conditions
     * itself.
     */
    public void startDownloadJobs() {
        Log.debug("Starting download jobs");

        UserDownloadJob.scheduleJob(UserDownloadJob.getStartupDelay());
        GroupDownloadJob.scheduleJob(GroupDownloadJob.getStartupDelay());

        if (Utilities.isFeaturePhone()) {
            MessageDownloadJob.scheduleJob(MessageDownloadJob.getStartupDelay());
        }

        downloadJobsStarted = true;
    }

    /**
     * Each group is checked on its own; the purge and download checks include the core check, so
     * neither starts when core jobs are not allowed.
     */
    public void startJobs(Context context, IDataAccess dataAccess) {
        if (shouldCoreJobsBeStarted(dataAccess)) {
            startCoreJobs(context, dataAccess);
        }

        if (shouldPurgeJobBeStarted(dataAccess)) {
            startPurgeJob();
        }

        if (shouldDownloadJobsBeStarted(dataAccess)) {
            startDownloadJobs();
        }
    }

    public void startTransportJob() {
        TransportJob.startJob();
    }

    /**
     * Builds the job for each of the nine known tags and returns null for any other tag; the list
     * has to match BaseJob.createJobWork.
     */
    private static class CustomJobCreator implements JobCreator {
        @Override
        public Job create(String tag) {
            Job job = null;

            switch (tag) {
                case "push_reg_job":
                    job = new PushRegJob();
                    break;
                case "transport_job":
                    job = new TransportJob();
                    break;
                case "user_download_job":
                    job = new UserDownloadJob();
                    break;
                case "group_download_job":
                    job = new GroupDownloadJob();
                    break;
                case "message_download_job":
                    job = new MessageDownloadJob();
                    break;
                case "purge_job":
                    job = new PurgeJob();
                    break;
                case "entity_id_counter_refresh_job":
                    job = new EntityIdCounterRefreshJob();
                    break;
                case LogoutJob.TAG:
                    job = new LogoutJob();
                    break;
                case PasswordStatusJob.TAG:
                    job = new PasswordStatusJob();
                    break;
            }

            return job;
        }
    }
}
