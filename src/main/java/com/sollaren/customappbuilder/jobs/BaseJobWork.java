/*
 * Base for the work a BaseJob runs: holds the data access and API client, a per-tag Bundle of
 * extras that carries values between runs, and request-listener callbacks that let a subclass send
 * an asynchronous request and block until it completes. A subclass sets state to SENDING, sends
 * the request with itself as listener and waits on syncObj; onRequestSuccess or onRequestError
 * sets the final state and notifies. nextSchedule holds the value run hands back to BaseJob.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.os.Bundle;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;

import org.slf4j.Logger;

public abstract class BaseJobWork implements RequestListener {
    protected Logger log;
    protected String tag;
    /**
     * Ends as SENT on success or ERROR on failure; a waiting sender loops while this is SENDING.
     */
    protected StateEnum state = StateEnum.IDLE;

    protected IDataAccess dataAccess;
    protected ICabApiClient cabApiClient;

    protected long nextSchedule;

    protected TransportError transportError;

    /**
     * When true, an invalid-input error counts as sent, so the sender sees SENT though
     * transportError is still set.
     */
    protected boolean ignoreInvalidInputErrors = false;

    /**
     * Lock shared by the waiting sender and the callbacks for wait and notify.
     */
    protected Object syncObj = new Object();
    protected Bundle extras;

    public BaseJobWork(String tag, Logger log, IDataAccess dataAccess, ICabApiClient cabApiClient) {
        this.tag = tag;
        this.log = log;
        this.dataAccess = dataAccess;
        this.cabApiClient = cabApiClient;

        // Extras come from the JobMgr singleton's in-memory map; changes reach later runs only
        // after saveExtras.
        extras = JobMgr.getInstance().getExtra(tag);

        if (null == extras) {
            extras = new Bundle();
        }
    }

    /**
     * Checks run in order: a closed database or a stored login error sets CANCEL, and a missing
     * network (only when required) sets RESCHEDULE so the library's backoff retries later. A
     * caller that gets false should return nextSchedule.
     */
    protected boolean okToDoJobWork(boolean requiresNetworkConnection) {
        if (!dataAccess.isUserDatabaseOpen()) {
            log.debug("Db is closed");
            nextSchedule = BaseJob.CANCEL;
            return false;
        }

        if (dataAccess.getLoginError() != null) {
            log.debug("Login error present");
            nextSchedule = BaseJob.CANCEL;
            return false;
        }

        if (requiresNetworkConnection && !NetworkMonitor.getInstance().isNetworkDataAvailable()) {
            log.debug("No network connection exists");
            nextSchedule = BaseJob.RESCHEDULE;
            return false;
        }

        return true;
    }

    /**
     * Must return a delay in ms for the next run, BaseJob.CANCEL or BaseJob.RESCHEDULE.
     */
    public abstract long run(Context context, BaseJob baseJob);

    @Override
    public void onRequestError(TransportError transportError) {
        log.debug("onRequestError(): {}", transportError.toString());
        state = StateEnum.ERROR;
        this.transportError = transportError;

        // Storing the login error makes later okToDoJobWork calls cancel and stops JobMgr from
        // starting core jobs.
        if (transportError.isUnauthroizedOrForbiddenOrGone()) {
            dataAccess.saveLoginError(transportError);
            nextSchedule = BaseJob.CANCEL;
        }
        else if (transportError.isInvalidInputError() && ignoreInvalidInputErrors) {
            state = StateEnum.SENT;
        }

        // State is set before notifying so the sender's loop sees the final value when it wakes.
        synchronized (syncObj) {
            syncObj.notify();
        }
    }

    @Override
    public void onRequestProgress(String percentComplete) {
    }

    @Override
    public void onRequestSuccess(Object response) {
        log.debug("onRequestSuccess(): Enter");
        state = StateEnum.SENT;
        transportError = null;

        synchronized (syncObj) {
            syncObj.notify();
        }
    }

    /**
     * Stores the Bundle in JobMgr under this work's tag so the next run of the same tag reads it
     * back.
     */
    protected void saveExtras() {
        JobMgr.getInstance().saveExtra(tag, extras);
    }

    public enum StateEnum {
        IDLE,
        SENDING,
        SENT,
        ERROR,
    }
}
