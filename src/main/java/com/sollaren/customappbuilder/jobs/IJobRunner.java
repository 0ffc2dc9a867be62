/*
 * Tag-keyed scheduling operations behind BaseJob's static runner, implemented by JobRunner and
 * replaceable through BaseJob.injectJobRunner.
 */
package com.sollaren.customappbuilder.jobs;

public interface IJobRunner {
    boolean alreadyScheduled(String jobTag);

    void cancelJob(String jobTag);

    void scheduleJob(String jobTag, final long startNowDelayMs, long scheduleWindowEndOffsetMs,
                     long backoffDelayMs);

    void startJob(String jobTag, long backoffDelayMs);

    void startJob(String jobTag, final long backoffDelayMs, boolean cancelExisting);
}
