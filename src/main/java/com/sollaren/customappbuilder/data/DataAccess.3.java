package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {

    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    /**
     * The lock is shared by all instances and guards opening and closing the user database.
     */
    private static final Object syncObj = new Object();

    private boolean gcmRegistered;

    private Database userDatabase;
    private boolean userDatabaseOpen = false;

    private LanguagePacksTable languagePacksTable;
    private ModulesTable modulesTable;
    private ModuleFormsTable moduleFormsTable;
    private PushRegTable pushRegTable;
    private SettingsTable settingsTable;
    private TransportTable transportTable;
    private SavedFormDataTable savedFormDataTable;
    private TimekeepingTable timekeepingTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private MessagesTable messagesTable;
    private UsersTable usersTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferFormsTable transferFormsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private GroupsTable groupsTable;
    private CustomListsTable customListsTable;

    /**
     * Access to this list is synchronized on the list itself.
     */
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();

    @Override
    public FormData getSavedFormData(long sectionFormHeaderId) {
        return savedFormDataTable.getFormData(sectionFormHeaderId);
    }

    @Override
    public int getSavedFormDataCount(long moduleId, boolean includeDeleted) {
        return savedFormDataTable.getCount(moduleId, includeDeleted);
    }

    @Override
    public List<SavedFormDataItem> getSavedFormDataList(long moduleId, boolean includeDeleted) {
        return savedFormDataTable.getList(moduleId, includeDeleted);
    }

    @Override
    public String getSavedFormDataModuleVersion(long sectionFormHeaderId) {
        return savedFormDataTable.getModuleVersion(sectionFormHeaderId);
    }

    /**
     * Only aggregate codes 0 through 4 are accepted. Any other code returns null without a query.
     * The cases assign the same value they matched, so the code is passed on unchanged.
     */
    @Override
    public Object getSectionFormAggregateValue(long moduleId, int groupNum, int instanceNum, int formDataId, int aggregate) {

        long sectionFormHeaderId;
        Object value = null;

        switch (aggregate) {
            case 0:
                aggregate = 0;
                break;

            case 1:
                aggregate = 1;
                break;

            case 2:
                aggregate = 2;
                break;

            case 3:
                aggregate = 3;
                break;

            case 4:
                aggregate = 4;
                break;

            default:
                return null;
        }

        sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(moduleId, groupNum, instanceNum);
        // A header id of -1 means no header exists for this module, group and instance, and the
        // result stays null.
        if (sectionFormHeaderId != -1) {
            value = sectionFormValuesTable.getAggregateValue(sectionFormHeaderId, formDataId, aggregate);
        }

        return value;
    }

    @Override
    public FormData getSectionFormItem(long moduleId, int groupNum, int instanceNum, int itemNum) {
        long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(moduleId, groupNum, instanceNum);
        return sectionFormValuesTable.getValues(sectionFormHeaderId, itemNum);
    }

    @Override
    public List<FormData> getSectionFormItems(long moduleId, int groupNum, int instanceNum, String sortField) {
        long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(moduleId, groupNum, instanceNum);
        // The header's stored item count is passed along with the header id to build the list.
        int itemCount = sectionFormHeadersTable.getItemsCount(sectionFormHeaderId);

        return sectionFormValuesTable.getValuesList(sectionFormHeaderId, sortField, itemCount);
    }

    @Override
    public int getSectionFormItemsCount(long moduleId, int groupNum, int instanceNum) {
        long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(moduleId, groupNum, instanceNum);
        return sectionFormHeadersTable.getItemsCount(sectionFormHeaderId);
    }

    @Override
    public List<SectionFormItemsCount> getSectionFormItemsCounts(long moduleId) {
        return sectionFormHeadersTable.getItemsCounts(moduleId);
    }

    @Override
    public String getSelectedCabApiDomain(Context context) {
        String cabApiDomain;
        // The stored index selects one entry from each of several resource arrays:
        // cab_api_domains, cab_gcm_sender_ids and cab_test_mode. These arrays must stay aligned
        // entry by entry. With no stored value, entry 0 is used.
        int index = getSharedPreferences().getInt("cabApiDomainIndex", 0);
        // This lookup has no bounds check, so an index past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        cabApiDomain = context.getResources().getStringArray(R.array.cab_api_domains)[index];
        return cabApiDomain;
    }

    @Override
    public int getSelectedCabApiDomainIndex() {
        return getSharedPreferences().getInt("cabApiDomainIndex", 0);
    }

    @Override
    public String getSelectedCabGcmAppId(Context context) {
        String appId;
        int index = getSharedPreferences().getInt("cabApiDomainIndex", 0);

        String data = context.getResources().getStringArray(R.array.cab_gcm_sender_ids)[index];
        // Each sender-id entry has the form "projectName,appId". The app id is lowercased, and
        // "default" in any case maps to the package name. For example, "proj,Default" yields
        // "com.att.workforcemanager". An entry without a comma throws on fields[1].
        String[] fields = data.split(",");
        String value = fields[1].toLowerCase();
        if (value.equals("default")) {
            value = "com.att.workforcemanager";
        }
        appId = value;

        return appId;
    }

    @Override
    public String getSelectedCabGcmProjectName(Context context) {
        String project_name;
        int index = getSharedPreferences().getInt("cabApiDomainIndex", 0);

        String data = context.getResources().getStringArray(R.array.cab_gcm_sender_ids)[index];
        String[] fields = data.split(",");
        project_name = fields[0];

        return project_name;
    }

    /**
     * Language preference
     */
    @Override
    public String getSelectedCulture() {
        // A culture is read only when the user database is open and the build is Encore based;
        // otherwise the result is null.
        if (isUserDatabaseOpen() && BuildConfigUtils.isEncoreBased()) {
            return settingsTable.getString("selected_culture");
        } else {
            return null;
        }
    }

    @Override
    public long getSessionId() {
        return getSharedPreferences().getLong("sessionIdKey", 0);
    }

    @Override
    public String getSmallLogoUrl() {
        return settingsTable.getString("small_logo_url");
    }

    @Override
    public SubmissionHistoryItem getSubmissionHistoryItemById(long id) {
        SubmissionHistoryItem item;
        // An IllegalStateException from the table is logged and turned into a null result.
        try {
            item = submissionHistoryTable.getById(id);
        } catch(IllegalStateException e) {
            Log.error("getSubmissionHistoryItemById(): ", e);
            item = null;
        }

        return item;
    }

    @Override
    public List<SubmissionHistoryItem> getSubmissionHistoryList(String filter) {
        return submissionHistoryTable.getList(filter);
    }

    @Override
    public int getTestMode(Context context) {
        int testMode = 0;

        int index = getSharedPreferences().getInt("cabApiDomainIndex", 0);

        String[] testModes = context.getResources().getStringArray(R.array.cab_test_mode);
        // An index past the end of cab_test_mode, or an entry that is not a number, gives test
        // mode 0.
        if (index < testModes.length) {
            try {
                testMode = Integer.parseInt(testModes[index]);
            } catch (NumberFormatException e) {
                testMode = 0;
            }
        }

        return testMode;
    }

    @Override
    public TimekeepingEvent getTimekeepingEvent(long id) {
        return timekeepingTable.getEventById(id);
    }

    @Override
    public ArrayList<TimekeepingEvent> getTimekeepingHistory() {
        return timekeepingTable.getSubmissionHistory();
    }

    @Override
    public TimekeepingSession getTimekeepingSession(long sessionId, boolean addStartEvent, boolean addEndEvent) {
        ArrayList<TimekeepingEvent> statuses;
        TimekeepingSession session;

        // -1 selects the most recent session. If no session exists even then, an empty session is
        // returned with -1 ids and null module version and start.
        if (sessionId == -1) {
            sessionId = timekeepingTable.getLastSessionId();
        }

        session = new TimekeepingSession();
        session.setSessionId(sessionId);

        if (sessionId != -1) {
            statuses = timekeepingTable.getEventsBySessionId(sessionId, addStartEvent, addEndEvent);
        } else {
            session.setCompanyModuleId(-1);
            session.setModuleVersion(null);
            session.setSessionStart(null);
            session.setCurrentStatusId(-1);
            session.setCurrentStatusIsStart(false);
            statuses = new ArrayList<>();
        }

        session.setTimekeepingEvents(statuses);

        // The first event supplies the module, the version and the session start. The last event
        // supplies the current status. When there is only one event, it supplies all of these.
        if (session.getTimekeepingEvents().size() > 0) {
            TimekeepingEvent tstatus;

            tstatus = session.getTimekeepingEvents().get(0);
            session.setCompanyModuleId(tstatus.getCompanyModuleId());
            session.setModuleVersion(tstatus.getModuleVersion());
            session.setSessionStart(tstatus.getTimestamp());

            int count = session.getTimekeepingEvents().size();
            tstatus = session.getTimekeepingEvents().get(count - 1);
            session.setCurrentStatusId(tstatus.getStatusId());
            session.setCurrentStatusIsStart(tstatus.isStart());
        }

        return session;
    }

    @Override
    public int getTrackingInterval() {
        return settingsTable.getInt("tracking_interval");
    }

    @Override
    public TransferForm getTransferForm(long id, boolean withSubmissions) {
        TransferForm form = transferFormsTable.get(id);

        // Submissions are loaded only when requested and only when the form exists.
        if (withSubmissions && form != null) {
            form.setSubmissions(transferSubmissionsTable.getList(id));
        }

        return form;
    }

    @Override
    public Form getTransferFormDefinition(long moduleId, String moduleVersion) {
        return transferFormDefinitionsTable.getForm(moduleId, moduleVersion);
    }

    @Override
    public List<TransferFormDefinition> getTransferFormDefinitionList() {
        return transferFormDefinitionsTable.getList();
    }

    @Override
    public List<TransferForm> getTransferFormsList(boolean includeDeleted, TransferListSortOptions options) {
        return transferFormsTable.getList(includeDeleted, options);
    }

    @Override
    public boolean getTransferListHelpShown() {
        return settingsTable.getInt("transfer_list_help_shown") == 1;
    }

    @Override
    public TransferListSortOptions getTransferListSortOptions() {
        String json = settingsTable.getString("transfer_list_sort_options");
        TransferListSortOptions options;

        // When no sort options are stored (null or empty), the list is sorted by last_submitted,
        // descending.
        if (!TextUtils.isEmpty(json)) {
            options = BaseModel.fromJson(json, TransferListSortOptions.class);
        } else {
            options = new TransferListSortOptions("last_submitted", SortOrder.Descending);
        }

        return options;
    }

    @Override
    public List<TransportItem> getTransportByEntityId(long entityId) {
        return transportTable.getByEntityId(entityId);
    }

    @Override
    public TransportItem getTransportById(long id) {
        return transportTable.getById(id);
    }

    @Override
    public int getTransportItemCount() {
        return transportTable.getCount();
    }

    @Override
    public List<TransportItem> getTransportList() {
        return transportTable.getList();
    }

    @Override
    public int getUnreadMessageCount() {
        return messagesTable.getUnreadCount();
    }

    @Override
    public int getUnreadOrderJobCount() {
        return orderJobsTable.getUnreadCount();
    }

    @Override
    public int getUnreadTransferFormsCount() {
        return transferFormsTable.getUnreadCount();
    }

    @Override
    public String getUserId() {
        return settingsTable.getString("user_id");
    }

    @Override
    public List<User> getUserList(ModuleType maxRank, String filter) {
        Log.debug("Getting user list");
        List<User> users = usersTable.getList(maxRank, filter);
        Log.debug("Done getting user list with {} entries", users.size());
        return users;
    }

    @Override
    public String getUserName() {
        return getSharedPreferences().getString("userName", "");
    }

    @Override
    public String getUsersLastModified() {
        return settingsTable.getString("users_last_modified");
    }

    @Override
    public void handleModuleUpdateAction(Context context, ModuleUpdateAction action) {
        Log.debug("handleModuleUpdateAction(): {}", action.toString());

        // Once logging out has started, or the user is logged out, queued module updates are
        // discarded rather than deferred.
        if (isLoggingOut() || !isLoggedIn()) {
            Log.warn("Logging out or logged out - won't process module update");

            synchronized (moduleUpdateActions) {
                moduleUpdateActions.clear();
            }

            return;
        }

        // Resetting last_settings_refresh_at to 0 makes okToRefreshSettings return true on its
        // next call, whatever the interval.
        if (!AppVisibilityMonitor.getInstance().isAppVisible()) {
            Log.warn("App is not visible - delaying module update");

            // Force a settings refresh the next time one is checked
            //
            settingsTable.set("last_settings_refresh_at", 0);

            return;
        }

        if (!AppVisibilityMonitor.getInstance().isActivityVisible(MainActivity.class)) {
            Log.warn("Main menu screen not visible - delaying module update");
            return;
        }

        if (TransportManager.getInstance().getCabApiClient().isLoginAndSetupInProgress()) {
            Log.warn("Refresh in progress - delaying module update");
            return;
        }

        ModuleUpdateActionType moduleUpdate = action.getAction();

        switch (moduleUpdate) {
            // For a removal, the module rows are deleted between startModuleUpdateAction and
            // finishModuleUpdateAction. The broadcast goes out only after the deletion, and then
            // the next pending action is handled, so consecutive removals are worked through one
            // by one.
            case Removed: {
                // For removed modules, we want to delete all references now

                startModuleUpdateAction();
                deleteModule(action.getCompanyModuleId());
                finishModuleUpdateAction();
                sendModuleUpdateActionBroadcast(context, action);
                handlePendingModuleUpdateAction(context);
            }
            break;

            // Any other action type is only broadcast and does not pull the next pending action.
            default: {
                sendModuleUpdateActionBroadcast(context, action);
            }
            break;
        }
    }

    @Override
    public void handlePendingModuleUpdateAction(Context context) {
        // A null result means no module update action is pending.
        ModuleUpdateAction action = startModuleUpdateAction();

        Log.debug("handlePendingModuleUpdateAction(): {}", (action != null ? action.toString() : "None left"));

        if (action != null) {
            handleModuleUpdateAction(context, action);
        }
    }

    /**
     * Returns true if more than one domain exists in the cab_api_domains resource array
     */
    @Override
    public boolean hasMultipleCabApiDomains(Context context) {
        boolean result;
        String[] domains = context.getResources().getStringArray(R.array.cab_api_domains);
        result = (domains.length > 1);
        return result;
    }

    @Override
    public boolean isGcmRegistered() {
        return gcmRegistered;
    }

    @Override
    public boolean isLoggedIn() {
        return getSharedPreferences().getBoolean("loggedIn", false);
    }

    @Override
    public boolean isLoggingOut() {
        return settingsTable.getInt("logging_out") == 1;
    }

    @Override
    public boolean isPushRegistered() {
        boolean isRegistered;

        // A push registration counts as present when the current user has a row in state 4.
        // isPushUnregistered is true when no row in state 3 exists.
        PushRegItem item = pushRegTable.getByUserId(getUserId(), 4, false);
        isRegistered = (item != null);

        return isRegistered;
    }

    @Override
    public boolean isPushUnregistered() {
        PushRegItem item = pushRegTable.getByUserId(getUserId(), 3, false);
        return (item == null);
    }

    @Override
    public boolean isUserDatabaseOpen() {
        return userDatabaseOpen;
    }

    @Override
    public void markMessageRead(long messageId, boolean read) {
        List<Long> messageIds = new ArrayList<>();
        messageIds.add(messageId);
        markMessagesRead(messageIds, read);
    }

    @Override
    public void markMessagesRead(List<Long> messageIds, boolean read) {
        Log.debug("markMessagesRead(): read: {} messageIds: {}", read, Table.idsToCsv(messageIds));
        // Marking the messages read and queueing the transport record share one transaction, so
        // either both are committed or neither is. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back and the transport job is not started.
        userDatabase.get().beginTransaction();
        try {
            messagesTable.markRead(messageIds, read);

            //
            // Post transport notification
            //

            String payload = BaseModel.getGson().toJson(messageIds);

            // 6 = set read flag, 7 = set unread flag
            int transportTypeId = (read ? 6 : 7);

            transportTable.submitData(
                    "Message Read",
                    0L,
                    messageIds.get(0).longValue(),
                    payload,
                    transportTypeId,
                    2,
                    System.currentTimeMillis(),
                    null,
                    -1,
                    0L);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public void markOrderJobDeleted(long condensedJobId) {
        orderJobsTable.updateDeleted(condensedJobId, true);
    }

    @Override
    public void markOrderJobRead(long condensedJobId) {
        orderJobsTable.updateSyncStatus(condensedJobId, SyncStatusType.Read);
    }

    @Override
    public void markTransferFormDeleted(long id) {
        transferFormsTable.updateDeleted(id, true, System.currentTimeMillis());
    }

    @Override
    public void markTransferFormRead(long id) {
        transferFormsTable.updateSyncStatus(id, SyncStatusType.Read);
    }

    @Override
    public boolean okToRefreshSettings(boolean force) {
        boolean result;
        boolean appWasUpdated;
        long lastSettingsRefreshAt;
        // The minimum interval is 4 hours: 4 * 60 * 60 * 1000 = 14,400,000 ms.
        long minRefreshInterval = 4 * 60 * 60 * 1000;
        long currentTimeMillis;
        long age;

        if (isLoggingOut()) {
            result = false;
        } else {
            currentTimeMillis = System.currentTimeMillis();
            lastSettingsRefreshAt = settingsTable.getLong("last_settings_refresh_at");
            age = currentTimeMillis - lastSettingsRefreshAt;
            appWasUpdated = appWasUpdated();

            // A refresh is allowed when it is forced, when the app was updated, when no refresh
            // time is stored (0), or when at least 4 hours have passed. If the clock moves
            // backwards, age becomes negative and counts as too recent.
            if (!force &&
                !appWasUpdated &&
                lastSettingsRefreshAt != 0 &&
                age < minRefreshInterval) {
                // Not time for a refresh
                result = false;
            } else {
                // Time for a refresh
                result = true;
            }

            Log.debug("Last settings refresh age: {} mS - min interval: {} mS - force: {} - appWasUpdated: {} - ok to refresh: {}", age, minRefreshInterval, force, appWasUpdated, result);
        }

        return result;
    }

    /**
     * Opens the user database.
     */
    @Override
    public void openUserDatabase(String databaseName) {
        SharedPreferences.Editor editor;

        Log.debug("Attempting to open user database: {}", databaseName);

        // The lock is static, so callers on any instance cannot interleave the close and reopen
        // steps or build two sets of tables at once.
        synchronized (syncObj) {
            SharedPreferences sharedPreferences = getSharedPreferences();

            //
            // If we're open and the DB name has changed, close the current
            // database
            //

            if (userDatabaseOpen) {
                // The open database is compared by the name stored in preferences. Only a
                // different name causes a close and reopen; the same name keeps the current
                // tables.
                String existingUserDatabaseName = sharedPreferences.getString("userDatabaseName", "");
                if (!databaseName.equals(existingUserDatabaseName)) {
                    Log.debug("Closing user database: {}", existingUserDatabaseName);
                    closeUserDatabase();
                }
            }

            //
            // Open the database ...
            //

            if (!userDatabaseOpen) {
                // The name is written with a synchronous commit before the database is built, so
                // the next call to this method compares against it.
                editor = sharedPreferences.edit();
                editor.putString("userDatabaseName", databaseName);
                editor.commit();

                userDatabase = new Database(databaseName, DataAccess.getDatabasePassword());
                settingsTable = new SettingsTable(userDatabase);
                modulesTable = new ModulesTable(userDatabase);
                moduleFormsTable = new ModuleFormsTable(userDatabase);
                transportTable = new TransportTable(userDatabase);
                savedFormDataTable = new SavedFormDataTable(userDatabase);
                timekeepingTable = new TimekeepingTable(userDatabase);
                moduleTimekeepingTable = new ModuleTimekeepingTable(userDatabase);
                messagesTable = new MessagesTable(userDatabase);
                usersTable = new UsersTable(userDatabase);
                orderDefinitionsTable = new OrderDefinitionsTable(userDatabase);
                orderJobsTable = new OrderJobsTable(userDatabase);
                submissionHistoryTable = new SubmissionHistoryTable(userDatabase);
                languagePacksTable = new LanguagePacksTable(userDatabase);
                sectionFormHeadersTable = new SectionFormHeadersTable(userDatabase);
                sectionFormValuesTable = new SectionFormValuesTable(userDatabase);
                transferFormDefinitionsTable = new TransferFormDefinitionsTable(userDatabase);
                transferFormsTable = new TransferFormsTable(userDatabase);
                transferSubmissionsTable = new TransferSubmissionsTable(userDatabase);
                groupsTable = new GroupsTable(userDatabase);
                customListsTable = new CustomListsTable(userDatabase);

                // The flag is set only after every table object below has been created. If the
                // Database constructor throws, the flag stays false.
                userDatabaseOpen = true;

                Log.debug("Database opened: {}", databaseName);
            } else {
                Log.debug("Database already opened: {}", databaseName);
            }

            Log.debug("Database engine version={}, Cipher provider={}",
                    userDatabase.getDatabaseEngineVersion(),
                    userDatabase.getCipherProvider());

        } // synchronized
    }

    @Override
    public void purgeHistoryData(Context context, long now) {
        // Each 30-day cutoff must use long arithmetic. 30 * 24 * 60 * 60 * 1000 is 2,592,000,000,
        // which is more than Integer.MAX_VALUE (2,147,483,647), so the all-int product would
        // overflow. One long operand anywhere in the product is enough.
        Log.debug("Purging submission history older than {} {}", now - (30L * 24 * 60 * 60 * 1000L), new DateTime(now - (30L * 24 * 60 * 60 * 1000L)).toString());
        // The returned paths are relative to the form HTML folder. A null result means there are
        // no files to delete. Each delete's result is ignored.
        final List<String> submissionHtmlPaths = submissionHistoryTable.purgeSubmisionHistory(now - (30L * 24 * 60 * 60 * 1000L));

        if (submissionHtmlPaths != null) {
            final File formHtmlFolder = Utilities.getFormHtmlPath(context);
            for (String path : submissionHtmlPaths) {
                File submissionHtmlFile = new File(formHtmlFolder, path);
                Log.debug("Deleting form HTML file: {}", submissionHtmlFile.getAbsoluteFile());
                submissionHtmlFile.delete();
            }
        }

        Log.debug("Purging submission history finished");

        Log.debug("Purging timekeeping history older than {} {}", now - (30L * 24 * 60 * 60 * 1000L), new DateTime(now - (30L * 24 * 60 * 60 * 1000L)).toString());
        timekeepingTable.purgeSubmissionHistory(now - (30L * 24 * 60 * 60 * 1000L));
        Log.debug("Purging timekeeping history finished");

        Log.debug("Purging sent message history older than {} {}", now - (30L * 24 * 60 * 60 * 1000L), new DateTime(now - (30L * 24 * 60 * 60 * 1000L)).toString());
        messagesTable.purgeMessageHistory(now - (30L * 24 * 60 * 60 * 1000L));
        Log.debug("Purging sent message history finished");

        //
        // Purge orphaned cached section form data
        //

        Log.debug("Purging orphaned saved form and order form section cache records");
        // The saved-form header ids and the order job ids are joined into one CSV of parent ids,
        // with a comma only when both parts are non-empty. For example, "3,4" and "10" give
        // "3,4,10". When both are empty, this purge is skipped.
        StringBuilder parentTableIdList = new StringBuilder(savedFormDataTable.getFormHeaderIdsAsCsv());
        String orderJobIds = orderJobsTable.getOrderJobIdsAsCsv();
        if (!TextUtils.isEmpty(orderJobIds)) {
            if (parentTableIdList.length() > 0) {
                parentTableIdList.append(',');
            }
            parentTableIdList.append(orderJobIds);
        }
        if (parentTableIdList.length() > 0) {
            String sectionFormHeaderIds = sectionFormHeadersTable.getHeaderIdsAsCsv(parentTableIdList.toString(), true);
            if (!TextUtils.isEmpty(sectionFormHeaderIds)) {
                // The section values are deleted before their headers.
                sectionFormValuesTable.deleteHeaderValuesByCsv(sectionFormHeaderIds);
                sectionFormHeadersTable.deleteHeaderByCsv(sectionFormHeaderIds);
            }
        }
        Log.debug("Purging orphaned saved form and order form section cache records finished");

        //
        // Purge transfer forms deleted more than 3 days ago
        //

        Log.debug("Purging old deleted transfer forms");
        // The cutoff is 3 days: 259,200,000 ms.
        final long threeDaysAgo = now - (3L * 24 * 60 * 60 * 1000L);
        transferFormsTable.purgeMarkedDeleted(threeDaysAgo);

        String sectionFormHeaderIds = transferFormsTable.getFormHeaderIdsAsCsv();
        // When no transfer forms remain, the CSV is empty and the submission cleanup is skipped.
        if (!TextUtils.isEmpty(sectionFormHeaderIds)) {
            transferSubmissionsTable.deleteNotInCsv(sectionFormHeaderIds);
        }

        Log.debug("Purging old deleted transfer forms finished");

        //
        // Purge transfer form definitions that aren't needed
        //

        Log.debug("Purging old transfer form definitions");
        final List<TransferForm> transferForms = transferFormsTable.getList(false, new TransferListSortOptions("_id", SortOrder.Ascending));
        transferFormDefinitionsTable.purgeDefinitions(now - (30L * 24 * 60 * 60 * 1000), transferForms);
        Log.debug("Purging old transfer form definitions finished");

        //
        // Purge unused custom lists
        //

        Log.debug("Purging unused custom lists");
        final Set<Long> customListIds = searchCustomListIds();
        customListsTable.deleteUnusedCustomLists(customListIds);
        Log.debug("Purging unused custom lists finished");

        // The purge time is stored only after every purge step above has finished.
        settingsTable.set("history_data_purged_at", now);

        // These broadcasts are sent after the purge, so that listeners reload the history,
        // timekeeping, message and submission data.
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS"));
    }

    @Override
    public void refreshPushReg(PushRegItem pushReg) {
        Log.debug("Refreshing push reg: id: {} userId: {} pushRegId: {}", pushReg.getId(), pushReg.getUserId(), pushReg.getRegId());
        // The row moves to state 2 and is stamped with the current time.
        pushRegTable.updateRegState(pushReg.getId(), System.currentTimeMillis(), 2);
    }
}
