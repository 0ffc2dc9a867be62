package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAccess implements IDataAccess {
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);
    private static IDataAccess instance = null;
    private static final Object syncObj = new Object();

    private Database userDatabase;
    private UtilTable utilTable;
    private SettingsTable settingsTable;
    private ModulesTable modulesTable;
    private CustomListsTable customListsTable;
    private GroupsTable groupsTable;
    private LanguagePacksTable languagePacksTable;
    private ModuleFormsTable moduleFormsTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private PushRegTable pushRegTable;
    private TransportTable transportTable;
    private TimekeepingTable timekeepingTable;
    private MessagesTable messagesTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;

    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private boolean moduleUpdateActionInProgress = false;

    @Override
    public void dispose() {
        // Both databases are closed before the shared instance is cleared.
        closeUserDatabase();
        closeUtilDatabase();
        instance = null;
    }

    @Override
    public void finishLogin(Context context) {
        Log.debug("finishLogin(): Enter");
        // Any error left from an earlier login attempt is cleared before the logged-in flag is set
        // and jobs start.
        saveLoginError(null);
        setLoggedInFlag();
        JobMgr.getInstance().startJobs(context, this);
        checkTrackingSchedule();
        startFirebase(context, false);
        new FileCleaner(context).clean();
    }

    @Override
    public void finishLogout() {
        Log.debug("finishLogout(): Enter");
        // Clears the logging-out and logged-in flags and the push registration flag, removes
        // stored tokens, then stops location updates and cancels all jobs.
        setLoggingOut(false);
        clearLoggedInFlag();
        setGcmRegistered(false);
        deleteTokenInfo();
        saveLoginError(null);
        LocationMgr.INSTANCE.disableLocationUpdates(true);
        JobMgr.getInstance().cancelAllJobs();
    }

    @Override
    public TransportItem getNextTransport(Context context, int[] dataTypes, long additionalFilteredEntityId) {
        // Loops until an item loads or the queue is empty. An item that fails to load is set to
        // transport state 5, has its files deleted, and then the next item is requested.
        while (true) {
            TransportItem transportItem = transportTable.getNext(dataTypes, additionalFilteredEntityId);
            if (transportItem == null) {
                return null;
            }

            try {
                if (transportItem.isBinaryDataType()) {
                    String fileName = transportItem.getFileName();
                    // With no stored path, the entity id written as a string is used as the folder
                    // name.
                    String filePath = !TextUtils.isEmpty(transportItem.getFilePath()) ? transportItem.getFilePath() : String.valueOf(transportItem.getEntityId());
                    String binFileName;

                    if (transportItem.isImageBinaryDataType()) {
                        binFileName = Utilities.getImagePath(context, filePath, fileName, false, true);
                    } else if (transportItem.isAudioBinaryDataType()) {
                        binFileName = Utilities.getAudioPath(context, filePath, fileName, false, true);
                    } else {
                        // Thrown on purpose, to be caught below: an unrecognised binary type sends
                        // the item down the failure path like a missing file.
                        throw new IllegalArgumentException("Unknown binary data type");
                    }

                    Utilities.checkZeroSizeImage("DataAccess.getNextTransport", binFileName);
                    // Binary files are read through decryption. A null result is treated the same
                    // as a missing file.
                    byte[] binData = EncryptDecryptFactory.create().readEncryptedFileAsByteArray(binFileName);
                    if (binData == null) {
                        throw new FileNotFoundException(binFileName);
                    }
                    transportItem.setData(binData);
                } else if (transportItem.getDataType() == 8) {
                    byte[] data = Utilities.readFileAsByteArray(transportItem.getFileName());
                    if (data == null) {
                        throw new FileNotFoundException(transportItem.getFileName());
                    }
                    transportItem.setData(data);
                }

                return transportItem;
            } catch (IllegalArgumentException | IOException | GeneralSecurityException | OutOfMemoryError e) {
                Log.error("Error in getNextTransport(): ", e);

                // One timestamp is shared by the history, timekeeping and transport updates so
                // they all carry the same modified time.
                long lastModified = System.currentTimeMillis();
                // The three status changes are committed together, so submission history and
                // transport state cannot disagree. If any of them throws, the broadcast and file
                // deletion below are skipped and the exception propagates.
                userDatabase.get().beginTransaction();
                try {
                    if (transportItem.isBinaryDataType()) {
                        submissionHistoryTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), lastModified);
                    }

                    if (transportItem.isTimekeepingBinaryDataType()) {
                        timekeepingTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), lastModified);
                    }

                    updateTransportState(context, transportItem, 5, null, false, lastModified);

                    userDatabase.get().setTransactionSuccessful();
                } finally {
                    userDatabase.get().endTransaction();
                }

                sendUpdateBroadcast(transportItem.getDataType());
                deleteBinaryFiles(context, transportItem);
            }
        }
    }

    @Override
    public void failTransportBinUrls(Context context, TransportItem transportItem, String reason) {
        userDatabase.get().beginTransaction();
        try {
            long lastModified = System.currentTimeMillis();
            submissionHistoryTable.updateStatus(transportItem.getEntityId(), "Failed", reason, lastModified);
            if (transportItem.isTimekeepingBinaryUrlDataType()) {
                timekeepingTable.updateStatus(transportItem.getEntityId(), "Failed", reason, lastModified);
            }

            // The submission history entry is always marked failed. The timekeeping entry is
            // updated only for timekeeping URL types, and all changes share one transaction.
            updateTransportState(context, transportItem, 5, null, true);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public List<Order> getOrders(List<OrderJob> jobs, boolean localized) {
        // Removes duplicate definition ids while keeping first-seen order. contains() is a linear
        // scan, so the cost grows with the square of the number of distinct ids.
        List<Long> orderDefinitionIds = new ArrayList<>();

        for (OrderJob orderJob : jobs) {
            if (!orderDefinitionIds.contains(orderJob.getOrderDefinitionId())) {
                orderDefinitionIds.add(orderJob.getOrderDefinitionId());
            }
        }

        return orderDefinitionsTable.getOrderDefinitions(orderDefinitionIds, localized);
    }

    @Override
    public Form getOrderForm(long orderDefinitionId) {
        return orderDefinitionsTable.getOrderForm(orderDefinitionId);
    }

    @Override
    public List<OrderJob> getOrderJobsList(List<Long> customListsIds, boolean addEmptyForNoListItem, boolean isOpen, SortOrder sortOrder) {
        return orderJobsTable.getOrderJobs(customListsIds, addEmptyForNoListItem, isOpen, sortOrder);
    }

    @Override
    public OrderJob getOrderJob(long id) {
        return orderJobsTable.getOrderJob(id);
    }

    @Override
    public List<OrderStatus> getNextOrderStatusList(long orderDefinitionId, int currentIndex) {
        // The result follows the order of the definition's status list, not the order of
        // nextStatuses. An unknown currentIndex yields an empty list, and an index listed twice in
        // nextStatuses adds that status twice.
        List<OrderStatus> orderStatusList = orderDefinitionsTable.getOrderStatusList(orderDefinitionId);

        OrderStatus currentStatus = null;
        for (OrderStatus statusPeek : orderStatusList) {
            if (statusPeek.getIndex() == currentIndex) {
                currentStatus = statusPeek;
                break;
            }
        }

        List<OrderStatus> statusList = new ArrayList<>();
        if (currentStatus != null) {
            for (OrderStatus status : orderStatusList) {
                for (int nextStatusIndex : currentStatus.getNextStatuses()) {
                    if (status.getIndex() == nextStatusIndex) {
                        statusList.add(status);
                    }
                }
            }
        }

        return statusList;
    }

    @Override
    public Form getOrderStatusForm(long orderDefinitionId, int statusIndex) {
        // Returns null when no status has the given index.
        for (OrderStatus status : orderDefinitionsTable.getOrderStatusList(orderDefinitionId)) {
            if (status.getIndex() == statusIndex) {
                return status.getForm();
            }
        }
        return null;
    }

    @Override
    public Bitmap getImage(String fileName) {
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(fileName)) {
            // Only the last path segment of the stored name is kept, so the image is always looked
            // up in the user folder. Returns null for an empty name, a missing file or a
            // directory.
            String fullFileName = Utilities.getUserFolderPath(MainApp.getAppContext()) + "/" + new File(fileName).getName();
            File file = new File(fullFileName);

            if (file.exists() && file.isFile()) {
                bitmap = Utilities.decodeFile(file);
            }
        }

        return bitmap;
    }

    @Override
    public String getGCMRegId() {
        return utilTable.getString("gcm_reg_id");
    }

    @Override
    public List<Group> getGroupList() {
        Log.debug("Getting group list");
        List<Group> groupList = groupsTable.getList();
        List<Long> groupIdsToInclude = new ArrayList<>();
        List<Group> newGroupList = new ArrayList<>();

        // Walks the list backwards so that a parent id added by an included child is matched when
        // that parent is reached later in the walk. A parent that sits after its child in the
        // stored list is never reached again, so it is only kept if it routes messages itself.
        // Inserting at index 0 keeps the result in the stored order.
        for (int i = groupList.size() - 1; i >= 0; i--) {
            Group group = groupList.get(i);

            boolean includeGroup = groupIdsToInclude.contains(group.getGroupId());

            if (group.hasMessageRoutingModuleType() || includeGroup) {
                newGroupList.add(0, group);

                // A parent id of -1 adds nothing to the pending set.
                if (group.getParentGroupId() != -1 && !groupIdsToInclude.contains(group.getParentGroupId())) {
                    groupIdsToInclude.add(group.getParentGroupId());
                }

                //The group to be included is on the list now, so remove the reference
                groupIdsToInclude.remove(Long.valueOf(group.getGroupId()));
            }
        }

        Log.debug("Done getting group list with {} entries", newGroupList.size());
        return newGroupList;
    }

    @Override
    public ModuleList getModules(boolean localized) {
        ModuleList moduleList = modulesTable.getModules();

        // Names are localised only in Encore-based builds and only for form modules. A pack for
        // the selected culture must match the module version and be downloaded. Otherwise the
        // module's default pack is tried, and a pack that is not downloaded leaves the stored name
        // and description unchanged.
        if (localized && BuildConfigUtils.isEncoreBased()) {
            String cultureCode = settingsTable.getString("selected_culture");
            List<LanguagePack> languagePackList = null;

            if (!TextUtils.isEmpty(cultureCode)) {
                languagePackList = languagePacksTable.getLanguagePacks(cultureCode, false);
            }

            for (com.sollaren.customappbuilder.models.Module module : moduleList.getModules()) {
                if (module.getType() == ModuleType.Form) {
                    LanguagePack languagePack = null;

                    if (languagePackList != null) {
                        for (LanguagePack languagePackPeek : languagePackList) {
                            if (module.getCompanyModuleId() == languagePackPeek.getCompanyModuleId() && module.getVersion().equals(languagePackPeek.getVersion())) {
                                if (!languagePackPeek.isNotDownloaded()) {
                                    languagePack = languagePackPeek;
                                    break;
                                }
                            }
                        }
                    }

                    if (languagePack == null) {
                        languagePack = languagePacksTable.getLanguagePack(module.getCompanyModuleId(), module.getDefaultLangPack(), module.getVersion(), false);
                    }

                    if (languagePack != null && !languagePack.isNotDownloaded()) {
                        module.setName(languagePack.getCaption());
                        module.setDescription(languagePack.getDescription());
                    }
                }
            }
        }

        return moduleList;
    }

    @Override
    public com.sollaren.customappbuilder.models.Module getModule(ModuleType type) {
        return modulesTable.getModule(type);
    }

    @Override
    public com.sollaren.customappbuilder.models.Module getModule(long moduleCompanyId) {
        return modulesTable.getModule(moduleCompanyId);
    }

    @Override
    public int getModuleCount() {
        return modulesTable.getCount();
    }

    @Override
    public TimekeepingModuleDefinition getModuleTimekeeingDefinition(long moduleId, String defaultCulture) {
        return moduleTimekeepingTable.getTimekeepingDefinition(moduleId, defaultCulture);
    }

    @Override
    public Date getModulesModified() {
        return modulesTable.getModified();
    }

    public String getFormFileName(Context context, long companyModuleId, String defaultCulture) {
        // Dots in the culture become underscores. For example, files dir "/f", id 42 and "en.US"
        // give "/f/forms/encrypted_42_en_US.json". Locale.US keeps the id in ASCII digits.
        // defaultCulture must not be null.
        return String.format(Locale.US, "%s/%s/%s%d_%s.json", context.getFilesDir(), "forms", "encrypted_", companyModuleId, defaultCulture.replace('.', '_'));
    }

    @Override
    public CustomList getCustomList(long id) {
        return customListsTable.getCustomList(id);
    }

    @Override
    public Set<Long> getCustomListIds() {
        int appVersionCode = settingsTable.getInt("app_version_code");

        // Rebuilds the saved ids only after an app update from a stored version code between 1 and
        // 689. A stored code of 0 or less skips the rebuild.
        if (appWasUpdated() && appVersionCode > 0 && appVersionCode < 690) {
            Set<Long> updatedIds = searchCustomListIds();
            customListsTable.saveCustomListIds(updatedIds);
            Log.debug("getCustomListIds(): Ids updated: {}", updatedIds.toString());
        }

        return customListsTable.getCustomListIds();
    }

    @Override
    public PushRegItem getPushRegById(long id) {
        return pushRegTable.getById(id);
    }

    @Override
    public void expirePushRegId(PushRegItem regItem) {
        Log.debug("Expire push reg Id: id: {} userId: {} pushRegId: {}", regItem.getId(), regItem.getUserId(), regItem.getRegId());
        // Marks the entry with state 1 and the current time rather than deleting it.
        pushRegTable.updateRegState(regItem.getId(), System.currentTimeMillis(), 1);
    }

    @Override
    public PushRegItem getNextPushReg(int userId, boolean ignoreExpired, int hashCode) {
        return pushRegTable.getNext(userId, ignoreExpired, hashCode);
    }

    @Override
    public String getAccessToken() {
        SharedPreferences prefs = getSharedPreferences();

        return prefs.getString("accessTokenKey", "");
    }

    @Override
    public DateTime getAccessTokenExpires() {
        SharedPreferences prefs = getSharedPreferences();

        // A missing value gives 0, which becomes the Unix epoch in UTC.
        long temp = prefs.getLong("accessTokenExpiresKey", 0);
        DateTime UTCTime = new DateTime(temp, DateTimeZone.UTC);
        return UTCTime;
    }

    @Override
    public String getRefreshToken() {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getString("refreshTokenKey", "");
    }

    @Override
    public boolean getForcePingRate() {
        return getSharedPreferences().getBoolean("forcePingRate", false);
    }

    @Override
    public void deleteTokenInfo() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("refreshTokenKey").remove("accessTokenKey").remove("sessionIdKey");
        // commit() writes synchronously, so the tokens are gone from storage before logout
        // continues.
        edit.commit();
    }

    @Override
    public int getAppVersionCode() {
        // Stays -1 if the package lookup fails.
        int versionCode = -1;

        try {
            Context context = MainApp.getAppContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("getAppVersionCode(): ", e);
        }

        return versionCode;
    }

    @Override
    public int getPasswordExpirationDays() {
        // Returns 0 without reading settings unless the user database is open and a user is logged
        // in.
        if (isUserDatabaseOpen() && isLoggedIn()) {
            return settingsTable.getInt("password_expiration_days");
        }

        return 0;
    }

    @Override
    public long getDriverPunchTimeMs() {
        return settingsTable.getLong("driver_punch_time");
    }

    @Override
    public boolean getFormHelpShown() {
        // Each help flag is stored as an int, and only the value 1 counts as shown.
        return settingsTable.getInt("form_help_shown") == 1;
    }

    @Override
    public boolean getFormOptionsHelpShown() {
        return settingsTable.getInt("form_options_help_shown") == 1;
    }

    @Override
    public boolean getFormTimeHelpShown() {
        return settingsTable.getInt("form_time_help_shown") == 1;
    }

    @Override
    public boolean getMainMenuHelpShown() {
        return settingsTable.getInt("main_menu_help_shown") == 1;
    }

    @Override
    public boolean getOrderListHelpShown() {
        return settingsTable.getInt("order_list_help_shown") == 1;
    }

    @Override
    public String getAccentColor() {
        return settingsTable.getString("accent_color");
    }

    @Override
    public String getLayout() {
        return settingsTable.getString("layout");
    }

    @Override
    public String getAccentTextColor() {
        return settingsTable.getString("accent_text_color");
    }

    @Override
    public String getButtonColor() {
        return settingsTable.getString("button_color");
    }

    @Override
    public String getButtonTextColor() {
        return settingsTable.getString("button_text_color");
    }

    @Override
    public String getCompanyName() {
        return settingsTable.getString("company_name");
    }

    @Override
    public Bitmap getCompanyLogo() {
        String fileName = settingsTable.getString("logo_uri");
        return getImage(fileName);
    }

    @Override
    public String getLargeLogoUrl() {
        return settingsTable.getString("large_logo_url");
    }

    @Override
    public String getMediumLogoUrl() {
        return settingsTable.getString("medium_logo_url");
    }

    @Override
    public String getMessagesLastModified() {
        return settingsTable.getString("messages_last_modified");
    }

    @Override
    public List<Message> getMessageList(SortOrder order) {
        return messagesTable.getList(order);
    }

    @Override
    public Message getMessage(long messageId, MessageType type) {
        return messagesTable.getById(messageId, type);
    }

    @Override
    public List<SubmissionHistoryItem> getFormSubmissionHistoryList(long companyModuleId, SortOrder order) {
        return submissionHistoryTable.getList(companyModuleId, order);
    }

    @Override
    public SubmissionHistoryItem getFormSubmissionHistoryItemById(long id) {
        // An IllegalStateException from the lookup is logged and turned into a null result.
        try {
            return submissionHistoryTable.getById(id);
        } catch (IllegalStateException e) {
            Log.error("getFormSubmissionHistoryItemById(): ", e);
        }

        return null;
    }

    @Override
    public int getFormSubmissionHistoryCount(long companyModuleId) {
        return submissionHistoryTable.getCount(companyModuleId);
    }

    @Override
    public long getNewEntityId() {
        long id = settingsTable.getNewEntityId();
        Log.debug("getNewEntityId(): id: {}", id);

        return id;
    }

    @Override
    public int getBrushColor() {
        return settingsTable.getInt("brush_color");
    }

    @Override
    public int getBrushSize() {
        return settingsTable.getInt("brush_size");
    }

    @Override
    public int getBrushStyle() {
        return settingsTable.getInt("brush_style");
    }

    @Override
    public Form getModuleForm(Context context, long companyModuleId, String version, String defaultCulture) {
        Form form = moduleFormsTable.getModuleForm(companyModuleId, version);
        if (form == null) {
            // The third argument here is the version, so the fallback file name is built from the
            // version string.
            String formFileName = getFormFileName(context, companyModuleId, version);
            String formJson = Utilities.readFileAsString(formFileName, true);
            Log.debug("getModuleForm(): Could not get form from DB, attempt load from: {}, size={}", formFileName, formJson != null ? formJson.length() : 0);

            if (!TextUtils.isEmpty(formJson)) {
                form = BaseModel.fromJson(formJson, Form.class);
            }
        }

        // Translation uses the selected culture's pack when it exists and is downloaded, falls
        // back to the default culture, and leaves the form untranslated if neither pack is usable.
        if (form != null && BuildConfigUtils.isEncoreBased()) {
            LanguagePack languagePack = null;
            String selectedCulture = settingsTable.getString("selected_culture");

            if (!TextUtils.isEmpty(selectedCulture)) {
                languagePack = languagePacksTable.getLanguagePack(companyModuleId, selectedCulture, version, true);
            }

            if (languagePack == null || languagePack.isNotDownloaded()) {
                languagePack = languagePacksTable.getLanguagePack(companyModuleId, defaultCulture, version, true);
            }

            if (languagePack != null && !languagePack.isNotDownloaded()) {
                languagePack.translateForm(form);
            }
        }

        return form;
    }

    @Override
    public HandsetSecurityLevelType getHandsetSecurityLevel() {
        String levelAsString = settingsTable.getString("handset_security_level");

        if (!TextUtils.isEmpty(levelAsString)) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            // An empty or missing value gives Regular.
            return HandsetSecurityLevelType.valueOf(levelAsString);
        }

        return HandsetSecurityLevelType.Regular;
    }

    @Override
    public void deleteSectionFormSnapshot(long entityId) {
        String headers = sectionFormHeadersTable.getHeaderIdsAsCsv(entityId, true);
        if (!TextUtils.isEmpty(headers)) {
            userDatabase.get().beginTransaction();
            try {
                // Values go first because they are found by the header ids in the CSV. Deleting
                // the headers first would leave their values behind.
                sectionFormValuesTable.deleteSnapshot(headers);
                sectionFormHeadersTable.deleteSnapshot(entityId);
                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }
        }
    }

    @Override
    public void deleteSectionFormItem(long entityId, int moduleFormId, int moduleFormCounter, int instanceIndex) {
        userDatabase.get().beginTransaction();
        try {
            long headerId = sectionFormHeadersTable.getHeaderId(entityId, moduleFormId, moduleFormCounter);
            // The count is read before any values are deleted, so it still includes the instance
            // being removed.
            int itemsCount = sectionFormHeadersTable.getItemsCount(headerId);

            sectionFormValuesTable.deleteInstanceValues(headerId, instanceIndex);

            if (itemsCount <= 1) {
                // When this was the header's last item, the header is removed along with it.
                // Otherwise later instances are renumbered to close the gap left by instanceIndex.
                sectionFormHeadersTable.deleteHeader(headerId);
            } else {
                sectionFormHeadersTable.updateItemsCount(headerId, 1);
                sectionFormValuesTable.resequenceInstanceValues(headerId, instanceIndex);
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void deleteSectionFormItems(long entityId) {
        String headers = sectionFormHeadersTable.getHeaderIdsAsCsv(entityId, false);
        if (!TextUtils.isEmpty(headers)) {
            userDatabase.get().beginTransaction();
            try {
                // Same order as the snapshot delete: values by header id first, then the headers.
                sectionFormValuesTable.deleteHeaderValuesByCsv(headers);
                sectionFormHeadersTable.deleteHeaderByCsv(headers);
                userDatabase.get().setTransactionSuccessful();
            } finally {
                userDatabase.get().endTransaction();
            }
        }
    }

    @Override
    public void deleteSectionFormItems(long entityId, int moduleFormId, int moduleFormCounter) {
        userDatabase.get().beginTransaction();
        try {
            long headerId = sectionFormHeadersTable.getHeaderId(entityId, moduleFormId, moduleFormCounter);
            sectionFormValuesTable.deleteHeaderValues(headerId);
            sectionFormHeadersTable.deleteHeader(headerId);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public String getDeviceId(Context context) {
        String id = utilTable.getString("device_id");
        if (Utilities.isNullOrEmpty(id)) {
            // Generated once and then persisted, so later calls return the same id. The value is
            // "a" followed by the unique id with its dashes removed.
            id = "a" + Utilities.getUniqueId(context).toString().replace("-", "");
            utilTable.set("device_id", id);
        }
        return id;
    }

    @Override
    public String getCarrierInfoForSend() {
        return NetworkMonitor.getInstance().getCarrierInfo().toJson();
    }

    //region Module Update Action
    @Override
    public void finishModuleUpdateAction() {
        // Locks on the queue itself. The head entry is dropped and the in-progress flag is cleared
        // in one step, and an empty queue only clears the flag.
        synchronized (moduleUpdateActions) {
            if (moduleUpdateActions.size() > 0) {
                moduleUpdateActions.remove(0);
            }
            moduleUpdateActionInProgress = false;
        }
    }
    //endregion

    //region Login Error
    @Override
    public TransportError getLoginError() {
        // Reads under syncObj. Returns null when no error has been saved.
        synchronized (syncObj) {
            String json = getSharedPreferences().getString("loginError", null);
            if (json != null) {
                return TransportError.fromJson(json);
            }

            return null;
        }
    }
    //endregion
}
