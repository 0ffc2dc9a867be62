package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One pass over the transport queue. Items are sent one at a time, and each send waits on syncObj
 * for a result. Returns 0 for nothing more to do, -1 to retry with backoff, or a delay in ms.
 */
public class TransportJobWork extends BaseJobWork {
  private static final String JOB_SCHEME_TAG = "android_job";
  private String jobSchemeTag = JOB_SCHEME_TAG;

  @Override
  public long run(Context applicationContext, BaseJob job) {
    long returnValue;

    // The lock is static, so runs from the job thread and from the job runner never overlap.
    synchronized (workSyncObj) {
      // Paired with the release in the finally block, so the wake lock is dropped even if the work
      // throws.
      WakeLocks.acquireTransportThreadWakeLock(applicationContext);

      try {
        Log.debug("Start {} - {}", TAG, jobSchemeTag);

        nextSchedule = 0;
        // Restored from extras so status-check rate limiting holds across runs. -1 means no
        // previous check.
        lastStatusCheckAt = extras.getLong(LAST_STATUS_CHECK_AT, -1);
        lastStatusCheckEntityId = extras.getLong(LAST_STATUS_CHECK_ENTITY_ID, -1);

        try {
          // Each pass takes one item. Items in a sending state always come before status-check
          // items.
          while (okToDoJobWork(true)) {
            TransportItem ti;

            Log.debug("Checking for work");

            if ((ti = dataAccess.getNextTransport(applicationContext, nextTransportStates, 0)) != null) {
              Log.debug("Found - id:{} name:{} state:{}", ti.getId(), ti.getName(), ti.getState());
              state = StateEnum.SENDING;

              if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_FORM) {
                // Send form data
                cabApiClient.submitFormData(ti, TAG, this);
              } else if (ti.isBinaryUrlDataType()) {
                // Get the URLs needed to upload binary data
                cabApiClient.getBinaryUrls(ti, TAG, this);
              } else if (ti.isBinaryDataType()) {
                if (ti.isSendUrlExpired()) {
                  final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
                  // Url expired
                  Log.debug("Binary URL expired - id: {} entity Id: {} URL expires: {} URL: {}",
                          ti.getId(),
                          ti.getEntityId(),
                          formatter.print(ti.getSendUrlExpiration().getMillis()),
                          ti.getSendUrl());

                  // After a refresh the loop continues without waiting, so the item is picked up
                  // again on the next pass.
                  dataAccess.refreshTransportBinUrls(ti);
                  continue;
                }


                // URL not expired - send binary data
                cabApiClient.submitBinaryData(ti, TAG, this);
              } else if (ti.isTimekeepingDataType()) {
                // Send timekeeping transport data
                cabApiClient.submitTimekeepingData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE) {
                // Send user message
                cabApiClient.submitMessageData(ti, TAG, this);
              } else if (ti.isMessageUpdateDataType()) {
                // Send user message update
                cabApiClient.submitMessageUpdateData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_DEBUG_URL) {
                // Get URL for uploading debug data
                cabApiClient.getDebugUrl(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_DEBUG) {
                if (ti.isSendUrlExpired()) {
                  final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
                  // Url expired
                  Log.debug("Debug URL expired - id: {} debug req id: {} file name {} URL expires: {} URL: {}",
                          ti.getId(),
                          ti.getEntityId(),
                          ti.getFileName(),
                          formatter.print(ti.getSendUrlExpiration().getMillis()),
                          ti.getSendUrl());

                  dataAccess.refreshTransportDebugUrl(ti);
                  continue;
                }

                // Send debug transport data
                cabApiClient.submitDebugData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_LOCATION) {
                // Send location transport data
                cabApiClient.submitLocationData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_EVENT) {
                // Send event transport data
                cabApiClient.submitEventData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_UPDATE) {
                // Send order update transport data
                cabApiClient.submitOrderUpdateData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS) {
                // Send order status transport data
                cabApiClient.submitOrderStatusData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM) {
                // Send order status with form data
                cabApiClient.submitOrderStatusFormData(ti, TAG, this);
              } else if (ti.getDataType() == IDataAccess.TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING) {
                // Send crew timekeeping events (one status for several crew members)
                cabApiClient.submitTimekeepingData(ti, TAG, this);
              } else {
                // Caught below, which makes the run return -1.
                throw new IllegalArgumentException("Unknown transport item data type");
              }
            } else if ((ti = dataAccess.getNextTransport(applicationContext, nextTransportStatusCheckStates, 0)) != null) {
              Log.debug("Found status check - id: {} name: {} count:{}", ti.getId(), ti.getName(), ti.getStateCount());

              // Status check item - check if the status check has timed out
              if (ti.isStatusCheckTimedOut(STATUS_CHECK_DURATION_MS)) {
                // Timed out - log a transport error
                String errMsg = String.format(Locale.US, "Status check timeout after %d attempts (id=%d)", ti.getStateCount(), ti.getId());
                Log.error(errMsg);
                dataAccess.updateTransportStatus(applicationContext, ti, "Failed", errMsg);

                // Send analytics
                Analytics.INSTANCE.submissionStatusCheckTimeout();
                continue;
              }

              long statusCheckTime;

              // Returns -1 when the same entity was checked less than STATUS_CHECK_DELAY_MS ago.
              if ((statusCheckTime = okToPerformStatusCheck(ti.getEntityId())) != -1) {
                // Don't make all the calls to cabApiClient.getItemStatus() at nearly the same time
                lastStatusCheckAt = statusCheckTime;
                lastStatusCheckEntityId = ti.getEntityId();

                // Status check - get status from the cloud site
                state = StateEnum.SENDING;
                cabApiClient.getItemStatus(ti, TAG, this);
              } else {
                // Status check must wait - schedule another run later
                nextSchedule = STATUS_CHECK_DELAY_MS;
                break;
              }
            } else {
              break;
            }
            // State is now SENDING - wait for a result
            synchronized (syncObj) {
              while (state == StateEnum.SENDING) {
                syncObj.wait();
              }
            }
            // Stop on error
            if (state == StateEnum.ERROR) {
              break;
            }
          }
        } catch ( IllegalArgumentException | InterruptedException e) {
          Log.error("Exception in run()", e);
          nextSchedule = -1;
        }

        // A cancelled job never reschedules, and its in-flight requests tagged TAG are dropped.
        if (job != null && job.isCancelled()) {
          // The job was cancelled - do not requery
          Log.debug("Job is cancelled");
          nextSchedule = 0;
          TransportManager.getInstance().cancelRequest(TAG);
        } else if (state == StateEnum.ERROR) {
          Log.debug("Job has failed");
          // While a login error is stored, a failed run keeps its schedule instead of being
          // retried.
          if (dataAccess.getLoginError() == null) {
            nextSchedule = -1;
          }
        }

        Log.debug("Finished {} - {} - next schedule: {}", TAG, jobSchemeTag, nextSchedule);

        // Saved even after an error, so the next run keeps the rate limit.
        extras.putLong(LAST_STATUS_CHECK_AT, lastStatusCheckAt);
        extras.putLong(LAST_STATUS_CHECK_ENTITY_ID, lastStatusCheckEntityId);
        saveExtras();

        returnValue = nextSchedule;
      } finally {
        WakeLocks.releaseTransportThreadWakeLock(applicationContext);
      }
    }

    return returnValue;
  }

  public TransportJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
    super(TAG, Log, dataAccess, cabApiClient);
    // Only this constructor sets ignoreInvalidInputErrors. The tagged constructor used by
    // TransportJob leaves the base default.
    ignoreInvalidInputErrors = true;
  }

  public TransportJobWork(String jobSchemeTag, IDataAccess dataAccess, ICabApiClient cabApiClient) {
    super(TAG, Log, dataAccess, cabApiClient);
    this.jobSchemeTag = jobSchemeTag;
  }

  public static final String TAG = "transport_job_work";
  public static final Logger Log = LoggerFactory.getLogger(TransportJobWork.class);
  private static final String LAST_STATUS_CHECK_AT = "last_status_check_at";
  // Make sure all work is done one at a time
  private static Object workSyncObj = new Object();

  /**
   * A status check older than 11 s is failed.
   */
  private static final int STATUS_CHECK_DURATION_MS = (1000 * 11); // 11 second limit

  // Transport states picked up for sending
  private static final int[] nextTransportStates = {
          2,
          1
  };

  // STATUS CHECK

  // Transport states picked up for a status check
  private static final int[] nextTransportStatusCheckStates = {
          3
  };

  private static final String LAST_STATUS_CHECK_ENTITY_ID = "last_status_check_entity_id";
  private static final int STATUS_CHECK_DELAY_MS = 10000;
  private long lastStatusCheckAt;
  private long lastStatusCheckEntityId;

  /**
   * Is it OK to perform a status check
   *
   * If the status check item is different from the last status check item, or the last
   * status check is old enough (or there was none), return the current milliseconds to
   * indicate it is ok to perform the check
   *
   * Otherwise, we must wait, return -1 to indicate a wait is required
   *
   * @param id entity ID of the status check item
   * @return current time in milliseconds, or -1 if a wait is required
   */
  private long okToPerformStatusCheck(long id) {
    // Default to true - OK to perform a status check
    boolean returnValue = true;
    // Get the current time
    long currentTime = System.currentTimeMillis();

    if (id == lastStatusCheckEntityId) {
      returnValue = false;
      // Same status check item as last time - make sure it does not run too soon
      Log.debug("Last status check entity ID is the same {} - enforcing age", id);
    }

    if (!returnValue) {
      // Calculate our age
      long age = currentTime - lastStatusCheckAt;

      // A negative age means the clock moved back. It is treated as old enough rather than
      // blocking until the clock catches up.
      if (age < 0) {
        age = STATUS_CHECK_DELAY_MS;
      }

      // Have we used up our time yet? This is the first run or we have enough difference
      if (lastStatusCheckAt == -1 || age >= STATUS_CHECK_DELAY_MS) {
        returnValue = true;
      } else {
        Log.debug("Waiting for last status check age to reach {}", STATUS_CHECK_DELAY_MS);
      }
    }

    return returnValue ? currentTime : -1;
  }
}
