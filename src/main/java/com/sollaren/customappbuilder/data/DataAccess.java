/*
 * Keeps all app state that must outlive a screen: one process-wide object over an encrypted util
 * database, a per-user encrypted database, encrypted shared preferences and files in the user
 * folder. Outgoing work follows one path. A submit method writes transport rows for the payload
 * and its attachments plus a Pending history entry in a single user-database transaction, then
 * starts the transport job. That job pulls rows back through getNextTransport and reports results
 * through updateTransportBinUrls, updateTransportStatus and updateTransportState, which move rows
 * through numbered states until state 5 deletes them. Incoming data (modules, orders, transfer
 * forms, messages, timekeeping and crew state) is compared with the stored rows, saved, and
 * announced by local broadcasts or notifications. The user database must be opened through
 * openUserDatabase or getInstance before any user table is touched, and file deletions run only
 * after the matching rows have committed.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.BinaryUrlRequest;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewMemberContainer;
import com.sollaren.customappbuilder.models.CrewStatus;
import com.sollaren.customappbuilder.models.CrewTimekeepingEventData;
import com.sollaren.customappbuilder.models.CrewTimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.DebugUrlRequest;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormExtraInfo;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GcmPushRegTemplate;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.ListSortOptions;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.models.LocationHistoryItem;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageSubmitResponse;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.ModuleUpdateActionType;
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderBinaryUrlRequest;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderDataItem;
import com.sollaren.customappbuilder.models.OrderExtraInfo;
import com.sollaren.customappbuilder.models.OrderFormData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobInfo;
import com.sollaren.customappbuilder.models.OrderJobStatusFormUpdateData;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdate;
import com.sollaren.customappbuilder.models.OrderJobStatusUpdateData;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PaymentIntentInfo;
import com.sollaren.customappbuilder.models.Position;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.PushRegRequest;
import com.sollaren.customappbuilder.models.PushRegTemplate;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.ScreenOptions;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingBinaryUrlRequest;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingEventData;
import com.sollaren.customappbuilder.models.TimekeepingExtraInfo;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingState;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TimekeepingStateStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatus;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TrackingScheduleMode;
import com.sollaren.customappbuilder.models.TransferExtraInfo;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferFormInfo;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.transport.push.FirebaseUtils;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.HTMLGenerator;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton access to two encrypted databases. The util database lives for the whole process,
 * while the per-user database is opened and closed with the user.
 * Reads and writes app data across the util and user databases, shared preferences and files in
 * the user folder.
 * Persists orders, section forms, settings and timekeeping data. Multi-table writes are grouped in
 * transactions on userDatabase.
 * Implements IDataAccess over the user database tables. Writes that span several tables run in one
 * userDatabase transaction, so they commit together or not at all.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    /**
     * Preference key that holds the name of the last opened user database. getInstance reads it
     * through this constant to reopen that database; openUserDatabase and sendDebugData use the
     * same text as a literal, so the constant and the literals must stay equal.
     */
    public static final String USER_DATABASE_NAME_KEY = "userDatabaseName";

    /**
     * Name of the encrypted preferences file that getSharedPreferences wraps. It holds the
     * database password, login flags, tokens, the user name and the selected API domain index, so
     * these survive closing both databases.
     */
    public static final String SHARED_PREF_KEY = "com.sollaren.cab.da_shared_pref";

    /**
     * Matches the folder segment that getFormFileName writes as a literal under the files
     * directory for large form copies.
     */
    public static final String FORMS_FOLDER_NAME = "forms";

    /**
     * Key size asked of generateRandomKey the first time getDatabasePassword finds no stored
     * password.
     */
    private static final int DATABASE_ENCRYPTION_PW_SIZE_BITS = 256;
    /**
     * Preference key for the single Base64 password that both the util database and every user
     * database are opened with.
     */
    private static final String DATABASE_ENCRYPTION_PW_KEY = "token";
    private static final String UTIL_DATABASE_NAME = "utilDatabase";
    /**
     * These keys name entries in the encrypted preferences. Most methods below read and write them
     * through identical string literals rather than the constants, so renaming a constant alone
     * does not move the stored value.
     */
    private static final String USER_NAME_KEY = "userName";
    private static final String SESSION_ID_KEY = "sessionIdKey";
    private static final String ACCESS_TOKEN_KEY = "accessTokenKey";
    private static final String ACCESS_TOKEN_EXPIRES_KEY = "accessTokenExpiresKey";
    private static final String REFRESH_TOKEN_KEY = "refreshTokenKey";
    private static final String LOGGED_IN_KEY = "loggedIn";
    private static final String LOGIN_ERROR_KEY = "loginError";
    /**
     * Index into the cab_api_domains, cab_gcm_sender_ids and cab_test_mode resource arrays; every
     * reader defaults it to 0 when it was never set.
     */
    private static final String CAB_API_DOMAIN_INDEX_KEY = "cabApiDomainIndex";
    private static final String FORCE_PING_RATE_KEY = "forcePingRate";

    /**
     * Guards creation of the singleton and the opening and closing of the user database.
     * The lock is shared by all instances and guards opening and closing the user database.
     */
    private static final Object syncObj = new Object();

    /**
     * Created lazily inside getInstance while syncObj is held. dispose resets it to null, so the
     * next getInstance builds a fresh object, which reopens the util database.
     */
    private static IDataAccess instance;

    /**
     * Opened once by the constructor and closed only by dispose. It holds data not tied to a user,
     * such as device_id, gcm_reg_id and push registrations, so it stays usable across logouts and
     * user switches.
     */
    private Database utilDatabase;
    private UtilTable utilTable;
    private PushRegTable pushRegTable;

    /**
     * Null until openUserDatabase runs. Every table wrapper below is rebuilt on it when it opens
     * and nulled when it closes, so no caller should keep a table reference across a user switch.
     */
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
    private CrewMemberTable crewMemberTable;
    private CrewTimekeepingTable crewTimekeepingTable;
    private LocationHistoryTable locationHistoryTable;

    /**
     * Set to true only at the end of openUserDatabase, after every table exists, and set to false
     * first in closeUserDatabase, before the tables are nulled.
     */
    private boolean userDatabaseOpen = false;

    /**
     * Cached GPS schedule. shouldBeTracking loads it from settings the first time it is needed,
     * and saveGpsSettings replaces it.
     */
    private TrackingSchedule trackingSchedule;
    /**
     * Cached last timekeeping session, read only in WhenClockedIn mode. shouldBeTracking loads it
     * on first use and submitTimekeepingEvent replaces it after each commit.
     */
    private TimekeepingSession timekeepingSession;
    /**
     * Loaded together with trackingSchedule from the tracking_enabled setting, where the value 1
     * means enabled.
     */
    private boolean trackingEnabled;

    /**
     * Guards the cached tracking schedule, the enabled flag and the timekeeping session used by
     * shouldBeTracking().
     * Guards trackingEnabled and trackingSchedule as a pair.
     * Guards timekeepingSession, which submitTimekeepingEvent replaces after each commit.
     */
    private final Object trackingScheduleSyncObj = new Object();

    /**
     * FIFO queue of module update actions, and also the lock for itself and the in-progress flag.
     * Index 0 is the action being handled; startModuleUpdateAction reads it without removing it
     * and finishModuleUpdateAction removes it.
     */
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    /**
     * True from startModuleUpdateAction until finishModuleUpdateAction. While it is set,
     * saveAndHandleModuleUpdateAction only queues new actions.
     */
    private boolean moduleUpdateActionInProgress = false;
    /**
     * Held in memory only. Each new instance starts with false, and finishLogout sets it back to
     * false.
     */
    private boolean gcmRegistered;

    /**
     * Private, so getInstance is the only way to get an instance. The constructor opens only the
     * util database and leaves the user database to openUserDatabase.
     */
    private DataAccess()
    {
        openUtilDatabase();
    }

    /**
     * Unescapes a module's SVG icon in place and clears its needs-icon-update flag, so a module
     * that has inline SVG never asks for a downloaded image. An empty SVG leaves the module
     * untouched. Example: stored text &lt;svg fill=&amp;quot;red&amp;quot;&gt; becomes <svg
     * fill=&quot;red&quot;> after fromHtml, and then <svg fill="red"> after the replace.
     */
    private void checkForSvgIcon(Module module)
    {
        // Decode the HTML-escaped SVG icon markup
        if (!TextUtils.isEmpty(module.getSvgIcon()))
        {
            // Html.fromHtml() unescapes the markup once. Any &quot; still left after that becomes
            // a literal quote.
            String decodedSvg = Html.fromHtml(module.getSvgIcon()).toString().replace("&quot;", "\"");
            module.setSvgIcon(decodedSvg);
            module.setNeedsIconUpdate(false);
        }
    }

    /**
     * Deletes the image file of a module that had a downloaded icon and now arrives with SVG
     * markup. A null old module, an old module with no icon path, or a new module with no SVG
     * deletes nothing. Both callers run it only after the new module row has been saved.
     */
    private void checkSwitchToSvgIcon(Module existingModule, Module module)
    {
        // Handle moving a module from an image icon to an SVG icon
        if (existingModule != null && (!TextUtils.isEmpty(existingModule.getIconUri()) && !TextUtils.isEmpty(module.getSvgIcon())))
        {
            Log.debug("Deleting module icon image - name: {} iconUri: {}", module.getName(), existingModule.getIconUri());
            deleteImage(existingModule.getIconUri());
        }
    }

    /**
     * Called only from dispose. Afterwards utilTable and pushRegTable are null until a fresh
     * instance opens the util database again.
     */
    private void closeUtilDatabase()
    {
        if (utilDatabase != null)
        {
            utilDatabase.close();
        }
        utilTable = null;
        pushRegTable = null;
    }

    /**
     * Folds stored section items back into the parent form data before it is submitted or
     * previewed. For each section field that is present and not hidden, the method loads items 1
     * to count from the section tables, keyed by the form header id and the field's page and field
     * indexes. It rewrites each item value's path to sit under that field and item, then appends
     * the values to formData. A null form or null data does nothing.
     */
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
                            if (!formFieldData.isHidden())
                            {
                                // Section items are stored under a header found from the form
                                // header id, with the page index as group number and the field
                                // index as instance number. These are the same keys
                                // saveSectionFormItem uses when it receives pageIndex and
                                // fieldIndex.
                                int itemCount = getSectionFormItemsCount(formId, fieldsContainer.getIndex(), field.getIndex());
                                if (itemCount > 0)
                                {
                                    Log.debug("Copying {} section form items for field {} - [P:{};F:{}]", itemCount, field.getCaption(), pageIndex, fieldIndex);
                                    // Item numbers run from 1 to itemCount inclusive.
                                    // saveSectionFormItem gives each appended item the header's
                                    // incremented count as its number, so the first item is 1.
                                    for (int curItem = 1; curItem <= itemCount; ++curItem)
                                    {
                                        FormData curFormData = getSectionFormItem(formId, fieldsContainer.getIndex(), field.getIndex(), curItem);

                                        for (FormFieldData sectionFormFieldData : curFormData.getFieldValues())
                                        {
                                            // Example: item 2 of the section field at page 3,
                                            // field 5, holding a value for section field 1,
                                            // instance 0, gets the path built from (3, 5, 2, 1,
                                            // 0). parsePath then refreshes the value's index
                                            // fields from that path.
                                            String curPath = FieldPathUtils.buildPath(pageIndex, fieldIndex, curItem, sectionFormFieldData.getFieldIndex(),
                                                    sectionFormFieldData.getInstanceNum());
                                            sectionFormFieldData.setPath(curPath);
                                            sectionFormFieldData.parsePath();
                                        }

                                        // Item values are appended after the parent's own values.
                                        // Each call appends them again, so call this once per form
                                        // data object.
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

    /**
     * Removes the local files behind a finished transport item. Data type 8 is the debug zip that
     * sendDebugData queues with a full path, and only that one file is deleted. Every other type
     * deletes the folder named by the item's file path, or by its entity id when no path is set;
     * getNextTransport reads image and audio attachments from that same folder.
     */
    private void deleteBinaryFiles(Context context, TransportItem item)
    {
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

    /**
     * Deletes one module after a server Removed action. The rows go in one transaction. The icon,
     * the image folders of saved drafts and the timekeeping session folder are deleted only after
     * commit, using the list and session id collected during the transaction. An unknown id is
     * logged and nothing changes.
     */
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

    /**
     * Deletes a module row plus the data that its type owns, and must run inside the caller's
     * transaction. It returns the last timekeeping session id for a timekeeping module and -1 for
     * every other type. Form drafts are appended to savedFormDataList before their rows go, so the
     * caller can remove their image folders after commit.
     */
    private long deleteModuleAndData(Module module, List<SavedFormDataItem> savedFormDataList)
    {
        modulesTable.deleteModule(module.getCompanyModuleId());

        if (module.getType() == ModuleType.Form)
        {
            moduleFormsTable.deleteModuleForm(module.getCompanyModuleId(), null);
            // Collected before the delete below, because once the rows are gone nothing else
            // records which draft image folders belong to this module.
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
                // Read before the table is cleared so the caller can delete that session's image
                // folder. Timekeeping events, and for messaging the users and messages tables, are
                // wiped table-wide rather than by module id.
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

        return -1;
    }

    /**
     * Deletes the encrypted JSON copy that saveFormModule writes for large forms.
     * getFormFileName's last parameter receives the module version here.
     */
    private void deleteModuleFormFile(Context context, long companyModuleId, String version)
    {
        String formFileName = getFormFileName(context, companyModuleId, version);
        Utilities.deleteFile(context, formFileName);
    }

    /**
     * Deletes the icon file recorded on the module row. deleteImage returns quietly when the file
     * is already gone.
     */
    private void deleteModuleIcon(Module module)
    {
        String iconUri = module.getIconUri();
        Log.debug("Deleting module icon image - name: {} iconUri: {}", module.getName(), iconUri);
        deleteImage(iconUri);
    }

    /**
     * Each draft's images live in a user-folder subfolder named after its form id, the same folder
     * deleteSavedFormData removes for one draft.
     */
    private void deleteSavedFormDataImages(List<SavedFormDataItem> savedFormDataList)
    {
        for (SavedFormDataItem curItem : savedFormDataList)
        {
            Log.debug("Deleting saved module form images - formId: {}", curItem.getFormId());
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(curItem.getFormId()));
        }
    }

    /**
     * -1 is the value deleteModuleAndData returns for modules that are not timekeeping modules, so
     * nothing is deleted then.
     */
    private void deleteTimekeepingFormImages(long tkSessionId)
    {
        if (tkSessionId != -1)
        {
            Log.debug("Deleting saved timekeeping form images - session Id: {}", tkSessionId);
            Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(tkSessionId));
        }
    }

    /**
     * Static, so it works before any instance exists. On first use it generates a random key,
     * stores it Base64-encoded without line breaks, and returns it; later calls return the stored
     * value. commit() writes synchronously, so the password is on disk before any database is
     * created with it.
     */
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
            editor.commit();
        }

        return curPassword;
    }

    /**
     * Returns the singleton. On every call, not only the first, it reopens the user database named
     * in preferences if none is open, so code running after a process restart gets working user
     * tables. closeUserDatabase does not clear that name, so the next getInstance reopens the same
     * database. An empty stored name leaves the user database closed.
     */
    public static IDataAccess getInstance()
    {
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
                if (!Utilities.isNullOrEmpty(userDatabaseName))
                {
                    instance.openUserDatabase(userDatabaseName);
                }
            }

            return instance;
        }
    }

    /**
     * Builds a new encrypted wrapper on each call instead of caching one. Every preference read
     * and write in this class goes through it.
     */
    private static SharedPreferences getSharedPreferences()
    {
        return new EncryptedSharedPreferences(MainApp.getAppContext(), SHARED_PREF_KEY, EncryptDecryptFactory.create());
    }

    /**
     * Runs once from the constructor. The util database shares the password of the user databases
     * and is never reopened for another user.
     */
    private void openUtilDatabase()
    {
        Log.debug("Attempting to open database: {}", UTIL_DATABASE_NAME);
        utilDatabase = new Database(UTIL_DATABASE_NAME, getDatabasePassword());
        utilTable = new UtilTable(utilDatabase);
        pushRegTable = new PushRegTable(utilDatabase);

        Log.debug("Database opened: {}", UTIL_DATABASE_NAME);
        Log.debug("Database engine version={}, Cipher provider={}", utilDatabase.getDatabaseEngineVersion(), utilDatabase.getCipherProvider());
    }

    /**
     * The action travels as the update_module_action extra, so receivers know which module changed
     * and how.
     */
    private void sendModuleUpdateActionBroadcast(Context context, ModuleUpdateAction moduleUpdateAction)
    {
        Intent intentUpdate = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MODULE");
        intentUpdate.putExtra("update_module_action", moduleUpdateAction);

        Broadcast.send(context, intentUpdate);
    }

    /**
     * Sent after every transport status change, whatever the data type, so the history screen
     * always refreshes.
     */
    private void sendSubmissionHistoryUpdateBroadcast()
    {
        Intent intentUpdate = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY");
        Broadcast.send(intentUpdate);
    }

    /**
     * Maps a transport data type to the list screen that should refresh. Type 0, the type
     * submitFormData queues, refreshes submissions. Types 3, 17 and 20 refresh timekeeping; 17 and
     * 20 are the start and end types submitTimekeepingEvent queues. Any other type only logs
     * before the history broadcast.
     */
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
        // The checks run in order and the first failing one decides: a closed database, no login,
        // a logout in progress or a stored login error all return the default 3. Otherwise the
        // enabled flag and schedule are read from settings once and cached. Example: enabled, mode
        // WhenClockedIn, last session active but on an unpaid break, returns 1.
        String notTrackingReason;
        // Stays 3 for the four early exits, which only set a reason for the log.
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
                // The cache is filled only when the schedule is null. saveGpsSettings refreshes
                // both values together under this same lock, so the flag and the schedule always
                // come from one source.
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
                        // -1 asks for the last stored session. The result is cached here until
                        // submitTimekeepingEvent replaces it after its next commit.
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
                    // Any mode other than Always and WhenClockedIn falls through to the schedule's
                    // own check against the given time.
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
        // Compares the installed version code with the one setAppVersionCode last stored. The
        // result stays true until setupFinished stores the new code, so every caller during one
        // setup pass sees the same answer.
        int curAppVersionCode = getAppVersionCode();
        int lastAppVersionCode = settingsTable.getInt("app_version_code");

        Log.debug("App version code - last: {} current: {}", lastAppVersionCode, curAppVersionCode);

        return curAppVersionCode != lastAppVersionCode;
    }

    /**
     * Maps a binary data type to its bit in a transport row's wait mask. 0, which submitFile is
     * given for images, yields bit 1; 1, given for audio, yields bit 2; anything else yields 0,
     * meaning nothing to wait for. A form with both audio and images therefore waits on 1 | 2 = 3.
     */
    @Override
    public long binaryDataTypeToWaitMask(int binaryDataType)
    {
        long result = 0;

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
        // Only results 0 and 2 lead to startTracking; 1, 3 and 4 stop tracking. Result 2, outside
        // the schedule window, still calls startTracking rather than stopTracking. When no
        // location service is running the service is started, and no start or stop decision is
        // applied in this call.
        int shouldBeTrackingState = shouldBeTracking(DateTime.now());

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
        // The next getDeviceId call generates a new id and stores it.
        utilTable.set("device_id", null);
    }

    /**
     * Only the flag is cleared. Tokens go separately through deleteTokenInfo, which finishLogout
     * calls right after this.
     */
    public void clearLoggedInFlag()
    {
        SharedPreferences sharedPrefs = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putBoolean(LOGGED_IN_KEY, false);

        editor.commit();
    }

    @Override
    public void closeUserDatabase()
    {
        // Safe to call more than once: a null database is skipped and every table reference is set
        // to null. The stored database name is kept, so a later getInstance reopens this same
        // database.
        synchronized (syncObj)
        {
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
            crewMemberTable = null;
            crewTimekeepingTable = null;
            locationHistoryTable = null;
        }
    }

    @Override
    public void createSectionFormItemsFromFieldValues(long formHeaderId, List<FormFieldData> fieldValues, boolean readOnly)
    {
        // Turns flat submission values that carry section paths back into stored section items,
        // the reverse of copySectionFormItems. Values are grouped by their parent path (page,
        // field, instance), and each group is saved as one new item under formHeaderId. The values
        // are moved to page 1 with their section field index and instance, so they read as
        // ordinary values of the section form. Null input, empty input, or input with no section
        // values does nothing.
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

            // Section items are stored as single-page forms, so every section value moves to page
            // index 1 before it is saved.
            final int sectionPageIndex = 1;

            // LinkedHashMap keeps groups in the order they are first seen. Items are therefore
            // appended, and receive their item numbers, in the order their values arrived.
            Map<String, FormData> parentIdSectionForms = new LinkedHashMap<>();

            // Create a list of section forms by the parent path
            for (FormFieldData sectionFieldValue : sectionFieldValues)
            {
                // The key replaces the section part of the path with (-1, -1), so all values of
                // one parent instance share a key. Example: values at (2, 4, 1, 0, 0) and (2, 4,
                // 1, 3, 0) both map to the key built from (2, 4, 1, -1, -1) and become one item.
                String path = FieldPathUtils.buildPath(sectionFieldValue.getPageIndex(), sectionFieldValue.getFieldIndex(),
                        sectionFieldValue.getInstanceNum(), -1, -1);

                FormData curSectionFormData = parentIdSectionForms.get(path);
                if (curSectionFormData == null)
                {
                    curSectionFormData = new FormData();
                    parentIdSectionForms.put(path, curSectionFormData);
                }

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
                    // Instance index -1 makes saveSectionFormItem append. The instance number in
                    // the key is not passed, so the stored item number comes from the header's
                    // running count rather than from the path.
                    saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), -1, formDataEntry.getValue());
                }
            }

            // The paths were never changed, so parsing them again restores each value's original
            // page, field and instance after the reassignment above. Callers get their values back
            // with the coordinates they passed in.
            for (FormFieldData sectionFieldValue : sectionFieldValues)
            {
                sectionFieldValue.parsePath();
            }
        }
    }

    @Override
    public void createSectionFormSnapshot(long companyModuleId)
    {
        // Copies the current section headers and values of one id aside, so
        // restoreSectionFormSnapshot can roll later edits back. The older snapshot is deleted
        // first, and all four steps share one transaction. When the id has no live headers,
        // nothing is copied and any existing snapshot stays.
        String headerIdsCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(companyModuleId, false);
        if (!TextUtils.isEmpty(headerIdsCsv))
        {
            userDatabase.get().beginTransaction();
            try
            {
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
        // Accepts either a path that exists as given or one recorded under an older user folder
        // path. In the second case everything up to and including the current user id is cut off,
        // and the rest is resolved under the current user folder. Example: /base/u42/logo.png with
        // user id u42 leaves /logo.png, which resolves to the user folder's logo.png. If neither
        // path exists the method returns without deleting.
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
                return;
            }
        }

        imageFile.delete();
    }

    @Override
    public void deleteMessages(List<Long> messageIds)
    {
        // Deletes the messages locally and queues one type 5 transport row whose payload is the
        // JSON array of ids. Both happen in one transaction, so the local delete and the queued
        // notice commit together. The first id is the row's related id, so the list must not be
        // empty.
        Log.debug("deleteMessages(): messageIds: {}", Table.idsToCsv(messageIds));
        userDatabase.get().beginTransaction();
        try
        {
            messagesTable.delete(messageIds);
            String idsJson = BaseModel.getGson().toJson(messageIds);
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
        // A null version is passed by deleteModuleAndData when every stored form of the module
        // should go; deleteSavedFormData and saveFormModule pass one version.
        moduleFormsTable.deleteModuleForm(companyModuleId, version);
    }

    @Override
    public void deletePushReg(PushRegItem regItem)
    {
        // Works on the util database, so it does not depend on the user database being open.
        Log.debug("Delete push reg: id: {} userId: {}", regItem.getId(), regItem.getUserId());
        pushRegTable.deleteReg(regItem.getId());
    }

    @Override
    public void deleteSavedFormData(Context context, long formId, boolean deleteImageFolder)
    {
        // Deletes one draft and, when nothing else needs it, the stored module form at the draft's
        // version. The module's current version is always kept, and an older version is kept while
        // another draft of the same module still uses it. Example: drafts A and B both at 1.2 with
        // the module now at 1.3: deleting A keeps 1.2 for B, and deleting B afterwards removes the
        // 1.2 form row and its file.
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

            // The draft row, its section items and the old form row commit together. The form file
            // and the image folder are deleted only after commit. When submitFormData calls this,
            // its own transaction is already open around this one.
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

            if (deleteModuleForm)
            {
                deleteModuleFormFile(context, savedFormDataItem.getCompanyModuleId(), savedFormDataItem.getVersion());
            }

            if (deleteImageFolder)
            {
                Utilities.deleteFolder(MainApp.getAppContext(), String.valueOf(formId));
            }
        }
    }

    @Override
    public void dispose() {
        // Closes both databases and drops the singleton. The next getInstance call constructs a
        // new object, reopening the util database and the last user database.
        closeUserDatabase();
        closeUtilDatabase();
        instance = null;
    }

    @Override
    public void finishLogin(Context context) {
        // The login error is cleared and the logged-in flag set before jobs start and tracking is
        // checked, because shouldBeTracking returns 3 while no user is logged in or a login error
        // is stored.
        Log.debug("finishLogin(): Enter");
        saveLoginError(null);
        setLoggedInFlag();
        JobMgr.getInstance().startJobs(context, this);
        checkTrackingSchedule();
        startFirebase(context, false);
        new FileCleaner(context).clean();
    }

    @Override
    public void finishLogout() {
        // Clears session state: the logging-out setting, the logged-in flag, the push-registered
        // flag, the tokens and session id, and the stored login error. It also disables location
        // updates and cancels every job. The user database stays open.
        Log.debug("finishLogout(): Enter");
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
        // Returns the next queued row of the given types with its payload loaded, or null when
        // none remain. Binary rows get their encrypted image or audio file decrypted into memory;
        // type 8 rows get their plain file read. A row whose file is missing, unreadable or too
        // large for memory is removed and its files deleted, and the loop moves on, so one bad
        // file never blocks the queue.
        while (true) {
            TransportItem transportItem = transportTable.getNext(dataTypes, additionalFilteredEntityId);
            if (transportItem == null) {
                return null;
            }

            try {
                if (transportItem.isBinaryDataType()) {
                    String fileName = transportItem.getFileName();
                    // Attachment files live in a folder named by the row's file path, or by its
                    // entity id when no path was recorded, matching deleteBinaryFiles.
                    String filePath = !TextUtils.isEmpty(transportItem.getFilePath()) ? transportItem.getFilePath() : String.valueOf(transportItem.getEntityId());
                    String binFileName;

                    if (transportItem.isImageBinaryDataType()) {
                        binFileName = Utilities.getImagePath(context, filePath, fileName, false, true);
                    } else if (transportItem.isAudioBinaryDataType()) {
                        binFileName = Utilities.getAudioPath(context, filePath, fileName, false, true);
                    } else {
                        throw new IllegalArgumentException("Unknown binary data type");
                    }

                    Utilities.checkZeroSizeImage("DataAccess.getNextTransport", binFileName);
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

                // On failure, binary rows are marked Failed in submission history, and timekeeping
                // binaries also in the timekeeping table. The updates run in one transaction; the
                // broadcast and the file deletion follow after commit.
                long lastModified = System.currentTimeMillis();
                userDatabase.get().beginTransaction();
                try {
                    if (transportItem.isBinaryDataType()) {
                        submissionHistoryTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), lastModified);
                    }

                    if (transportItem.isTimekeepingBinaryDataType()) {
                        timekeepingTable.updateStatus(transportItem.getEntityId(), "Failed", e.toString(), lastModified);
                    }

                    // State 5 deletes the row, or every row of its entity for multipart types.
                    // That deletion is what stops the while loop from picking the same row again.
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
        // Marks the entity Failed when its binary URL request cannot be completed, and drops the
        // request row with state 5. With deleteFiles true, updateTransportState also broadcasts
        // and deletes the entity's files, and that happens while this transaction is still open.
        userDatabase.get().beginTransaction();
        try {
            long lastModified = System.currentTimeMillis();
            submissionHistoryTable.updateStatus(transportItem.getEntityId(), "Failed", reason, lastModified);
            if (transportItem.isTimekeepingBinaryUrlDataType()) {
                timekeepingTable.updateStatus(transportItem.getEntityId(), "Failed", reason, lastModified);
            }

            updateTransportState(context, transportItem, 5, null, true);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public List<Order> getOrders(List<OrderJob> jobs, boolean localized) {
        // Collects each distinct definition id across the jobs, in first-seen order, and loads
        // those definitions in one table call, so jobs sharing a definition yield a single Order.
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
        // Returns the statuses reachable from the status at currentIndex. They come in the
        // definition's stored order, not in the order of getNextStatuses. An unknown currentIndex
        // gives an empty list. Example: statuses 0 to 3 where status 1 lists next [3, 2] returns
        // [2, 3].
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
        // Returns the form of the first status with the given index. It returns null when the
        // index is unknown or that status has no form.
        for (OrderStatus status : orderDefinitionsTable.getOrderStatusList(orderDefinitionId)) {
            if (status.getIndex() == statusIndex) {
                return status.getForm();
            }
        }
        return null;
    }

    @Override
    public Bitmap getImage(String fileName) {
        // Only the file name part of the argument is used, and the file is looked up directly in
        // the current user folder. An empty name, a missing file or a directory gives null.
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(fileName)) {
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
        // Keeps groups that route messages, plus every ancestor of such a group, in table order.
        // It walks backwards and records each kept group's parent as wanted. Ancestors are found
        // this way only when a parent comes earlier in the list than its children.
        Log.debug("Getting group list");
        List<Group> groupList = groupsTable.getList();
        List<Long> groupIdsToInclude = new ArrayList<>();
        List<Group> newGroupList = new ArrayList<>();

        // Example: [A, B with parent A, C with parent B that routes messages]. C is kept and asks
        // for B, B is kept and asks for A, A is kept, and the result is [A, B, C]. Each id is
        // removed from the wanted list once its group is taken.
        for (int i = groupList.size() - 1; i >= 0; i--) {
            Group group = groupList.get(i);

            boolean includeGroup = groupIdsToInclude.contains(group.getGroupId());

            if (group.hasMessageRoutingModuleType() || includeGroup) {
                newGroupList.add(0, group);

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
        // When localized is true and isEncoreBased holds, each form module takes its name and
        // description from a downloaded language pack. A pack in the selected culture with the
        // module's id and version is tried first, then the module's default pack. Other module
        // types, and calls with localized false, return the table data unchanged.
        ModuleList moduleList = modulesTable.getModules();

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
        // Builds <filesDir>/forms/encrypted_<id>_<version with dots as underscores>.json. Example:
        // id 15 and version 2.1.0 give <filesDir>/forms/encrypted_15_2_1_0.json. Every caller here
        // passes the module version as the third argument. Locale.US keeps %d in ASCII digits
        // whatever the device language.
        return String.format(Locale.US, "%s/%s/%s%d_%s.json", context.getFilesDir(), "forms", "encrypted_", companyModuleId, defaultCulture.replace('.', '_'));
    }

    @Override
    public CustomList getCustomList(long id) {
        return customListsTable.getCustomList(id);
    }

    @Override
    public Set<Long> getCustomListIds() {
        // On the first call after an upgrade from a stored version code between 1 and 689, the
        // stored custom list ids are rebuilt by scanning every stored form. The stored set is then
        // returned. A stored code of 0 or less, or 690 and above, skips the rebuild.
        int appVersionCode = settingsTable.getInt("app_version_code");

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
        // State 1 is also the state registerPush gives a new registration, so this puts the
        // registration back among those still to be registered.
        Log.debug("Expire push reg Id: id: {} userId: {} pushRegId: {}", regItem.getId(), regItem.getUserId(), regItem.getRegId());
        pushRegTable.updateRegState(regItem.getId(), System.currentTimeMillis(), 1);
    }

    @Override
    public PushRegItem getNextPushReg(int userId, boolean ignoreExpired, int hashCode) {
        // Reads from the util database, so it works whichever user database is open.
        return pushRegTable.getNext(userId, ignoreExpired, hashCode);
    }

    @Override
    public String getAccessToken() {
        SharedPreferences prefs = getSharedPreferences();

        // Returns an empty string when no token is stored, never null.
        return prefs.getString("accessTokenKey", "");
    }

    @Override
    public DateTime getAccessTokenExpires() {
        SharedPreferences prefs = getSharedPreferences();

        // An unset expiry reads as 0, which is 1970-01-01 UTC, so a missing token carries an
        // expiry in the past.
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
        // Removes the refresh token, the access token and the session id in one commit. The expiry
        // time and the user name stay in place.
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("refreshTokenKey").remove("accessTokenKey").remove("sessionIdKey");
        edit.commit();
    }

    @Override
    public int getAppVersionCode() {
        // Returns -1 when the package lookup fails, which appWasUpdated then compares like any
        // other code.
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
        // Returns 0 when no user database is open or no user is logged in, so settings of a closed
        // database are never read.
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
        // The help-shown getters read int flags that their setters store as 1. Any other value,
        // including one never written, reads as not shown.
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
        // saveCompanyLogo stores an absolute path; getImage keeps only the file name and looks for
        // it in the current user folder.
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
        try {
            // An IllegalStateException from the table is logged and turned into null, the same
            // handling getSubmissionHistoryItemById uses.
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
        // Each call returns a new id from the settings table. The same source supplies transport
        // entity ids, message ids, submitted status ids and order status update ids.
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
        // Loads a form from the table and falls back to the encrypted JSON file that
        // saveFormModule writes for large forms. For isEncoreBased builds it then translates the
        // form with a downloaded pack in the selected culture, or else in defaultCulture. Returns
        // null when neither the table nor the file has the form.
        Form form = moduleFormsTable.getModuleForm(companyModuleId, version);
        if (form == null) {
            String formFileName = getFormFileName(context, companyModuleId, version);
            String formJson = Utilities.readFileAsString(formFileName, true);
            Log.debug("getModuleForm(): Could not get form from DB, attempt load from: {}, size={}", formFileName, formJson != null ? formJson.length() : 0);

            if (!TextUtils.isEmpty(formJson)) {
                form = BaseModel.fromJson(formJson, Form.class);
            }
        }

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
        // valueOf throws for a stored name that is not an enum constant. An empty setting means
        // Regular.
        String levelAsString = settingsTable.getString("handset_security_level");

        if (!TextUtils.isEmpty(levelAsString)) {
            return HandsetSecurityLevelType.valueOf(levelAsString);
        }

        return HandsetSecurityLevelType.Regular;
    }

    @Override
    public void deleteSectionFormSnapshot(long entityId) {
        // Drops the snapshot copies of an id, with header ids read using the flag true, without
        // touching the live items. Values and headers go together in one transaction.
        String headers = sectionFormHeadersTable.getHeaderIdsAsCsv(entityId, true);
        if (!TextUtils.isEmpty(headers)) {
            userDatabase.get().beginTransaction();
            try {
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
        // Removes one item from a section and closes the gap. If it was the last item, the header
        // goes. Otherwise the count drops by one and the later items are renumbered. Example:
        // items 1 to 3, deleting 2 leaves a count of 2 and item 3 becomes 2. As
        // saveSectionFormItem also shows, the second argument 1 lowers the count and 0 raises it.
        userDatabase.get().beginTransaction();
        try {
            long headerId = sectionFormHeadersTable.getHeaderId(entityId, moduleFormId, moduleFormCounter);
            int itemsCount = sectionFormHeadersTable.getItemsCount(headerId);

            sectionFormValuesTable.deleteInstanceValues(headerId, instanceIndex);

            if (itemsCount <= 1) {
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
        // Deletes every live section header and value of one entity, either a form header id or an
        // order job id. Snapshot copies are left for deleteSectionFormSnapshot. Values go before
        // headers, while the header ids are still known.
        String headers = sectionFormHeadersTable.getHeaderIdsAsCsv(entityId, false);
        if (!TextUtils.isEmpty(headers)) {
            userDatabase.get().beginTransaction();
            try {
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
        // The three-key form deletes only the one header matching the page and field, and all its
        // item values.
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
        // The id is created on first use from Utilities.getUniqueId with dashes removed and an a
        // prefix, then kept in the util database so it survives user switches. Example: 12ab-34cd
        // becomes a12ab34cd. clearDeviceId forces a new one.
        String id = utilTable.getString("device_id");
        if (Utilities.isNullOrEmpty(id)) {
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
        // Pops the head of the queue, the action startModuleUpdateAction handed out, and clears
        // the in-progress flag. The next saveAndHandleModuleUpdateAction then runs at once instead
        // of only queuing.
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
        // Reads under syncObj, the lock saveLoginError writes under, so reads and writes of the
        // stored error are serialized.
        synchronized (syncObj) {
            String json = getSharedPreferences().getString("loginError", null);
            if (json != null) {
                return TransportError.fromJson(json);
            }

            return null;
        }
    }
    //endregion

    @Override
    public FormData getSavedFormData(long sectionFormHeaderId) {
        return savedFormDataTable.getFormData(sectionFormHeaderId);
    }

    @Override
    public int getSavedFormDataCount(long moduleId, boolean includeDeleted) {
        // includeDeleted decides whether rows flagged as deleted are counted too.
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

    @Override
    public Object getSectionFormAggregateValue(long moduleId, int groupNum, int instanceNum, int formDataId, int aggregate) {

        long sectionFormHeaderId;
        Object value = null;

        // Only aggregate codes 0 to 4 are accepted; any other value returns null before any
        // lookup. A missing header (-1) also gives null.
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
        if (sectionFormHeaderId != -1) {
            value = sectionFormValuesTable.getAggregateValue(sectionFormHeaderId, formDataId, aggregate);
        }

        return value;
    }

    @Override
    public FormData getSectionFormItem(long moduleId, int groupNum, int instanceNum, int itemNum) {
        // The header is keyed by id, group and instance number, and itemNum picks one item within
        // it.
        long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(moduleId, groupNum, instanceNum);
        return sectionFormValuesTable.getValues(sectionFormHeaderId, itemNum);
    }

    @Override
    public List<FormData> getSectionFormItems(long moduleId, int groupNum, int instanceNum, String sortField) {
        // The header's item count is passed with the sort field, so the values table knows how
        // many items to build.
        long sectionFormHeaderId = sectionFormHeadersTable.getHeaderId(moduleId, groupNum, instanceNum);
        int itemCount = sectionFormHeadersTable.getItemsCount(sectionFormHeaderId);

        return sectionFormValuesTable.getValuesList(sectionFormHeaderId, sortField, itemCount);
    }

    @Override
    public int getSectionFormItemsCount(long moduleId, int groupNum, int instanceNum) {
        // Reads the count from the section header, the same count saveSectionFormItem raises for
        // each appended item.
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
        // Picks the cab_api_domains entry at the stored index, 0 by default. An index past the
        // array end throws, so setSelectedCabApiDomainIndex must be given a valid position.
        int index = getSharedPreferences().getInt("cabApiDomainIndex", 0);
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
        // Each cab_gcm_sender_ids entry is written as project,appId. The second field is
        // lower-cased, and the word default is replaced by a fixed package name. Example:
        // proj-x,My.App gives my.app.
        int index = getSharedPreferences().getInt("cabApiDomainIndex", 0);

        String data = context.getResources().getStringArray(R.array.cab_gcm_sender_ids)[index];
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
        // Returns the first comma field of the same sender-id entry, unchanged in case.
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
        // Returns null when no user database is open or the build is not isEncoreBased.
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

        // Parses the cab_test_mode entry at the selected index. An index past the array end, or
        // text that is not an integer, gives 0.
        int index = getSharedPreferences().getInt("cabApiDomainIndex", 0);

        String[] testModes = context.getResources().getStringArray(R.array.cab_test_mode);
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

        // Builds a session from stored events, where -1 means the last session. The first event
        // supplies module id, version and start time; the last event supplies the current status
        // id and whether it was a start. With no session at all, the fields get neutral values and
        // the event list is empty. The two flags go straight to the table query.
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
        // Submissions are loaded only when asked and only when the form exists.
        TransferForm form = transferFormsTable.get(id);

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
        // With nothing stored, the default sorts by last_submitted, newest first.
        String json = settingsTable.getString("transfer_list_sort_options");
        TransferListSortOptions options;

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
        // Applies a queued module change only when the UI can take it. While logging out or logged
        // out, the whole queue is dropped. While the app is hidden, the refresh stamp is zeroed
        // and the action waits. It also waits while the main menu is hidden or a login and setup
        // runs. A waiting action stays at the head for handlePendingModuleUpdateAction to retry.
        Log.debug("handleModuleUpdateAction(): {}", action.toString());

        if (isLoggingOut() || !isLoggedIn()) {
            Log.warn("Logging out or logged out - won't process module update");

            synchronized (moduleUpdateActions) {
                moduleUpdateActions.clear();
            }

            return;
        }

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
            // Removed is the only action handled here. It deletes the module, pops the queue,
            // tells the UI and moves on to the next queued action. Every other action is only
            // broadcast and stays at the head of the queue until finishModuleUpdateAction pops it.
            case Removed: {
                // For removed modules, we want to delete all references now

                startModuleUpdateAction();
                deleteModule(action.getCompanyModuleId());
                finishModuleUpdateAction();
                sendModuleUpdateActionBroadcast(context, action);
                handlePendingModuleUpdateAction(context);
            }
            break;

            default: {
                sendModuleUpdateActionBroadcast(context, action);
            }
            break;
        }
    }

    @Override
    public void handlePendingModuleUpdateAction(Context context) {
        // Retries the head of the queue, if any. It does not pop it, so an action that keeps being
        // delayed is retried on each call.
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
        // Reads the same resource array that getSelectedCabApiDomain indexes.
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
        // Stored in the open user database's settings rather than in preferences, so it follows
        // whichever user database is open.
        return settingsTable.getInt("logging_out") == 1;
    }

    @Override
    public boolean isPushRegistered() {
        boolean isRegistered;

        // True when the util database holds a registration for the current user in state 4, the
        // state setPushRegDone records.
        PushRegItem item = pushRegTable.getByUserId(getUserId(), 4, false);
        isRegistered = (item != null);

        return isRegistered;
    }

    @Override
    public boolean isPushUnregistered() {
        // True when no row for the user is in state 3, the state unregisterPush sets, so it turns
        // false as soon as an unregister is pending.
        PushRegItem item = pushRegTable.getByUserId(getUserId(), 3, false);
        return (item == null);
    }

    @Override
    public boolean isUserDatabaseOpen() {
        return userDatabaseOpen;
    }

    @Override
    public void markMessageRead(long messageId, boolean read) {
        // Wraps the single id in a list so local rows and the queued notice go through the list
        // path.
        List<Long> messageIds = new ArrayList<>();
        messageIds.add(messageId);
        markMessagesRead(messageIds, read);
    }

    @Override
    public void markMessagesRead(List<Long> messageIds, boolean read) {
        // Updates the read flags and queues the change for the server in one transaction, then
        // starts the transport job. The first id is the related id, so the list must not be empty.
        Log.debug("markMessagesRead(): read: {} messageIds: {}", read, Table.idsToCsv(messageIds));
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
        // Sets only the deleted flag; saveOrderData's purge later removes such jobs once they are
        // old enough.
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
        // A refresh is due when forced, after an app update, when none was ever recorded (0), or
        // when the last one is at least 4 hours old. It is never due while logging out. Example:
        // last refresh 3 hours ago, not forced, same version: the age of 10,800,000 ms is below
        // 14,400,000 ms, so the result is false.
        boolean result;
        boolean appWasUpdated;
        long lastSettingsRefreshAt;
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
        // Opens or keeps the database for the given name while holding syncObj. Another open
        // database is closed first. The name is committed to preferences before opening, so
        // getInstance can reopen it after a restart. Every table wrapper is rebuilt on the new
        // connection, and the open flag is set last. Calling it with the name already open keeps
        // the existing connection and tables.
        SharedPreferences.Editor editor;

        Log.debug("Attempting to open user database: {}", databaseName);

        synchronized (syncObj) {
            SharedPreferences sharedPreferences = getSharedPreferences();

            //
            // If we're open and the DB name has changed, close the current
            // database
            //

            if (userDatabaseOpen) {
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
                editor = sharedPreferences.edit();
                editor.putString("userDatabaseName", databaseName);
                editor.commit();

                // Every user database uses the one password that getDatabasePassword keeps in
                // preferences.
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
                crewMemberTable = new CrewMemberTable(userDatabase);
                crewTimekeepingTable = new CrewTimekeepingTable(userDatabase);
                locationHistoryTable = new LocationHistoryTable(userDatabase);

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
        // Housekeeping driven by a caller-supplied time. Thirty days is 30 × 24 × 60 × 60 × 1000 =
        // 2,592,000,000 ms before now. Submission history older than that loses its rows and HTML
        // files, and older timekeeping, crew timekeeping and sent-message history is removed. Then
        // orphaned section items, old deleted transfer forms, unneeded definitions and unused
        // custom lists go. Finally the purge time is stamped and four list screens refresh.
        Log.debug("Purging submission history older than {} {}", now - (30L * 24 * 60 * 60 * 1000L), new DateTime(now - (30L * 24 * 60 * 60 * 1000L)).toString());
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
        crewTimekeepingTable.purgeSubmissionHistory(now - (30L * 24 * 60 * 60 * 1000L));
        Log.debug("Purging timekeeping history finished");

        Log.debug("Purging sent message history older than {} {}", now - (30L * 24 * 60 * 60 * 1000L), new DateTime(now - (30L * 24 * 60 * 60 * 1000L)).toString());
        messagesTable.purgeMessageHistory(now - (30L * 24 * 60 * 60 * 1000L));
        Log.debug("Purging sent message history finished");

        //
        // Purge orphaned cached section form data
        //

        Log.debug("Purging orphaned saved form and order form section cache records");
        // Parent ids are the saved-form header ids and the order job ids, joined into one CSV.
        // Example: drafts 11,12 and jobs 40 give 11,12,40; when no drafts exist, no leading comma
        // is added. Section headers returned for this list with the flag true are deleted together
        // with their values.
        StringBuilder parentTableIdList = new StringBuilder(savedFormDataTable.getFormHeaderIdsAsCsv());
        String orderJobIds = orderJobsTable.getOrderJobIdsAsCsv();
        if (!TextUtils.isEmpty(orderJobIds)) {
            if (parentTableIdList.length() > 0) {
                parentTableIdList.append(',');
            }
            parentTableIdList.append(orderJobIds);
        }
        // When both parent lists are empty this step does nothing.
        if (parentTableIdList.length() > 0) {
            String sectionFormHeaderIds = sectionFormHeadersTable.getHeaderIdsAsCsv(parentTableIdList.toString(), true);
            if (!TextUtils.isEmpty(sectionFormHeaderIds)) {
                sectionFormValuesTable.deleteHeaderValuesByCsv(sectionFormHeaderIds);
                sectionFormHeadersTable.deleteHeaderByCsv(sectionFormHeaderIds);
            }
        }
        Log.debug("Purging orphaned saved form and order form section cache records finished");

        //
        // Purge transfer forms deleted more than 3 days ago
        //

        Log.debug("Purging old deleted transfer forms");
        // Three days is 259,200,000 ms. Transfer forms marked deleted before that point are
        // purged.
        final long threeDaysAgo = now - (3L * 24 * 60 * 60 * 1000L);
        transferFormsTable.purgeMarkedDeleted(threeDaysAgo);

        // Submissions whose form header is not among the remaining transfer forms are deleted.
        // When no transfer forms remain, this step is skipped.
        String sectionFormHeaderIds = transferFormsTable.getFormHeaderIdsAsCsv();
        if (!TextUtils.isEmpty(sectionFormHeaderIds)) {
            transferSubmissionsTable.deleteNotInCsv(sectionFormHeaderIds);
        }

        Log.debug("Purging old deleted transfer forms finished");

        //
        // Purge transfer form definitions that aren't needed
        //

        Log.debug("Purging old transfer form definitions");
        // The remaining transfer forms, read in _id order, are passed with the 30-day cutoff so
        // the definitions table can decide which definitions to keep.
        final List<TransferForm> transferForms = transferFormsTable.getList(false, new TransferListSortOptions("_id", SortOrder.Ascending));
        transferFormDefinitionsTable.purgeDefinitions(now - (30L * 24 * 60 * 60 * 1000), transferForms);
        Log.debug("Purging old transfer form definitions finished");

        //
        // Purge unused custom lists
        //

        Log.debug("Purging unused custom lists");
        // Custom list ids are recomputed from every stored form, so lists that only purged or
        // replaced forms referenced are dropped.
        final Set<Long> customListIds = searchCustomListIds();
        customListsTable.deleteUnusedCustomLists(customListIds);
        Log.debug("Purging unused custom lists finished");

        settingsTable.set("history_data_purged_at", now);

        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSION_HISTORY"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TIMEKEEPING"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));
        Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_SUBMISSIONS"));
    }

    @Override
    public void refreshPushReg(PushRegItem pushReg) {
        Log.debug("Refreshing push reg: id: {} userId: {} pushRegId: {}", pushReg.getId(), pushReg.getUserId(), pushReg.getRegId());
        // State 2 is also the state updatePushRegId writes after storing a server registration id.
        pushRegTable.updateRegState(pushReg.getId(), System.currentTimeMillis(), 2);
    }

    @Override
    public void refreshTransportBinUrls(TransportItem item)
    {
        // Sets an entity's binary uploads up to be sent again. Rows of the item's own type and
        // binary type go back to state 0. The form row goes to 0 and gets this binary's wait bit
        // set again, and rows of the mapped URL request type go to state 2. All updates share one
        // transaction. The entity must already have a form row, since get(0) is taken without a
        // check.
        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            long utcNow = System.currentTimeMillis();

            //reset the state of the binary record
            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(item.getEntityId(), item.getDataType(), item.getBinaryDataType(), 0, utcNow);


            int dataType = item.getFormDataType();
            int mappedBinaryDataType = item.getBinaryUrlDataType();

            //get the transport ID for the assoc form
            TransportItem formTransportItem = transportTable.getByEntityIdAndDataType(item.getEntityId(), dataType, false).get(0);

            //update the wait mask bit for this binary
            long waitMask = binaryDataTypeToWaitMask(item.getBinaryDataType());
            transportTable.updateState(formTransportItem.getId(), 0, utcNow);
            // true sets the bit, so the form row waits again until updateTransportBinUrls clears
            // it with false.
            transportTable.updateWaitMaskBits(formTransportItem.getId(), waitMask, true);

            //update the state of the binary url record
            transportTable.updateStateByEntitiyIdAndDataTypeAndBinaryDataType(item.getEntityId(), mappedBinaryDataType, item.getBinaryDataType(), 2, utcNow);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void refreshTransportDebugUrl(TransportItem item)
    {
        // The debug upload does the same with fixed types: the type 8 file row goes back to 0 and
        // the type 9 URL request goes to 2, both in one transaction.
        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            long utcNow = System.currentTimeMillis();

            //reset the state of the debug upload record
            transportTable.updateStateByEntitiyIdAndDataType(item.getEntityId(), 8, 0, utcNow);

            //update the state of the debug assoc file upload
            transportTable.updateStateByEntitiyIdAndDataType(item.getEntityId(), 9, 2, utcNow);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void registerPush()
    {
        // Queues a state 1 registration for the current user unless getByUserId already finds one.
        // A later token change goes through saveGCMRegId instead.
        String userId = getUserId();
        Log.debug("Register push: userId: {}", userId);
        PushRegItem pushRegItem = pushRegTable.getByUserId(userId, 3, true);
        if (pushRegItem == null)
        {
            long utcNow = System.currentTimeMillis();

            pushRegTable.submitPushReg(userId, utcNow, 1);
        }
        else
        {
            Log.debug("Skip push register, it already exists: id: {} pushRegId: {}", pushRegItem.getId(), pushRegItem.getRegId());
        }
    }

    @Override
    public void restoreSectionFormSnapshot(long formHeaderId)
    {
        // Header ids from the snapshot and from the live items are combined, so the values table
        // restores over both sets, and then the headers are restored. Both steps commit together.
        // Example: snapshot headers 5,6 and live header 9 give 5,6,9.
        StringBuilder formHeaderIdsCsv = new StringBuilder(sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, true));

        String additionalHeadersCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, false);
        if (!TextUtils.isEmpty(additionalHeadersCsv))
        {
            if (formHeaderIdsCsv.length() > 0) formHeaderIdsCsv.append(',');

            formHeaderIdsCsv.append(additionalHeadersCsv);
        }


        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            sectionFormValuesTable.restoreSnapshot(formHeaderIdsCsv.toString());
            sectionFormHeadersTable.restoreSnapshot(formHeaderId);

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveAccessToken(String accessToken, long expiresInSeconds)
    {
        // Stores the expiry as an absolute UTC time computed now, so getAccessTokenExpires can
        // compare it without knowing when the token arrived. Example: 3600 seconds at 12:00:00 UTC
        // stores the millis of 13:00:00 UTC. The int cast caps the lifetime at 2^31 - 1 seconds,
        // about 68 years.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("accessTokenKey", accessToken);
        editor.putLong("accessTokenExpiresKey", DateTime.now(DateTimeZone.UTC).plusSeconds((int)expiresInSeconds).getMillis());
        editor.commit();
    }

    @Override
    public void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction action)
    {
        // Queues an action unless an equal one is already queued, using equals through contains.
        // It handles the action at once only when nothing else is in progress; otherwise the
        // action waits in the queue.
        Log.debug("saveAndHandleModuleUpdateAction(): {}", action.toString());

        synchronized (moduleUpdateActions)
        {
            if (moduleUpdateActions.contains(action))
            {
                Log.error("Duplicate module update - discarding");
                return;
            }

            moduleUpdateActions.add(action);

            if (moduleUpdateActionInProgress)
            {
                Log.warn("Module update in progress already");
                return;
            }
        }

        startModuleUpdateAction();

        handleModuleUpdateAction(context, action);
    }

    @Override
    public void saveCompanyLogo(Bitmap logo) throws IOException
    {
        // Written as logo.png in the user folder, replacing any earlier logo, and the absolute
        // path goes into settings.
        String uri = saveImage(logo, "logo.png", Bitmap.CompressFormat.PNG);

        if(uri != null)
        {
            settingsTable.set("logo_uri", uri);
        }
    }

    @Override
    public void saveCustomList(long id, CustomList customList)
    {
        // Stores one custom list under its id; the set of ids in use is kept separately through
        // saveCustomListIds.
        customListsTable.saveCustomList(id, customList);
    }

    @Override
    public void saveForcePingRate(boolean flag)
    {
        // Lives in preferences, not in the user database, so it outlasts a user switch.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("forcePingRate", flag);
        editor.commit();
    }

    @Override
    public void saveFormData(String formJson, FormData formData, boolean isTransfer)
    {
        // Saves a draft. For a transfer form, the form's draft-saved flag is set in the same
        // transaction, so the list and the draft agree.
        Log.debug("saveFormData(): companyModuleId: {} version: {} name: {} transfer: {}", formData.getCompanyModuleId(), formData.getModuleVersion(), formJson, isTransfer);

        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            savedFormDataTable.save(formJson, formData, isTransfer);
            if(isTransfer)
            {
                transferFormsTable.updateDraftSaved(formData.getFormHeaderId(), true);
            }

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveFormModule(Context context, FormModule formModule)
    {
        // Stores a downloaded form module. A missing form is replaced by an empty one after an
        // error message, so the module row still saves. Calculations and custom list ids are
        // prepared before the transaction. Forms over 2,097,152 bytes (2 MiB) are written to the
        // encrypted form file after commit, and a form row deleted below also loses its file then.
        Log.debug("saveFormModule(): companyModuleId: {} version: {} name: {} ", formModule.getCompanyModuleId(), formModule.getVersion(), formModule.getName());

        //If no form is set, set a blank one.
        if (formModule.getSettings().getForm() == null)
        {

            String error = "Form null for module " + formModule.getName() + " " + formModule.getCompanyModuleId();
            Utilities.showMessage(MainApp.getAppContext(), error);
            Log.error("DataAccess.saveFormModule(): {}", error);

            formModule.getSettings().setForm(new Form());
        }

        // Read before updateModule overwrites it, because the old version is needed to count
        // drafts and to find the old form row and file.
        String oldModuleVersion = modulesTable.getModuleVersion(formModule.getCompanyModuleId());
        formModule.getSettings().getForm().buildCalculations();
        Set<Long> customListIds = formModule.getSettings().getForm().getCustomListIds(formModule.getName(), null);
        int formSize = 0;
        boolean previousFormDeleted = false;

        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            modulesTable.updateModule(formModule);
            formSize = moduleFormsTable.saveModuleForm(formModule.getCompanyModuleId(), formModule.getVersion(), formModule.getSettings().getForm());
            customListsTable.saveCustomListIds(customListIds);
            // The old version's form is dropped only when no draft, deleted ones excluded by the
            // false argument, still uses that version.
            if(!formModule.getVersion().equals(oldModuleVersion))
            {
                int draftCount = savedFormDataTable.getCountByModuleAndVersion(formModule.getCompanyModuleId(), oldModuleVersion, false);
                if (draftCount == 0)
                {
                    deleteModuleForm(formModule.getCompanyModuleId(), oldModuleVersion); //cleanup old version form
                    previousFormDeleted = true;
                }
            }

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        //forms larger than 2 MB are also written to a file
        if(formSize > 2097152)
        {
            String filename = getFormFileName(context, formModule.getCompanyModuleId(), formModule.getVersion());
            Log.debug("saveFormModule(): Form size too large for DB (size={}), instead saving to: {}", formSize, filename);
            Utilities.writeFileAsString(filename, formModule.getSettings().getForm().toJson(), true);
        }

        if (previousFormDeleted)
        {
            deleteModuleFormFile(context, formModule.getCompanyModuleId(), oldModuleVersion);
        }
    }

    @Override
    public void saveGCMRegId(String newRegId)
    {
        // Stores a new push token in the util database. A repeat of the stored token returns
        // early, and a first token is simply stored. A changed token deletes the user's completed
        // registration, the one in state 4, and queues a new one in the same util transaction.
        Log.debug("Saving new push reg ID: {}", newRegId);

        String oldRegId = getGCMRegId();
        if(!TextUtils.isEmpty(oldRegId) && newRegId.equals(oldRegId)) return; //if the same as what we have, dont do anything

        utilDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            utilTable.set("gcm_reg_id", newRegId);

            if(!TextUtils.isEmpty(oldRegId) && !newRegId.equals(oldRegId))
            {
                //reg ID change - unregister the old PushRegId and create new
                Log.debug("Push reg ID change detected - old reg ID: {}", oldRegId);
                PushRegItem pushRegItem = pushRegTable.getByUserId(getUserId(), 4, false);
                if(pushRegItem != null)
                {
                    deletePushReg(pushRegItem);
                    registerPush(); //delete old and register new
                }
            }

            utilDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            utilDatabase.get().endTransaction();
        }
    }

    @Override
    public void saveGpsSettings(GpsSettings gpsSettings)
    {
        // Persists first, then replaces the cached flag and schedule under the lock, then rechecks
        // tracking, so the change takes effect at once.
        settingsTable.saveGpsSettings(gpsSettings);

        synchronized(trackingScheduleSyncObj)
        {
            trackingEnabled = gpsSettings.isEnabled();
            trackingSchedule = gpsSettings.getTrackingSchedule();
        }

        //check to see if we're currently inside any tracking schedules
        checkTrackingSchedule();
    }

    @Override
    public void saveGroupData(GroupData groupData)
    {
        // Replaces every group. The delete and the reinsert share one transaction, so a failure
        // keeps the old groups.
        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            Log.debug("Deleting all groups");
            groupsTable.deleteAllRecords("groups");
            Log.debug("Done deleting all groups");

            //save groups
            Log.debug("Saving groups");
            groupsTable.save(groupData.getGroups(), -1L, 0, "");
            Log.debug("Done saving groups");

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public String saveImage(Bitmap bitmap, String filename, Bitmap.CompressFormat compressFormat) throws IOException
    {
        // Writes the bitmap at quality 100 into the user folder, replacing any file with that
        // name, and returns the absolute path. The stream is closed even when compress throws.
        final File imageFile = new File(Utilities.getUserFolderPath(MainApp.getAppContext()), filename);

        FileOutputStream fos;

        fos = new FileOutputStream(imageFile);

        try
        {
            bitmap.compress(compressFormat, 100, fos);
            fos.flush();
        }
        finally
        {
            fos.close();
        }

        return imageFile.getAbsolutePath();
    }

    @Override
    public void saveLanguagePackData(long packId, String code, String name, LanguagePackData data)
    {
        // Only the pack object inside the data is stored, under the given id, code and name,
        // stamped with the current time.
        LanguagePack languagePack = data.getLanguagePack();
        long utcNow = System.currentTimeMillis();
        languagePacksTable.saveLanguagePack(packId, code, name, languagePack, false, utcNow);
    }

    @Override
    public void saveLoginError(TransportError lastLoginError)
    {
        // null removes the stored error. A non-null error is stored as JSON and the LOGIN_ERROR
        // broadcast is sent. While an error is stored, shouldBeTracking returns 3.
        if(lastLoginError != null) Log.warn("Save login error: {}", lastLoginError.toString());

        synchronized(syncObj)
        {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            if(lastLoginError != null)
            {
                editor.putString("loginError", lastLoginError.toJson());
                Broadcast.send("com.sollaren.customappbuilder.broadcast.LOGIN_ERROR");
            }
            else
            {
                editor.remove("loginError");
            }
            editor.commit();
        }
    }

    @Override
    public void saveMessageData(Context context, MessageData messageData, String lastModified)
    {
        // Applies a message download in one transaction: the last-modified stamp, new messages,
        // deletions and read and unread changes. After commit, senders or groups missing locally
        // start a full user or group download. Example: three messages from users 7, 7 and 9 give
        // two unique ids; with only user 7 stored the count of 1 differs from 2, so users are
        // downloaded.
        boolean hasUnread = false;

        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            settingsTable.set("messages_last_modified", lastModified);

            if(null != messageData.getMessages() && messageData.getMessages().size() > 0)
            {
                messagesTable.save(messageData.getMessages());

                for(Message msg : messageData.getMessages())
                {
                    // Any incoming message in the batch sets hasUnread, whether or not it is
                    // already read.
                    if(msg.getMessageType() == MessageType.Incoming) hasUnread = true;
                }
            }

            if(null != messageData.getDeletedMessages() && messageData.getDeletedMessages().size() > 0)
            {
                messagesTable.delete(messageData.getDeletedMessages());
            }

            if(null != messageData.getReadMessages() && messageData.getReadMessages().size() > 0)
            {
                messagesTable.markRead(messageData.getReadMessages(), true);
            }

            if(null != messageData.getUnreadMessages() && messageData.getUnreadMessages().size() > 0)
            {
                messagesTable.markRead(messageData.getUnreadMessages(), false);
            }

            userDatabase.get().setTransactionSuccessful();
        }
        finally
        {
            userDatabase.get().endTransaction();
        }

        if(null != messageData.getMessages() && messageData.getMessages().size() > 0)
        {
            MessageData.UniqueUserIdsInfo userInfo = messageData.getUniqueUserIdsCsv();
            if(userInfo.getCount() > 0 && usersTable.usersExistCount(userInfo.getUserIdsCsv()) != userInfo.getCount())
            {
                //not all users are in our list - do a full refresh
                Log.warn("Detected messages from users that are not cached locally");
                UserDownloadJob.startJob();
            }

            MessageData.UniqueGroupIdsInfo groupInfo = messageData.getUniqueGroupsIdsCsv();
            if(groupInfo.getCount() > 0 && groupsTable.groupsExistCount(groupInfo.getGroupIdsCsv()) != groupInfo.getCount())
            {
                //not all groups are in our list - do a full refresh
                Log.warn("Detected messages groups that are not cached locally");
                GroupDownloadJob.startJob();
            }
        }

        // The badge refreshes after every download. An incoming message also refreshes the list
        // and posts notification 1001 showing the unread count.
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");

        if(hasUnread)
        {
            Log.debug("Received new messages - creating notification");

            Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));

            Intent intent = new Intent(MainApp.getAppContext(), MessagingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationMgr.createNotification(context, 1001,
                    context.getResources().getString(R.string.new_messages), String.format(Locale.US, "(%d)", getUnreadMessageCount()),
                    null, true,
                    false, false, -1L,
                    true, "cab_high_importance_channel",
                    intent);
        }
        else
        {
            Log.debug("No new messages received");
        }
    }

    @Override
    public void saveModule(Module module)
    {
        // Saves one module unless its type is invalid. The SVG is unescaped before the save, and
        // an image icon from an earlier non-SVG version is deleted after it.
        Log.debug("saveModule(): companyModuleId={}", module.getCompanyModuleId());

        if(!module.isTypeValid())
        {
            Log.debug("Null module type or is GPS tracking module - ignoring");
            return;
        }

        Module oldModule = getModule(module.getCompanyModuleId());
        if(null == oldModule)
        {
            Log.debug("New module: companyModuleId={} version={} name={} ", module.getCompanyModuleId(), module.getVersion(), module.getName());
        }
        else
        {
            Log.debug("Module changed: companyModuleId={} version={} name={}", module.getCompanyModuleId(), module.getVersion(), module.getName());
        }

        checkForSvgIcon(module);

        modulesTable.saveModule(module);

        //check if we're switching from png back to vector icon
        if(oldModule != null) checkSwitchToSvgIcon(oldModule, module);
    }

    @Override
    public void saveModuleIcon(Bitmap bitmap, long companyModuleId) throws IOException
    {
        // A null bitmap stores an empty icon path without deleting any file. Icons are saved as
        // <companyModuleId>.png, so module 15 gets 15.png.
        if(bitmap != null)
        {
            String uri = saveImage(bitmap, String.valueOf(companyModuleId) + ".png", Bitmap.CompressFormat.PNG);
            if (uri != null)
            {
                modulesTable.saveIcon(uri, companyModuleId);
            }
        }
        else
        {
            modulesTable.saveIcon("", companyModuleId);
        }
    }

    @Override
    public void saveModules(Context context, ModuleList moduleList)
    {
        // Reconciles the full server module list with the stored one. Stored modules missing from
        // it are deleted with their data. Modules whose modified date is unchanged are removed
        // from the incoming list and not rewritten, unless the app was updated, which forces all
        // of them. Saves and deletions commit together, and icon and image files are deleted
        // afterwards.
        Log.debug("saveModules(): {}", moduleList.getModules().size());

        //filter out modules with an invalid type
        for(int x = moduleList.getModules().size() - 1; x >= 0; x--)
        {
            // The loop runs backwards, so removing by index never skips the next element.
            Module module = moduleList.getModules().get(x);
            if(!module.isTypeValid())
            {
                Log.debug("Null module type or is GPS tracking module - ignoring");
                moduleList.getModules().remove(x);
            }
        }

        List<Module> deletedModules = new ArrayList<>();

        ModuleList oldModuleList = modulesTable.getModules(); //get all existing modules

        boolean forceUpdateAllModules = appWasUpdated();
        if(forceUpdateAllModules) Log.debug("App was updated - forcing update on all modules");

        //check for deleted modules
        for(Module oldModule : oldModuleList.getModules())
        {
            Module newModule = moduleList.findModule(oldModule.getCompanyModuleId());
            if(null == newModule)
            {
                Log.debug("Module deleted: companyModuleId: {} version: {} name: {} ", oldModule.getCompanyModuleId(), oldModule.getVersion(), oldModule.getName());
                deletedModules.add(oldModule);
            }
            else if(!oldModule.getModifiedDate().equals(newModule.getModifiedDate()) || forceUpdateAllModules)
            {
                Log.debug("Module changed: companyModuleId: {} version: {} name: {}", newModule.getCompanyModuleId(), newModule.getVersion(), newModule.getName());
            }
            else
            {
                Log.debug("Module not changed: companyModuleId: {} version: {} name: {} ", oldModule.getCompanyModuleId(), oldModule.getVersion(), oldModule.getName());

                // newModule is the element findModule returned from this list, so that very object
                // is removed. The caller's list is changed and afterwards holds only the modules
                // that get saved.
                moduleList.getModules().remove(newModule); //remove module to avoid re-saving
            }
        }

        //check for svg icon overrides
        for(Module m : moduleList.getModules())
        {
            checkForSvgIcon(m);

            Module oldModule = oldModuleList.findModule(m.getCompanyModuleId());
            if(null == oldModule)
            {
                Log.debug("New module: companyModuleId: {} version: {} name: {} ", m.getCompanyModuleId(), m.getVersion(), m.getName());
            }
        }


        if(moduleList.getModules().size() > 0 || deletedModules.size() > 0)
        {
            List<SavedFormDataItem> deletedItems = new ArrayList<>();
            // Holds the session id returned for a deleted timekeeping module; it stays -1 when no
            // timekeeping module is deleted.
            long tkeepingDefId = -1; //tkeeping def id holder

            userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
            try
            {
                if (moduleList.getModules().size() > 0) modulesTable.saveModules(moduleList); //save to DB

                if (deletedModules.size() > 0)
                {
                    for (Module deletedModule : deletedModules)
                    {
                        long curSessionId = deleteModuleAndData(deletedModule, deletedItems);
                        if (curSessionId != -1) tkeepingDefId = curSessionId;
                    }
                }

                userDatabase.get().setTransactionSuccessful();
            }
            finally
            {
                userDatabase.get().endTransaction();
            }

            //check if we're switching from png back to vector icon
            for(Module m : moduleList.getModules())
            {
                Module oldModule = oldModuleList.findModule(m.getCompanyModuleId());
                checkSwitchToSvgIcon(oldModule, m);
            }

            for(Module deletedModule : deletedModules)
            {
                deleteModuleIcon(deletedModule);
            }

            deleteSavedFormDataImages(deletedItems);
            deleteTimekeepingFormImages(tkeepingDefId);
        }

        //start and stop messaging jobs based on if you have access to the messaging module or not
        if(isLoggedIn())
        {
            // Compared against oldModuleList, which was read before any change, so only a real
            // gain or loss of the messaging module starts or cancels the download jobs.
            ModuleList newModuleList = getModules(false);
            if(!oldModuleList.isMessagingModulePresent() && newModuleList.isMessagingModulePresent())
            {
                //starting to have access to messaging module
                JobMgr.getInstance().startDownloadJobs();
            }
            else if(oldModuleList.isMessagingModulePresent() && !newModuleList.isMessagingModulePresent())
            {
                //no longer having access to messaging module
                JobMgr.getInstance().cancelDownloadJobs();
            }
        }
    }

    @Override
    public void saveOrderData(Context context, OrderData orderData) {
        // Reconciles downloaded orders with the stored open jobs. Every stored job starts out as
        // Removed and each incoming job is matched by order job id. Stored jobs still Removed and
        // not deleted are flagged Removed in the table. Definitions, changed jobs and custom list
        // ids are written and old deleted orders purged in one transaction. Then the badge
        // refreshes and the counts are reported by broadcast or notification.
        Log.debug("saveOrderData(): {}", orderData.getOrders().size());

        List<OrderJob> existingJobs = getOrderJobsList(null, true, true, SortOrder.Ascending);
        List<OrderJob> removedJobs = new ArrayList<>();
        OrderJobInfo orderJobInfo = new OrderJobInfo();
        String userId = getUserId();
        Set<Long> customListIds = new HashSet<>();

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

                    // isEqual compares instants, so the same time expressed in different zones
                    // counts as unchanged, and both copies become Read.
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

                    // The stored job's draft status form, its status index and its last status
                    // update are copied onto the incoming job, because saveOrderJob below replaces
                    // the whole row.
                    if (existingJob.getFormData() != null) {
                        Log.debug("Order has saved form: FormDataStatusIndex: {}", existingJob.getFormDataStatusIndex());
                        newJob.setFormData(existingJob.getFormData());
                        newJob.setFormDataStatusIndex(existingJob.getFormDataStatusIndex());
                    }

                    if (existingJob.getLastStatusUpdate() != null) {
                        Log.debug("Order has saved last status: OrderJobStatusId: {} StartTime: {}",
                                existingJob.getLastStatusUpdate().getOrderJobStatusId(), existingJob.getLastStatusUpdate().getStartTime());
                        newJob.setLastStatusUpdate(existingJob.getLastStatusUpdate());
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
                        // An edit made by the current user is counted separately as silent. The
                        // order job id reported is the one of the last job counted as Updated or
                        // New.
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
        final long deletedOrderDuration = 3 * 24 * 60 * 60 * 1000L;           // 3 days in milliseconds

        userDatabase.get().beginTransaction();
        try {
            for (OrderDataItem orderDataItem : orderData.getOrders()) {
                Order definition = orderDataItem.getDefinition();
                // insert / replace order definition
                long orderDefinitionId = orderDefinitionsTable.saveOrderDefinition(definition);

                // insert / replace all changed jobs
                for (OrderJob orderJob : orderDataItem.getJobs()) {

                    // Read jobs did not change since the last download, so their rows, local
                    // drafts included, are left untouched.
                    if (orderJob.getSyncStatus() == SyncStatusType.Read) {
                        continue;
                    }

                    orderJob.setOrderDefinitionId(orderDefinitionId);
                    orderJob.setType(definition.getCaption());
                    // getOrderStatus must find the job's status index in its definition, or
                    // getLabel is called on nothing.
                    orderJob.setStatusLabel(definition.getOrderStatus(orderJob.getStatus()).getLabel());
                    orderJobsTable.saveOrderJob(orderJob.getOrderJobId(), orderJob);
                }
            }
            customListsTable.saveCustomListIds(customListIds);

            for (OrderJob removedJob : removedJobs) {
                orderJobsTable.updateSyncStatus(removedJob.getOrderJobId(), SyncStatusType.Removed);
            }
            // Jobs marked deleted more than 259,200,000 ms (3 days) before now are purged in the
            // same transaction.
            orderJobsTable.purgeDeletedOrders(now - deletedOrderDuration);

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS_BADGE");

        // Silent-only changes are always broadcast, even with the app hidden, so the user's own
        // edits never raise a notification. Other changes notify with id 1002 when the app is
        // hidden. The broadcast names OrderActivity.handlePushReceived and carries the counts as
        // JSON.
        if (!orderJobInfo.allCountsZero()) {
            if (orderJobInfo.onlySilentUpdatesPresent() || AppVisibilityMonitor.getInstance().isAppVisible()) {
                Log.debug("App is visible - sending broadcast");
                Intent serviceInfo = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_ORDERS")
                        .putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.OrderActivity")
                        .putExtra("push_handler_method", "handlePushReceived")
                        .putExtra("push_info_class", OrderJobInfo.class.getName())
                        .putExtra("push_info", orderJobInfo.toJson());
                LocalBroadcastManager.getInstance(context).sendBroadcast(serviceInfo);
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

        // A null form only logs; an existing draft is left as it was.
        if (formData != null) {
            orderJobsTable.updateFormData(orderJobId, orderJobStatusIndex, formData);
        }
        else
            Log.debug("saveOrderJobStatusFormData(): formData is null");
    }

    @Override
    public void saveRefreshToken(String refreshToken, long sessionId) {
        // The refresh token and the session id are written in one commit, so they always change
        // together.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("refreshTokenKey", refreshToken);
        editor.putLong("sessionIdKey", sessionId);
        editor.commit();
    }

    @Override
    public void saveSectionFormItem(long entityId, int pageIndex, int fieldIndex, int instanceIndex, FormData data) {
        // Writes one item of a section. Index -1 appends: empty data is ignored, otherwise the
        // header is created if needed, its count raised, and the new count used as the item
        // number. A given index replaces that item's values, and empty data deletes the item
        // instead. Example: two items; an append makes item 3. Saving empty data at index 1 then
        // drops the count to 2 and items 2 and 3 become 1 and 2.
        Log.debug("Saving section form item: entityId: {} pageIndex: {} fieldIndex: {} instanceNum: {}", entityId, pageIndex, fieldIndex, instanceIndex);

        if (instanceIndex == -1 && data.isEmpty())
            return;

        userDatabase.get().beginTransaction();
        try {
            long headerId = sectionFormHeadersTable.getHeaderId(entityId, pageIndex, fieldIndex);
            if (headerId == -1L)
                headerId = sectionFormHeadersTable.saveHeader(entityId, pageIndex, fieldIndex);

            boolean isEmpty = false;
            if (instanceIndex == -1) {
                // update instance count
                sectionFormHeadersTable.updateItemsCount(headerId, 0);
                instanceIndex = sectionFormHeadersTable.getItemsCount(headerId);
            } else {
                // delete instance values
                sectionFormValuesTable.deleteInstanceValues(headerId, instanceIndex);

                if (data.isEmpty()) {
                    isEmpty = true;

                    // check if we need to delete header
                    sectionFormHeadersTable.updateItemsCount(headerId, 1);
                    // The header goes only when no item is left; otherwise later items are
                    // renumbered to close the gap.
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
        // The database is opened, or switched, to the one named by the user id before writing, so
        // the setup lands in that user's database.
        openUserDatabase(setup.getUserId());
        settingsTable.saveSetup(setup);
    }

    @Override
    public void saveTimekeepingModule(TimekeepingModule module) {
        // A missing definition is replaced by an empty one after an error message. The root is
        // flagged before calculations are built. Custom list ids come from the root's start and
        // end forms, labelled <module> start and <module> stop. The module row, the definition and
        // the list ids commit together.
        Log.debug("saveTimekeepingModule(): companyModuleId: {} version: {} name: {} ",
                module.getCompanyModuleId(), module.getVersion(), module.getName());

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
        // Merges a server timekeeping state into the local events. Null data deletes the last
        // session when forced and aborts otherwise. The state needs statuses and a module whose
        // version matches. Events are made only for starts and ends not yet stored in the matching
        // session, or for all when forced. Images of an unrelated active session are deleted after
        // commit.
        Log.debug("Saving timekeeping state data - RootSubmittedStatusId: {} statuses: {} state ver: {} module ver: {} force update: {}",
                timekeepingStateData != null && timekeepingStateData.getTimekeepingState() != null ?
                        timekeepingStateData.getTimekeepingState().getRootSubmittedStatusId() : "",
                timekeepingStateData != null && timekeepingStateData.getTimekeepingState() != null && timekeepingStateData.getTimekeepingState().getStatuses() != null ?
                        timekeepingStateData.getTimekeepingState().getStatuses().size() : 0,
                timekeepingStateData != null && timekeepingStateData.getTimekeepingState() != null ?
                        timekeepingStateData.getTimekeepingState().getModuleVersion() : "",
                timekeepingStateData != null && timekeepingStateData.getTimeKeepingModule() != null ?
                        timekeepingStateData.getTimeKeepingModule().getVersion() : "", forceUpdate);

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

        if (!timekeepingState.getModuleVersion().equals(timeKeepingModule.getVersion())) {
            Log.error("Timekeeping state and module versions do not match - aborting save");
            return;
        }

        List<TimekeepingEvent> modifiedTimekeepingEvents = new ArrayList<>();
        // The server's root submitted status id is used as the local session id, since
        // submitTimekeepingEvent gives the root event the session id as its submitted status id.
        TimekeepingSession session = getTimekeepingSession(timekeepingState.getRootSubmittedStatusId(), false, false);

        if (forceUpdate && !session.isEmpty())
            Log.debug("Active timekeeping session exists and forcing update, will delete");

        // an active session unrelated to this state gets deleted
        TimekeepingSession activeSession = null;
        if (session.isEmpty()) {
            activeSession = getTimekeepingSession(-1, false, false);
            // An active session is treated as unrelated only when no stored session matches the
            // root id; its events and history are deleted once new events are inserted.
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
                // Status id 1 marks the root status, here and in saveCrewTimekeepingStateData. Its
                // start event is made in the loop and its end after the loop, so the root end
                // comes last.
                if (timekeepingStateStatus.getStart() != null && (!session.hasEvent(timekeepingStateStatus.getSubmittedStatusId(), true) || forceUpdate)) {
                    Log.debug("Saving timekeeping root start event - SubmittedStatusId: {}", timekeepingStateStatus.getSubmittedStatusId());
                    // Each event created here gets its own new id from getNewEntityId.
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

            // Reached only when no definition is stored. The root's start and end forms must exist
            // here, since their getters are called without null checks.
            customListIds = timeKeepingModule.getSettings().getDefinition().getRoot().getStartForm().getCustomListIds("Timekeeping state start", null);
            timeKeepingModule.getSettings().getDefinition().getRoot().getEndForm().getCustomListIds("Timekeeping state stop", customListIds);

            insertModuleDefinition = true;
        } else {
            Log.debug("Timekeeping module def already exist - won't save");
        }

        // save timekeeping events in local db & submission history
        if (modifiedTimekeepingEvents.size() > 0) {
            // Nothing is deleted unless at least one event is created, so a state that adds
            // nothing leaves any unrelated active session in place.
            userDatabase.get().beginTransaction();
            try {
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
                    tkEvent.setId(rowId);

                    TimekeepingStatusDefinition timekeepingStatusDefinition = timeKeepingModule.getSettings().getDefinition().findStatusDefinitionByStatusId(tkEvent.getStatusId());
                    String caption = tkEvent.isStart() ? timekeepingStatusDefinition.getStartLabel(context) : timekeepingStatusDefinition.getEndLabel(context);
                    // History rows are saved as Completed, not the Pending that
                    // submitTimekeepingEvent uses, and no transport rows are queued for these
                    // events.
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

            if (activeSession != null) {
                // delete form images of previous timekeeping session
                Log.debug("Deleting saved timekeeping form images - session Id: {}", activeSession.getSessionId());
                Utilities.deleteFolder(context, String.valueOf(activeSession.getSessionId()));
            }
        }
    }

	@Override
	public void saveTransferFormData(Context context, ActiveTransfersResponse activeTransfersResponse)
		{
		// Reconciles the active transfer forms from the server. A stored form with the same header
		// id, last status and declined flag makes both copies Read. A changed one marks the stored
		// copy Read and is then handled like an unmatched form, so it is saved again as New. An
		// unmatched form needs a definition, stored or in this response, to become New; without
		// one it is Read and not saved.
		Log.debug("saveTransferFormData(): {}", activeTransfersResponse.getForms().size());

		// Collect info for custom lists and transfer form definitions
		Set<Long> customListIds = new HashSet<>();
		final List<TransferFormDefinition> transferFormDefinitions = activeTransfersResponse.getFormDefinitions();

		for (TransferFormDefinition transferFormDefinition : transferFormDefinitions)
			{
			Log.debug("New transfer form def: companyModuleId={}, version={}, name={}", transferFormDefinition.getCompanyModuleId(),
				transferFormDefinition.getVersion(), transferFormDefinition.getName());
			transferFormDefinition.getForm().buildCalculations();
			transferFormDefinition.getForm().getCustomListIds(transferFormDefinition.getName(), customListIds);
			}

		// Get a list of the existing forms so we can see which ones have changed and notify the user
		List<TransferForm> existingForms = getTransferFormsList(true, new TransferListSortOptions("_id", SortOrder.Ascending));
		List<TransferFormDefinition> existingFormDefinitions = transferFormDefinitionsTable.getList();

		TransferFormInfo transferFormInfo = new TransferFormInfo();

		// Mark all existing forms as removed, then mark them as read if found in the new forms
		for (TransferForm existingForm : existingForms)
			{
			existingForm.setSyncStatus(SyncStatusType.Removed);
			}

		List<TransferForm> forms = activeTransfersResponse.getForms();

		for (TransferForm form : forms)
			{
			List<TransferSubmission> submissions = form.getSubmissions();
			int submissionCount = submissions.size();
			if (submissionCount > 0)
				{
				TransferSubmission lastSubmission = submissions.get(submissionCount - 1);
				TransferUser lastUser;
				// For a declined last submission the last user is whoever declined it; otherwise
				// it is the submitter.
				if (lastSubmission.getDeclined())
					{
					lastUser = lastSubmission.getDeclinedByUser();
					}
				else
					{
					lastUser = lastSubmission.getSubmittedByUser();
					}
				form.setLastUserName(lastUser.getName());
				form.setLastUserId(lastUser.getId());
				form.setLastSubmitted(lastSubmission.getSubmitted());
				form.setLastFormStatusId(lastSubmission.getFormStatusId());
				form.setDeclined(lastSubmission.getDeclined());
				}

			boolean formNotFound = true;
			for (TransferForm existingForm : existingForms)
				{
				if (existingForm.getFormHeaderId() == form.getFormHeaderId())
					{
					if (existingForm.getLastFormStatusId() == form.getLastFormStatusId() &&
						existingForm.getDeclined() == form.getDeclined())
						{
						Log.debug(
							"Existing transfer form: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/name={}/{}, " +
								"lastFormStatusId={}, declined={}",
							existingForm.getFormHeaderId(), existingForm.getCompanyModuleId(), existingForm.getVersion(), existingForm.getName(),
							existingForm.getLastUserId(), (BuildConfigUtils.isCabInternal() ? existingForm.getLastUserName() : "HIDDEN"),
							existingForm.getLastFormStatusId(),
							existingForm.getDeclined());
						form.setSyncStatus(SyncStatusType.Read);
						existingForm.setSyncStatus(SyncStatusType.Read);
						formNotFound = false;
						}
					else
						{
						existingForm.setSyncStatus(SyncStatusType.Read);
						}
					break;
					}
				}

			if (formNotFound)
				{
				TransferFormDefinition transferFormDefinition = null;
				for (TransferFormDefinition existingFormDefinition : existingFormDefinitions)
					{
					if (existingFormDefinition.getCompanyModuleId() == form.getCompanyModuleId() &&
						existingFormDefinition.getVersion().equals(form.getVersion()))
						{
						transferFormDefinition = existingFormDefinition;
						break;
						}
					}
				if (transferFormDefinition == null)
					{
					for (TransferFormDefinition td : transferFormDefinitions)
						{
						if (td.getCompanyModuleId() == form.getCompanyModuleId() &&
							td.getVersion().equals(form.getVersion()))
							{
							transferFormDefinition = td;
							break;
							}
						}
					}
				if (transferFormDefinition != null)
					{
					form.setName(transferFormDefinition.getName());
					String description = transferFormDefinition.getDescription();
					// A null description is stored as an empty string.
					if (description == null)
						{
						description = "";
						}
					form.setDescription(description);
					form.setSyncStatus(SyncStatusType.New);
					transferFormInfo.setNewCount(transferFormInfo.getNewCount() + 1);
					transferFormInfo.setFormHeaderId(form.getFormHeaderId());
					Log.debug("New transfer form: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/Name={}/{}, " +
							"lastFormStatusId={}, declined={}",
						form.getFormHeaderId(), form.getCompanyModuleId(), form.getVersion(), form.getName(),
						form.getLastUserId(), (BuildConfigUtils.isCabInternal() ? form.getLastUserName() : "Hidden"),
						form.getLastFormStatusId(), form.getDeclined());
					}
				else
					{
					Log.debug("Missing form def on new transfer form - won't save: formHeaderId={}, companyModuleId={}, version={}, " +
							"lastUserId/Name={}/{}, lastFormStatusId={}, declined={}",
						form.getFormHeaderId(), form.getCompanyModuleId(), form.getVersion(),
						form.getLastUserId(), (BuildConfigUtils.isCabInternal() ? form.getLastUserName() : "Hidden"), form.getLastFormStatusId(),
						form.getDeclined());
					form.setSyncStatus(SyncStatusType.Read);
					}
				}
			}

		// Detect removed forms after finding the new and existing ones
		List<TransferForm> removedForms = new ArrayList<>();
		for (TransferForm existingForm : existingForms)
			{
			if (existingForm.getSyncStatus() == SyncStatusType.Removed && !existingForm.getDeleted())
				{
				Log.debug("Transfer form removed: formHeaderId={}, companyModuleId={}, version={}, name={}, lastUserId/Name={}/{}, " +
						"lastFormStatusId={}, declined={}",
					existingForm.getFormHeaderId(), existingForm.getCompanyModuleId(), existingForm.getVersion(), existingForm.getName(),
					existingForm.getLastUserId(), (BuildConfigUtils.isCabInternal() ? existingForm.getLastUserName() : "Hidden"),
					existingForm.getLastFormStatusId(),
					existingForm.getDeclined());
				removedForms.add(existingForm);
				transferFormInfo.setRemovedCount(transferFormInfo.getRemovedCount() + 1);
				}
			}

		// Save the definitions, custom list items, and new/removed forms
		userDatabase.get().beginTransaction();
		try
			{
			transferFormDefinitionsTable.save(transferFormDefinitions);
			customListsTable.saveCustomListIds(customListIds);

			// For each New form the row is saved and its old section items replaced by items
			// rebuilt from every submission. Items from declined submissions stay editable; all
			// others are read-only. Section values are then stripped from the submissions before
			// they are rewritten.
			for (TransferForm newForm : forms)
				{
				if (newForm.getSyncStatus() == SyncStatusType.New)
					{
					transferFormsTable.save(newForm);
					deleteSectionFormItems(newForm.getFormHeaderId());
					for (TransferSubmission transferSubmission : newForm.getSubmissions())
						{
						createSectionFormItemsFromFieldValues(newForm.getFormHeaderId(), transferSubmission.getFieldValues(), !transferSubmission.getDeclined());
						}
					newForm.removeSectionFieldsFromSubmissions();
					transferSubmissionsTable.deleteByFormHeaderId(newForm.getFormHeaderId());
					transferSubmissionsTable.save(newForm.getFormHeaderId(), newForm.getSubmissions());
					}
				}

			for (TransferForm removedForm : removedForms)
				{
				transferFormsTable.updateSyncStatus(removedForm.getFormHeaderId(), SyncStatusType.Removed);
				}

			userDatabase.get().setTransactionSuccessful();
			}
		finally
			{
			userDatabase.get().endTransaction();
			}

		Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE");

		// New or removed forms? Inform the user
		if (!transferFormInfo.allCountsZero())
			{
			// A notification with id 1007 is raised whenever the app is hidden and changes exist;
			// unlike orders there is no silent case. When visible, the broadcast names
			// TransferActivity.handlePushReceived.
			if (!AppVisibilityMonitor.getInstance().isAppVisible())
				{
				Log.debug("App is not visible - generating push notification");
				Intent msgIntent = new Intent(MainApp.getAppContext(), TransferActivity.class);
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NotificationMgr.createNotification(
					context,
					1007,
					context.getResources().getString(R.string.transfer_updates_available),
					null, null, true, false, false, -1L, true, "cab_high_importance_channel", msgIntent);
				}
			else
				{
				Log.debug("App is visible - sending broadcast");
				Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS");
				intent.putExtra("push_handler_class", "com.sollaren.customappbuilder.ui.activity.TransferActivity");
				intent.putExtra("push_handler_method", "handlePushReceived");
				intent.putExtra("push_info_class", TransferFormInfo.class.getName());
				intent.putExtra("push_info", transferFormInfo.toJson());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
			}
		else
			{
			Log.debug("No transfer updates received - suppressing push notification");
			}
		}

	@Override
	public void saveUserData(String usersJson, String lastModified) throws IOException
		{
		// Save all user data and update last update time
		userDatabase.get().beginTransaction();
		try
			{
			settingsTable.set("users_last_modified", lastModified);
			Log.debug("Deleting all users");
			usersTable.deleteAllRecords("users");
			Log.debug("Done deleting all users");
			Log.debug("Saving users");
			usersTable.save(usersJson);
			Log.debug("Done saving users");
			userDatabase.get().setTransactionSuccessful();
			}
		finally
			{
			userDatabase.get().endTransaction();
			}
		}

	@Override
	public void saveUserName(String userName)
		{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString("userName", userName);
		editor.commit();
		}

	@Override
	public Set<Long> searchCustomListIds()
		{
		// Gathers the ids referenced by module forms, order status forms, timekeeping status forms
		// and transfer form definitions into one set, and logs the time taken.
		Log.debug("searchCustomLists(); Enter");
		long msStart = System.currentTimeMillis();
		Set<Long> customListIds = new HashSet<>();
		moduleFormsTable.getCustomListIdsFromForms(customListIds);
		orderDefinitionsTable.getCustomListIdsFromStatusForms(customListIds);
		moduleTimekeepingTable.getCustomListIdsFromStatusForms(customListIds);
		transferFormDefinitionsTable.getCustomListIdsFromForms(customListIds);
		long timeMs = System.currentTimeMillis() - msStart;
		Log.debug("searchCustomLists(): Took {} mS", timeMs);
		return customListIds;
		}

	@Override
	public void sendDebugData(Context context, int debugSendType, boolean useHttp) throws FileExistsException, IOException
		{
		// Zips either the log folder (type 1) or the user database file (type 2), and queues the
		// zip as a type 8 file upload plus a type 9 URL request that share one new entity id. An
		// existing zip throws FileExistsException. A zip error is rethrown unless useHttp is set,
		// in which case the rows are queued anyway. Any other type queues nothing.
		String inputFolderName = null;
		String entityName = null;
		String outputFileName = null;

		// 1 = debug logs, 2 = user database
		if (debugSendType == 1)
			{
			Log.debug("Sending debug logs");
			inputFolderName = LogFileLayout.getLogStorageDir(context);
			entityName = LogFileLayout.DEBUG_LOG_ZIP_FILE_NAME;
			outputFileName = inputFolderName + "/" + entityName;
			File outputFile = new File(outputFileName);
			if (outputFile.exists())
				{
				Log.error("Previous debug logs still sending");
				throw new FileExistsException();
				}
			try
				{
				Utilities.zipFolder(inputFolderName, outputFileName, "zip");
				}
			catch (IOException e)
				{
				Log.error("sendDebugData():", e);
				if (!useHttp)
					{
					throw e;
					}
				}
			// Logging is set up again after the log folder has been zipped.
			LogFileLayout.initLogging(context, true, false);
			}
		else if (debugSendType == 2)
			{
			String databaseName = getSharedPreferences().getString("userDatabaseName", "");
			Log.debug("Sending database {}", databaseName);
			// .db is added unless the name already ends with it. Example: u42 gives the database
			// path of u42.db.
			String userDatabasePath = context.getDatabasePath(databaseName + (databaseName.endsWith(".db") ? "" : ".db")).getAbsolutePath();
			inputFolderName = userDatabasePath;
			String userFolderPath = Utilities.getUserFolderPath(context);
			entityName = "database.zip";
			outputFileName = userFolderPath + "/" + entityName;
			File outputFile = new File(outputFileName);
			if (outputFile.exists())
				{
				Log.error("Previous database still sending");
				throw new FileExistsException();
				}
			try
				{
				Utilities.zipFile(inputFolderName, outputFileName);
				}
			catch (IOException e)
				{
				Log.error("sendDebugData():", e);
				if (!useHttp)
					{
					throw e;
					}
				}
			}

		if (!TextUtils.isEmpty(entityName) && !TextUtils.isEmpty(outputFileName))
			{
			long debugSendGroupId = getNewEntityId();
			long createdAt = System.currentTimeMillis();
			userDatabase.get().beginTransaction();
			try
				{
				// The file row records the zip's full path, which deleteBinaryFiles removes for
				// type 8 once the row finishes.
				transportTable.submitFile("Debug", 0L, debugSendGroupId, outputFileName, 8, 0, createdAt, null, -1);
				DebugUrlRequest debugUrlRequest = new DebugUrlRequest();
				debugUrlRequest.setFileName(entityName);
				debugUrlRequest.setClientTimeStamp(new DateTime());
				transportTable.submitData("Debug URL Req", 0L, debugSendGroupId, debugUrlRequest.toJson(), 9,
					2, createdAt, null, -1, 0L);
				userDatabase.get().setTransactionSuccessful();
				}
			finally
				{
				userDatabase.get().endTransaction();
				}
			JobMgr.getInstance().startTransportJob();
			}
		}

	@Override
	public void setAppVersionCode()
		{
		// After this call appWasUpdated returns false until the next version is installed.
		int versionCode = getAppVersionCode();
		Log.debug("Setting app version code: {}", versionCode);
		settingsTable.set("app_version_code", versionCode);
		}

	@Override
	public void setBrushColor(int brushColor)
		{
		settingsTable.set("brush_color", brushColor);
		}

	@Override
	public void setBrushSize(int size)
		{
		settingsTable.set("brush_size", size);
		}

	@Override
	public void setBrushStyle(int style)
		{
		settingsTable.set("brush_style", style);
		}

	@Override
	public void setDriverPunchTimeMs(long punchTimeMs)
		{
		settingsTable.set("driver_punch_time", punchTimeMs);
		}

	@Override
	public void setFormHelpShown()
		{
		settingsTable.set("form_help_shown", 1);
		}

	@Override
	public void setFormOptionsHelpShown()
		{
		settingsTable.set("form_options_help_shown", 1);
		}

	@Override
	public void setFormTimeHelpShown()
		{
		settingsTable.set("form_time_help_shown", 1);
		}

	@Override
	public void setGcmRegistered(boolean gcmRegistered)
		{
		this.gcmRegistered = gcmRegistered;
		}

	@Override
	public void setLoggedInFlag()
		{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("loggedIn", true);
		editor.commit();
		}

	@Override
	public void setLoggingOut(boolean loggingOut)
		{
		settingsTable.set("logging_out", loggingOut ? 1 : 0);
		}

	@Override
	public void setMainMenuHelpShown()
		{
		settingsTable.set("main_menu_help_shown", 1);
		}

	@Override
	public void setModulesModifiedTime(long modulesModifiedTime)
		{
		Log.debug("Setting modules modified time to {}", modulesModifiedTime);
		modulesTable.setModulesModifiedTime(modulesModifiedTime);
		}

	@Override
	public void setOrderListHelpShown()
		{
		settingsTable.set("order_list_help_shown", 1);
		}

	@Override
	public void setPasswordExpirationDays(int passwordExpirationDays)
		{
		// A test override other than -1 replaces the server value.
		int passwordExpireDaysTest = TestManager.INSTANCE.getPasswordExpireDays();
		int passwordExpireDays = (passwordExpireDaysTest != -1 ? passwordExpireDaysTest : passwordExpirationDays);
		settingsTable.set("password_expiration_days", passwordExpireDays);
		}

	@Override
	public void setPasswordExpirationDaysShown(int passwordExpirationDaysShown)
		{
		settingsTable.set("password_expiration_days_shown", passwordExpirationDaysShown);
		}

	@Override
	public void setPushRegDone(PushRegItem pushRegItem)
		{
		Log.debug("Update push reg done: id: {} userId: {}", pushRegItem.getId(), pushRegItem.getUserId());
		pushRegTable.updateRegState(pushRegItem.getId(), System.currentTimeMillis(), 4);
		}

	@Override
	public void setSelectedCabApiDomainIndex(int cabApiDomainIndex)
		{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt("cabApiDomainIndex", cabApiDomainIndex);
		editor.commit();
		}

	@Override
	public void setTransferListHelpShown()
		{
		settingsTable.set("transfer_list_help_shown", 1);
		}

	@Override
	public void setTransferListSortOptions(TransferListSortOptions sortOptions)
		{
		settingsTable.set("transfer_list_sort_options", sortOptions.toJson());
		}

	@Override
	public void setupFinished()
		{
		// Runs only with an open user database. It registers push, stores the version code (which
		// ends appWasUpdated's true answer) and stamps the refresh time. Anything that must see
		// appWasUpdated as true has to run before this.
		Log.debug("setupFinished(): Enter");

		if (isUserDatabaseOpen())
			{
			registerPush();
			setAppVersionCode();
			updateLastSettingsRefreshAt();
			}
		}

	@Override
	public int shouldBeTracking()
		{
		// Evaluates at the current local time through the private overload.
		DateTime now = DateTime.now();
		return shouldBeTracking(now);
		}

	@Override
	public boolean shouldShowPasswordExpirationNotification()
		{
		// Shown when 6 or fewer days remain, -1 not being stored, and the count differs from the
		// one last marked as shown, so each count shows once. Example: 5 days left and 6 last
		// shown gives true; after setPasswordExpirationDaysShown(5) it gives false.
		boolean showNotification = false;
		if (isUserDatabaseOpen() && isLoggedIn())
			{
			int passwordExpirationDays = getPasswordExpirationDays();
			if (passwordExpirationDays != -1)
				{
				if (passwordExpirationDays <= 6)
					{
					int passwordExpirationDaysShown = settingsTable.getInt("password_expiration_days_shown");
					if (passwordExpirationDays != passwordExpirationDaysShown)
						{
						showNotification = true;
						}
					}
				}
			}
		return showNotification;
		}

	@Override
	public void startFirebase(Context context, boolean requireLogin)
		{
		// With requireLogin false, registration runs whether or not a user is logged in. Project
		// name and app id come from the selected domain's sender-id entry.
		if (!requireLogin || isLoggedIn())
			{
			String projectName = getSelectedCabGcmProjectName(context);
			String appId = getSelectedCabGcmAppId(context);
			FirebaseUtils.register(context, projectName, appId);
			FirebaseUtils.getToken();
			}
		}

	@Override
	public void startLogin(Context context)
		{
		Log.debug("startLogin(): Enter");
		// Only the location service starts here; login completes in finishLogin.
		MainApp.getInstance().startLocationService();
		}

	@Override
	public void startLogout()
		{
		// A completed registration is unregistered; otherwise any pending registration job is
		// cancelled. Push handling, the purge and download jobs and the location service then
		// stop, and finishLogout completes the logout.
		Log.debug("startLogout(): Enter");

		if (isPushRegistered())
			{
			unregisterPush();
			}
		else
			{
			PushRegJob.cancelJob();
			}

		FirebaseUtils.unregister();

		JobMgr.getInstance().cancelPurgeJob();
		JobMgr.getInstance().cancelDownloadJobs();

		MainApp.getInstance().stopLocationService();
		}

	@Override
	public ModuleUpdateAction startModuleUpdateAction()
		{
		// Returns the head without removing it and sets the in-progress flag. An empty queue
		// returns null and leaves the flag unchanged.
		ModuleUpdateAction moduleUpdateAction = null;

		synchronized (moduleUpdateActions)
			{
			if (moduleUpdateActions.size() > 0)
				{
				moduleUpdateActionInProgress = true;
				moduleUpdateAction = moduleUpdateActions.get(0);
				}
			}

		return moduleUpdateAction;
		}

	@Override
	public void submitEventData(EventData eventData, boolean runJobImmediately)
		{
		// Queues a single event as a one-element JSON array of type 11 in state 2. With
		// runJobImmediately set, API 24 and later run the transport thread directly, while older
		// devices schedule the job.
		EventData[] eventsData = new EventData[1];
		eventsData[0] = eventData;

		Log.debug("Submit event: {}", eventData.toString());

		String eventsDataJson = BaseModel.getGson().toJson(eventsData, EventData[].class);
		long createdAt = System.currentTimeMillis();
		transportTable.submitData("Event", 0L, 0L,
			eventsDataJson,
			11, 2, createdAt, null, -1, 0L);

		if (runJobImmediately)
			{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
				TransportJob.getInstance().runJobThread();
				}
			else
				{
				// pathway for older devices
				JobMgr.getInstance().startTransportJob();
				}
			}
		}

    @Override
    public long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form,
                               FormData formData) {
        // Turns a completed form into queued transport rows plus a history entry and returns the
        // id of the form-data row. Transfer forms use the form status id as entity id and the file
        // rows carry the header id as caller id. Example: header 300 with status 812 is queued
        // under entity 812 with caller id 300.
        long formHeaderId = formData.isTransfer() ? formData.getFormStatusId() : formData.getFormHeaderId();
        String moduleOrWorkflowName = module.getName();

        TransferForm transferForm = null;

        if (formData.isTransfer()) {
            transferForm = getTransferForm(formData.getFormHeaderId(), true);

            if (transferForm != null) {
                // Transfer forms are submitted under the workflow name
                moduleOrWorkflowName = transferForm.getName();
            }

            // Unless the transfer is declined or cancelled, values from the next visible transfer
            // point page onward are cleared before the HTML and JSON are built.
            if (!formData.isTransferDeclineOrCancel()) {
                int nextVisibleTransferPointPageNumber =
                        TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
                if (nextVisibleTransferPointPageNumber != -1) {
                    formData.clearFieldValues(nextVisibleTransferPointPageNumber, form.getPages());
                }
            }
        }

        Log.debug("Submit form: name={}, formHeaderId={}, formStatusId={}, isTransfer={}, entityId={}",
                moduleOrWorkflowName, formData.getFormHeaderId(), formData.getFormStatusId(), formData.isTransfer(), formHeaderId);

        // Copy any section form items to the FormData object.
        copySectionFormItems(form, formData);

        String html = null;
        // Driver punch modules get no HTML preview, and their history entry below stores no form
        // JSON either.
        if (formData != null && !module.usesDriverPunch() && !module.usesDriverHelperPunch()) {
            html = HTMLGenerator.generateHTML(context, moduleOrWorkflowName, formData.getSubmitted().getTime(),
                    form, formData, transferForm, formHeaderId);
        }

        // Clear form data after HTML generation.
        if (formData.isTransferDeclineOrCancel()) {
            // Delete field values for the decline or cancel action.
            formData.removeFieldValues();
            // Delete media stored for the form.
            Utilities.deleteFolder(context, String.valueOf(formData.getFormHeaderId()));
        }

        final List<String> audioGtids = formData.getBinaryIds(1);
        final List<String> imageGtids = formData.getBinaryIds(0);
        final long submitted = System.currentTimeMillis();
        Log.debug("Form audio: {} - images: {}", audioGtids.size(), imageGtids.size());
        // 0 means the URL request rows wait for nothing; only the form-data row gets bits set.
        final long startSearchForUploadsTime = 0;
        String callerId = formData.isTransfer() ? String.valueOf(formData.getFormHeaderId()) : null;

        final long transportJobId;
        userDatabase.get().beginTransaction();
        try {
            // Audio files must be uploaded first, and then their urls acquired
            // before adding the form data. The form data should wait until these
            // urls are ready. Likewise all the images must be uploaded first and
            // then their urls.
            long startSearchForFormDataTime = startSearchForUploadsTime;

            if (audioGtids.size() > 0) {
                for (String id : audioGtids) {
                    transportTable.submitFile("Audio", formData.getCompanyModuleId(), formHeaderId, id,
                            1,
                            0,
                            submitted, callerId, 1);
                }
                BinaryUrlRequest req = new BinaryUrlRequest();
                req.setFormHeaderId(formData.getFormHeaderId());
                req.setCreated(new DateTime(formData.getCreated()));
                req.setIds(audioGtids);
                transportTable.submitData("Audio URL Req", formData.getCompanyModuleId(), formHeaderId, req.toJson(), //data
                        2,
                        2,
                        submitted,
                        null,
                        1,
                        startSearchForUploadsTime);
                // With both audio and images the form row waits on 2 | 1 = 3; with images only it
                // waits on 1.
                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(1);
            }

            if (imageGtids.size() > 0) {
                for (String id : imageGtids) {
                    transportTable.submitFile("Image", formData.getCompanyModuleId(), formHeaderId, id,
                            1,
                            0,
                            submitted, callerId, 0);
                }
                BinaryUrlRequest req = new BinaryUrlRequest();
                req.setFormHeaderId(formData.getFormHeaderId());
                req.setCreated(new DateTime(formData.getCreated()));
                req.setIds(imageGtids);
                transportTable.submitData("Image URL Req", formData.getCompanyModuleId(), formHeaderId, req.toJson(), //data
                        2,
                        2,
                        submitted,
                        null,
                        0,
                        startSearchForUploadsTime);
                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(0);
            }

            // Drop positions that are at zero latitude and longitude.
            if (formData.getCreatedAt() != null &&
                    Utilities.isZeroLatLon(formData.getCreatedAt().getLatitude(), formData.getCreatedAt().getLongitude())) {
                // The positions are cleared before toJson below, so they are left out of both the
                // transport row and the history entry.
                formData.setCreatedAt(null);
            }

            if (formData.getSubmittedAt() != null &&
                    Utilities.isZeroLatLon(formData.getSubmittedAt().getLatitude(), formData.getSubmittedAt().getLongitude())) {
                formData.setSubmittedAt(null);
            }

            final String formJson = formData.toJson(false);
            // The form row starts in state 0 when it has attachments and in 2 otherwise;
            // updateTransportBinUrls moves it to 2 once its wait-mask check passes.
            transportJobId =
                    transportTable.submitData(moduleOrWorkflowName, //type = module name or workflow name
                            formData.getCompanyModuleId(), //companyModuleId
                            formHeaderId, //relatedId
                            formJson, //data
                            0,
                            (audioGtids.size() > 0 || imageGtids.size() > 0) ? 0 : 2,
                            submitted,
                            callerId,
                            -1, //resourceToHandle
                            startSearchForFormDataTime //resourcesToWaitFor
                    );
            // Record the submission in the history
            submissionHistoryTable.saveData(formHeaderId, formData.getCompanyModuleId(), moduleOrWorkflowName,
                    (module.usesDriverPunch() || module.usesDriverHelperPunch()) ? null : formJson,
                    html,
                    "Pending",
                    submitted,
                    formData.isTransfer() ? ModuleType.FormRouting : ModuleType.Form,
                    formData.isTransfer() ?
                            TransferExtraInfo.create(context, transferForm, formData) :
                            FormExtraInfo.fromForm(formData));
            // deleteSavedFormData runs inside this transaction and keeps the image folder, which
            // the queued uploads still need to read.
            deleteSavedFormData(context, formData.getFormHeaderId(), false);
            // Support for section forms. Delete temporary section form item data.
            deleteSectionFormItems(formData.getFormHeaderId());
            if (formData.isTransfer()) {
                markTransferFormDeleted(formData.getFormHeaderId());
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
        return transportJobId;
    }

    @Override
    public void submitLegacyTimekeepingEvents(Context context, long statusId, TimekeepingModuleDefinition moduleDefinition) {
        // Resubmits every legacy event of the session given as statusId. The root start is sent
        // with its start form and stored form data, all others with none. Every submission runs
        // inside this outer transaction.
        Log.debug("Submit legacy timekeeping events - sessiond ID: {}", statusId);
        TimekeepingSession session = getTimekeepingSession(statusId, true, false);
        userDatabase.get().beginTransaction();
        try {
            for (TimekeepingEvent event : session.getTimekeepingEvents()) {
                if (event.isLegacyEvent()) {
                    if (event.isRoot() && event.isStart()) {
                        submitTimekeepingEvent(context, event,
                                moduleDefinition.findStatusDefinitionByStatusId(event.getStatusId())
                                        .getStartForm(), event.getFormData());
                    } else {
                        submitTimekeepingEvent(context, event, null, null);
                    }
                }
            }
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public void submitLocationData(ArrayList<LocationData> locationDataList) {
        // Each batch goes into the local location history (time, latitude, longitude) and is also
        // queued as one type 10 JSON row in state 2. The transport then runs at once on API 24 and
        // later, or is scheduled on older versions.
        StringBuilder sb = new StringBuilder();
        List<LocationHistoryItem> locationHistory = new ArrayList<>();
        for (LocationData locationData : locationDataList) {
            sb.append(locationData.toDebugSafeString());
            locationHistory.add(new LocationHistoryItem(locationData.getUserTime().getMillis(),
                    locationData.getLatitude(), locationData.getLongitude()));
        }
        Log.debug("String Submit location: {}", sb);

        // The points sent are the day's track that the location history screen shows.
        locationHistoryTable.save(locationHistory);

        final String locationDataListJson = BaseModel.getGson().toJson(locationDataList, locationDataList.getClass());
        final long submitted = System.currentTimeMillis();

        transportTable.submitData("Location", //type
                0, //companyModuleId
                0, //relatedId
                locationDataListJson, //data
                10,
                2,
                submitted,
                null,
                -1, //resourceToHandle
                0); //resourcesToWaitFor

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TransportJob.getInstance().runJobThread();
        } else {
            JobMgr.getInstance().startTransportJob();
        }
    }

    @Override
    public void submitMessage(Message message) {
        // Wraps one message in a list and uses the batch path.
        List<Message> messages = new ArrayList<>();
        messages.add(message);
        submitMessages(messages);
    }

    @Override
    public void submitMessages(List<Message> messages) {
        // Messages with id -1 get a new entity id. All are saved locally as Sent and Pending, and
        // one type 4 row carries the whole list as JSON, keyed by the first message id. Local rows
        // and the queued row commit together. The list must not be empty.
        Log.debug("submitMessages(): {}", messages.size());
        userDatabase.get().beginTransaction();
        try {
            for (Message message : messages) {
                if (message.getMessageId() == -1) {
                    message.setMessageId(getNewEntityId());
                }
                message.setMessageType(MessageType.Sent);
                message.setStatus("Pending");
                message.setError(null);
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(),
                            message.getRecipients().toDebugString(true));
                } else {
                    Log.debug("submitMessages(): messageId: {} to: {}", message.getMessageId(),
                            message.getRecipients().toDebugString(false));
                }
                messagesTable.save(message);
            }
            transportTable.submitData("Message", //type
                    0, //companyModuleId
                    messages.get(0).getMessageId(), //relatedId
                    BaseModel.getGson().toJson(messages), //data
                    4,
                    2,
                    System.currentTimeMillis(), //submitted,
                    null,
                    -1, //resourceToHandle
                    0);
            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int statusIndex,
                                                   Form form, FormData formData) {
        // Submits a status form for an order job. The index must exist in the job's definition, or
        // IllegalArgumentException is thrown. The update carries the job's last status update id,
        // index and UTC start. Attachments go out as type 25 files and type 26 URL requests under
        // one new entity id, and the update as type 24 waiting on their bits. A Dispatching
        // history entry is saved.
        Log.debug("submitOrderJobStatusFormUpdate(): orderJobId: {} statusIndex: {}", orderJobId, statusIndex);
        OrderJob orderJob = getOrderJob(orderJobId);

        OrderStatus status = null;
        List<OrderStatus> statuses = orderDefinitionsTable.getOrderStatusList(orderJob.getOrderDefinitionId());
        for (OrderStatus s : statuses) {
            if (s.getIndex() == statusIndex) {
                status = s;
                break;
            }
        }

        if (status == null) {
            throw new IllegalArgumentException("Could not find order status for index " + statusIndex);
        }

        // The new status is set on the in-memory job only, which feeds the history info and the
        // return value; the stored row is changed only by clearing its draft and, for a final
        // status, the deleted flag.
        orderJob.setStatus(status.getIndex());
        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusFormUpdateData orderJobStatusFormUpdateData = new OrderJobStatusFormUpdateData();
        orderJobStatusFormUpdateData.setOrderId(orderJob.getOrderId());
        orderJobStatusFormUpdateData.setOrderJobId(orderJobId);
        if (orderJob.getLastStatusUpdate() != null) {
            orderJobStatusFormUpdateData.setOrderJobStatusId(orderJob.getLastStatusUpdate().getOrderJobStatusId());
            orderJobStatusFormUpdateData.setStatusIndex(orderJob.getLastStatusUpdate().getStatus());
            orderJobStatusFormUpdateData.setStatusStartUTC(orderJob.getLastStatusUpdate().getStartTime().withZone(DateTimeZone.UTC));
        }

        OrderFormData orderFormData = new OrderFormData(formData.getFieldValues());
        orderJobStatusFormUpdateData.setStatusFormData(orderFormData);

        // One entity id is shared by the uploads, the url requests and the status form update.
        final long entityId = getNewEntityId();
        final long startSearchForUploadsTime = 0;

        // Copy any section form items to the FormData object.
        copySectionFormItems(form, formData);

        String formTitle = context.getResources().getString(R.string.status) + " " + context.getResources().getString(R.string.form);
        final long currentMillis = System.currentTimeMillis();
        String html = HTMLGenerator.generateHTML(context, formTitle, currentMillis, form, formData, null, entityId);

        List<String> audioGtids = formData.getBinaryIds(1);
        List<String> imageGtids = formData.getBinaryIds(0);

        userDatabase.get().beginTransaction();
        try {
            // Audio files must be uploaded first, and then their urls acquired
            // before adding the form data. The form data should wait until these
            // urls are ready. Likewise all the images must be uploaded first and
            // then their urls.
            long startSearchForFormDataTime = startSearchForUploadsTime;

            if (audioGtids.size() > 0) {
                for (String gtid : audioGtids) {
                    transportTable.submitFile("Order Job Audio", 0, entityId, gtid,
                            25,
                            0,
                            currentMillis, String.valueOf(orderJobId), 1);
                }

                OrderBinaryUrlRequest statusFormAttachmentReq = new OrderBinaryUrlRequest();
                statusFormAttachmentReq.setOrderId(orderJob.getOrderId());
                statusFormAttachmentReq.setOrderJobId(orderJobId);
                DateTime created;
                // The order's creation time in UTC is the request's created time when known;
                // otherwise the current time is used.
                if (orderJob.getCreatedDate() != null) {
                    statusFormAttachmentReq.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    created = statusFormAttachmentReq.getOrderCreated();
                } else {
                    created = new DateTime(currentMillis).withZone(DateTimeZone.UTC);
                }
                statusFormAttachmentReq.setCreated(created);
                statusFormAttachmentReq.setIds(audioGtids);

                transportTable.submitData("Order Job Audio URL Req", 0, entityId, statusFormAttachmentReq.toJson(), //data
                        26,
                        2,
                        currentMillis, null, 1, startSearchForUploadsTime);

                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(1);
            }

            if (imageGtids.size() > 0) {
                for (String gtid : imageGtids) {
                    transportTable.submitFile("Order Job Image", 0, entityId, gtid,
                            25,
                            0,
                            currentMillis, String.valueOf(orderJobId), 0);
                }

                OrderBinaryUrlRequest statusFormAttachmentReq = new OrderBinaryUrlRequest();
                statusFormAttachmentReq.setOrderId(orderJob.getOrderId());
                statusFormAttachmentReq.setOrderJobId(orderJobId);
                DateTime created;
                if (orderJob.getCreatedDate() != null) {
                    statusFormAttachmentReq.setOrderCreated(orderJob.getCreatedDate().withZone(DateTimeZone.UTC));
                    created = statusFormAttachmentReq.getOrderCreated();
                } else {
                    created = new DateTime(currentMillis).withZone(DateTimeZone.UTC);
                }
                statusFormAttachmentReq.setCreated(created);
                statusFormAttachmentReq.setIds(imageGtids);

                transportTable.submitData("Order Job Image URL Req", 0, entityId, statusFormAttachmentReq.toJson(), //data
                        26,
                        2,
                        currentMillis, null, 0, startSearchForUploadsTime);

                startSearchForFormDataTime = startSearchForFormDataTime | binaryDataTypeToWaitMask(0);
            }

            final String statusJson = orderJobStatusFormUpdateData.toJson();
            // The caller id is the order job id only when attachments exist, matching the caller
            // id on the file rows.
            transportTable.submitData("Order Job Status Form Update", 0, entityId,
                    statusJson,
                    24,
                    (audioGtids.size() > 0 || imageGtids.size() > 0) ? 0 : 2,
                    currentMillis,
                    (audioGtids.size() > 0 || imageGtids.size() > 0) ? String.valueOf(orderJob.getOrderJobId()): null,
                    -1, //resourceToHandle
                    startSearchForFormDataTime); //resourcesToWaitFor

            submissionHistoryTable.saveData(entityId, 0, formTitle,
                    statusJson,
                    html,
                    "Pending",
                    currentMillis,
                    ModuleType.Dispatching,
                    OrderExtraInfo.fromOrderJob(orderJob, true));

            orderJobsTable.clearFormData(orderJobId);
            // Support for section forms. Delete temporary section form item data.
            deleteSectionFormItems(orderJobId);

            // statusIsFinal reads the status set above, so a job submitted at a final status is
            // marked deleted.
            if (orderJob.statusIsFinal()) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
        return orderJob;
    }

    @Override
    public void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus status) {
        // Moves a job to a new status without a form. A new id serves as both the status update id
        // and the entity id, and the device's last known position is attached. A type 23 row and a
        // Pending history entry are queued, and the job row gets the new status. A final status
        // without a form marks the job deleted; one with a form keeps the job so its form can
        // still be submitted.
        Log.debug("submitOrderJobStatusUpdate(): orderJobId: {} status: {} isFinal: {}", orderJobId, status.getLabel(), status.isFinalStatus());
        final OrderJob orderJob = getOrderJob(orderJobId);
        final DateTime now = new DateTime();

        OrderJobStatusUpdateData orderJobStatusUpdateData = new OrderJobStatusUpdateData();
        orderJobStatusUpdateData.setOrderId(orderJob.getOrderId());
        orderJobStatusUpdateData.setOrderJobId(orderJob.getOrderJobId());
        orderJobStatusUpdateData.setStatus(status.getIndex());
        orderJobStatusUpdateData.setOrderJobStatusId(getNewEntityId());
        orderJobStatusUpdateData.setStartTime(now);
        orderJobStatusUpdateData.setPosition(LocationMgr.INSTANCE.getLastKnownModelPosition(context));

        orderJob.setStatusLabel(status.getLabel());

        OrderJobStatusUpdate orderJobStatusUpdate = new OrderJobStatusUpdate();
        orderJobStatusUpdate.setOrderJobStatusId(orderJobStatusUpdateData.getOrderJobStatusId());
        orderJobStatusUpdate.setStatus(status.getIndex());
        orderJobStatusUpdate.setStartTime(now);

        final String dataJson = orderJobStatusUpdateData.toJson();
        userDatabase.get().beginTransaction();
        try {
            transportTable.submitData("Order Job Status Update Data", //type
                    0, //companyModuleId
                    orderJobStatusUpdateData.getOrderJobStatusId(),
                    dataJson, //data
                    23,
                    2,
                    now.getMillis(),
                    null,
                    -1, //resourceToHandle
                    0);

            submissionHistoryTable.saveData(orderJobStatusUpdateData.getOrderJobStatusId(), 0,
                    context.getResources().getString(R.string.status),
                    dataJson, //data
                    null, //htmlData
                    "Pending",
                    now.getMillis(),
                    ModuleType.Dispatching,
                    OrderExtraInfo.fromOrderJob(orderJob, false));

            orderJobsTable.updateStatus(orderJobId, status, orderJobStatusUpdate);

            if (status.isFinalStatus() && status.getForm() == null) {
                orderJobsTable.updateDeleted(orderJobId, true);
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public void submitTimekeepingEvent(Context context,
                                       TimekeepingEvent event,
                                       Form dynamicForm, FormData dynamicFormData)
    {
        // Records and queues one clock event. Section items are folded in, a preview is built when
        // form data exists, and the last known position fills a missing location. In the
        // transaction the event gets its entity id, submitted status id and row. The session is
        // then reloaded so the root duration covers this event. Attachments and the event, type 17
        // for a start and 20 for an end, are queued with a Pending history entry.
        Log.debug("Submit timekeeping event: {} time: {} isRoot: {} isPaid: {} isStart: {} isLegacy: {}",
                event.getSessionId(), event.getTimestamp().toString(),
                event.isRoot(), event.isPaid(), event.isStart(), event.isLegacyEvent());

        copySectionFormItems(dynamicForm, dynamicFormData);

        long moduleId = event.getCompanyModuleId();
        com.sollaren.customappbuilder.models.Module module = modulesTable.getModule(moduleId);

        TimekeepingStatusDefinition statusDefinition =
                getModuleTimekeeingDefinition(moduleId, event.getModuleVersion())
                        .findStatusDefinitionByStatusId(event.getStatusId());

        String statusName = event.isStart() ?
                statusDefinition.getStartLabel(context) : statusDefinition.getEndLabel(context);

        String htmlData = null;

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

        if(event.getLocation() == null)
        {
            event.setLocation(LocationMgr.INSTANCE.getLastKnownModelPosition(context));
        }

        TimekeepingSession session =
                getTimekeepingSession(event.getSessionId(), false, false);

        // Finds the previous event with this status. An end event takes its submitted status id
        // and start time from it, so an end must have its start stored in the session.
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
            // The form header id doubles as the entity id when form data exists, so the event, its
            // attachments and its history entry share it; otherwise a new id is drawn.
            long entityId = existingFormData != null ?
                    existingFormData.getFormHeaderId() : getNewEntityId();

            event.setTransportEntityId(entityId);

            long submittedStatusId;

            if(event.isRoot())
            {
                // The root event uses the session id
                submittedStatusId = session.getSessionId();
            }
            else if(event.isStart())
            {
                // A start gets a fresh id, which its later end reuses through previousEvent,
                // pairing the two.
                submittedStatusId = getNewEntityId();
            }
            else
            {
                submittedStatusId = previousEvent.getSubmittedStatusId();
            }

            event.setSubmittedStatusId(submittedStatusId);

            if(!event.isLegacyEvent())
            {
                long eventId = timekeepingTable.addEvent(event);
                event.setId(eventId);
            }
            else
            {
                timekeepingTable.updateIds(event);
            }

            // Reloaded after the insert so the root duration and the active check include this
            // event.
            session = getTimekeepingSession(event.getSessionId(), false, false);

            long duration = session.getRootDuration();

            // A session that is no longer active stores its duration as a closed period on both
            // the current and the original root rows.
            boolean isPeriod = !session.isActive();

            TimekeepingEvent currentRoot = session.getRootEvent(true);
            timekeepingTable.updateDuration(currentRoot.getId(), duration, isPeriod);

            TimekeepingEvent originalRoot = session.getRootEvent(false);

            if(originalRoot != null)
            {
                timekeepingTable.updateDuration(originalRoot.getId(), duration, isPeriod);
            }

            long currentTime = System.currentTimeMillis();
            List<String> audioIds = event.getBinaryIds(1);
            List<String> imageIds = event.getBinaryIds(0);
            long waitMask = 0L;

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
                // An end event reports its start's time, so the URL request identifies the status
                // period by when it began.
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

            // State 0 when there are attachments and 2 otherwise, as in submitFormData; the row
            // waits on the collected mask bits.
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

        JobMgr.getInstance().startTransportJob();

        synchronized (trackingScheduleSyncObj)
        {
            this.timekeepingSession = session;
        }

        // Rechecked after the cached session was replaced, so clocking out or starting an unpaid
        // break in WhenClockedIn mode stops tracking at once.
        checkTrackingSchedule();
    }

    @Override
    public void unregisterPush()
    {
        // Sets the user's registrations to state 3 and starts the registration job to act on them.
        String userId = getUserId();
        Log.debug("Unregister push: userId: {}", userId);
        pushRegTable.updateRegState(userId, System.currentTimeMillis(), 3);
        PushRegJob.startJob();
    }

    @Override
    public void updateLastSettingsRefreshAt()
    {
        // Also zeroed by handleModuleUpdateAction when the app is hidden, which forces the next
        // refresh.
        long currentTime = System.currentTimeMillis();
        Log.debug("Setting last setttings refresh at: {}", currentTime);
        settingsTable.set("last_settings_refresh_at", currentTime);
    }

    @Override
    public void updateMessageStatus(Context context,
                                    TransportItem transportItem,
                                    MessageSubmitResponse[] messages)
    {
        // Removes the message row with state 5 and saves each message's status and error in one
        // transaction; deleteFiles is false, so no files are touched.
        userDatabase.get().beginTransaction();

        try
        {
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
        // Stores the server registration id together with a request that holds the current push
        // token and a template of $(...) placeholders. The collapse key joins type, device serial,
        // action and module id with +, so later pushes with the same values can replace earlier
        // ones. High priority is requested on API 23 and later.
        Log.debug("Update push reg Id: id: {} userId: {} pushRegId: {}",
                item.getId(), item.getUserId(), pushRegId);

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
        // On the first run after an update to version code 552 or later, an existing completed
        // registration is expired so it is redone, or a new one is queued if none exists. This
        // must run before setupFinished stores the new version code.
        int versionCode = getAppVersionCode();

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
        // Stores the URLs for a batch of binaries and releases the form row. Expired URLs are only
        // logged. The binary rows go to state 2 with their URLs. The form row goes to state 2 when
        // isWaitMaskClear passes for this binary's bit, and that bit is then cleared. The URL
        // request row ends in state 4. The entity must have a form row.
        userDatabase.get().beginTransaction();

        try
        {
            long currentTime = System.currentTimeMillis();

            for(BinaryUrlItem binaryUrl : binaryUrls)
            {
                if(binaryUrl.checkExpirationDate())
                {
                    Log.error("URL is already expired - new expiration: {} URL: {}",
                            binaryUrl.getExpiration(),
                            binaryUrl.getUrl());
                }
            }

            transportTable.updatBinaryUrls(binaryUrls, 2, currentTime);

            int dataType = item.getFormDataType();
            List<TransportItem> recs = transportTable.getByEntityIdAndDataType(item.getEntityId(), dataType, false);
            TransportItem mainRec = recs.get(0);

            long waitMask = binaryDataTypeToWaitMask(item.getBinaryDataType());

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
        // The URL is saved on the entity's type 8 file row, which goes to state 2, and the URL
        // request row ends in state 4; already-expired URLs are only logged.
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
        // Stamps the current time and uses the full overload.
        updateTransportState(context, item, newState, statusUrl, deleteFiles, System.currentTimeMillis());
    }

    public void updateTransportState(Context context, TransportItem item,
                                     int newState, String statusUrl, boolean deleteFiles, long currentTime)
    {
        // State 5 removes the row, or every row of the entity for multipart types, and with
        // deleteFiles it also broadcasts and deletes the local files. Other states without a
        // status URL update the state and a repeat count: the count grows by one when the row is
        // already in that state and resets to 0 on a change. Example: state 3 with count 2 set to
        // 3 again gives count 3; set to 2 it gives 0.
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
            int stateCount = 0;

            if(item.getState() == newState)
            {
                stateCount = item.getStateCount() + 1;
            }

            transportTable.updateState(item.getId(), newState, currentTime, stateCount);
        }
        else
        {
            // With a status URL, the row's state and the history entry's status-check URL are
            // saved together.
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
        // Records a server status for a queued item. History, and timekeeping rows for timekeeping
        // items, get the status when the item needs it. Completed and Failed finish the item,
        // since state 5 deletes the row; any other status moves it to state 3. After commit the
        // matching list refreshes and finished items lose their files.
        int newState;
        boolean showFailedNotification = false;
        boolean showCrewFailedNotification = false;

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
                else if(item.getDataType() == 27 && "Failed".equals(status))
                {
                    showCrewFailedNotification = true;
                }
            }

            if(status != null && (status.equals("Completed") || status.equals("Failed")))
            {
                newState = 5;
            }
            else
            {
                newState = 3;
            }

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

        // A Failed timekeeping item raises the timekeeping notification for its module.
        if(showFailedNotification)
        {
            TimekeepingActivity.createTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
        }
        // Likewise for a crew timekeeping submission (data type 27) whose status was "Failed".
        if(showCrewFailedNotification)
        {
            CrewTimekeepingActivity.createCrewTimekeepingSubmissionFailedNotification(context, item.getCompanyModuleId());
        }
    }

    //region Crew timekeeping
    @Override
    public Map<Long, CrewMember> getCrewMembers(String nameFilter, SortOrder sortOrder) {
        // A null filter is passed on as an empty string.
        return crewMemberTable.getCrewMembers(nameFilter == null ? "" : nameFilter, sortOrder);
    }

    @Override
    public CrewMember getCrewLeader() {
        // The leader is the member saveCrewTimekeepingStateData stores with the crew-leader flag
        // set.
        return crewMemberTable.getCrewLeader();
    }

    @Override
    public TimekeepingSession getCrewTimekeepingSession(long userId, long sessionId, boolean includeFormData, boolean includeFormPreview) {
        // Built like getTimekeepingSession(), from the crew member's rows.
        if (sessionId == -1) {
            // Sessions are kept per crew member: the last session and its events are looked up by
            // user id, and the two flags choose whether form data and previews are loaded.
            sessionId = crewTimekeepingTable.getLastSessionId(userId);
        }

        TimekeepingSession session = new TimekeepingSession();
        session.setSessionId(sessionId);

        ArrayList<TimekeepingEvent> statuses;
        if (sessionId != -1) {
            statuses = crewTimekeepingTable.getEventsBySessionId(userId, sessionId, includeFormData, includeFormPreview);
        } else {
            session.setCompanyModuleId(-1);
            session.setModuleVersion(null);
            session.setSessionStart(null);
            session.setCurrentStatusId(-1);
            session.setCurrentStatusIsStart(false);
            statuses = new ArrayList<>();
        }

        session.setTimekeepingEvents(statuses);

        if (!statuses.isEmpty()) {
            TimekeepingEvent first = statuses.get(0);
            session.setCompanyModuleId(first.getCompanyModuleId());
            session.setModuleVersion(first.getModuleVersion());
            session.setSessionStart(first.getTimestamp());

            TimekeepingEvent last = statuses.get(statuses.size() - 1);
            session.setCurrentStatusId(last.getStatusId());
            session.setCurrentStatusIsStart(last.isStart());
        }

        return session;
    }

    @Override
    public void submitCrewTimekeepingEvent(Context context, List<TimekeepingEvent> events, Form dynamicForm, FormData dynamicFormData) {
        // Submits one status change for several crew members as one transport row. The first event
        // sets the status, label, time and module. Every event shares the form data, preview,
        // position and one entity id. Each member's event is stored and its root duration updated,
        // and a CrewStatus records its session, submitted status id and, for an end, the start
        // time. An empty list does nothing.
        if (events.isEmpty()) {
            return;
        }

        TimekeepingEvent firstEvent = events.get(0);
        Log.debug("Submit crew timekeeping events: {} statusId: {} time: {} isRoot: {} isStart: {}",
                events.size(), firstEvent.getStatusId(), firstEvent.getTimestamp().toString(), firstEvent.isRoot(), firstEvent.isStart());

        copySectionFormItems(dynamicForm, dynamicFormData);

        TimekeepingStatusDefinition statusDefinition =
                getModuleTimekeeingDefinition(firstEvent.getCompanyModuleId(), firstEvent.getModuleVersion())
                        .findStatusDefinitionByStatusId(firstEvent.getStatusId());
        String statusName = firstEvent.isStart() ?
                statusDefinition.getStartLabel(context) : statusDefinition.getEndLabel(context);
        String htmlData = null;
        if (dynamicFormData != null) {
            htmlData = HTMLGenerator.generateHTML(context, statusName, firstEvent.getTimestamp().getMillis(),
                    dynamicForm, dynamicFormData, null, dynamicFormData.getFormHeaderId());
        }

        Position position = LocationMgr.INSTANCE.getLastKnownModelPosition(context);
        List<CrewStatus> crewStatuses = new ArrayList<>();
        List<String> crewMemberNames = new ArrayList<>();
        long firstRootDuration = 0;

        userDatabase.get().beginTransaction();
        try {
            long entityId = dynamicFormData != null ? dynamicFormData.getFormHeaderId() : getNewEntityId();

            for (TimekeepingEvent event : events) {
                event.setFormData(dynamicFormData);
                event.setHasFormData(dynamicFormData != null);
                event.setFormPreview(htmlData);
                event.setHasFormPreview(!TextUtils.isEmpty(htmlData));
                if (event.getLocation() == null) {
                    event.setLocation(position);
                }
                event.setStatus("Pending");
                event.setTransportEntityId(entityId);

                // The submitted status id links a start and its end as in submitTimekeepingEvent:
                // the root uses the session id, a start gets a fresh id, and an end reuses the id
                // of the member's matching start.
                TimekeepingSession session = getCrewTimekeepingSession(event.getCrewUserId(), event.getSessionId(), false, false);
                TimekeepingEvent previousEvent = session.getLastEvent(event.getStatusId(), event.getId());
                long submittedStatusId;
                if (event.isRoot()) {
                    submittedStatusId = event.getSessionId();
                } else if (event.isStart()) {
                    submittedStatusId = getNewEntityId();
                } else {
                    submittedStatusId = previousEvent.getSubmittedStatusId();
                }
                event.setSubmittedStatusId(submittedStatusId);
                event.setId(crewTimekeepingTable.addEvent(event));

                session = getCrewTimekeepingSession(event.getCrewUserId(), event.getSessionId(), false, false);
                long duration = session.getRootDuration();
                boolean isPeriod = !session.isActive();
                crewTimekeepingTable.updateDuration(session.getRootEvent(true).getId(), duration, isPeriod);
                TimekeepingEvent originalRoot = session.getRootEvent(false);
                if (originalRoot != null) {
                    crewTimekeepingTable.updateDuration(originalRoot.getId(), duration, isPeriod);
                }

                // Only the first member's root duration is kept, for the single history entry.
                if (crewStatuses.isEmpty()) {
                    firstRootDuration = duration;
                }
                CrewMember crewMember = crewMemberTable.getCrewMember(event.getCrewUserId());
                crewMemberNames.add(crewMember != null ? crewMember.getName() : String.valueOf(event.getCrewUserId()));
                // An end sends the previous event's time as its start. A start, or an end without
                // a previous event, sends null.
                crewStatuses.add(new CrewStatus(event.getCrewUserId(),
                        session.getSessionId(),
                        submittedStatusId,
                        event.isStart() || previousEvent == null ? null : CustomDateTime.Companion.fromMillis(previousEvent.getTimestamp().getMillis()),
                        null));
            }

            CrewTimekeepingEventData eventData = new CrewTimekeepingEventData(firstEvent.getCompanyModuleId(),
                    firstEvent.getModuleVersion(),
                    crewStatuses,
                    firstEvent.getStatusId(),
                    position,
                    CustomDateTime.Companion.fromMillis(firstEvent.getTimestamp().getMillis()),
                    dynamicFormData != null ? dynamicFormData.getFieldValues() : null);

            String data = eventData.toJson();
            long currentTime = System.currentTimeMillis();
            transportTable.submitData("Crew Timekeeping",
                    firstEvent.getCompanyModuleId(),
                    entityId,
                    data,
                    TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING,
                    TRANSPORT_STATE_SEND,
                    currentTime, null, -1, 0L);

            // One history entry for the crew's submission, naming its members; the transport's
            // status check completes it.
            submissionHistoryTable.saveData(entityId,
                    firstEvent.getCompanyModuleId(),
                    statusName,
                    data,
                    htmlData,
                    "Pending",
                    currentTime,
                    ModuleType.CrewTimekeeping,
                    CrewTimekeepingExtraInfo.create(firstEvent, firstRootDuration, TextUtils.join(", ", crewMemberNames)));

            // As in submitTimekeepingEvent, the section items copied into the form data go.
            if (dynamicFormData != null) {
                deleteSectionFormItems(dynamicFormData.getFormHeaderId());
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }

        Broadcast.send(context, Broadcast.UPDATE_TIMEKEEPING);
        JobMgr.getInstance().startTransportJob();
    }

    @Override
    public void saveCrewTimekeepingStateData(Context context, CrewTimekeepingStateData crewTimekeepingStateData, boolean forceUpdate) {
        // The server's crew replaces the stored one. Each member's stored events give way to the
        // events of the member's state, built as saveTimekeepingStateData builds them.
        if (crewTimekeepingStateData == null) {
            if (forceUpdate) {
                Log.debug("saveCrewTimekeepingStateData(): no crew state, clearing the stored crew");
                userDatabase.get().beginTransaction();
                try {
                    crewMemberTable.deleteAll();
                    crewTimekeepingTable.deleteAllRecords(CrewTimekeepingTable.TABLE_NAME);
                    userDatabase.get().setTransactionSuccessful();
                } finally {
                    userDatabase.get().endTransaction();
                }
            } else {
                Log.error("Crew timekeeping state data not present - aborting save");
            }
            return;
        }

        Log.debug("saveCrewTimekeepingStateData(): members: {} force update: {}", crewTimekeepingStateData.getCrewMembers().size(), forceUpdate);

        // Definitions the crew uses but the database lacks are saved first, each in its own
        // transaction, so the lookups below find them.
        for (TimekeepingModule timekeepingModule : crewTimekeepingStateData.getCrewTimeKeepingModule()) {
            if (getModuleTimekeeingDefinition(timekeepingModule.getCompanyModuleId(), timekeepingModule.getVersion()) == null) {
                saveTimekeepingModule(timekeepingModule);
            }
        }

        userDatabase.get().beginTransaction();
        try {
            // The crew table is rebuilt with the leader flagged, and every crew event except the
            // leader's own is deleted before each member's state is replayed.
            crewMemberTable.deleteAll();
            CrewMember crewLeader = crewTimekeepingStateData.getCrewLeader();
            crewLeader.setCrewLeader(true);
            crewMemberTable.add(crewLeader);
            crewMemberTable.add(crewTimekeepingStateData.getCrewMembers());
            crewTimekeepingTable.deleteAllExceptCrewLeaderRecords(crewLeader.getId());

            for (Map.Entry<String, TimekeepingState> entry : crewTimekeepingStateData.getCrewTimekeepingState().entrySet()) {
                // Map keys are user ids written as decimal strings; a key that is not a number
                // throws and rolls the whole transaction back.
                long userId = Long.parseLong(entry.getKey());
                TimekeepingState timekeepingState = entry.getValue();
                if (timekeepingState == null || timekeepingState.getStatuses() == null) {
                    continue;
                }

                TimekeepingModuleDefinition definition = getModuleTimekeeingDefinition(timekeepingState.getCompanyModuleId(), timekeepingState.getModuleVersion());
                // The events of this root session are deleted before the replay, which also covers
                // the leader's own session left by the delete above.
                for (TimekeepingEvent event : getCrewTimekeepingSession(userId, timekeepingState.getRootSubmittedStatusId(), false, false).getTimekeepingEvents()) {
                    crewTimekeepingTable.deleteRecord(event.getId());
                }

                timekeepingState.sortStatuses();
                List<TimekeepingEvent> events = new ArrayList<>();
                TimekeepingStateStatus rootStatus = null;
                for (TimekeepingStateStatus status : timekeepingState.getStatuses()) {
                    TimekeepingStatusDefinition statusDefinition = definition.findStatusDefinitionByStatusId(status.getStatusId());
                    // The root start is inserted at index 0 and the root end appended last, so the
                    // root brackets its sub-status events; for every other status its start comes
                    // before its end.
                    if (status.getStatusId() == 1) {
                        rootStatus = status;
                    } else if (status.getStart() != null) {
                        events.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, status, statusDefinition, true, getNewEntityId(), this));
                    }
                    if (status.getStatusId() != 1 && status.getEnd() != null) {
                        events.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, status, statusDefinition, false, getNewEntityId(), this));
                    }
                }
                if (rootStatus != null) {
                    TimekeepingStatusDefinition rootDefinition = definition.findStatusDefinitionByStatusId(1);
                    if (rootStatus.getStart() != null) {
                        events.add(0, TimekeepingEvent.fromTimekeepingState(context, timekeepingState, rootStatus, rootDefinition, true, getNewEntityId(), this));
                    }
                    if (rootStatus.getEnd() != null) {
                        events.add(TimekeepingEvent.fromTimekeepingState(context, timekeepingState, rootStatus, rootDefinition, false, getNewEntityId(), this));
                    }
                }

                for (TimekeepingEvent event : events) {
                    event.setCrewUserId(userId);
                    event.setId(crewTimekeepingTable.addEvent(event));
                }

                TimekeepingSession session = getCrewTimekeepingSession(userId, timekeepingState.getRootSubmittedStatusId(), false, false);
                TimekeepingEvent rootEvent = session.getRootEvent(true);
                if (rootEvent != null) {
                    // Only the current root row's duration is updated here, whereas
                    // submitCrewTimekeepingEvent also updates the original root.
                    crewTimekeepingTable.updateDuration(rootEvent.getId(), session.getRootDuration(), !session.isActive());
                }
            }

            userDatabase.get().setTransactionSuccessful();
        } finally {
            userDatabase.get().endTransaction();
        }
    }

    @Override
    public boolean getCrewTimekeepingSubmissionsInProgress() {
        // True while any crew timekeeping row remains in the transport table, whatever its state.
        return transportTable.getInt("count(*)", 0, "data_type=?", String.valueOf(TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING)) > 0;
    }

    @Override
    public ScreenOptions getActiveScreenOptions() {
        // One definition for each timekeeping module version that is current or still open in a
        // crew session.
        List<String> activeModuleVersions = crewTimekeepingTable.getActiveModuleVersions();
        List<TimekeepingModuleDefinition> timekeepingModules = new ArrayList<>();

        for (Module module : modulesTable.getModules().getModules()) {
            if (module.getType() == ModuleType.TimeKeeping) {
                Set<String> moduleVersions = new LinkedHashSet<>();
                moduleVersions.add(module.getVersion());
                moduleVersions.addAll(activeModuleVersions);

                for (String moduleVersion : moduleVersions) {
                    TimekeepingModuleDefinition definition = getModuleTimekeeingDefinition(module.getCompanyModuleId(), moduleVersion);
                    if (definition != null) {
                        definition.setCompanyModuleId(module.getCompanyModuleId());
                        definition.setModuleVersions(Collections.singletonList(moduleVersion));
                        timekeepingModules.add(definition);
                    }
                }
            }
        }

        return new ScreenOptions(new ScreenOptions.CrewOptions(timekeepingModules));
    }

    @Override
    public boolean getCrewTimekeepingHelpShown() {
        // Like the other help flags, stored as 1 once shown and read as shown only for 1.
        return settingsTable.getInt(SettingsTable.KEY_CREW_TIMEKEEPING_HELP_SHOWN) == 1;
    }

    @Override
    public void setCrewTimekeepingHelpShown() {
        settingsTable.set(SettingsTable.KEY_CREW_TIMEKEEPING_HELP_SHOWN, 1);
    }

    @Override
    public boolean getCrewTimekeepingAddRemoveHelpShown() {
        return settingsTable.getInt(SettingsTable.KEY_CREW_TIMEKEEPING_ADD_REMOVE_HELP_SHOWN) == 1;
    }

    @Override
    public void setCrewTimekeepingAddRemoveHelpShown() {
        settingsTable.set(SettingsTable.KEY_CREW_TIMEKEEPING_ADD_REMOVE_HELP_SHOWN, 1);
    }

    @Override
    public ListSortOptions getCrewTimekeepingLandingListSortOptions() {
        String json = settingsTable.getString(SettingsTable.KEY_CREW_TIMEKEEPING_LANDING_LIST_SORT_OPTIONS);
        // Returns null when nothing is stored.
        return TextUtils.isEmpty(json) ? null : BaseModel.fromJson(json, ListSortOptions.class);
    }

    @Override
    public void setCrewTimekeepingLandingListSortOptions(ListSortOptions listSortOptions) {
        settingsTable.set(SettingsTable.KEY_CREW_TIMEKEEPING_LANDING_LIST_SORT_OPTIONS, listSortOptions.toJson());
    }
    //endregion

    //region Payments
    @Override
    public String getCardReaderSerialNumber() {
        // Kept in the user database settings, so each user has their own stored reader.
        return settingsTable.getString(SettingsTable.KEY_CARD_READER_SERIAL_NUMBER);
    }

    @Override
    public void saveCardReaderSerialNumber(String serialNumber) {
        settingsTable.set(SettingsTable.KEY_CARD_READER_SERIAL_NUMBER, serialNumber);
    }

    @Override
    public PaymentIntentInfo getPaymentIntentInfo() {
        String json = settingsTable.getString(SettingsTable.KEY_PAYMENT_INTENT_INFO);
        // Returns null when nothing is stored; otherwise the JSON is parsed with the shared Gson
        // instance.
        return TextUtils.isEmpty(json) ? null : BaseModel.getGson().fromJson(json, PaymentIntentInfo.class);
    }

    @Override
    public void savePaymentIntentInfo(PaymentIntentInfo paymentIntentInfo) {
        // A null argument writes null over the stored value.
        settingsTable.set(SettingsTable.KEY_PAYMENT_INTENT_INFO,
                paymentIntentInfo == null ? null : BaseModel.getGson().toJson(paymentIntentInfo));
    }

    /**
     * The card reader menu item of internal builds shows this flag. Readers are simulated unless
     * it was turned off.
     */
    @Override
    public boolean getUseSimulatedCardReader() {
        // Read from preferences with true as the default, so the value applies to every user on
        // the device.
        return getSharedPreferences().getBoolean("useSimulatedCardReader", true);
    }
    //endregion

    @Override
    public long getLastDeviceTimeCheckAtMs() {
        // Stored as epoch milliseconds in the settings table.
        return settingsTable.getLong(SettingsTable.KEY_LAST_DEVICE_TIME_CHECK_AT_MS);
    }

    @Override
    public void saveLastDeviceTimeCheckAtMs(long timeMs) {
        settingsTable.set(SettingsTable.KEY_LAST_DEVICE_TIME_CHECK_AT_MS, timeMs);
    }

    @Override
    public Module getModuleByApiModuleId(String apiModuleId) {
        // Looks a module up by the API's string module id rather than by the numeric company
        // module id.
        return modulesTable.getModuleByModuleId(apiModuleId);
    }

    @Override
    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long orderDefinitionId) {
        return orderDefinitionsTable.getClientCustomFieldsDefinition(orderDefinitionId);
    }

    @Override
    public boolean getOrderJobRemovedOrDeleted(long orderJobId) {
        // A job that is missing also counts, so callers treat a purged job like a removed one.
        OrderJob orderJob = orderJobsTable.getOrderJob(orderJobId);
        return orderJob == null || orderJob.isDeleted() || orderJob.getSyncStatus() == SyncStatusType.Removed;
    }

    @Override
    public List<LocationHistoryItem> getLocationHistory() {
        // Returns the points that submitLocationData saved.
        return locationHistoryTable.getLocations();
    }
}
