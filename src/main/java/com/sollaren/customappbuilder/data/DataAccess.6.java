package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.d;
import android.text.TextUtils;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.DebugUrlRequest;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.ModuleUpdateAction;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferFormInfo;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.transport.push.FirebaseUtils;
import com.sollaren.customappbuilder.transport.push.PushRegJob;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.TestManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes app data through the per-user database tables and shared preferences.
 */
public class DataAccess implements IDataAccess
	{
	private static final Logger Log = LoggerFactory.getLogger(DataAccess.class);

	private UsersTable usersTable;
	private ModulesTable modulesTable;
	private ModuleFormsTable moduleFormsTable;
	private TransferFormsTable transferFormsTable;
	private TransferFormDefinitionsTable transferFormDefinitionsTable;
	private TransferSubmissionsTable transferSubmissionsTable;
	private OrderDefinitionsTable orderDefinitionsTable;
	private CustomListsTable customListsTable;
	private PushRegTable pushRegTable;
	private boolean gcmRegistered;
	private TransportTable transportTable;
	private ModuleTimekeepingTable moduleTimekeepingTable;
	private SettingsTable settingsTable;
	private List<ModuleUpdateAction> moduleUpdateActions = new ArrayList<>();
	private boolean moduleUpdateActionInProgress = false;
	private Database userDatabase;

	@Override
	public void saveTransferFormData(Context context, ActiveTransfersResponse activeTransfersResponse)
		{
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
				// Only the last submission in the list sets the form's last user, time, status and
				// declined flag. For a declined submission the decliner is used, otherwise the
				// submitter, and that user must be present.
				TransferSubmission lastSubmission = submissions.get(submissionCount - 1);
				TransferUser lastUser;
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

			// An existing form whose status or declined flag changed is marked Read so it is not
			// reported as removed, but this flag stays true, so the incoming copy is handled as
			// new and saved again.
			boolean formNotFound = true;
			for (TransferForm existingForm : existingForms)
				{
				if (existingForm.getFormHeaderId() == form.getFormHeaderId())
					{
					if (existingForm.getLastFormStatusId() == form.getLastFormStatusId() &&
						existingForm.getDeclined() == form.getDeclined())
						{
						// The user name is logged only on internal builds.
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
				// Stored definitions are searched before the ones in this response. A match needs
				// the same company module id and an equal version string.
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
					if (description == null)
						{
						description = "";
						}
					form.setDescription(description);
					form.setSyncStatus(SyncStatusType.New);
					transferFormInfo.setNewCount(transferFormInfo.getNewCount() + 1);
					// Only the last new form's id is kept. With two new forms, newCount is 2 and
					// the id is the second form's.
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
					// Without a definition the form is marked Read, so it is neither saved nor
					// counted as new.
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

			for (TransferForm newForm : forms)
				{
				if (newForm.getSyncStatus() == SyncStatusType.New)
					{
					transferFormsTable.save(newForm);
					// Old section items and submissions for this header are deleted before
					// rewriting, so a form saved again gets no duplicates. Section fields are
					// stripped from the submissions only after items are built from them, so
					// stored submissions leave them out.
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

		// The badge broadcast goes out even when nothing was added or removed.
		Broadcast.send("com.sollaren.customappbuilder.broadcast.UPDATE_TRANSFER_FORMS_BADGE");

		// New or removed forms? Inform the user
		if (!transferFormInfo.allCountsZero())
			{
			// A visible app gets a local broadcast carrying the counts as JSON. Otherwise a
			// notification opens the transfer screen in a new task.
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
				d.a(context).a(intent);
				}
			}
		else
			{
			Log.debug("No transfer updates received - suppressing push notification");
			}
		}

	@Override
	public void saveUserData(String usersJson, String lastModified)
		{
		// Save all user data and update last update time
		userDatabase.get().beginTransaction();
		try
			{
			// The timestamp is written in the same transaction as the user rows, so a failed save
			// rolls it back too.
			settingsTable.set("users_last_modified", lastModified);
			Log.debug("Deleting all users");
			// Every user row is replaced, not merged.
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
		// commit() writes synchronously, so the value is on disk before this returns.
		editor.commit();
		}

	@Override
	public Set<Long> searchCustomListIds()
		{
		Log.debug("searchCustomLists(); Enter");
		long msStart = System.currentTimeMillis();
		Set<Long> customListIds = new HashSet<>();
		// The set merges ids from all four sources, so an id used in several places appears once.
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
			// A zip left from an earlier request means that send has not finished, so a second one
			// is refused.
			if (outputFile.exists())
				{
				Log.error("Previous debug logs still sending");
				throw new FileExistsException();
				}
			// With useHttp a failed zip is only logged and the transfer is still queued. Without
			// it the error is rethrown and nothing is queued.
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
			LogFileLayout.initLogging(context, true, false);
			}
		else if (debugSendType == 2)
			{
			String databaseName = getSharedPreferences().getString("userDatabaseName", "");
			Log.debug("Sending database {}", databaseName);
			// ".db" is added only when missing, so "user42" and "user42.db" both resolve to
			// "user42.db".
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

		// An unknown send type leaves these null, so nothing is queued.
		if (!TextUtils.isEmpty(entityName) && !TextUtils.isEmpty(outputFileName))
			{
			// The file and its URL request share a group id and creation time and are queued in
			// one transaction. Either both go or neither does, and the transport job starts only
			// after commit.
			long debugSendGroupId = getNewEntityId();
			long createdAt = System.currentTimeMillis();
			userDatabase.get().beginTransaction();
			try
				{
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
		// This flag is held only in memory and is not persisted.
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
		// Stored as 1 or 0.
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
		int passwordExpireDaysTest = TestManager.INSTANCE.getPasswordExpireDays();
		// A test override of anything other than -1 replaces the server value.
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
		Log.debug("setupFinished(): Enter");

		// Push registration, version code and refresh time are skipped when no user database is
		// open.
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
		DateTime now = DateTime.now();
		return shouldBeTracking(now);
		}

	@Override
	public boolean shouldShowPasswordExpirationNotification()
		{
		boolean showNotification = false;
		if (isUserDatabaseOpen() && isLoggedIn())
			{
			int passwordExpirationDays = getPasswordExpirationDays();
			// -1 means no expiration is known. A notice is due within 6 days and only when the
			// count differs from the last one shown. With 5 days left and 6 shown it shows, with 5
			// shown it does not.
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
		// With requireLogin false, registration runs even when nobody is logged in.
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
		MainApp.getInstance().startLocationService();
		}

	@Override
	public void startLogout()
		{
		Log.debug("startLogout(): Enter");

		// A finished registration is undone. Otherwise any pending registration job is cancelled.
		// Firebase is unregistered in both cases.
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
		ModuleUpdateAction moduleUpdateAction = null;

		// The queue is guarded by its own monitor. The head action is returned without being
		// removed, and null comes back when the queue is empty.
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
		// The event is wrapped in a one-element array, so the payload is always a JSON array.
		EventData[] eventsData = new EventData[1];
		eventsData[0] = eventData;

		Log.debug("Submit event: {}", eventData.toString());

		String eventsDataJson = BaseModel.getGson().a(eventsData, EventData[].class);
		long createdAt = System.currentTimeMillis();
		transportTable.submitData("Event", 0L, 0L,
			eventsDataJson,
			11, 2, createdAt, null, -1, 0L);

		if (runJobImmediately)
			{
			// From Android N the job thread runs directly; older devices go through the job
			// manager.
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
	}
