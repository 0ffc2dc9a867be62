/*
 * Static helpers that schedule or immediately start the message download job through the inherited
 * jobRunner, always under TAG.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.jobs.BaseJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDownloadJob extends BaseJob {
	public static final String TAG = "message_download_job";

	public static final Logger Log = LoggerFactory.getLogger(MessageDownloadJob.class);

	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	public static long getStartupDelay() {
		return 5 * 60 * 1000;	// 5 minutes
	}

	public static void scheduleJob(long delay) {
		jobRunner.scheduleJob(TAG, delay, 10 * 1000L, 30 * 1000L);
	}

	public static void startJob() {
		jobRunner.startJob(TAG, 30 * 1000L);
	}
}
