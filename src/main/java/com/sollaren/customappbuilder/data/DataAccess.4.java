package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.LanguagePack;
import com.sollaren.customappbuilder.models.LanguagePackData;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageData;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.TrackingSchedule;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.transport.GroupDownloadJob;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.UserDownloadJob;
import com.sollaren.customappbuilder.ui.activity.MessagingActivity;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes app data across the util and user databases, shared preferences and files in
 * the user folder.
 */
public class DataAccess implements IDataAccess
{
    private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

    private final static Object syncObj = new Object();

    /**
     * Guards trackingEnabled and trackingSchedule as a pair.
     */
    private final Object trackingScheduleSyncObj = new Object();
    private boolean trackingEnabled;
    private TrackingSchedule trackingSchedule;

    private Database utilDatabase;
    private Database userDatabase;
    private SettingsTable settingsTable;
    private UtilTable utilTable;
    private UsersTable usersTable;
    private GroupsTable groupsTable;
    private SavedFormDataTable savedFormDataTable;
    private TransferFormsTable transferFormsTable;
    private PushRegTable pushRegTable;
    private ModuleFormsTable moduleFormsTable;
    private LanguagePacksTable languagePacksTable;
    private TransportTable transportTable;
    private SectionFormValuesTable sectionFormValuesTable;
    private SectionFormHeadersTable sectionFormHeadersTable;
    private ModulesTable modulesTable;
    private MessagesTable messagesTable;
    private CustomListsTable customListsTable;
    private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
    /**
     * Read and written while holding the moduleUpdateActions lock.
     */
    private boolean moduleUpdateActionInProgress = false;

    @Override
    public void refreshTransportBinUrls(TransportItem item)
    {
        // All three state changes and the wait-mask update commit together or not at all.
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
            // The form record is reset and its wait-mask bit for this binary is set again, so the
            // form waits for the binary before it proceeds.
            transportTable.updateState(formTransportItem.getId(), 0, utcNow);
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
        String userId = getUserId();
        Log.debug("Register push: userId: {}", userId);
        PushRegItem pushRegItem = pushRegTable.getByUserId(userId, 3, true);
        // A new registration is submitted only when no row is found for this user.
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
        // Header ids go in as a CSV: the ids from the true call first, then those from the false
        // call. For "12,13" and "20" the result is "12,13,20". The comma is added only when both
        // parts are non-empty, so "" and "20" give "20".
        StringBuilder formHeaderIdsCsv = new StringBuilder(sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, true));

        String additionalHeadersCsv = sectionFormHeadersTable.getHeaderIdsAsCsv(formHeaderId, false);
        if (!TextUtils.isEmpty(additionalHeadersCsv))
        {
            if (formHeaderIdsCsv.length() > 0) formHeaderIdsCsv.append(',');

            formHeaderIdsCsv.append(additionalHeadersCsv);
        }


        // Values are restored before the header, both in one transaction, so a failure rolls back
        // both.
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
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("accessTokenKey", accessToken);
        // Stores the absolute UTC expiry in millis, not the duration. With expiresInSeconds = 3600
        // at now = T, it stores T + 3,600,000. The int cast requires the value to fit in an int.
        editor.putLong("accessTokenExpiresKey", DateTime.now(DateTimeZone.UTC).plusSeconds((int)expiresInSeconds).getMillis());
        editor.commit();
    }

    @Override
    public void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction action)
    {
        Log.debug("saveAndHandleModuleUpdateAction(): {}", action.toString());

        // The list is its own lock. Duplicates are checked with equals() and dropped. When an
        // update is already running, the action stays queued and this call returns.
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

        // The action is handled outside the lock, so new actions can still be queued meanwhile.
        startModuleUpdateAction();

        handleModuleUpdateAction(context, action);
    }

    @Override
    public void saveCompanyLogo(Bitmap logo) throws IOException
    {
        // The logo path is stored only when saveImage returns one.
        String uri = saveImage(logo, "logo.png", Bitmap.CompressFormat.PNG);

        if(uri != null)
        {
            settingsTable.set("logo_uri", uri);
        }
    }

    @Override
    public void saveCustomList(long id, CustomList customList)
    {
        customListsTable.saveCustomList(id, customList);
    }

    @Override
    public void saveForcePingRate(boolean flag)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("forcePingRate", flag);
        editor.commit();
    }

    @Override
    public void saveFormData(String formJson, FormData formData, boolean isTransfer)
    {
        Log.debug("saveFormData(): companyModuleId: {} version: {} name: {} transfer: {}", formData.getCompanyModuleId(), formData.getModuleVersion(), formJson, isTransfer);

        // Saving a transfer draft and flagging it as saved commit together.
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
        Log.debug("saveFormModule(): companyModuleId: {} version: {} name: {} ", formModule.getCompanyModuleId(), formModule.getVersion(), formModule.getName());

        //If no form is set, set a blank one.
        if (formModule.getSettings().getForm() == null)
        {

            String error = "Form null for module " + formModule.getName() + " " + formModule.getCompanyModuleId();
            Utilities.showMessage(MainApp.getAppContext(), error);
            Log.error("DataAccess.saveFormModule(): {}", error);

            formModule.getSettings().setForm(new Form());
        }

        // The stored version is read before the transaction, because updateModule below replaces
        // it.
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
            if(!formModule.getVersion().equals(oldModuleVersion))
            {
                // The old version's form is dropped only when no drafts still use that version.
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

        // The old form file is deleted only after the DB delete has committed, so a rollback keeps
        // the file.
        if (previousFormDeleted)
        {
            deleteModuleFormFile(context, formModule.getCompanyModuleId(), oldModuleVersion);
        }
    }

    @Override
    public void saveGCMRegId(String newRegId)
    {
        Log.debug("Saving new push reg ID: {}", newRegId);

        String oldRegId = getGCMRegId();
        // An unchanged id returns early. A null newRegId is only dereferenced when an old id
        // exists.
        if(!TextUtils.isEmpty(oldRegId) && newRegId.equals(oldRegId)) return; //if the same as what we have, dont do anything

        utilDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            utilTable.set("gcm_reg_id", newRegId);

            // Reached only when an old id exists and differs from the new one, since the equal
            // case returned above.
            if(!TextUtils.isEmpty(oldRegId) && !newRegId.equals(oldRegId))
            {
                //reg ID change - unregister the old PushRegId and create new
                Log.debug("Push reg ID change detected - old reg ID: {}", oldRegId);
                PushRegItem pushRegItem = pushRegTable.getByUserId(getUserId(), 4, false);
                if(pushRegItem != null)
                {
                    // The old push registration is deleted before a new one is submitted;
                    // registerPush skips submitting when a matching row still exists.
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
        settingsTable.saveGpsSettings(gpsSettings);

        // Enabled flag and schedule change under one lock so readers never pair a new flag with an
        // old schedule.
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
        // Delete-all and save share one transaction; a failure keeps the previous groups.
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
        final File imageFile = new File(Utilities.getUserFolderPath(MainApp.getAppContext()), filename);

        FileOutputStream fos;

        fos = new FileOutputStream(imageFile);

        // Overwrites any existing file of the same name in the user folder. PNG is lossless, so
        // Android ignores the quality value for it.
        bitmap.compress(compressFormat, 100, fos);
        fos.flush();
        fos.close();

        return imageFile.getAbsolutePath();
    }

    @Override
    public void saveLanguagePackData(long packId, String code, String name, LanguagePackData data)
    {
        LanguagePack languagePack = data.getLanguagePack();
        long utcNow = System.currentTimeMillis();
        languagePacksTable.saveLanguagePack(packId, code, name, languagePack, false, utcNow);
    }

    @Override
    public void saveLoginError(TransportError lastLoginError)
    {
        if(lastLoginError != null) Log.warn("Save login error: {}", lastLoginError.toString());

        // The static lock serializes login-error writes across all instances.
        synchronized(syncObj)
        {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // A null error clears the stored one and sends no broadcast.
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
        boolean hasUnread = false;

        userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
        try
        {
            // lastModified is stored in the same transaction as the messages, so a failed save
            // does not advance it.
            settingsTable.set("messages_last_modified", lastModified);

            if(null != messageData.getMessages() && messageData.getMessages().size() > 0)
            {
                // Runs save, delete, mark read, mark unread in that order; for an id in several
                // lists, the later step wins.
                messagesTable.save(messageData.getMessages());

                for(Message msg : messageData.getMessages())
                {
                    // Any incoming message in the batch triggers the notification, whatever its
                    // read state.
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
            // A lower count of cached users than of distinct ids in the batch triggers a full user
            // download.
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

        // The badge update is sent on every call, even with no new messages.
        Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");

        if(hasUnread)
        {
            Log.debug("Received new messages - creating notification");

            Broadcast.send(new Intent("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES"));

            Intent intent = new Intent(MainApp.getAppContext(), MessagingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fixed id 1001 makes each new batch replace the previous notification. Locale.US
            // keeps the count in ASCII digits.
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

        // Icon overrides are applied before saving so they are persisted with the module.
        checkForSvgIcon(module);

        modulesTable.saveModule(module);

        //check if we're switching from png back to vector icon
        if(oldModule != null) checkSwitchToSvgIcon(oldModule, module);
    }

    @Override
    public void saveModuleIcon(Bitmap bitmap, long companyModuleId) throws IOException
    {
        if(bitmap != null)
        {
            // The icon file is named after companyModuleId and replaces any earlier icon for that
            // module.
            String uri = saveImage(bitmap, String.valueOf(companyModuleId) + ".png", Bitmap.CompressFormat.PNG);
            if (uri != null)
            {
                modulesTable.saveIcon(uri, companyModuleId);
            }
        }
        else
        {
            // A null bitmap clears the stored icon to an empty string.
            modulesTable.saveIcon("", companyModuleId);
        }
    }

    @Override
    public void saveModules(Context context, ModuleList moduleList)
    {
        Log.debug("saveModules(): {}", moduleList.getModules().size());

        //filter out modules with an invalid type
        for(int x = moduleList.getModules().size() - 1; x >= 0; x--)
        {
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

                // Unchanged modules leave the list, so only new and changed ones are saved and get
                // icon checks below.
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
            // Holds the value returned for the last module in deletedModules, since each pass
            // overwrites it; it stays -1 when no module is deleted.
            long tkeepingDefId = -1; //tkeeping def id holder

            userDatabase.get().beginTransaction(); //BEGIN TRANSACTION
            try
            {
                if (moduleList.getModules().size() > 0) modulesTable.saveModules(moduleList); //save to DB

                if (deletedModules.size() > 0)
                {
                    for (Module deletedModule : deletedModules)
                    {
                        tkeepingDefId = deleteModuleAndData(deletedModule, deletedItems);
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


}
