/*
 * Declares the client for the app's versioned REST API: path templates under /api/v1/ plus request
 * methods that report back asynchronously. Templates holding %d or %s are format strings, so their
 * arguments must be given in placeholder order. Most methods take a caller string and a
 * RequestListener, whose onRequestSuccess, onRequestProgress and onRequestError carry the outcome.
 * The download methods take a Context instead and have no listener. JsonStringRequest tags each
 * request with its callerId, which is the kind of tag that cancelAll matches.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.location.Location;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.CrewMemberAddRequest;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.models.TransportItem;

import java.util.List;

import org.joda.time.DateTime;

public interface ICabApiClient {
	/**
	 * Every path below starts with this prefix and holds no scheme or host, so it has to be joined
	 * to a server base. Because the prefix ends with a slash, each suffix is appended without a
	 * leading slash of its own.
	 */
	public static final String API_URL_PATH = "/api/v1/";
	public static final String AUTHENTICATION_URL_PATH = API_URL_PATH + "token";
	public static final String ACTIVE_TRANSFERS_REQUEST_URL_PATH = API_URL_PATH + "form/activetransfers";
	/**
	 * The %s takes a binary type; formatting with BINARY_URL_TYPE_AUDIO gives
	 * /api/v1/form/uploadaudiourl.
	 */
	public static final String BINARY_URLS_REQUEST_URL_PATH = API_URL_PATH + "form/upload%surl";
	public static final String CARRIER_INFO_SEND_URL_PATH = API_URL_PATH + "carrierinfo";
	/**
	 * The %d takes the form id; for id 42 the path is /api/v1/form/active/id/42.
	 */
	public static final String FORM_MODULE_URL_PATH = API_URL_PATH + "form/active/id/%d";
	public static final String MODULES_URL_PATH = API_URL_PATH + "modules";
	public static final String MODULE_URL_PATH = API_URL_PATH + "module/%d";
	public static final String ORDERS_REQUEST_URL_PATH = API_URL_PATH + "orders";
	public static final String ORDER_BINARY_URLS_REQUEST_URL_PATH = API_URL_PATH + "orders/upload%surl";
	public static final String ORDER_STATUS_FORM_URL_PATH = API_URL_PATH + "orders/submit/form";
	public static final String ORDER_STATUS_URL_PATH = API_URL_PATH + "orders/submit/start";	// Yes, this really is the URL path.
	public static final String ORDERS_SUBMIT_URL_PATH = API_URL_PATH + "orders/submit";
	public static final String GPS_SETTINGS_URL_PATH = API_URL_PATH + "gps/settings";
	public static final String LOCATION_SUBMIT_URL_PATH = API_URL_PATH + "gps/submit";
	public static final String USERS_REQUEST_URL_PATH = API_URL_PATH + "users";
	public static final String FORM_TRANSFER_USERS_REQUEST_URL_PATH = API_URL_PATH + "form/users";
	public static final String MODULES_GROUPS_REQUEST_URL_PATH = API_URL_PATH + "modules/groups";
	public static final String MODULES_USERS_REQUEST_URL_PATH = API_URL_PATH + "modules/users";
	public static final String FORM_SUBMIT_URL_PATH = API_URL_PATH + "form/submit";
	/**
	 * Takes a number and then a string, in that order; for example 3 and "en-US" give
	 * /api/v1/forms/langpack/3/en-US.
	 */
	public static final String LANGUAGE_PACK_URL_PATH = API_URL_PATH + "forms/langpack/%d/%s";
	public static final String MESSAGES_REQUEST_URL_PATH = API_URL_PATH + "messages";
	/**
	 * This is the same path as MESSAGES_REQUEST_URL_PATH, so the URL alone does not tell a message
	 * download from a message submit.
	 */
	public static final String MESSAGES_SUBMIT_URL_PATH  = API_URL_PATH + "messages";
	public static final String MESSAGES_DELETE_URL_PATH  = API_URL_PATH + "messages/delete";
	public static final String MESSAGES_READ_URL_PATH    = API_URL_PATH + "messages/markasread";
	public static final String MESSAGES_UNREAD_URL_PATH  = API_URL_PATH + "messages/markasunread";
	public static final String PUSH_REG_URL_PATH = API_URL_PATH + "push/createid";
	public static final String PUSH_UPDATE_REG_URL_PATH = API_URL_PATH + "push/%s";
	/**
	 * This is the same template as PUSH_UPDATE_REG_URL_PATH; both take the registration as their
	 * single %s.
	 */
	public static final String PUSH_DELETE_REG_URL_PATH = API_URL_PATH + "push/%s";
	public static final String SETUP_URL_PATH                      = API_URL_PATH + "setup";
	public static final String DEBUG_URL_REQUEST_URL_PATH          = API_URL_PATH + "log";
	/**
	 * Takes five arguments: list id, column index, search value, page index and page size. For
	 * example 7, 0, "abc", 2 and 50 give
	 * /api/v1/custom-lists/data/7?search_column_index=0&search_value=abc&page_index=2&page_size=50.
	 * String.format inserts the value exactly as given, so any URL escaping must happen before
	 * formatting.
	 */
	public static final String CUSTOM_LIST_DATA_URL_PATH 			= API_URL_PATH + "custom-lists/data/%d?search_column_index=%d&search_value=%s&page_index=%d&page_size=%d";
	/**
	 * This is the same as the template above without search_value, so it takes four arguments:
	 * list id, column index, page index and page size.
	 */
	public static final String CUSTOM_LIST_DATA_NO_SEARCH_URL_PATH  =  API_URL_PATH + "custom-lists/data/%d?search_column_index=%d&page_index=%d&page_size=%d";
	public static final String CUSTOM_LIST_DEFINITION_URL_PATH 	= API_URL_PATH + "custom-lists/definitions/%d";
	public static final String EVENT_SUBMIT_URL_PATH 				= API_URL_PATH + "events";
	public static final String GET_TIMEKEEPING_STATE_URL_PATH      = API_URL_PATH + "timekeeping/state";
	public static final String FORM_BINARY_URLS_REQUEST_URL_PATH   = API_URL_PATH + "form/binaries";
	public static final String TIMEKEEPING_MODULE_URL_PATH         = API_URL_PATH + "timekeeping/id/%d";
	public static final String TIMEKEEPING_SUBMIT_URL_PATH         = API_URL_PATH + "timekeeping/submit";
	public static final String TIMEKEEPING_START_SUBMIT_URL_PATH   = API_URL_PATH + "timekeeping/submit/start";
	public static final String TIMEKEEPING_END_SUBMIT_URL_PATH     = API_URL_PATH + "timekeeping/submit/end";
	public static final String TIMEKEEPING_BINARY_URLS_REQUEST_URL_PATH = API_URL_PATH + "timekeeping/upload%surl";
	/**
	 * These values fill the %s in the three upload…url templates. With the IMAGE value the
	 * timekeeping template becomes /api/v1/timekeeping/uploadimageurl, and the order template
	 * becomes /api/v1/orders/uploadimageurl.
	 */
	public static final String BINARY_URL_TYPE_AUDIO = "audio";
	public static final String BINARY_URL_TYPE_IMAGE = "image";
	/**
	 * The culture string goes straight into the query; with "fr" the path is
	 * /api/v1/eula?culture=fr.
	 */
	public static final String EULA_URL_PATH 		 = API_URL_PATH + "eula?culture=%s";
	public static final String EULA_IS_ACCEPTED_URL_PATH = API_URL_PATH + "eula/isaccepted";
	public static final String EULA_ACCEPT_URL_PATH	 = API_URL_PATH + "eula/accept";
	public static final String SIGNOUT_URL_PATH      = API_URL_PATH + "account/signout";
	public static final String PASSWORD_POLICY_PATH  = API_URL_PATH + "account/passwordpolicy?culture=%s";
	public static final String PASSWORD_STATUS_PATH  = API_URL_PATH + "account/password/status";
	public static final String CHANGE_PASSWORD_PATH  = API_URL_PATH + "account/password";
	/**
	 * The username is placed in the query as given, so a name containing spaces or & must be
	 * URL-encoded before formatting.
	 */
	public static final String RESET_PASSWORD_REQUEST_URL_PATH  = API_URL_PATH + "account/resetpassword?username=%s";
	public static final String UTC_TIME_PATH         = API_URL_PATH + "utctime";
	public static final String PAYMENTS_SETUP_PATH   = API_URL_PATH + "payments/setup";
	public static final String PAYMENTS_STRIPE_CONNECTION_TOKEN_PATH = API_URL_PATH + "payments/stripe/connectiontoken";
	public static final String PAYMENTS_STRIPE_INTENT_PATH           = API_URL_PATH + "payments/stripe/intent";
	public static final String PAYMENTS_STRIPE_INTENT_UPDATE_PATH    = API_URL_PATH + "payments/stripe/intent/%d";
	/**
	 * The %d is the payment id; 15 gives /api/v1/payments/stripe/intent/15/capture.
	 * updateStripePaymentIntent and captureStripePaymentIntent take this id as a long, which %d
	 * accepts.
	 */
	public static final String PAYMENTS_STRIPE_INTENT_CAPTURE_PATH   = API_URL_PATH + "payments/stripe/intent/%d/capture";
	public static final String CREW_TIMEKEEPING_STATE_PATH           = API_URL_PATH + "timekeeping/crew/state";
	public static final String CREW_TIMEKEEPING_SUBMIT_PATH          = API_URL_PATH + "timekeeping/crew/submit";
	public static final String CREW_MEMBERS_PATH                     = API_URL_PATH + "timekeeping/crew/members";
	public static final String CREW_MEMBERS_REMOVE_PATH              = API_URL_PATH + "timekeeping/crew/members/remove";
	/**
	 * Takes the search column, the search value, the page index and the page size; the value is
	 * left out (with its parameter) when empty.
	 */
	public static final String CREW_MEMBERS_SEARCH_PATH              = API_URL_PATH + "timekeeping/crew/members/search?search_column=%s&search_value=%s&page_index=%d&page_size=%d";

	void setDataAccess(IDataAccess dataAccess);

	boolean isLoginAndSetupInProgress();

	void login(String userName, String password, DateTime licenseDate, Location currentLocation, boolean setForegroundMode, boolean wantRsaKey, String caller, RequestListener listener);
	/**
	 * This takes the same arguments as login, plus downloadModules placed between currentLocation
	 * and setForegroundMode. With several positional booleans, swapped arguments still compile, so
	 * callers must keep this order.
	 */
	void loginAndSetup(String userName, String password, DateTime licenseDate, Location currentLocation, boolean downloadModules, boolean setForegroundMode, boolean wantRsaKey, String caller, RequestListener listener);

	void getCompanyLogo(String caller, RequestListener listener);
	void getModules(String caller, RequestListener listener);

	/**
	 * Get the active transfers forms.
	 *
	 * @param caller the caller
	 * @param listener the listener
	 * @param saveCopyInSharedPrefs if true, a copy of the response is saved in shared prefs
	 */
	void getActiveTransfers(String caller, RequestListener listener, boolean saveCopyInSharedPrefs);

	void getItemStatus(TransportItem requestItem, String caller, RequestListener listener);
	void getModuleList(String caller, RequestListener listener);
	/**
	 * MessageDownloadJobWork calls this as getMessages(TAG, this, true). It then waits on its own
	 * state until a listener callback changes it.
	 */
	void getMessages(String caller, RequestListener listener, boolean saveInSharedPrefs);
	void getModule(long moduleId, String caller, RequestListener listener);
	void getOrders(String caller, RequestListener listener, boolean saveInSharedPrefs);
	void getTimekeepingState(String caller, RequestListener listener, boolean saveInSharedPrefs, boolean requiresForm);
	void getModuleAndData(long moduleId, ModuleType moduleType, String caller, RequestListener listener);
	void getModuleIcons(String caller, RequestListener listener);
	void getUsers(String caller, RequestListener listener);

	void getCustomLists(String caller, RequestListener listener);
	/**
	 * After caller, the arguments follow the placeholder order of CUSTOM_LIST_DATA_URL_PATH: id,
	 * column index, search text, page index and page size.
	 */
	void getCustomListData(String caller, long id, int searchColumnIndex, String searchString, int pageIndex, int pageSize, RequestListener listener);

	/**
	 * The download methods take a Context and a caller but no RequestListener, so no callback
	 * reports their outcome to whoever calls them.
	 */
	void downloadMessages(Context context, String caller);
	void downloadOrders(Context context, String caller);
	void downloadTransfers(Context context, String caller);
	void downloadUsers(Context context, String caller);
	void downloadGpsSettings(Context context, String caller);

	void getGroups(String caller, RequestListener listener);
	/**
	 * Transfer ids are Integers and module group ids are Longs, so the two lists cannot be passed
	 * in place of each other.
	 */
	void getTransferUsers(List<Integer> transferIds, List<Long> moduleGroupIds, String caller, RequestListener listener);
	void getFormBinaryUrl(long formId, DateTime timestamp, String fileName, int fieldId, String caller, RequestListener listener);
	/**
	 * Unlike most methods, this one takes no caller string; getEula and getPasswordPolicy also
	 * have none.
	 */
	void getFormBinary(String containerName, String blobName, RequestListener listener);
	void getLanguagePacks(String caller, ModuleList modulesList, String culture, RequestListener listener, boolean saveInSharedPrefs);
	void getEula(String locale, RequestListener listener);
	void getEulaIsAccepted(String caller, RequestListener listener);
	void setEulaAccepted(int version, String caller, RequestListener listener);
	void getPasswordPolicy(String username, String culture, RequestListener listener);
	void changePassword(String username, String oldPassword, String newPassword, String caller, RequestListener listener);
	void getPasswordStatus(String caller, RequestListener listener);
	void resetPassword(String username, String caller, RequestListener listener);
	void signOut(DateTime signOutTime, Location currentLocation, String caller, final RequestListener listener);
	void getSetup(String caller, RequestListener listener);
	void getPushRegId(PushRegItem pushRegItem, String caller, RequestListener listener);
	void updatePushReg(PushRegItem pushRegItem, String caller, RequestListener listener);
	void deletePushReg(PushRegItem pushRegItem, String caller, RequestListener listener);
	void getDebugUrl(TransportItem requestItem, String caller, RequestListener listener);
	void getBinaryUrls(TransportItem requestItem, String caller, RequestListener listener);
	void getGpsSettings(String caller, RequestListener listener);

	/**
	 * The submit methods share the shape (TransportItem, caller, listener). There is no path
	 * argument, so the endpoint is chosen by which method is called.
	 */
	void submitBinaryData(TransportItem responseItem, String caller, RequestListener listener);
	void submitDebugData(TransportItem responseItem, String caller, RequestListener listener);
	void submitEventData(TransportItem responseItem, String caller, RequestListener listener);
	void submitOrderStatusData(TransportItem responseItem, String caller, RequestListener listener);
	void submitOrderStatusFormData(TransportItem responseItem, String caller, RequestListener listener);
	void submitOrderUpdateData(TransportItem responseItem, String caller, RequestListener listener);
	void submitTimekeepingData(TransportItem responseItem, String caller, RequestListener listener);
	void submitLocationData(TransportItem responseItem, String caller, RequestListener listener);
	void submitFormData(TransportItem responseItem, String caller, RequestListener listener);
	void submitMessageData(TransportItem responseItem, String caller, RequestListener listener);
	void submitMessageUpdateData(TransportItem responseItem, String caller, RequestListener listener);
	/**
	 * Unlike the submit methods around it, this takes the payload as a plain String rather than a
	 * TransportItem.
	 */
	void sendCarrierInfo(String carrierInfo, String caller, RequestListener listener);

	void getUtcTime(String caller, RequestListener listener);

	void getPaymentsSetup(String caller, RequestListener listener);
	void getStripeConnectionToken(String caller, RequestListener listener);
	/**
	 * The amount is an int, and the entity is given by an int type plus a long id. The update and
	 * capture methods below identify the intent by a long paymentId instead.
	 */
	void createStripePaymentIntent(int amount, String currencyCode, boolean cardPresent, int entityType, long entityId, String receiptEmail, String caller, RequestListener listener);
	void updateStripePaymentIntent(long paymentId, int amount, String currencyCode, String receiptEmail, String caller, RequestListener listener);
	void captureStripePaymentIntent(long paymentId, String caller, RequestListener listener);

	/**
	 * The four trailing booleans come in the order ignoreErrors, forceStateUpdate, saveState,
	 * returnResponse. The compiler will not catch two of them being swapped.
	 */
	void getCrewTimekeepingState(String caller, RequestListener listener, boolean ignoreErrors, boolean forceStateUpdate, boolean saveState, boolean returnResponse);
	/**
	 * After caller, the arguments match the placeholders of CREW_MEMBERS_SEARCH_PATH in order:
	 * column, value, page index and page size.
	 */
	void getCrewMembersSearchData(String caller, String searchColumn, String searchValue, int pageIndex, int pageSize, RequestListener listener);
	void addCrewMembers(String caller, RequestListener listener, CrewMemberAddRequest crewMemberAddRequest);
	/**
	 * Because this is varargs, callers can pass any number of ids, none at all, or a long[].
	 */
	void removeCrewMembers(String caller, RequestListener listener, long... crewMemberIds);

	/**
	 * Cancels all network requests tagged with the specified tag.
	 *
	 * @param tag The tag(s) to cancel all requests for.
	 */
	void cancelAll(String tag);
}
