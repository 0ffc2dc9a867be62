/*
 * Declares the data-access contract the app works through: shared code constants plus method
 * signatures, with no behavior of its own. Screens and background code go through one IDataAccess
 * for the per-user database, login and tokens, settings, push registration, modules, messages,
 * saved and section forms, transfer forms, orders, timekeeping, crew, payments and the transport
 * queue. The constants are the int and String codes that these methods take or return, such as the
 * transport states passed to getNextTransport or the aggregate types passed to
 * getSectionFormAggregateValue. Several operations come as start/finish or get/set pairs, such as
 * startLogin/finishLogin and startModuleUpdateAction/finishModuleUpdateAction.
 */
package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.sollaren.customappbuilder.models.ActiveTransfersResponse;
import com.sollaren.customappbuilder.models.BinaryUrlItem;
import com.sollaren.customappbuilder.models.ClientCustomFieldsDefinition;
import com.sollaren.customappbuilder.models.CrewMember;
import com.sollaren.customappbuilder.models.CrewMemberContainer;
import com.sollaren.customappbuilder.models.CrewTimekeepingStateData;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.DebugUrlItem;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.models.FileExistsException;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormModule;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.GroupData;
import com.sollaren.customappbuilder.models.HandsetSecurityLevelType;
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
import com.sollaren.customappbuilder.models.Order;
import com.sollaren.customappbuilder.models.OrderData;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.models.PaymentIntentInfo;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.models.ScreenOptions;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingModule;
import com.sollaren.customappbuilder.models.TimekeepingModuleDefinition;
import com.sollaren.customappbuilder.models.TimekeepingSession;
import com.sollaren.customappbuilder.models.TimekeepingStateData;
import com.sollaren.customappbuilder.models.TimekeepingStatus;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferFormDefinition;
import com.sollaren.customappbuilder.models.TransferListSortOptions;
import com.sollaren.customappbuilder.models.TransportItem;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.transport.TransportError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface IDataAccess {
    /**
     * The kind of record that owns a downloadable binary (attachment or picture).
     */
    enum BinaryModuleType {
        Order,
        Transfer
    }

    /**
     * Binary payload kinds: image is 0 and audio is 1. These numbers overlap
     * TRANSPORT_DATA_TYPE_FORM and TRANSPORT_DATA_TYPE_BINARY below, so an int must be compared
     * only against the constant set it belongs to.
     */
    int TRANSPORT_BINARY_DATA_TYPE_IMAGE = 0;
    int TRANSPORT_BINARY_DATA_TYPE_AUDIO = 1;

    /**
     * Transport queue states 0 through 5. getNextTransport takes an int array of them, so a caller
     * can ask for several states at once, for example {TRANSPORT_STATE_SEND,
     * TRANSPORT_STATE_STATUS_REQ}. updateTransportState sets one state per call.
     */
    int TRANSPORT_STATE_WAIT = 0;
    int TRANSPORT_STATE_SEND_DELAYED = 1;
    int TRANSPORT_STATE_SEND = 2;
    int TRANSPORT_STATE_STATUS_REQ = 3;
    int TRANSPORT_STATE_DONE = 4;
    int TRANSPORT_STATE_DELETE = 5;

    /**
     * These are data-type codes for transport items, numbered 0 through 27 with no gaps or
     * duplicates. Each code must stay unique, and a new type needs an unused value. Renumbering an
     * existing code changes the meaning of every comparison made against it.
     */
    int TRANSPORT_DATA_TYPE_FORM = 0;
    int TRANSPORT_DATA_TYPE_BINARY = 1;
    int TRANSPORT_DATA_TYPE_BINARY_URL = 2;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING = 3;
    int TRANSPORT_DATA_TYPE_MESSAGE = 4;
    int TRANSPORT_DATA_TYPE_MESSAGE_DELETE = 5;
    int TRANSPORT_DATA_TYPE_MESSAGE_READ = 6;
    int TRANSPORT_DATA_TYPE_MESSAGE_UNREAD = 7;
    int TRANSPORT_DATA_TYPE_DEBUG = 8;
    int TRANSPORT_DATA_TYPE_DEBUG_URL = 9;
    int TRANSPORT_DATA_TYPE_LOCATION = 10;
    int TRANSPORT_DATA_TYPE_EVENT = 11;
    int TRANSPORT_DATA_TYPE_ORDER_UPDATE = 12;
    int TRANSPORT_DATA_TYPE_ORDER_BINARY = 13;
    int TRANSPORT_DATA_TYPE_ORDER_BINARY_URL = 14;
    /**
     * Binary-carrying kinds usually take a base code followed by BINARY and BINARY_URL: FORM
     * 0,1,2; ORDER_UPDATE 12,13,14; TIMEKEEPING_START 17–19; TIMEKEEPING_END 20–22;
     * ORDER_STATUS_FORM 24–26. TIMEKEEPING's binary codes break this and sit apart at 15 and 16,
     * so no code can be derived by adding an offset to its base.
     */
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY = 15;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL = 16;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START = 17;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY = 18;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL = 19;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END = 20;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY = 21;
    int TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL = 22;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS = 23;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM = 24;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY = 25;
    int TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL = 26;
    int TRANSPORT_DATA_TYPE_CREW_TIMEKEEPING = 27;

    /**
     * Status text carried by the String status parameter of updateTransportStatus. These are
     * case-sensitive literals: under String.equals, "InQueue" does not match "Inqueue".
     */
    String TRANSPORT_STATUS_OK = "OK";
    String TRANSPORT_STATUS_PENDING = "Pending";
    String TRANSPORT_STATUS_INQUEUE = "InQueue";
    String TRANSPORT_STATUS_INPROGRESS = "InProgress";
    String TRANSPORT_STATUS_COMPLETED = "Completed";
    String TRANSPORT_STATUS_FAILED = "Failed";
    String TRANSPORT_STATUS_UNKNOWN = "Unknown";

    /**
     * Display names for transport items. Some are built by concatenation: MESSAGE_READ is "Message
     * Read", and the dispatch URL requests are "Order Job Image URL Req" and "Order Job Audio URL
     * Req". These are compile-time constants, so renaming a base name also renames every name
     * derived from it.
     */
    String TRANSPORT_ITEM_NAME_FORM_BINARY_IMAGE = "Image";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_IMAGE_URL_REQUEST = "Image URL Req";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_AUDIO = "Audio";
    String TRANSPORT_ITEM_NAME_FORM_BINARY_AUDIO_URL_REQUEST = "Audio URL Req";
    String TRANSPORT_ITEM_NAME_LOCATION = "Location";
    String TRANSPORT_ITEM_NAME_EVENT = "Event";
    String TRANSPORT_ITEM_NAME_MESSAGE = "Message";
    String TRANSPORT_ITEM_NAME_MESSAGE_DELETE = "Message Delete";
    String TRANSPORT_ITEM_NAME_MESSAGE_READ = TRANSPORT_ITEM_NAME_MESSAGE + " Read";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_STATUS_EVENT = "Timekeeping";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_IMAGE = "Timekeeping Form Image";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_IMAGE_URL_REQUEST = "Timekeeping Image URL Req";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_AUDIO = "Timekeeping Form Audio";
    String TRANSPORT_ITEM_NAME_TIMEKEEPING_BINARY_AUDIO_URL_REQUEST = "Timekeeping Audio URL Req";
    String TRANSPORT_ITEM_NAME_DISPATCH_STATUS_UPDATE = "Order Job Status Update Data";
    String TRANSPORT_ITEM_NAME_DISPATCH_STATUS_FORM_UPDATE = "Order Job Status Form Update";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_IMAGE = "Order Job Image";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_IMAGE_URL_REQUEST = TRANSPORT_ITEM_NAME_DISPATCH_BINARY_IMAGE + " URL Req";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_AUDIO = "Order Job Audio";
    String TRANSPORT_ITEM_NAME_DISPATCH_BINARY_AUDIO_URL_REQUEST = TRANSPORT_ITEM_NAME_DISPATCH_BINARY_AUDIO + " URL Req";

    /**
     * Sort-key strings for transfer forms, ordering by last submission or by name.
     */
    String TRANSFER_FORM_SORT_BY_DATE = "last_submitted";
    String TRANSFER_FORM_SORT_BY_NAME = "name";

    String DEVICE_ID_PLATFORM_PREFIX = "a";
    /**
     * 4*60*60*1000 = 14,400,000 ms, or four hours. The product is computed in int and then widened
     * to long, which fits well below the int limit. The methods that use it are
     * okToRefreshSettings and updateLastSettingsRefreshAt.
     */
    long MIN_SETTINGS_REFRESH_INTERVAL_MS = 4 * 60 * 60 * 1000;
    /**
     * 3*24*60*60*1000 = 259,200,000 ms, or three days, stored as an int. An int tops out at
     * 2,147,483,647, so raising this past 24 days would overflow: 25 days is 2,160,000,000.
     */
    int DELETED_TRANSFER_FORMS_PURGE_AGE_MS = 3 * 24 * 60 * 60 * 1000;
    /**
     * The same three-day int value as above, with the same 24-day overflow limit.
     */
    int DELETED_ORDERS_PURGE_AGE_MS = 3 * 24 * 60 * 60 * 1000;
    /**
     * The L suffix makes the arithmetic long. Without it, 30*24*60*60*1000 = 2,592,000,000 would
     * overflow int and wrap to -1,702,967,296. The type is long, matching purgeHistoryData's
     * ttlMs, so the value can be passed without a cast.
     */
    long HISTORY_DATA_PURGE_AGE_MS = 30L * 24 * 60 * 60 * 1000;
    /**
     * 86,400,000 ms, or one day. It is computed in int, which fits without the L suffix.
     */
    long HISTORY_DATA_PURGE_INTERVAL_MS = 24 * 60 * 60 * 1000;
    /**
     * The same 30-day long arithmetic as HISTORY_DATA_PURGE_AGE_MS; the 30L suffix avoids the int
     * overflow shown there.
     */
    long TRANSFER_FORM_DEFINITIONS_PURGE_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Codes for the int result of shouldBeTracking. YES is the only code whose name means
     * tracking; codes 1 through 4 each name a different reason it is not.
     */
    int SHOULD_BE_TRACKING_YES = 0;
    int SHOULD_BE_TRACKING_TK_NO = 1;
    int SHOULD_BE_TRACKING_SCHED_NO = 2;
    int SHOULD_BE_TRACKING_NOT_LOGGED_IN = 3;
    int SHOULD_BE_TRACKING_DISABLED = 4;

    /**
     * Values for the aggregationType argument of getSectionFormAggregateValue. That method returns
     * Object, so the caller must cast the result to whatever type the implementation produces for
     * each aggregate.
     */
    int SECTION_FORM_AGGREGATE_TYPE_SUM = 0;
    int SECTION_FORM_AGGREGATE_TYPE_MAX = 1;
    int SECTION_FORM_AGGREGATE_TYPE_MIN = 2;
    int SECTION_FORM_AGGREGATE_TYPE_AVG = 3;
    int SECTION_FORM_AGGREGATE_TYPE_COUNT = 4;

    /**
     * Push registration states start at 1, not 0. One of them is passed as the state argument of
     * getNextPushReg.
     */
    int PUSH_REG_STATE_REG_ID = 1;
    int PUSH_REG_STATE_REG_UPDATE = 2;
    int PUSH_REG_STATE_DELETE = 3;
    int PUSH_REG_STATE_DONE = 4;

    /**
     * Paired with getPasswordExpirationDays, setPasswordExpirationDaysShown and
     * shouldShowPasswordExpirationNotification.
     */
    int PASSWORD_EXPIRATION_DAYS_NOTIFY_THRESHOLD = 6;

    /**
     * Timekeeping status ids are declared out of numeric order: root is 1, paid break is 2 and
     * unpaid break is 3.
     */
    int TIMEKEEPING_PAID_BREAK_STATUS_ID = 2;
    int TIMEKEEPING_UNPAID_BREAK_STATUS_ID = 3;
    int TIMEKEEPING_ROOT_STATUS_ID = 1;

    /**
     * The user database is opened per user email; isUserDatabaseOpen reports whether one is
     * currently open.
     */
    void openUserDatabase(String userEmail);
    void closeUserDatabase();
    boolean isUserDatabaseOpen();
    void dispose();

    boolean isLoggedIn();
    long getSessionId();
    /**
     * Clock exposed on the interface, so code that holds only an IDataAccess reads time from the
     * same object it reads data from.
     */
    long currentTimeMillis();
    void startLogin(Context context);
    TransportError getLoginError();
    void saveLoginError(TransportError loginError);
    void setLoggedInFlag();
    void updateMessageStatus(Context context, TransportItem item, MessageSubmitResponse[] response);

    void startLogout();
    void finishLogout();
    boolean isLoggingOut();
    void setLoggingOut(boolean loggingOut);

    String getCompanyName();
    Bitmap getCompanyLogo();
    HandsetSecurityLevelType getHandsetSecurityLevel();
    String getButtonColor();
    String getButtonTextColor();
    String getSelectedCulture();
    int getPasswordExpirationDays();
    void setPasswordExpirationDays(int days);
    boolean getForcePingRate();
    void saveForcePingRate(boolean forcePingRate);
    void setTransferListSortOptions(TransferListSortOptions options);

    void setPasswordExpirationDaysShown(int days);
    boolean shouldShowPasswordExpirationNotification();
    boolean appWasUpdated();
    int getAppVersionCode();
    void setAppVersionCode();

    void finishLogin(Context context);
    void setupFinished();
    void checkTrackingSchedule();
    boolean okToRefreshSettings(boolean isInitialLogin);
    void updateLastSettingsRefreshAt();
    boolean checkTransferFormDefinitionsEngineVersionSupported();

    void setModulesModifiedTime(long unixTimeMs);

    int shouldBeTracking();
    /**
     * Maps an int binary data type to a long value.
     */
    long binaryDataTypeToWaitMask(int binaryDataType);
    String getUserId();
    String getUserName();
    void saveUserName(String userName);
    ModuleUpdateAction startModuleUpdateAction();
    void finishModuleUpdateAction();
    void handleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction);
    void handlePendingModuleUpdateAction(Context context);
    void saveAndHandleModuleUpdateAction(Context context, ModuleUpdateAction moduleUpdateAction);
    Set<Long> getCustomListIds();
    void updatePushRegIfAppWasUpdated();
    void startFirebase(Context context, boolean isLogin);
    boolean isGcmRegistered();
    void setGcmRegistered(boolean gcmRegistered);
    int getTestMode(Context context);
    String getDeviceId(Context context);
    void clearDeviceId();
    String getSelectedCabApiDomain(Context context);
    String getSelectedCabGcmProjectName(Context context);
    String getSelectedCabGcmAppId(Context context);
    boolean hasMultipleCabApiDomains(Context context);
    int getSelectedCabApiDomainIndex();
    void setSelectedCabApiDomainIndex(int selectedIndex);
    void saveSelectedCulture(String selectedCulture);

    boolean getMainMenuHelpShown();
    void setMainMenuHelpShown();

    void saveSetup(Setup setup);
    void deleteTokenInfo();
    /**
     * Looks up a push registration by state. includeErrored widens the search, and excludeModuleId
     * names a module id to skip.
     */
    PushRegItem getNextPushReg (int state, boolean includeErrored, int excludeModuleId);
    PushRegItem getPushRegById(long id);
    void updatePushRegId(PushRegItem pushReg, String pushRegId);
    void expirePushRegId(PushRegItem pushReg);
    void setPushRegDone(PushRegItem pushReg);

    void saveModuleIcon(Bitmap icon, long moduleId) throws IOException;
    void saveCompanyLogo(Bitmap icon) throws IOException;

    String getGCMRegId();

    boolean isPushRegistered();
    boolean isPushUnregistered();
    void submitTimekeepingEvent(Context context, TimekeepingEvent timekeepingEvent, Form form, FormData formData);
    void submitLegacyTimekeepingEvents(Context context, long moduleId, TimekeepingModuleDefinition timekeepingModuleDefinition);
    void submitEventData(EventData eventData, boolean isEnabled);
    void submitLocationData(ArrayList<LocationData> locationDataCollection);
    void saveModules(Context context, ModuleList moduleList);

    /**
     * Entity ids tie transport items together; getTransportByEntityId and the ignoreEntityId
     * argument of getNextTransport both take one.
     */
    long getNewEntityId();

   int getUnreadMessageCount();
    int getModuleCount();
    int getUnreadOrderJobCount();
    int getUnreadTransferFormsCount();
    int getTrackingInterval();
    boolean getFormHelpShown();
    void setFormHelpShown();

    boolean getFormTimeHelpShown();
    void setFormTimeHelpShown();

    boolean getFormOptionsHelpShown();
    int getBrushColor();
    void setBrushColor(int brushColor);

    int getBrushSize();
    void setBrushSize(int brushSize);
    int getBrushStyle();
    void setBrushStyle(int brushStyle);
    boolean getTransferListHelpShown();
    void setTransferListHelpShown();
    boolean getOrderListHelpShown();
    void setOrderListHelpShown();
    TransferListSortOptions getTransferListSortOptions();
    void setFormOptionsHelpShown();
    void saveModule(com.sollaren.customappbuilder.models.Module m);

    /**
     * Overloaded lookup by numeric module id or by ModuleType. This is the same Module type as the
     * one imported above, written fully qualified.
     */
    com.sollaren.customappbuilder.models.Module getModule(long moduleId);
    com.sollaren.customappbuilder.models.Module getModule(ModuleType moduleType);

    void saveCustomList(long customListId, CustomList customList);
    CustomList getCustomList(long customListId);
    /**
     * The expires argument is a long here, while getAccessTokenExpires returns a Joda DateTime.
     */
    void saveAccessToken(String accessToken, long expires);
    void saveRefreshToken(String refreshToken, long expires);
    void saveGCMRegId(String gcmRegId);
    String getAccessToken();
    DateTime getAccessTokenExpires();
    String getRefreshToken();

    long submitFormData(Context context, com.sollaren.customappbuilder.models.Module module, Form form, FormData formData);

    ArrayList<TimekeepingEvent> getTimekeepingHistory();

    void saveTimekeepingModule(TimekeepingModule timekeepingModule);
    String getCarrierInfoForSend();

    void refreshPushReg(PushRegItem pushReg);

    void registerPush();
    void unregisterPush();

    void saveGpsSettings(GpsSettings gpsSettings);
    ModuleList getModules(boolean bRefreshIfStale);

    Date getModulesModified();

     /**
      * Declares two checked exceptions, so every caller must handle FileExistsException as well as
      * IOException.
      */
     void sendDebugData(Context context, int dataType, boolean debugUpdatePending) throws FileExistsException, IOException;

    void saveGroupData(GroupData groupData);
    void saveMessageData(Context context, MessageData messageData, String modified);
    void saveOrderData(Context context, OrderData orderData);

    void saveTransferFormData(Context context, ActiveTransfersResponse transfersResponse);

    void deletePushReg(PushRegItem item);

    /**
     * The last-modified marker is a String, matching the String modified argument of
     * saveMessageData.
     */
    String getMessagesLastModified();

    List<Message> getMessageList(SortOrder sort);

    /**
     * A message is identified by its id together with its MessageType, so the same id can appear
     * under different types.
     */
    Message getMessage(long messageId, MessageType messageType);

    void submitMessage(Message message);

    void submitMessages(List<Message> messages);

    /**
     * sendStatus is passed explicitly and separately from marking the message read. The bulk form
     * markMessagesRead takes the same flag.
     */
    void markMessageRead(long messageId, boolean sendStatus);

    void markMessagesRead(List<Long> selectedItemIds, boolean sendStatus);

    void deleteMessages(List<Long> selectedItemIds);

    /**
     * The list and count methods take the same assignedToSelf flag; passing the same value to both
     * keeps a count consistent with its list.
     */
    List<SavedFormDataItem> getSavedFormDataList(long moduleId, boolean assignedToSelf);

    FormData getSavedFormData(long id);

    int getSavedFormDataCount(long id, boolean assignedToSelf);

    /**
     * Section form snapshots come as a per-module create/restore/delete trio.
     */
    void createSectionFormSnapshot(long moduleId);

    void restoreSectionFormSnapshot(long moduleId);

    void deleteSectionFormSnapshot(long moduleId);

    /**
     * Builds section form items from a list of field values; forced is passed by the caller.
     */
    void createSectionFormItemsFromFieldValues(long moduleId, List<FormFieldData> fieldDataList, boolean forced);

    /**
     * Section form items are addressed by (moduleId, viewIndex, sectionId); a single item also
     * needs formIndex.
     */
    int getSectionFormItemsCount(long moduleId, int viewIndex, int sectionId);

    List<SectionFormItemsCount> getSectionFormItemsCounts(long moduleId);

    FormData getSectionFormItem(long moduleId, int formIndex, int viewIndex, int sectionId);

    List<FormData> getSectionFormItems(long moduleId, int viewIndex, int sectionId, String sortFieldName);

    Object getSectionFormAggregateValue(long moduleId, int viewIndex, int sectionId, int fieldId, int aggregationType);

    void saveSectionFormItem(long moduleId, int formIndex, int viewIndex, int sectionId, FormData formData);

    void deleteSectionFormItem(long moduleId, int formIndex, int viewIndex, int sectionId);

    /**
     * Overloaded: this form clears one view and section, and the next clears every section form
     * item of the module.
     */
    void deleteSectionFormItems(long moduleId, int viewIndex, int sectionId);

    void deleteSectionFormItems(long moduleId);

    List<TransferForm> getTransferFormsList(boolean isSubmitTransferForm, TransferListSortOptions sortOptions);

    TransferForm getTransferForm(long id, boolean included);

    void markTransferFormRead(long id);

    void markTransferFormDeleted(long id);

    /**
     * includeCompleted decides whether completed orders are returned for the given order jobs.
     */
    List<Order> getOrders(List<OrderJob> orderJobs, boolean includeCompleted);

    /**
     * Filters by an explicit id list, with flags for completed and read-type jobs, and takes a
     * sort order.
     */
    List<OrderJob> getOrderJobsList(List<Long> orderJobIds, boolean removeCompleted, boolean isReadType, SortOrder sort);

    void markOrderJobRead(long id);

    void markOrderJobDeleted(long id);

    OrderJob getOrderJob(long orderJobId);

    void submitOrderJobStatusUpdate(Context context, long orderJobId, OrderStatus orderStatus);

    /**
     * Unlike submitOrderJobStatusUpdate, which returns nothing, this returns an OrderJob.
     */
    OrderJob submitOrderJobStatusFormUpdate(Context context, long orderJobId, int orderStatusId, Form form, FormData formData);

    void saveOrderJobStatusFormData(long data, int id, FormData fieldValues);

    List<OrderStatus> getNextOrderStatusList(long customerId, int orderStatusId);

    Form getOrderForm(long formId);

    Form getOrderStatusForm(long formId, int statusId);

    /**
     * The driver punch time is held in milliseconds through this getter/setter pair.
     */
    long getDriverPunchTimeMs();

    void setDriverPunchTimeMs(long punchTimeMs);

    void saveLanguagePackData(long moduleId, String selectedCultureCode, String format, LanguagePackData languagePackData);

    /**
     * Returns the next queued item in any of the given states, skipping the entity named by
     * ignoreEntityId.
     */
    TransportItem getNextTransport(Context context, int[] transportStates, long ignoreEntityId);

    /**
     * isBinary tells the implementation whether the item carries binary data; descr goes along
     * with the new state.
     */
    void updateTransportState(Context context, TransportItem transportItem, int state, String descr, boolean isBinary);

    void updateTransportStatus(Context context, TransportItem transportItem, String status, String descr);

    void updateTransportDebugUrl(TransportItem transportItem, DebugUrlItem debugUrl);

    /**
     * Three calls handle binary URLs: update stores the results, fail records an error message,
     * and refreshTransportBinUrls further down refreshes them.
     */
    void updateTransportBinUrls(TransportItem transportItem, BinaryUrlItem[] urlResults);

    void failTransportBinUrls(Context context, TransportItem transportItem, String errorMessage);

     List<User> getUserList(ModuleType moduleType, String inputText);

    /**
     * A final modifier on an interface parameter is not part of the method signature, so it places
     * no constraint on implementations.
     */
    void saveFormData(String devid, FormData formData, final boolean disableShowinList);
    String getLayout();

    /**
     * ttlMs is a long, so HISTORY_DATA_PURGE_AGE_MS can be passed to it directly.
     */
    void purgeHistoryData(Context context, long ttlMs);
    String getSavedFormDataModuleVersion(long moduleId);

    /**
     * Takes the same disableShowinList flag as saveFormData.
     */
    void saveTimekeepingStateData(Context context, TimekeepingStateData state, boolean disableShowinList);


    /**
     * Two submission-history families: a general one keyed by a String masterItemId, and a form
     * one keyed by moduleId with its own count and by-id lookup.
     */
    List<SubmissionHistoryItem> getSubmissionHistoryList(String masterItemId);

    List<SubmissionHistoryItem> getFormSubmissionHistoryList(long moduleId, SortOrder sort);

    int getFormSubmissionHistoryCount(long moduleId);

    SubmissionHistoryItem getFormSubmissionHistoryItemById(long submissionId);

    SubmissionHistoryItem getSubmissionHistoryItemById(long submissionId);

    /**
     * Transport queue lookups: by item id, the whole list, a count, and all items for one entity
     * id.
     */
    TransportItem getTransportById(long id);

    List<TransportItem> getTransportList();

    int getTransportItemCount();

    List<TransportItem> getTransportByEntityId(long entityId);


    List<Group> getGroupList();

    void saveFormModule(Context context, FormModule formModule);

    Form getModuleForm(Context context, long moduleId, String formId, String modifiedHeader);
    void deleteModuleForm(long moduleId, String formId);

    /**
     * Returns a Set of longs, the same type as getCustomListIds.
     */
    Set<Long> searchCustomListIds();

    TimekeepingEvent getTimekeepingEvent(long currentTimeMillis);

    /**
     * includeDeleted and includeRoot widen which sessions count for the given id.
     */
    TimekeepingSession getTimekeepingSession(long primaryID, boolean includeDeleted,boolean includeRoot);

    TimekeepingModuleDefinition getModuleTimekeeingDefinition(long moduleId, String modified);

    /**
     * deleteAttachments decides whether attachments are deleted along with the saved form data.
     */
    void deleteSavedFormData(Context context, long id, boolean deleteAttachments);

    /**
     * Despite the parameter name, any Bitmap.CompressFormat can be passed. The method returns a
     * String and can throw IOException.
     */
    String saveImage(Bitmap image, String filename, Bitmap.CompressFormat jpeg) throws IOException;

    void deleteImage(String filename);

    Bitmap getImage(String filename);

    List<TransferFormDefinition> getTransferFormDefinitionList();

    /**
     * Takes a String modified value, as getModuleTimekeeingDefinition does.
     */
    Form getTransferFormDefinition(long moduleId, String modified);

    String getSmallLogoUrl();

    String getLargeLogoUrl();

    String getMediumLogoUrl();

    String getAccentTextColor();

    String getAccentColor();

    String getUsersLastModified();

    /**
     * Declares IOException, so callers must handle it.
     */
    void saveUserData(String cabinetId, String descr) throws IOException;

    void refreshTransportDebugUrl(TransportItem transportItem);

    void refreshTransportBinUrls(TransportItem transportItem);

    //region Crew timekeeping
    /**
     * Crew members by user id, in name order; a non-empty nameFilter keeps the names that contain
     * it.
     */
    Map<Long, CrewMember> getCrewMembers(String nameFilter, SortOrder sortOrder);

    /**
     * Returns the leader as a single CrewMember, apart from the member map of getCrewMembers.
     */
    CrewMember getCrewLeader();

    /**
     * The crew member's session with the given id, or the member's latest session for -1.
     */
    TimekeepingSession getCrewTimekeepingSession(long userId, long sessionId, boolean includeFormData, boolean includeFormPreview);

    /**
     * Submits a list of events with one shared dynamic form and its data.
     */
    void submitCrewTimekeepingEvent(Context context, List<TimekeepingEvent> events, Form dynamicForm, FormData dynamicFormData);

    /**
     * Stores the crew, its leader and each member's timekeeping state as the server reports them.
     * With no data, forceUpdate clears the stored crew.
     */
    void saveCrewTimekeepingStateData(Context context, CrewTimekeepingStateData crewTimekeepingStateData, boolean forceUpdate);

    /**
     * True while crew timekeeping submissions wait in the transport queue.
     */
    boolean getCrewTimekeepingSubmissionsInProgress();

    ScreenOptions getActiveScreenOptions();

    boolean getCrewTimekeepingHelpShown();

    void setCrewTimekeepingHelpShown();

    boolean getCrewTimekeepingAddRemoveHelpShown();

    void setCrewTimekeepingAddRemoveHelpShown();

    /**
     * Null until sort options are stored.
     */
    ListSortOptions getCrewTimekeepingLandingListSortOptions();

    void setCrewTimekeepingLandingListSortOptions(ListSortOptions listSortOptions);
    //endregion

    //region Payments
    String getCardReaderSerialNumber();

    /**
     * Card reader serial number kept through this save/get pair.
     */
    void saveCardReaderSerialNumber(String serialNumber);

    /**
     * Null when no payment intent is kept.
     */
    PaymentIntentInfo getPaymentIntentInfo();

    /**
     * Null clears the kept payment intent.
     */
    void savePaymentIntentInfo(PaymentIntentInfo paymentIntentInfo);

    /**
     * A boolean flag read from this interface.
     */
    boolean getUseSimulatedCardReader();
    //endregion

    long getLastDeviceTimeCheckAtMs();

    /**
     * The last device time check, kept in milliseconds through this save/get pair.
     */
    void saveLastDeviceTimeCheckAtMs(long timeMs);

    /**
     * The module whose module_id (the id the server API uses) equals apiModuleId, or null.
     */
    Module getModuleByApiModuleId(String apiModuleId);

    /**
     * The client custom fields of the order definition, or null when it has none.
     */
    ClientCustomFieldsDefinition getClientCustomFieldsDefinition(long orderDefinitionId);

    /**
     * True when the order job was removed by the server or deleted on the device.
     */
    boolean getOrderJobRemovedOrDeleted(long orderJobId);

    /**
     * Returns the location history as a List of LocationHistoryItem.
     */
    List<LocationHistoryItem> getLocationHistory();
}
