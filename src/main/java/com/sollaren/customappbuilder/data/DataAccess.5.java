package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.d;
import android.text.TextUtils;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderDataItem;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingState;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TimekeepingStateStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists orders, section forms, settings and timekeeping data. Multi-table writes are grouped in
 * transactions on userDatabase.
 */
public class DataAccess implements IDataAccess {

    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private CustomListsTable customListsTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private ModulesTable modulesTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private SettingsTable settingsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private TimekeepingSession timekeepingSession;
    private TimekeepingTable timekeepingTable;
    private Database userDatabase;

    @Override
    public void saveOrderData(Context context, OrderData orderData) {
        // orderData and its order list must be non-null. Both are dereferenced before any check.
        Log.debug("saveOrderData(): {}", orderData.getOrders().size());

        List<OrderJob> existingJobs = getOrderJobsList(null, true, true, SortOrder.Ascending);
        List<OrderJob> removedJobs = new ArrayList<>();
        OrderJobInfo orderJobInfo = new OrderJobInfo();
        String userId = getUserId();
        Set<Long> customListIds = new HashSet<>();

        // Every stored job starts as Removed, and matching below overwrites that status. Any job
        // the server no longer sends keeps Removed and is counted and flagged after the loop, so
        // this pre-marking must stay before the matching.
        for (OrderJob job : existingJobs) {
            job.setSyncStatus(SyncStatusType.Removed);
        }

        for (OrderDataItem orderDataItem : orderData.getOrders()) {
            Log.debug("Order updated: type: {} version: {} ", orderDataItem.getDefinition().getCaption(), orderDataItem.getDefinition().getVersion());

            if (orderDataItem.getDefinition().getStatusDefinitions() != null) {
                for (OrderStatus definition : orderDataItem.getDefinition().getStatusDefinitions()) {
                    if (definition.getForm() != null) {
                        definition.getForm().buildCalculations();
                        definition.getForm().getCustomListIds("Order status: " + definition.getLabel(), customListIds);
                    }
                }
            }

            for (OrderJob newJob : orderDataItem.getJobs()) {
                boolean orderNeworOrderJobNotFound = true;

                for (OrderJob existingJob : existingJobs) {
                    if (existingJob.getOrderJobId() != newJob.getOrderJobId()) {
                        continue;
                    }

                    orderNeworOrderJobNotFound = false;

                    // An equal modified date means the job is unchanged. Both copies become Read,
                    // so the save loop skips the new one and the removal pass skips the stored
                    // one.
                    if (existingJob.getModifiedDate().isEqual(newJob.getModifiedDate())) {
                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("Order job not changed: orderJobId: {} client: {} ", newJob.getOrderJobId(), newJob.getClient().getName());
                        } else {
                            Log.debug("Order job not changed: orderJobId: {} ", newJob.getOrderJobId());
                        }
                        newJob.setSyncStatus(SyncStatusType.Read);
                        existingJob.setSyncStatus(SyncStatusType.Read);
                        break;
                    }

                    if (BuildConfigUtils.isCabInternal()) {
                        Log.debug("Order job updated: orderJobId: {} client: {} ", newJob.getOrderJobId(), newJob.getClient().getName());
                    } else {
                        Log.debug("Order job updated: orderJobId: {}", newJob.getOrderJobId());
                    }

                    // Form data and its status index saved on the device are copied onto the
                    // incoming job, so an update from the server does not drop the form saved
                    // locally.
                    if (existingJob.getFormData() != null) {
                        Log.debug("Order has saved form: FormDataStatusIndex: {}", existingJob.getFormDataStatusIndex());
                        newJob.setFormData(existingJob.getFormData());
                        newJob.setFormDataStatusIndex(existingJob.getFormDataStatusIndex());
                    }

                    if (existingJob.getLastStatusUpdate() != null) {
                        Log.debug("Order has saved last status: OrderJobStatusId: {} StartTime: {}",
                                existingJob.getLastStatusUpdate().getOrderJobStatusId(), existingJob.getLastStatusUpdate().getStartTime());
                        newJob.setLastStatusUpdate(existingJob.getLastStatusUpdate());
                        // A differing status id is only logged. The saved last status update is
                        // carried over either way.
                        if (existingJob.getLastStatusUpdate().getOrderJobStatusId() != newJob.getOrderJobStatusId()) {
                            Log.debug("New OrderJobStatusId is different: {}", newJob.getOrderJobStatusId());
                        }
                    }

                    // if user who modified the job is the same as current user, mark the job as UpdatedSilent
                    if (!TextUtils.isEmpty(userId) &&
                            !TextUtils.isEmpty(newJob.getModifiedByUserId()) &&
                            newJob.getModifiedByUserId().equals(userId)) {
                        Log.debug("Order user Id is same as logged in user - will silently update order: {}", newJob.getModifiedByUserId());
                        newJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                        existingJob.setSyncStatus(SyncStatusType.UpdatedSilent);
                        orderJobInfo.setUpdatedSilentCount(orderJobInfo.getUpdatedSilentCount() + 1);
                    } else {
                        newJob.setSyncStatus(SyncStatusType.Updated);
                        existingJob.setSyncStatus(SyncStatusType.Updated);
                        orderJobInfo.setUpdatedCount(orderJobInfo.getUpdatedCount() + 1);
                        orderJobInfo.setOrderJobId(existingJob.getOrderJobId());
                    }

                    break;
                }

                if (orderNeworOrderJobNotFound) {
                    if (BuildConfigUtils.isCabInternal()) {
                        Log.debug("New Order job: orderJobId: {} client: {} ", newJob.getOrderJobId(), newJob.getClient().getName());
                    } else {
                        Log.debug("New Order job: orderJobId: {} ", newJob.getOrderJobId());
                    }
                    newJob.setSyncStatus(SyncStatusType.New);
                    orderJobInfo.setNewCount(orderJobInfo.getNewCount() + 1);
                    orderJobInfo.setOrderJobId(newJob.getOrderJobId());
                }
            }
        }

        for (OrderJob existingJob : existingJobs) {
            // Jobs already marked deleted are left out, so they are neither flagged again nor
            // counted as removed.
            if (existingJob.getSyncStatus() == SyncStatusType.Removed && !existingJob.isDeleted()) {
                getOrderJob(existingJob.getOrderJobId());
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("Order job removed: orderJobId: {} client name: {} ",  existingJob.getOrderJobId(), existingJob.getClient().getName());
                } else {
                    Log.debug("Order job removed: orderJobId: {} ",  existingJob.getOrderJobId());
                }
                removedJobs.add(existingJob);
                orderJobInfo.setRemovedCount(orderJobInfo.getRemovedCount() + 1);
            }
        }

        final long now = System.currentTimeMillis();
        // 3 * 24 * 60 * 60 * 1000L = 259,200,000 ms. The long literal makes the product long
        // arithmetic.
        final long deletedOrderDuration = 3 * 24 * 60 * 60 * 1000L;           // 3 days in milliseconds

        // Definitions, changed jobs, custom list ids, removal flags and the purge are written in
        // one transaction. If any step throws, for example a null status at the label lookup, the
        // transaction ends without being marked successful and none of these changes are kept.
        userDatabase.get().beginTransaction();
        try {
            for (OrderDataItem orderDataItem : orderData.getOrders()) {
                Order definition = orderDataItem.getDefinition();
                // insert / replace order definition
                long orderDefinitionId = orderDefinitionsTable.saveOrderDefinition(definition);

                // insert / replace all changed jobs
                for (OrderJob orderJob : orderDataItem.getJobs()) {

                    // Unchanged jobs are not rewritten. Every other status, including
                    // UpdatedSilent, is saved again with its definition id, type and status label
                    // filled in.
                    if (orderJob.getSyncStatus() == SyncStatusType.Read) {
                        continue;
                    }

                    orderJob.setOrderDefinitionId(orderDefinitionId);
                    orderJob.setType(definition.getCaption());
                    orderJob.setStatusLabel(definition.getOrderStatus(orderJob.getStatus()).getLabel());
                    orderJobsTable.saveOrderJob(orderJob.getOrderJobId(), orderJob);
                }
            }
            customListsTable.saveCustomListIds(customListIds);

            for (OrderJob removedJob : removedJobs) {
                orderJobsTable.updateSyncStatus(removedJob.getOrderJobId(), SyncStatusType.Removed);
            }
            // The cutoff passed is now minus three days. For example, now = 1,000,000,000 gives
            // 740,800,000.
            orderJobsTable.purgeDeletedOrders(now - deletedOrderDuration);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        // The badge broadcast goes out on every call, even when nothing changed.
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");

        if (!orderJobInfo.allCountsZero()) {
            // If the updates are all silent, an in-app broadcast is always sent, even when the app
            // is in the background. Only visible changes made by other users while the app is
            // hidden raise a notification.
            if (orderJobInfo.onlySilentUpdatesPresent() || AppVisibilityMonitor.getInstance().isAppVisible()) {
                Log.debug("App is visible - sending broadcast");
                // The handler class and method are named by string, so renaming OrderActivity or
                // handlePushReceived is not caught by the compiler.
                Intent serviceInfo = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS")
                        .putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.OrderActivity")
                        .putExtra("push_handler_method", "handlePushReceived")
                        .putExtra("push_info_class", OrderJobInfo.class.getName())
                        .putExtra("push_info", orderJobInfo.toJson());
                d.a(context).a(serviceInfo);
            } else {
                Log.debug("App is not visible - generating push notification");
                Intent orderIntent = new Intent(MainApp.getAppContext(), OrderActivity.class);
                orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                NotificationMgr.createNotification(context, 1002, context.getResources().getString(R.string.order_updates_available),
                        null, null, true, false, false,
                        -1L, true, "cab_high_importance_channel", orderIntent);
            }
        } else {
            Log.debug("No order updates received - suppressing push notification");
        }
    }

    @Override
    public void saveOrderJobStatusFormData(long orderJobId, int orderJobStatusIndex, FormData formData) {
        Log.debug("saveOrderJobStatusFormData(): orderJobId: {} statusIndex: {}", orderJobId, orderJobStatusIndex);

        // A null formData is logged and ignored, so the stored form data stays as it was.
        if (formData != null) {
            orderJobsTable.updateFormData(orderJobId, orderJobStatusIndex, formData);
        }
        else
            Log.debug("saveOrderJobStatusFormData(): formData is null");
    }

    @Override
    public void saveRefreshToken(String refreshToken, long sessionId) {
        // The token and session id go into one editor, so they are written together. commit()
        // writes synchronously and its result is ignored.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("refreshTokenKey", refreshToken);
        editor.putLong("sessionIdKey", sessionId);
        editor.commit();
    }

    @Override
    public void saveSectionFormItem(long entityId, int pageIndex, int fieldIndex, int instanceIndex, FormData data) {
        Log.debug("Saving section form item: entityId: {} pageIndex: {} fieldIndex: {} instanceNum: {}", entityId, pageIndex, fieldIndex, instanceIndex);

        // Index -1 means a new instance is added. An empty new instance is dropped before any
        // header is created. data must be non-null.
        if (instanceIndex == -1 && data.isEmpty())
            return;

        // The header, its item count and its values change in one transaction, so the count and
        // the stored instances cannot drift apart.
        userDatabase.get().beginTransaction();
        try {
            long headerId = sectionFormHeadersTable.getHeaderId(entityId, pageIndex, fieldIndex);
            if (headerId == -1L)
                headerId = sectionFormHeadersTable.saveHeader(entityId, pageIndex, fieldIndex);

            boolean isEmpty = false;
            if (instanceIndex == -1) {
                // update instance count
                sectionFormHeadersTable.updateItemsCount(headerId, 0);
                // The new instance's index is read from the stored count after the count update,
                // so it depends on what updateItemsCount(headerId, 0) leaves there.
                instanceIndex = sectionFormHeadersTable.getItemsCount(headerId);
            } else {
                // delete instance values
                sectionFormValuesTable.deleteInstanceValues(headerId, instanceIndex);

                if (data.isEmpty()) {
                    isEmpty = true;

                    // check if we need to delete header
                    sectionFormHeadersTable.updateItemsCount(headerId, 1);
                    if (sectionFormHeadersTable.getItemsCount(headerId) == 0)
                        sectionFormHeadersTable.deleteHeader(headerId);
                    // resequence index of instances after "removed" one
                    else
                        sectionFormValuesTable.resequenceInstanceValues(headerId, instanceIndex);
                }
            }

            if (!isEmpty)
                // save form values
                sectionFormValuesTable.saveValues(headerId, instanceIndex, data);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveSelectedCulture(String culture) {
        settingsTable.set("selected_culture", culture);
    }

    @Override
    public void saveSetup(Setup setup) {
        // The user database for the setup's user is opened before the settings are written. The
        // order matters.
        openUserDatabase(setup.getUserId());
        settingsTable.saveSetup(setup);
    }

    @Override
    public void saveTimekeepingModule(TimekeepingModule module) {
        Log.debug("saveTimekeepingModule(): companyModuleId: {} version: {} name: {} ",
                module.getCompanyModuleId(), module.getVersion(), module.getName());

        // A module without a definition gets an empty one after the message is shown, so the save
        // continues instead of failing.
        if (module.getSettings().getDefinition() == null) {
            String errMsg = "Timekeeping definition null for module " + module.getName() + " " + module.getCompanyModuleId();
            Utilities.showMessage(MainApp.getAppContext(), errMsg);
            Log.error("DataAccess.saveTimekeepingModule(): {}", errMsg);
            module.getSettings().setDefinition(new TimekeepingModuleDefinition());
        }

        // mark the definition root as root
        module.getSettings().getDefinition().getRoot().setRoot(true);
        module.getSettings().getDefinition().buildCalculations();

        Set<Long> customListIds = new HashSet<>();
        Form startForm = module.getSettings().getDefinition().getRoot().getStartForm();
        // List ids are tagged with the module name plus start or stop. The start and end forms are
        // both optional here.
        if (startForm != null)
            startForm.getCustomListIds(module.getName() + " start", customListIds);

        Form endForm = module.getSettings().getDefinition().getRoot().getEndForm();
        if (endForm != null)
            endForm.getCustomListIds(module.getName() + " stop", customListIds);

        userDatabase.get().beginTransaction();
        try {
            modulesTable.updateModule(module);
            moduleTimekeepingTable.saveTimekeepingDefinition(module.getCompanyModuleId(), module.getVersion(), module.getSettings().getDefinition());
            customListsTable.saveCustomListIds(customListIds);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveTimekeepingStateData(Context context, TimekeepingStateData timekeepingStateData, boolean forceUpdate) {
        Log.debug("Saving timekeeping state data - RootSubmittedStatusId: {} statuses: {} state ver: {} module ver: {} force update: {}",
                timekeepingStateData != null && timekeepingStateData.getTimekeepingState() != null ?
                        timekeepingStateData.getTimekeepingState().getRootSubmittedStatusId() : "",
                timekeepingStateData != null && timekeepingStateData.getTimekeepingState() != null && timekeepingStateData.getTimekeepingState().getStatuses() != null ?
                        timekeepingStateData.getTimekeepingState().getStatuses().size() : 0,
                timekeepingStateData != null && timekeepingStateData.getTimekeepingState() != null ?
                        timekeepingStateData.getTimekeepingState().getModuleVersion() : "",
                timekeepingStateData != null && timekeepingStateData.getTimeKeepingModule() != null ?
                        timekeepingStateData.getTimeKeepingModule().getVersion() : "", forceUpdate);

        // With no state data, a forced update deletes every event of the session found with -1,
        // from both the timekeeping and submission history tables. Without force it only logs.
        // Either way nothing is saved.
        if (timekeepingStateData == null) {
            if (forceUpdate) {
                TimekeepingSession session = getTimekeepingSession(-1, false, false);
                if (!session.isEmpty()) {
                    Log.debug("Timekeeping session exists and forcing update, will delete - sessionId: {}", session.getSessionId());

                    userDatabase.get().beginTransaction();
                    try {
                        for (TimekeepingEvent tkEvent : session.getTimekeepingEvents()) {
                            timekeepingTable.deleteRecord(tkEvent.getId());
                            submissionHistoryTable.deleteRecord(tkEvent.getTransportEntityId());
                        }
                        userDatabase.get().setTransactionSuccessful();
                    } finally {
                        userDatabase.get().endTransaction();
                    }
                }
            }
            else
                Log.error("Timekeeping state data not present - aborting save");

            return;
        }

        TimekeepingState timekeepingState = timekeepingStateData.getTimekeepingState();
        TimekeepingModule timeKeepingModule = timekeepingStateData.getTimeKeepingModule();

        if (timekeepingState == null || timekeepingState.getStatuses() == null || timeKeepingModule == null) {
            Log.error("Timekeeping state, statuses or module definition are not present - aborting save");
            return;
        }

        // A state built for another module version is rejected. getModuleVersion() must be
        // non-null here.
        if (!timekeepingState.getModuleVersion().equals(timeKeepingModule.getVersion())) {
            Log.error("Timekeeping state and module versions do not match - aborting save");
            return;
        }

        List<TimekeepingEvent> modifiedTimekeepingEvents = new ArrayList<>();
        // This is the session started by this state's root status. Its existing events are skipped
        // unless forceUpdate is set.
        TimekeepingSession session = getTimekeepingSession(timekeepingState.getRootSubmittedStatusId(), false, false);

        if (forceUpdate && !session.isEmpty())
            Log.debug("Active timekeeping session exists and forcing update, will delete");

        // an active session unrelated to this state gets deleted
        TimekeepingSession activeSession = null;
        // The unrelated active session is looked up only when this state has no session of its
        // own. It is deleted only if new events are saved below.
        if (session.isEmpty()) {
            activeSession = getTimekeepingSession(-1, false, false);
            if (activeSession.isActive())
                Log.debug("Unrelated active timekeeping session exists, will delete - sessionId: {}", activeSession.getSessionId());
            else
                activeSession = null;
        }

        // sort statuses
        timekeepingState.sortStatuses();

        // create timekeeping events from timekeeping statuses
        TimekeepingStateStatus rootTimekeepingStateStatus = null;
        TimekeepingStatusDefinition rootTimekeepingStatusDefinition = null;
        for (TimekeepingStateStatus timekeepingStateStatus : timekeepingState.getStatuses()) {
            TimekeepingStatusDefinition timekeepingStatusDefinition = timeKeepingModule.getSettings().getDefinition().findStatusDefinitionByStatusId(timekeepingStateStatus.getStatusId());

            // root status: start event here, end event after the loop
            if (timekeepingStateStatus.getStatusId() == 1) {
                // hasEvent with true checks for a start event, with false for an end event.
                // forceUpdate bypasses it, and the old session is then deleted before the inserts.
                if (timekeepingStateStatus.getStart() != null && (!session.hasEvent(timekeepingStateStatus.getSubmittedStatusId(), true) || forceUpdate)) {
                    Log.debug("Saving timekeeping root start event - SubmittedStatusId: {}", timekeepingStateStatus.getSubmittedStatusId());
                    // Each event gets a fresh entity id. The same id is used as the submission
                    // history key.
                    TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, timekeepingState, timekeepingStateStatus, timekeepingStatusDefinition, true, getNewEntityId(), this);
                    modifiedTimekeepingEvents.add(timekeepingEvent);
                }

                rootTimekeepingStateStatus = timekeepingStateStatus;
                rootTimekeepingStatusDefinition = timekeepingStatusDefinition;
            } else {
                // start event
                if (timekeepingStateStatus.getStart() != null && (!session.hasEvent(timekeepingStateStatus.getSubmittedStatusId(), true) || forceUpdate)) {
                    Log.debug("Saving timekeeping start event - SubmittedStatusId: {}", timekeepingStateStatus.getSubmittedStatusId());
                    TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, timekeepingState, timekeepingStateStatus, timekeepingStatusDefinition, true, getNewEntityId(), this);
                    modifiedTimekeepingEvents.add(timekeepingEvent);
                }

                // end event
                if (timekeepingStateStatus.getEnd() != null && (!session.hasEvent(timekeepingStateStatus.getSubmittedStatusId(), false) || forceUpdate)) {
                    Log.debug("Saving timekeeping end event - SubmittedStatusId: {}", timekeepingStateStatus.getSubmittedStatusId());
                    TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, timekeepingState, timekeepingStateStatus, timekeepingStatusDefinition, false, getNewEntityId(), this);
                    modifiedTimekeepingEvents.add(timekeepingEvent);
                }
            }
        }

        // handle root end event
        if (rootTimekeepingStateStatus != null && rootTimekeepingStateStatus.getEnd() != null && (!session.hasEvent(rootTimekeepingStateStatus.getSubmittedStatusId(), false) || forceUpdate)) {
            Log.debug("Saving timekeeping root end event - SubmittedStatusId: {}", rootTimekeepingStateStatus.getSubmittedStatusId());
            TimekeepingEvent timekeepingEvent = TimekeepingEvent.fromTimekeepingState(context, timekeepingState, rootTimekeepingStateStatus, rootTimekeepingStatusDefinition, false, getNewEntityId(), this);
            modifiedTimekeepingEvents.add(timekeepingEvent);
        }

        // save timekeeping definition if one doesn't exist
        TimekeepingModuleDefinition timekeepingModuleDefinition = getModuleTimekeeingDefinition(timeKeepingModule.getCompanyModuleId(), timeKeepingModule.getVersion());
        boolean insertModuleDefinition = false;
        Set<Long> customListIds = null;
        if (timekeepingModuleDefinition == null) {
            Log.debug("Timekeeping module def does not exist - will save");
            // mark the definition root as root
            timeKeepingModule.getSettings().getDefinition().getRoot().setRoot(true);
            timeKeepingModule.getSettings().getDefinition().buildCalculations();

            // Unlike saveTimekeepingModule, both root forms are used here without a null check.
            customListIds = timeKeepingModule.getSettings().getDefinition().getRoot().getStartForm().getCustomListIds("Timekeeping state start", null);
            timeKeepingModule.getSettings().getDefinition().getRoot().getEndForm().getCustomListIds("Timekeeping state stop", customListIds);

            insertModuleDefinition = true;
        } else {
            Log.debug("Timekeeping module def already exist - won't save");
        }

        // save timekeeping events in local db & submission history
        if (modifiedTimekeepingEvents.size() > 0) {
            userDatabase.get().beginTransaction();
            try {
                // Old events are deleted before the new ones are inserted, in the same
                // transaction, so a failure keeps the previous session intact.
                if (activeSession != null) {
                    for (TimekeepingEvent tkEvent : activeSession.getTimekeepingEvents()) {
                        timekeepingTable.deleteRecord(tkEvent.getId());
                        submissionHistoryTable.deleteRecord(tkEvent.getTransportEntityId());
                    }
                }

                if (forceUpdate && !session.isEmpty()) {
                    for (TimekeepingEvent tkEvent : session.getTimekeepingEvents()) {
                        timekeepingTable.deleteRecord(tkEvent.getId());
                        submissionHistoryTable.deleteRecord(tkEvent.getTransportEntityId());
                    }
                }

                for (TimekeepingEvent tkEvent : modifiedTimekeepingEvents) {
                    long rowId = timekeepingTable.addEvent(tkEvent);
                    // The row id is stored back on the event before it is used in the history
                    // extra info.
                    tkEvent.setId(rowId);

                    TimekeepingStatusDefinition timekeepingStatusDefinition = timeKeepingModule.getSettings().getDefinition().findStatusDefinitionByStatusId(tkEvent.getStatusId());
                    String caption = tkEvent.isStart() ? timekeepingStatusDefinition.getStartLabel(context) : timekeepingStatusDefinition.getEndLabel(context);
                    // Each event is recorded in history as Completed with its own timestamp,
                    // captioned with the status start or end label.
                    submissionHistoryTable.saveData(tkEvent.getTransportEntityId(), tkEvent.getCompanyModuleId(), caption,
                            null, null, "Completed", tkEvent.getTimestamp().getMillis(),
                            ModuleType.TimeKeeping, TimekeepingExtraInfo.create(tkEvent, 0L));
                }

                if (insertModuleDefinition) {
                    moduleTimekeepingTable.saveTimekeepingDefinition(timeKeepingModule.getCompanyModuleId(), timeKeepingModule.getVersion(), timeKeepingModule.getSettings().getDefinition());
                    if (customListIds != null)
                        customListsTable.saveCustomListIds(customListIds);
                }

                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }

            // Image folders are removed only after the transaction has committed. If the
            // transaction throws, this line is never reached and the files stay.
            if (activeSession != null) {
                // delete form images of previous timekeeping session
                Log.debug("Deleting saved timekeeping form images - session Id: {}", activeSession.getSessionId());
                // The folder is named by the deleted session's id.
                Utilities.deleteFolder(context, String.valueOf(activeSession.getSessionId()));
            }
        }
    }
}
