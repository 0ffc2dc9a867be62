/*
 * Defines how callers schedule, start and cancel background jobs by tag. The overloads without
 * cancelCurrent leave the cancel-first default to each implementation.
 */
package com.sollaren.customappbuilder.jobs;

public interface JobManagerAdapter {

    void scheduleJob(String tag, Class jobClass, long delay, long backoff);

    void startJob(String tag, Class jobClass, long backoff);

    void scheduleJob(String tag, Class jobClass, long delay, long backoff, boolean cancelCurrent);

    void startJob(String tag, Class jobClass, long backoff, boolean cancelCurrent);

    void cancelJob(String tag);

    void cancelAllJobs();
}
