package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.GcmPushRegTemplate;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;
import com.sollaren.customappbuilder.models.PushRegTemplate;
import com.sollaren.customappbuilder.models.TimekeepingBinaryUrlRequest;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingEventData;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import java.util.List;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements IDataAccess over the user database tables. Writes that span several tables run in one
 * userDatabase transaction, so they commit together or not at all.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private MessagesTable messagesTable;
    private ModulesTable modulesTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private PushRegTable pushRegTable;
    private SettingsTable settingsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TimekeepingTable timekeepingTable;
    private TransportTable transportTable;
    private Database userDatabase;
    private UtilTable utilTable;
    private TimekeepingSession timekeepingSession;

    /**
     * Guards timekeepingSession, which submitTimekeepingEvent replaces after each commit.
     */
    private final Object trackingScheduleSyncObj = new Object();

    /**
     * Stores a timekeeping event, queues transport rows for it and its binaries, and records
     * submission history, all in one transaction.
     */
    @Override
    public void submitTimekeepingEvent(Context context,
                                       TimekeepingEvent event,
                                       Form dynamicForm, FormData dynamicFormData)
    {
        Log.debug("Submit timekeeping event: {} time: {} isRoot: {} isPaid: {} isStart: {} isLegacy: {}",
                event.getSessionId(), event.getTimestamp().toString(),
                event.isRoot(), event.isPaid(), event.isStart(), event.isLegacyEvent());

        copySectionFormItems(dynamicForm, dynamicFormData);

        long moduleId = event.getCompanyModuleId();
        com.sollaren.customappbuilder.models.Module module = modulesTable.getModule(moduleId);

        // The definition for this module version must contain the event's status id. Otherwise
        // statusDefinition is null and the label lookup below throws.
        TimekeepingStatusDefinition statusDefinition =
                getModuleTimekeeingDefinition(moduleId, event.getModuleVersion())
                        .findStatusDefinitionByStatusId(event.getStatusId());

        String statusName = event.isStart() ?
                statusDefinition.getStartLabel(context) : statusDefinition.getEndLabel(context);

        String htmlData = null;

        // Without form data no preview is generated, so htmlData stays null and hasFormPreview is
        // false.
        if(dynamicFormData != null)
        {
            htmlData = HTMLGenerator.generateHTML(context,
                    statusName,
                    event.getTimestamp().getMillis(),
                    dynamicForm,
                    dynamicFormData,
                    null,
                    dynamicFormData.getFormHeaderId());
        }

        event.setFormData(dynamicFormData);
        event.setHasFormData(dynamicFormData != null);
        event.setFormPreview(htmlData);
        event.setHasFormPreview(!TextUtils.isEmpty(htmlData));

        // An event that arrives without a location gets the last known position.
        if(event.getLocation() == null)
        {
            event.setLocation(LocationMgr.INSTANCE.getLastKnownModelPosition(context));
        }

        // Read before this event is written. Passing the event's own id to getLastEvent keeps a
        // legacy event that already has a row from finding itself.
        TimekeepingSession session =
                getTimekeepingSession(event.getSessionId(), false, false);

        TimekeepingEvent previousEvent =
                session.getLastEvent(event.getStatusId(), event.getId());

        event.setStatus("Pending");

        FormData existingFormData = dynamicFormData;

        if(event.isLegacyEvent() && event.getFormData() != null)
        {
            existingFormData = event.getFormData();
        }

        userDatabase.get().beginTransaction();

        try
        {
            // Reusing the form header id keys the transport rows, the history entry and the
            // section items on one id. Without form data a fresh id is used.
            long entityId = existingFormData != null ?
                    existingFormData.getFormHeaderId() : getNewEntityId();

            event.setTransportEntityId(entityId);

            long submittedStatusId;

            // submittedStatusId links related rows. The root event uses the session id, and a
            // non-root start event gets a fresh id. An end event reuses the id of the matching
            // earlier event, so start and end share one id. This means an end event needs
            // previousEvent to exist.
            if(event.isRoot())
            {
                // The root event uses the session id
                submittedStatusId = session.getSessionId();
            }
            else if(event.isStart())
            {
                submittedStatusId = getNewEntityId();
            }
            else
            {
                submittedStatusId = previousEvent.getSubmittedStatusId();
            }

            event.setSubmittedStatusId(submittedStatusId);

            // New events are inserted and take the generated row id. Legacy events already have a
            // row, so only their ids are updated.
            if(!event.isLegacyEvent())
            {
                long eventId = timekeepingTable.addEvent(event);
                event.setId(eventId);
            }
            else
            {
                timekeepingTable.updateIds(event);
            }

            // Re-read after the insert or update, so the duration and the active flag include this
            // event.
            session = getTimekeepingSession(event.getSessionId(), false, false);

            long duration = session.getRootDuration();

            boolean isPeriod = !session.isActive();

            TimekeepingEvent currentRoot = session.getRootEvent(true);
            timekeepingTable.updateDuration(currentRoot.getId(), duration, isPeriod);

            // The original root may be null. When present, it gets the same duration and period
            // flag as the current root.
            TimekeepingEvent originalRoot = session.getRootEvent(false);

            if(originalRoot != null)
            {
                timekeepingTable.updateDuration(originalRoot.getId(), duration, isPeriod);
            }

            long currentTime = System.currentTimeMillis();
            List<String> audioIds = event.getBinaryIds(1);
            List<String> imageIds = event.getBinaryIds(0);
            // Collects one bit per attached binary type. The main "Timekeeping" row is queued with
            // this mask, and updateTransportBinUrls clears the bits once the URLs for that type
            // arrive.
            long waitMask = 0L;

            // One file row per audio id, then a single URL request row that lists all of them.
            if(audioIds.size() > 0)
            {
                for(String id : audioIds)
                {
                    transportTable.submitFile("Timekeeping Form Audio",
                            0L,
                            entityId, id,
                            event.isStart() ? 18 : 21,
                            0,
                            currentTime, null,
                            1);
                }

                TimekeepingBinaryUrlRequest request = new TimekeepingBinaryUrlRequest();
                request.setRootSubmittedStatusId(session.getSessionId());
                request.setSubmittedStatusId(event.getSubmittedStatusId());
                // For an end event the start time comes from the matching earlier event, converted
                // to UTC.
                request.setSubmittedStartUTCDateTime(event.isStart() ?
                        event.getTimestamp().withZone(DateTimeZone.UTC) : previousEvent.getTimestamp().withZone(DateTimeZone.UTC));
                request.setIds(audioIds);

                transportTable.submitData("Timekeeping Audio URL Req",
                        0L,
                        entityId,
                        request.toJson(),
                        event.isStart() ? 19 : 22,
                        2,
                        currentTime,
                        null,
                        1,
                        0L);

                waitMask |= binaryDataTypeToWaitMask(1);
            }

            // Same pattern as audio, with binary type 0 instead of 1.
            if(imageIds.size() > 0)
            {
                for(String id : imageIds)
                {
                    transportTable.submitFile("Timekeeping Form Image",
                            0L,
                            entityId,
                            id,
                            event.isStart() ? 18 : 21,
                            0,
                            currentTime,
                            null,
                            0);
                }

                TimekeepingBinaryUrlRequest request = new TimekeepingBinaryUrlRequest();
                request.setRootSubmittedStatusId(session.getSessionId());
                request.setSubmittedStatusId(event.getSubmittedStatusId());
                request.setSubmittedStartUTCDateTime(event.isStart() ?
                        event.getTimestamp().withZone(DateTimeZone.UTC) : previousEvent.getTimestamp().withZone(DateTimeZone.UTC));
                request.setIds(imageIds);

                transportTable.submitData("Timekeeping Image URL Req",
                        0L,
                        entityId,
                        request.toJson(),
                        event.isStart() ? 19 : 22,
                        2,
                        currentTime,
                        null,
                        0,
                        0L);

                waitMask |= binaryDataTypeToWaitMask(0);
            }

            TimekeepingEventData eventData = TimekeepingEventData.fromTimekeepingEvent(event, previousEvent);
            String data = eventData.toJson();

            // The main row starts in state 0 when any audio or image is attached, otherwise in
            // state 2. It carries the wait mask built above.
            transportTable.submitData("Timekeeping",
                    session.getCompanyModuleId(),
                    entityId,
                    data,
                    event.isStart() ? 17 : 20,
                    (audioIds.size() > 0 || imageIds.size() > 0) ? 0 : 2,
                    currentTime,
                    null,
                    -1,
                    waitMask);

            submissionHistoryTable.saveData(entityId,
                    session.getCompanyModuleId(),
                    statusName,
                    data,
                    htmlData,
                    "Pending",
                    currentTime,
                    ModuleType.TimeKeeping,
                    TimekeepingExtraInfo.create(event, duration));

            if(!session.isActive())
            {
                // Once the session has ended, drop this module's definition
                // unless the table holds only one.
                int count = moduleTimekeepingTable.getCount();

                if(count > 1)
                {
                    moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(),
                            module.getVersion(), false);
                }
            }

            // Section items are deleted inside the transaction, so they are removed only if the
            // whole submission commits.
            if(existingFormData != null)
            {
                deleteSectionFormItems(existingFormData.getFormHeaderId());
            }

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        // Runs after endTransaction, so the job is only started once the rows are committed. If
        // the transaction throws, the job is not started.
        JobMgr.getInstance().startTransportJob();

        // The session is replaced under the lock before checkTrackingSchedule runs.
        synchronized (trackingScheduleSyncObj)
        {
            this.timekeepingSession = session;
        }

        checkTrackingSchedule();
    }

    @Override
    public void unregisterPush()
    {
        String userId = getUserId();
        Log.debug("Unregister push: userId: {}", userId);
        // Marks the registration state 3 with the current time. PushRegJob performs the rest.
        pushRegTable.updateRegState(userId, System.currentTimeMillis(), 3);
        PushRegJob.startJob();
    }

    @Override
    public void updateLastSettingsRefreshAt()
    {
        long currentTime = System.currentTimeMillis();
        Log.debug("Setting last setttings refresh at: {}", currentTime);
        settingsTable.set("last_settings_refresh_at", currentTime);
    }

    @Override
    public void updateMessageStatus(Context context,
                                    TransportItem transportItem,
                                    MessageSubmitResponse[] messages)
    {
        userDatabase.get().beginTransaction();

        try
        {
            // The transport row is removed without deleting files, in the same transaction as the
            // message status updates.
            updateTransportState(context, transportItem, 5, null, false);

            for(MessageSubmitResponse message : messages)
            {
                messagesTable.updateStatus(message.getMessageId(),
                        message.getStatus(), message.getErrorDetails());
            }

            userDatabase.get().setTransactionSuccessful();

        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updatePushRegId(PushRegItem item, String pushRegId)
    {
        Log.debug("Update push reg Id: id: {} userId: {} pushRegId: {}",
                item.getId(), item.getUserId(), pushRegId);

        // These values are literal placeholders and are not filled in here. The collapse key joins
        // four of them with "+", giving "$(Type)+$(DeviceSN)+$(ModuleAction)+$(CompanyModuleId)".
        // ModuleType is left out of that key.
        PushRegTemplate pushRegTemplate = new PushRegTemplate();
        pushRegTemplate.setPushType("$(Type)");
        pushRegTemplate.setDeviceSN("$(DeviceSN)");
        pushRegTemplate.setModuleAction("$(ModuleAction)");
        pushRegTemplate.setModuleType("$(ModuleType)");
        pushRegTemplate.setCompanyModuleId("$(CompanyModuleId)");

        GcmPushRegTemplate gcmTemplate = new GcmPushRegTemplate();
        gcmTemplate.setData(pushRegTemplate);
        gcmTemplate.setCollapse_key(pushRegTemplate.getPushType() + "+" +
                pushRegTemplate.getDeviceSN() + "+" +
                pushRegTemplate.getModuleAction() + "+" +
                pushRegTemplate.getCompanyModuleId());

        // High priority is set only on API 23 (M) and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            gcmTemplate.setPriority("high");
        }

        PushRegRequest request = new PushRegRequest();
        request.setPnsHandle(utilTable.getString("gcm_reg_id"));
        request.setTemplate(gcmTemplate.toJson());

        pushRegTable.updateRegId(item.getId(), pushRegId, System.currentTimeMillis(), 2, request);
    }

    @Override
    public void updatePushRegIfAppWasUpdated()
    {
        int versionCode = getAppVersionCode();

        // Runs only when the app was updated and the version code is at least 552. An existing
        // registration in state 4 is expired, otherwise a new registration is made.
        if(appWasUpdated() && versionCode >= 552)
        {
            PushRegItem item = pushRegTable.getByUserId(getUserId(), 4, false);

            if(item != null)
            {
                Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), push reg exists - updating", versionCode);
                expirePushRegId(item);
            }
            else
            {
                Log.debug("updatePushRegIfAppWasUpdated(): App was updated({}), no push reg exists - registering", versionCode);
                registerPush();
            }
        }
    }

    @Override
    public void updateTransportBinUrls(TransportItem item, BinaryUrlItem[] binaryUrls)
    {
        userDatabase.get().beginTransaction();

        try
        {
            long currentTime = System.currentTimeMillis();

            for(BinaryUrlItem binaryUrl : binaryUrls)
            {
                // An expired URL is only logged and is still stored.
                if(binaryUrl.checkExpirationDate())
                {
                    Log.error("URL is already expired - new expiration: {} URL: {}",
                            binaryUrl.getExpiration(),
                            binaryUrl.getUrl());
                }
            }

            transportTable.updatBinaryUrls(binaryUrls, 2, currentTime);

            int dataType = item.getFormDataType();
            // The first record for the entity and form data type is treated as the main row, so
            // the list must not be empty.
            List<TransportItem> recs = transportTable.getByEntityIdAndDataType(item.getEntityId(), dataType, false);
            TransportItem mainRec = recs.get(0);

            long waitMask = binaryDataTypeToWaitMask(item.getBinaryDataType());

            // The main row's mask is tested before this binary type's bits are cleared at the
            // updateWaitMaskBits call below. Keep that order when editing.
            if(mainRec.isWaitMaskClear(waitMask))
            {
                transportTable.updateState(mainRec.getId(), 2, currentTime);
            }

            transportTable.updateWaitMaskBits(mainRec.getId(), waitMask, false);
            transportTable.updateState(item.getId(), 4, currentTime);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updateTransportDebugUrl(TransportItem item, DebugUrlItem debugUrl)
    {
        userDatabase.get().beginTransaction();

        try
        {
            if(debugUrl.checkExpirationDate())
            {
                Log.error("URL is already expired - new expiration: {} URL: {}",
                        debugUrl.getExpiration(),
                        debugUrl.getUrlForUploading());
            }

            transportTable.updatDebugUrl(item.getEntityId(), 8, debugUrl,
                    2, System.currentTimeMillis());
            transportTable.updateState(item.getId(), 4, System.currentTimeMillis());
            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void updateTransportState(Context context, TransportItem item,
                                     int newState, String statusUrl, boolean deleteFiles)
    {
        updateTransportState(context, item, newState, statusUrl, deleteFiles, System.currentTimeMillis());
    }

    /**
     * Callers already inside a transaction pass their own currentTime, so every row they touch
     * gets the same timestamp.
     */
    public void updateTransportState(Context context, TransportItem item,
                                     int newState, String statusUrl, boolean deleteFiles, long currentTime)
    {
        // State 5 removes rows instead of updating them. Multipart types remove every row with the
        // entity id, other types only this row.
        if(newState == 5)
        {
            if(item.isMultipartDataType())
            {
                transportTable.deleteByEntityId(item.getEntityId());
            }
            else
            {
                transportTable.deleteRecord(item.getId());
            }

            if(deleteFiles)
            {
                sendUpdateBroadcast(item.getDataType());
                deleteBinaryFiles(context, item);
            }
        }
        else if(statusUrl == null)
        {
            // stateCount counts repeats of the same state and resets to 0 on a change. For
            // example, an item in state 3 with count 2 becomes count 3 if set to 3 again, or count
            // 0 if set to 2.
            int stateCount = 0;

            if(item.getState() == newState)
            {
                stateCount = item.getStateCount() + 1;
            }

            transportTable.updateState(item.getId(), newState, currentTime, stateCount);
        }
        else
        {
            // The status URL goes to both the transport row and the submission history, in one
            // transaction.
            userDatabase.get().beginTransaction();

            try
            {
                transportTable.updateState(item.getId(), newState, currentTime, statusUrl);
                submissionHistoryTable.updateStatusCheckUrl(item.getEntityId(), statusUrl);
                userDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                userDatabase.get().endTransaction();
            }
        }
    }

    @Override
    public void updateTransportStatus(Context context, TransportItem item, String status, String error)
    {
        int newState;
        boolean showFailedNotification = false;

        userDatabase.get().beginTransaction();

        try
        {
            long currentTime = System.currentTimeMillis();

            if(item.needsSubmissionHistoryUpdate())
            {
                submissionHistoryTable.updateStatus(item.getEntityId(), status, error, currentTime);

                if(item.isTimekeepingDataType())
                {
                    timekeepingTable.updateStatus(item.getEntityId(), status, error, currentTime);

                    if(status.equals("Failed"))
                    {
                        showFailedNotification = true;
                    }
                }
            }

            // "Completed" or "Failed" ends the transport with state 5. Any other status, including
            // null, sets state 3.
            if(status != null && (status.equals("Completed") || status.equals("Failed")))
            {
                newState = 5;
            }
            else
            {
                newState = 3;
            }

            // deleteFiles is false here, so files are deleted below, after the commit.
            updateTransportState(context, item, newState, null, false, currentTime);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        sendUpdateBroadcast(item.getDataType());

        if(newState == 4 || newState == 5)
        {
            deleteBinaryFiles(context, item);
        }

        // Set only for timekeeping items whose status was "Failed".
        if(showFailedNotification)
        {
            TimekeepingActivity.createTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
        }
    }
}
