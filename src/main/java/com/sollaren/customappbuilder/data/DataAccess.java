package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TrackingScheduleMode;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton access to two encrypted databases. The util database lives for the whole process,
 * while the per-user database is opened and closed with the user.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    public static final String USER_DATABASE_NAME_KEY = "userDatabaseName";

    public static final String SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref";

    public static final String FORMS_FOLDER_NAME = "forms";

    private static final int DATABASE_ENCRYPTION_PW_SIZE_BITS = 256;
    private static final String DATABASE_ENCRYPTION_PW_KEY = "token";
    private static final String UTIL_DATABASE_NAME = "utilDatabase";
    private static final String USER_NAME_KEY = "userName";
    private static final String SESSION_ID_KEY = "sessionIdKey";
    private static final String ACCESS_TOKEN_KEY = "accessTokenKey";
    private static final String ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey";
    private static final String REFRESH_TOKEN_KEY = "refreshTokenKey";
    private static final String LOGGED_IN_KEY = "loggedIn";
    private static final String LOGIN_ERROR_KEY = "loginError";
    private static final String CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex";
    private static final String FORCE_PING_RATE_KEY = "forcePingRate";

    /**
     * Guards creation of the singleton and the opening and closing of the user database.
     */
    private static final Object syncObj = new Object();

    private static IDataAccess instance;

    private Database utilDatabase;
    private UtilTable utilTable;
    private PushRegTable pushRegTable;

    private Database userDatabase;
    private SettingsTable settingsTable;
    private ModulesTable modulesTable;
    private ModuleFormsTable moduleFormsTable;
    private TransportTable transportTable;
    private SavedFormDataTable savedFormDataTable;
    private TimekeepingTable timekeepingTable;
    private ModuleTimekeepingTable moduleTimekeepingTable;
    private MessagesTable messagesTable;
    private UsersTable usersTable;
    private OrderDefinitionsTable orderDefinitionsTable;
    private OrderJobsTable orderJobsTable;
    private SubmissionHistoryTable submissionHistoryTable;
    private LanguagePacksTable languagePacksTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private TransferFormDefinitionsTable transferFormDefinitionsTable;
    private TransferFormsTable transferFormsTable;
    private TransferSubmissionsTable transferSubmissionsTable;
    private GroupsTable groupsTable;
    private CustomListsTable customListsTable;

    private boolean userDatabaseOpen = false;

    private TrackingSchedule trackingSchedule;
    private TimekeepingSession timekeepingSession;
    private boolean trackingEnabled;

    /**
     * Guards the cached tracking schedule, the enabled flag and the timekeeping session used by
     * shouldBeTracking().
     */
    private final Object trackingScheduleSyncObj = new Object();

    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    private boolean moduleUpdateActionInProgress = false;
    private boolean gcmRegistered;

    /**
     * The constructor is private, so the util database is opened once, when getInstance() first
     * creates the singleton.
     */
    private DataAccess()
    {
        openUtilDatabase();
    }

    private void checkForSvgIcon(Module module)
    {
        // Decode the HTML-escaped SVG icon markup
        if (!TextUtils.isEmpty(module.getSvgIcon()))
        {
            // Html.fromHtml() unescapes the markup once. Any &quot; still left after that becomes
            // a literal quote.
            String decodedSvg = Html.fromHtml(module.getSvgIcon()).toString().replace("&quot;", "\"");
            module.setSvgIcon(decodedSvg);
            // A module that has inline SVG markup is marked as needing no icon update.
            module.setNeedsIconUpdate(false);
        }
    }

    private void checkSwitchToSvgIcon(Module existingModule, Module module)
    {
        // Handle moving a module from an image icon to an SVG icon
        if (existingModule != null && (!TextUtils.isEmpty(existingModule.getIconUri()) && !TextUtils.isEmpty(module.getSvgIcon())))
        {
            Log.debug("Deleting module icon image - name: {} iconUri: {}", module.getName(), existingModule.getIconUri());
            deleteImage(existingModule.getIconUri());
        }
    }

    private void closeUtilDatabase()
    {
        if (utilDatabase != null)
        {
            utilDatabase.close();
        }
        // The table references are cleared even when the database was never opened.
        utilTable = null;
        pushRegTable = null;
    }

    private void copySectionFormItems(Form form, FormData formData)
    {
        if (form != null && formData != null)
        {
            Log.debug("Copying section form items for form Id: {}", formData.getFormHeaderId());

            long formId = formData.getFormHeaderId();

            for (FieldsContainer fieldsContainer : form.getPages())
            {
                for (FormField field : fieldsContainer.getFields())
                {
                    if (field.isSectionField())
                    {
                        int pageIndex = fieldsContainer.getIndex();
                        int fieldIndex = field.getIndex();
                        FormFieldData formFieldData = formData.findFieldValue(pageIndex, fieldIndex);

                        if (formFieldData != null)
                        {
                            // Hidden section fields contribute no items, even if saved items exist
                            // for them.
                            if (!formFieldData.isHidden())
                            {
                                int itemCount = getSectionFormItemsCount(formId, fieldsContainer.getIndex(), field.getIndex());
                                if (itemCount > 0)
                                {
                                    Log.debug("Copying {} section form items for field {} - [P:{};F:{}]", itemCount, field.getCaption(), pageIndex, fieldIndex);
                                    // Section items are numbered from 1 to itemCount inclusive.
                                    for (int curItem = 1; curItem <= itemCount; ++curItem)
                                    {
                                        FormData curFormData = getSectionFormItem(formId, fieldsContainer.getIndex(), field.getIndex(), curItem);

                                        for (FormFieldData sectionFormFieldData : curFormData.getFieldValues())
                                        {
                                            // Each item value gets a full path under its parent
                                            // field. For item 3 of page 2, field 5, a value at
                                            // section field 1, instance 0 becomes the path for (2,
                                            // 5, 3, 1, 0). This lets the values sit in the
                                            // parent's flat list.
                                            String curPath = FieldPathUtils.buildPath(pageIndex, fieldIndex, curItem, sectionFormFieldData.getFieldIndex(),
                                                    sectionFormFieldData.getInstanceNum());
                                            sectionFormFieldData.setPath(curPath);
                                            sectionFormFieldData.parsePath();
                                        }

                                        // Values are appended to the parent's list, so the values
                                        // of all items end up alongside the parent's own values.
                                        formData.getFieldValues().addAll(curFormData.getFieldValues());
                                    }
                                }
                                else
                                {
                                    Log.debug("No section form items found for field {} - [P:{};F:{}]", field.getCaption(), pageIndex, fieldIndex);
                                }
                            }
                            else
                            {
                                Log.debug("Section field is hidden {} - [P:{};F:{}]", field.getCaption(), pageIndex, fieldIndex);
                            }
                        }
                        else
                        {
                            Log.debug("Section form field data not found {} - [P:{};F:{}]", field.getCaption(), pageIndex, fieldIndex);
                        }
                    }
                }
            }
        }
    }

    private void deleteBinaryFiles(Context context, TransportItem item)
    {
        // Data type 8 stores one file. Every other type stores a folder named by its file path, or
        // by its entity id when the path is empty.
        if (item.getDataType() == 8)
        {
            String fileName = item.getFileName();
            Utilities.deleteFile(context, fileName);
        }
        else
        {
            String folderName = !TextUtils.isEmpty(item.getFilePath()) ? item.getFilePath() : String.valueOf(item.getEntityId());
            Utilities.deleteFolder(context, folderName);
        }
    }

    private void deleteModule(long companyModuleId)
    {
        Log.debug("deleteModule(): companyModuleId={}", companyModuleId);

        long tkSessionId = -1;
        List<SavedFormDataItem> savedFormDataList = new ArrayList<>();
        Module module = getModule(companyModuleId);

        if (module == null)
        {
            Log.error("Module does not exist");
        }
        else
        {
            // The rows are deleted inside one transaction, and the icon and image files are
            // removed only after it ends. Files are never removed for rows that are still there
            // after a failure.
            userDatabase.get().beginTransaction();
            try
            {
                // Delete the module
                tkSessionId = deleteModuleAndData(module, savedFormDataList);

                userDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                userDatabase.get().endTransaction();
            }

            deleteModuleIcon(module);
            deleteSavedFormDataImages(savedFormDataList);
            deleteTimekeepingFormImages(tkSessionId);
        }
    }

    private long deleteModuleAndData(Module module, List<SavedFormDataItem> savedFormDataList)
    {
        modulesTable.deleteModule(module.getCompanyModuleId());

        if (module.getType() == ModuleType.Form)
        {
            moduleFormsTable.deleteModuleForm(module.getCompanyModuleId(), null);
            // Saved form items must be read before their rows are deleted, because their form ids
            // name the image folders removed after the commit.
            savedFormDataList.addAll(savedFormDataTable.getList(module.getCompanyModuleId(), false));
            savedFormDataTable.deleteSavedFormDataByModule(module.getCompanyModuleId(), false);
            // purge the module's language packs
            languagePacksTable.deleteLanguagePacks(module.getCompanyModuleId());
        }
        else
        {
            if (module.getType() == ModuleType.TimeKeeping)
            {
                moduleTimekeepingTable.deleteTimekeepingDefinition(module.getCompanyModuleId(), null, false);
                // The last session id is read before the timekeeping rows are cleared. Afterwards
                // it could no longer be found, and its image folder would be left behind.
                long curSessionId = timekeepingTable.getLastSessionId();
                timekeepingTable.deleteAllRecords("timekeeping");
                return curSessionId;
            }
            else
            {
                if (module.getType() == ModuleType.Messaging)
                {
                    usersTable.deleteAllRecords("users");
                    messagesTable.deleteAllRecords("messages");
                }
            }
        }

        // Returns -1 for every module type except timekeeping. deleteTimekeepingFormImages()
        // treats -1 as "no folder to delete".
        return -1;
    }

    private void deleteModuleFormFile(Context context, long companyModuleId, String version)
    {
        String formFileName = getFormFileName(context, companyModuleId, version);
        Utilities.deleteFile(context, formFileName);
    }

    private void deleteModuleIcon(Module module)
    {
        String iconUri = module.getIconUri();
        Log.debug("Deleting module icon image - name: {} iconUri: {}", module.getName(), iconUri);
        deleteImage(iconUri);
    }

    private void deleteSavedFormDataImages(List<SavedFormDataItem> savedFormDataList)
    {
        for (SavedFormDataItem curItem : savedFormDataList)
        {
            Log.debug("Deleting saved module form images - formId: {}", curItem.getFormId());
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(curItem.getFormId()));
        }
    }

    private void deleteTimekeepingFormImages(long tkSessionId)
    {
        if (tkSessionId != -1)
        {
            Log.debug("Deleting saved timekeeping form images - session Id: {}", tkSessionId);
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(tkSessionId));
        }
    }

    public static String getDatabasePassword()
    {
        SharedPreferences sharedPrefs = getSharedPreferences();
        String curPassword = sharedPrefs.getString(DATABASE_ENCRYPTION_PW_KEY, null);
        if (TextUtils.isEmpty(curPassword))
        {
            // password not found - generate a new one and save it
            byte[] encryptionKey = EncryptDecryptFactory.create().generateRandomKey(DATABASE_ENCRYPTION_PW_SIZE_BITS);

            SharedPreferences.Editor editor = sharedPrefs.edit();
            curPassword = Base64.encodeToString(encryptionKey, Base64.NO_WRAP);

            editor.putString(DATABASE_ENCRYPTION_PW_KEY, curPassword);
            // commit() writes synchronously, so the password is persisted before
            // openUtilDatabase() opens the database with it.
            editor.commit();
        }

        return curPassword;
    }

    public static IDataAccess getInstance()
    {
        // One lock covers both lazy creation and reopening the user database, so concurrent
        // callers never open it twice.
        synchronized (syncObj)
        {
            if (instance == null)
            {
                instance = new DataAccess();
            }

            // Reopen the last used user database if it isn't open
            if (!instance.isUserDatabaseOpen())
            {
                SharedPreferences sharedPrefs = getSharedPreferences();
                String userDatabaseName = sharedPrefs.getString(USER_DATABASE_NAME_KEY, "");
                // An empty stored name leaves the user database closed, and every user table field
                // stays null.
                if (!Utilities.isNullOrEmpty(userDatabaseName))
                {
                    instance.openUserDatabase(userDatabaseName);
                }
            }

            return instance;
        }
    }

    private static SharedPreferences getSharedPreferences()
    {
        // A new wrapper is built on every call, over the same preference file named by
        // SHARED_PREF_KEY.
        return new EncryptedSharedPreferences(MainApp.getAppContext(), SHARED_PREF_KEY, EncryptDecryptFactory.create());
    }

    private void openUtilDatabase()
    {
        Log.debug("Attempting to open database: {}", UTIL_DATABASE_NAME);
        utilDatabase = new Database(UTIL_DATABASE_NAME, getDatabasePassword());
        utilTable = new UtilTable(utilDatabase);
        pushRegTable = new PushRegTable(utilDatabase);

        Log.debug("Database opened: {}", UTIL_DATABASE_NAME);
        Log.debug("Database engine version={}, Cipher provider={}", utilDatabase.getDatabaseEngineVersion(), utilDatabase.getCipherProvider());
    }

    private void sendModuleUpdateActionBroadcast(Context context, ModuleUpdateAction moduleUpdateAction)
    {
        Intent intentUpdate = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
        intentUpdate.putExtra("update_module_action", moduleUpdateAction);

        Broadcast.send(context, intentUpdate);
    }

    private void sendSubmissionHistoryUpdateBroadcast()
    {
        Intent intentUpdate = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY");
        Broadcast.send(intentUpdate);
    }

    private void sendUpdateBroadcast(int dataType)
    {
        switch (dataType)
        {
            case 0:
                Intent intentUpdate = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS");
                Broadcast.send(intentUpdate);
                break;

            case 3:
            case 17:
            case 20:
                intentUpdate = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING");
                Broadcast.send(intentUpdate);
                break;

            default:
                Log.debug("sendUpdateBroadcast(): Unknown Broadcast Data Type {}", dataType);
                break;
        }

        // always refresh the submission history
        sendSubmissionHistoryUpdateBroadcast();
    }

    /**
     * Determine whether tracking should be running
     *
     * @return 0 = track, 1 = clocked out or on unpaid break, 2 = outside the schedule,
     *         3 = no usable user session, 4 = tracking not enabled
     */
    private int shouldBeTracking(DateTime dateTime)
    {
        String notTrackingReason;
        // Defaults to 3 so that every early exit (database closed, not logged in, logging out,
        // login error) reports the same state without setting it.
        int state = 3;

        if (!isUserDatabaseOpen())
        {
            notTrackingReason = "User database not open";
        }
        else if (!isLoggedIn())
        {
            notTrackingReason = "User not logged in";
        }
        else if (isLoggingOut())
        {
            notTrackingReason = "User is logging out";
        }
        else if (getLoginError() != null)
        {
            // if received login error don't track
            notTrackingReason = "Login error detected";
        }
        else
        {
            synchronized (trackingScheduleSyncObj)
            { // Load tracking schedule
                // The enabled flag and the schedule are read from settings together, only while
                // trackingSchedule is null. After that, both cached values are reused under
                // trackingScheduleSyncObj, so later settings changes are not seen until the field
                // is null again.
                if (trackingSchedule == null)
                {
                    trackingEnabled = settingsTable.getInt("tracking_enabled") == 1;
                    trackingSchedule = settingsTable.getTrackingSchedule();
                }

                if (!trackingEnabled)
                {
                    state = 4;
                    notTrackingReason = "Tracking not enabled";
                }
                else if (trackingSchedule.getScheduleMode() == TrackingScheduleMode.Always)
                {
                    notTrackingReason = "scheduleMode=Always";
                    state = 0;
                }
                else if (trackingSchedule.getScheduleMode() == TrackingScheduleMode.WhenClockedIn)
                {
                    // don't track if user is clocked out or on non paid break
                    if (timekeepingSession == null)
                    {
                        // The session is cached after the first load. Clocking in or out only
                        // changes the result if this cached object is updated or cleared
                        // elsewhere.
                        timekeepingSession = getTimekeepingSession(-1, false, false);
                    }

                    if (!timekeepingSession.isActive())
                    {
                        state = 1;
                        notTrackingReason = "scheduleMode=WhenClockedIn, tkStatus=Clocked out";
                    }
                    else if (timekeepingSession.isUnpaidBreakActive())
                    {
                        state = 1;
                        notTrackingReason = "scheduleMode=WhenClockedIn, tkStatus=Unpaid break";
                    }
                    else
                    {
                        state = 0;
                        notTrackingReason = "scheduleMode=WhenClockedIn, tkStatus=Clocked in";
                    }
                }
                else
                {
                    if (!trackingSchedule.isTrackingScheduleActive(dateTime))
                    {
                        state = 2;
                        notTrackingReason = "scheduleMode=DaysOfWeek, schedule=not active";
                    }
                    else
                    {
                        notTrackingReason = "scheduleMode=DaysOfWeek, schedule=active";
                        state = 0;
                    }
                }
            }
        }

        Log.debug("shouldBeTracking(): result={}, reason={}", state, notTrackingReason);
        return state;
    }

    @Override
    public boolean appWasUpdated()
    {
        int curAppVersionCode = getAppVersionCode();
        int lastAppVersionCode = settingsTable.getInt("app_version_code");

        Log.debug("App version code - last: {} current: {}", lastAppVersionCode, curAppVersionCode);

        // Any difference counts as an update, including a lower current version code.
        return curAppVersionCode != lastAppVersionCode;
    }

    @Override
    public long binaryDataTypeToWaitMask(int binaryDataType)
    {
        long result = 0;

        // Only types 0 and 1 map to a wait bit (1 and 2). Every other type yields an empty mask.
        if (binaryDataType == 0)
        {
            result = 1L;
        }
        else if (binaryDataType == 1)
        {
            result = 2L;
        }

        return result;
    }

    /**
     * Begin or stop tracking
     */
    @Override
    public void checkTrackingSchedule()
    {
        int shouldBeTrackingState = shouldBeTracking(DateTime.now());

        // Only states 1, 3 and 4 stop tracking. State 2 (outside the schedule) still reaches
        // startTracking(), the same as state 0.
        boolean errorDetected = shouldBeTrackingState != 0 && shouldBeTrackingState != 2;

        LocationService locationService = MainApp.getInstance().getLocationService();

        // if tracking is on but shouldn't be then stop tracking
        if (locationService != null)
        {
            if (errorDetected)
            {
                locationService.stopTracking();
            }
            else
            {
                locationService.startTracking();
            }
        }
        else
        {
            // Location service is not running - start it
            MainApp.getInstance().startLocationService();
        }
    }

    @Override
    public boolean checkTransferFormDefinitionsEngineVersionSupported()
    {
        return transferFormDefinitionsTable.checkEngineVersionSupported(9);
    }

    @Override
    public void clearDeviceId()
    {
        // Storing null clears the device id in the util database.
        utilTable.set("device_id", null);
    }

    public void clearLoggedInFlag()
    {
        SharedPreferences sharedPrefs = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putBoolean(LOGGED_IN_KEY, false);

        // commit() writes synchronously, so the flag is cleared before this method returns.
        editor.commit();
    }

    @Override
    public void closeUserDatabase()
    {
        synchronized (syncObj)
        {
            // The flag is cleared under syncObj, so getInstance() cannot hand out this instance
            // half-closed. The next getInstance() call reopens the database named under
            // USER_DATABASE_NAME_KEY unless that preference was cleared.
            userDatabaseOpen = false;

            if (userDatabase != null)
            {
                userDatabase.close();
            }
            userDatabase = null;
            settingsTable = null;
            modulesTable = null;
            moduleFormsTable = null;
            transportTable = null;
            savedFormDataTable = null;
            timekeepingTable = null;
            moduleTimekeepingTable = null;
            messagesTable = null;
            usersTable = null;
            orderDefinitionsTable = null;
            orderJobsTable = null;
            submissionHistoryTable = null;
            languagePacksTable = null;
            sectionFormHeadersTable = null;
            sectionFormValuesTable = null;
            transferFormDefinitionsTable = null;
            transferFormsTable = null;
            transferSubmissionsTable = null;
            groupsTable = null;
            customListsTable = null;
        }
    }

    @Override
    public void createSectionFormItemsFromFieldValues(long formHeaderId, List<FormFieldData> fieldValues, boolean readOnly)
    {
        // A null or empty list, or a list with no section values, saves nothing.
        if (fieldValues != null && !fieldValues.isEmpty())
        {
            List<FormFieldData> sectionFieldValues = new ArrayList<>();

            for (FormFieldData formFieldData : fieldValues)
            {
                formFieldData.parsePath();
                if (formFieldData.isSectionField())
                {
                    sectionFieldValues.add(formFieldData);
                }
            }

            if (sectionFieldValues.isEmpty())
            {
                return;
            }

            final int sectionPageIndex = 1;

            // LinkedHashMap keeps the groups in the order their first value appears, so section
            // forms are saved in input order. The key is the parent page, field and instance with
            // the section indices set to -1. For example, every value under parent page 2, field
            // 5, instance 1 shares one group.
            Map<String, FormData> parentIdSectionForms = new LinkedHashMap<>();

            // Create a list of section forms by the parent path
            for (FormFieldData sectionFieldValue : sectionFieldValues)
            {
                String path = FieldPathUtils.buildPath(sectionFieldValue.getPageIndex(), sectionFieldValue.getFieldIndex(),
                        sectionFieldValue.getInstanceNum(), -1, -1);

                FormData curSectionFormData = parentIdSectionForms.get(path);
                if (curSectionFormData == null)
                {
                    curSectionFormData = new FormData();
                    parentIdSectionForms.put(path, curSectionFormData);
                }

                // The value is moved into its own section form: page 1, with its section field
                // index and instance as the field index and instance.
                sectionFieldValue.setPageIndex(sectionPageIndex);
                sectionFieldValue.setFieldIndex(sectionFieldValue.getSectionFieldIndex());
                sectionFieldValue.setInstanceNum(sectionFieldValue.getSectionFieldInstanceNum());
                sectionFieldValue.setReadOnly(readOnly);

                curSectionFormData.getFieldValues().add(sectionFieldValue);
            }

            // Finally save the section form values
            if (!parentIdSectionForms.isEmpty())
            {
                for (Map.Entry<String, FormData> formDataEntry : parentIdSectionForms.entrySet())
                {
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(formDataEntry.getKey());
                    saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), -1, formDataEntry.getValue());
                }
            }

            // The indices rewritten above are taken from each value's path again. The objects in
            // the caller's list end up with their original parent-relative indices.
            for (FormFieldData sectionFieldValue : sectionFieldValues)
            {
                sectionFieldValue.parsePath();
            }
        }
    }

    @Override
    public void createSectionFormSnapshot(long companyModuleId)
    {
        String headerIdsCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(companyModuleId, false);
        if (!TextUtils.isEmpty(headerIdsCsv))
        {
            userDatabase.get().beginTransaction();
            try
            {
                // The old snapshot is removed and a new one is built in one transaction, so a
                // failure leaves the previous snapshot intact. When there are no header ids,
                // nothing is touched.
                sectionFormValuesTable.deleteSnapshot(headerIdsCsv);
                sectionFormValuesTable.createSnapshot(headerIdsCsv);
                sectionFormHeadersTable.deleteSnapshot(companyModuleId);
                sectionFormHeadersTable.createSnapshot(companyModuleId);
                userDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                userDatabase.get().endTransaction();
            }
        }
    }

    @Override
    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    @Override
    public void deleteImage(String imageName)
    {
        // The stored path is tried first. If nothing exists there, the part up to and including
        // the user id is cut off, and the remainder is resolved under the current user folder. A
        // name without the user id is appended whole.
        File imageFile = new File(imageName);
        if (!imageFile.exists())
        {
            // Fall back to the path relative to the current user folder
            String userId = getUserId();
            int userIdPos = imageName.indexOf(userId);
            if (userIdPos != -1)
            {
                imageName = imageName.substring(userIdPos + userId.length());
            }

            imageName = Utilities.getUserFolderPath(MainApp.getAppContext()) + "/" + imageName;
            imageFile = new File(imageName);
            if (!imageFile.exists())
            {
                // A file missing from both locations is silently ignored.
                return;
            }
        }

        imageFile.delete();
    }

    @Override
    public void deleteMessages(List<Long> messageIds)
    {
        Log.debug("deleteMessages(): messageIds: {}", Table.idsToCsv(messageIds));
        userDatabase.get().beginTransaction();
        try
        {
            // The local delete and the queued transport row commit together. The transport job
            // starts only after the commit, so it can see the new row.
            messagesTable.delete(messageIds);
            String idsJson = BaseModel.getGson().a(messageIds);
            // The first message id is used as the entity id of the single transport row, and all
            // ids travel in the JSON payload.
            transportTable.submitData("Message Delete", 0L, messageIds.get(0).longValue(),
                    idsJson, 5, 2,
                    System.currentTimeMillis(), null, -1, 0L);
            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public void deleteModuleForm(long companyModuleId, String version)
    {
        moduleFormsTable.deleteModuleForm(companyModuleId, version);
    }

    @Override
    public void deletePushReg(PushRegItem regItem)
    {
        Log.debug("Delete push reg: id: {} userId: {}", regItem.getId(), regItem.getUserId());
        pushRegTable.deleteReg(regItem.getId());
    }

    @Override
    public void deleteSavedFormData(Context context, long formId, boolean deleteImageFolder)
    {
        Log.debug("deleteSavedFormData(): formId: {}", formId);

        SavedFormDataItem savedFormDataItem = savedFormDataTable.getById(formId);
        if (savedFormDataItem != null)
        {
            boolean deleteModuleForm = false;

            // Get the module version
            String moduleFormVer = modulesTable.getModuleVersion(savedFormDataItem.getCompanyModuleId());

            // If the saved version matches the current module version then keep the module file
            if (!savedFormDataItem.getVersion().equals(moduleFormVer))
            {
                // The module file at the saved version is only deleted if no other saved form uses it
                boolean versionStillInUse = false;

                List<SavedFormDataItem> savedFormDataItems = getSavedFormDataList(savedFormDataItem.getCompanyModuleId(), false);
                for (SavedFormDataItem curSavedFormDataItem : savedFormDataItems)
                {
                    // don't check the item to delete against itself
                    if ((curSavedFormDataItem.getFormId() != savedFormDataItem.getFormId()) && curSavedFormDataItem.getVersion().equals(savedFormDataItem.getVersion()))
                    {
                        versionStillInUse = true;
                        break;
                    }
                }
                deleteModuleForm = !versionStillInUse;
            }

            try
            {
                // Delete the saved form data and section forms
                userDatabase.get().beginTransaction();

                savedFormDataTable.deleteSavedFormData(formId);
                deleteSectionFormItems(formId);

                if (deleteModuleForm)
                {
                    deleteModuleForm(savedFormDataItem.getCompanyModuleId(), savedFormDataItem.getVersion());
                }

                userDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                userDatabase.get().endTransaction();
            }

            // The form file is deleted only after the transaction ends, and only when its row was
            // marked for deletion.
            if (deleteModuleForm)
            {
                deleteModuleFormFile(context, savedFormDataItem.getCompanyModuleId(), savedFormDataItem.getVersion());
            }

            if (deleteImageFolder)
            {
                // Each saved form's images live in a folder named after its form id.
                Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(formId));
            }
        }
    }

}
