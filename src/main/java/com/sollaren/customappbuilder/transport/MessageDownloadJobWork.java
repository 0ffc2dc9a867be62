package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDownloadJobWork extends BaseJobWork {

	public static final String TAG = "message_download_job_work";
	public static final Logger Log = LoggerFactory.getLogger(MessageDownloadJobWork.class);

	public static final int DOWNLOAD_INTERVAL_MS = 5 * 60 * 1000;

	public MessageDownloadJobWork(IDataAccess da, ICabApiClient client) {
		super(TAG, Log, da, client);
	}

	@Override
	public long run(Context ctx, BaseJob j) {

		Log.debug("Start {}", TAG);

		// Reset the schedule interval.
		nextSchedule = DOWNLOAD_INTERVAL_MS;

		if (okToDoJobWork(true)) {
			state = StateEnum.SENDING;

			TransportManager.getInstance().getCabApiClient().getMessages(TAG, this, true);

			// The response may already have changed state before this point; in that case the wait
			// is skipped.
			if (state == StateEnum.SENDING) {
				// The download is in progress,
				// so wait for it to complete.
				synchronized (syncObj) {
					try {
						// Woken by a notify on syncObj. An interrupt is only logged, and the run
						// carries on.
						while (state == StateEnum.SENDING) syncObj.wait();
					} catch (InterruptedException e) {
						Log.error("run() : ", e);
					}
				}
			}
		} else {
			// Not OK to do the work now; try again after the interval.
			nextSchedule = DOWNLOAD_INTERVAL_MS;
		}

		if (j.isCancelled()) {
			Log.debug("Job is cancelled");

			nextSchedule = 0;
			// Cancels the getMessages request above, which was sent with TAG as its caller.
			TransportManager.getInstance().cancelRequest(TAG);
		}

		Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);

		// Delay before the next run.
		return nextSchedule;
	}
}
