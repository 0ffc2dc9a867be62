/*
 * Runs one scheduled background task by mapping the job's tag to a BaseJobWork, running that work
 * synchronously on the job's thread, and turning the long it returns into the next scheduling
 * step. CANCEL ends the task with success and nothing new scheduled, RESCHEDULE hands the run back
 * to the android-job library as Result.RESCHEDULE so its backoff applies, and any other value is
 * used as the delay of a fresh request made through the shared static jobRunner. Subclasses mostly
 * add static schedule helpers and may change only scheduleWindowEndOffsetMs.
 */
package com.sollaren.customappbuilder.jobs;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.EntityIdCounterRefreshJobWork;
import com.sollaren.customappbuilder.transport.GroupDownloadJobWork;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.MessageDownloadJobWork;
import com.sollaren.customappbuilder.transport.TransportJobWork;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.transport.UserDownloadJobWork;
import com.sollaren.customappbuilder.transport.push.PushRegJobWork;
import com.evernote.android.job.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the job work matching the job's tag and reschedules the job according to the value the
 * job work returns.
 *
 * Subclasses should set scheduleWindowEndOffsetMs, if needed, in their constructors.
 */
public class BaseJob extends Job {
    /**
     * Returned by a work's run to stop the task; because it is zero, a work cannot ask for an
     * immediate rerun through the delay path.
     */
    final public static long CANCEL = 0;
    public static final long DEFAULT_BACKOFF_DELAY_MS = 30000;
    public static final long DEFAULT_SCHEDULE_WINDOW_END_OFFSET_MS = 10000;
    /**
     * Returned by a work's run to have onRunJob report Result.RESCHEDULE instead of scheduling a
     * new request itself.
     */
    final public static long RESCHEDULE = -1;

    // Injectable so a different runner can be used
    protected static IJobRunner jobRunner = new JobRunner();

    public static final Logger Log = LoggerFactory.getLogger(BaseJob.class);

    /**
     * Width of the execution window after the requested delay, so a returned delay of 5000 gives a
     * window of 5000 to 15000 ms with the default.
     */
    protected long scheduleWindowEndOffsetMs = DEFAULT_SCHEDULE_WINDOW_END_OFFSET_MS;

    /**
     * A new work object is built on every run, so only what it saves through extras survives to
     * the next run; unknown tags yield null. The tag list has to stay in step with
     * JobMgr.CustomJobCreator, or a created job finds no work.
     */
    private BaseJobWork createJobWork(String jobTag) {
        IDataAccess dataAccess = DataAccess.getInstance();
        ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();
        BaseJobWork jobWork = null;

        switch(jobTag) {
            case "push_reg_job":
                jobWork = new PushRegJobWork(dataAccess, cabApiClient);
                break;
            case "transport_job":
                jobWork = new TransportJobWork(dataAccess, cabApiClient);
                break;
            case "user_download_job":
                jobWork = new UserDownloadJobWork(dataAccess, cabApiClient);
                break;
            case "group_download_job":
                jobWork = new GroupDownloadJobWork(dataAccess, cabApiClient);
                break;
            case "message_download_job":
                jobWork = new MessageDownloadJobWork(dataAccess, cabApiClient);
                break;
            case "purge_job":
                jobWork = new PurgeJobWork(dataAccess, cabApiClient);
                break;
            case "entity_id_counter_refresh_job":
                jobWork = new EntityIdCounterRefreshJobWork(dataAccess, cabApiClient);
                break;
            case LogoutJob.TAG:
                jobWork = new LogoutJobWork(dataAccess, cabApiClient);
                break;
            case PasswordStatusJob.TAG:
                jobWork = new PasswordStatusJobWork(dataAccess, cabApiClient);
                break;
        }

        return jobWork;
    }

    /**
     * Adapter used by the work classes, which poll it after their work to decide whether to stop
     * rescheduling.
     */
    public boolean isCancelled() {
        return super.isCanceled();
    }

    /**
     * The runner is static, so replacing it changes scheduling for every job type and every static
     * scheduleJob and startJob helper.
     */
    public static void injectJobRunner(IJobRunner jobRunner) {
        BaseJob.jobRunner = jobRunner;
    }

    @Override
    protected void onReschedule(int newJobId) {
        Log.debug("Job {} was rescheduled", newJobId);
    }

    @Override
    protected Result onRunJob(final Job.Params params) {
        BaseJobWork jobWork = createJobWork(params.getTag());

        if (jobWork != null) {
            // Blocks until the work finishes; the return value is a delay in ms or one of CANCEL
            // or RESCHEDULE.
            long nextSchedule = jobWork.run(this.getContext(), this);

            if (nextSchedule != RESCHEDULE) {
                // Any value other than the two markers, including other negative numbers, is
                // passed on as a delay.
                if (nextSchedule != CANCEL) {
                    // Carries the current request's backoff into the new request; JobRunner skips
                    // scheduling when it finds a request for this tag already present.
                    jobRunner.scheduleJob(params.getTag(), nextSchedule, scheduleWindowEndOffsetMs,
                            params.getBackoffMs());
                }

                return Result.SUCCESS;
            }
        } else {
            Log.error("onRunJob(): jobWork is null");
            return Result.FAILURE;
        }

        // Reached only when the work returned RESCHEDULE.
        return Result.RESCHEDULE;
    }
}
