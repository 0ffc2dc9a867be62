/*
 * Error record for the transport layer, holding an HTTP status, a server error Code and Message,
 * and optionally the failing request, a context and an exception. It is built from a JSON or XML
 * error body, from a status and codes, or from an exception. Callers then test it with the boolean
 * predicates, most of which match a status together with a Code. toString turns it into
 * user-facing text from string resources, and toJson writes it back out. The class is also its own
 * Gson exclusion strategy, so only responseCode, Code and Message go into or come out of JSON.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.content.res.Resources;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.Request;
import com.att.workforcemanager.R;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TransportError implements ExclusionStrategy {
    private static final Logger Log = LoggerFactory.getLogger(TransportError.class);

    /**
     * Field names are kept capitalised because Gson maps JSON keys to field names, so these fields
     * bind to keys named Code and Message.
     */
    private String Code;

    private String Message;

    /**
     * hasTemporaryPassword, EmailAddress and PasswordLifetime are skipped by shouldSkipField, so
     * fromJson never fills them; only the boolean constructor or the setters do.
     */
    private boolean hasTemporaryPassword;

    private String EmailAddress;

    private String PasswordLifetime;

    /**
     * exception, request and context exist only at run time and are never written to or read from
     * JSON.
     */
    private Exception exception;
    private Request<?> request;
    private Context context;
    private int responseCode;


    /**
     * Code and Message start as empty strings, so they stay empty when a JSON body lacks those
     * keys; Gson builds instances through this no-arg constructor.
     */
    public TransportError() {
        this.context = null;
        this.exception = null;
        this.responseCode = 0;
        this.Code = "";
        this.Message = "";
    }

    public TransportError(Context context, int responseCode, String Code, String Message) {
        this.context = context;
        this.responseCode = responseCode;
        this.Code = Code;
        this.Message = Message;
    }

    public TransportError(Context context, Exception exception) {
        // Message is copied from the exception and may be null; toErrorString prints a null
        // Message as empty. Code stays empty and responseCode 0, so no status-based predicate
        // matches.
        this(context, /*responseCode=*/0, /*Code=*/"", /*Message=*/exception.getMessage());
        this.exception = exception;
    }

    /**
     * Only the flag is set here; Code and Message stay null and responseCode stays 0.
     */
    public TransportError(boolean hasTemporaryPassword) {
        this.hasTemporaryPassword = hasTemporaryPassword;
    }

    /**
     * Parses a JSON error body. Because of the exclusion strategy, only responseCode, Code and
     * Message are read, and any of them missing from the body keeps the constructor's 0 or empty
     * string.
     */
    public static TransportError fromJson(String responseBody) {
        GsonBuilder gson = new GsonBuilder();
        gson.setExclusionStrategies(new TransportError());

        return gson.create().fromJson(responseBody, TransportError.class);
    }

    public static TransportError fromXml(String responseBody)
            throws IOException, XmlPullParserException {
        // Throws IllegalArgumentException when the text has no <Error> element. Parsing then
        // starts at that element, so anything before it, such as an XML declaration or an
        // enclosing element, is cut off.
        int errorElementAt = responseBody.indexOf("<Error>");
        if (errorElementAt == -1) {
            throw new IllegalArgumentException("Missing <Error> element");
        }

        TransportError transportError = new TransportError();

        // instantiate parser
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces off, tag names are compared exactly as they are written.
        factory.setNamespaceAware(false);
        org.xmlpull.v1.XmlPullParser parser = factory.newPullParser();

        // read the Code and Message elements
        parser.setInput(new StringReader(responseBody.substring(errorElementAt)));
        // Walks every event up to the end of the document. A Code or Message start tag takes its
        // text through nextText, and a later tag with the same name overwrites an earlier one.
        // Example: <Error><Code>3</Code><Message>Denied</Message></Error> gives Code 3 and Message
        // Denied, while responseCode stays 0 because the XML has no status.
        int eventType = parser.next();
        while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("Code")) {
                        transportError.Code = parser.nextText();
                    } else if (name.equals("Message")) {
                        transportError.Message = parser.nextText();
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }

        return transportError;
    }

    public String getCode() {
        return Code;
    }

    /**
     * Null until set, unless toString has already filled it with the application context.
     */
    public Context getContext() {
        return context;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return Message;
    }

    public String getPasswordLifetime() {
        return PasswordLifetime;
    }

    /**
     * Filled only by setRequest; no constructor sets it.
     */
    public Request<?> getRequest() {
        return request;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean hasTemporaryPassword() {
        return hasTemporaryPassword;
    }

    /**
     * Each predicate of this kind needs both the HTTP status and the server Code to match, so the
     * same Code under another status gives false. Example: status 403 with Code PASSWORD_EXPIRED
     * makes isPasswordExpired true, but status 400 with that Code does not.
     */
    public boolean isAccessTokenDeniedError() {
        return (responseCode == 401) && Code.equals(UNAUTHORIZED);
    }

    public boolean isCrewMemberCannotBeCrewLeaderError() {
        return (responseCode == 400) && Code.equals(CREW_MEMBER_CANNOT_BE_CREW_LEADER);
    }

    public boolean isCrewMemberExceedMaxCrewSizeError() {
        return (responseCode == 400) && Code.equals(CREW_MEMBER_EXCEED_MAX_CREW_SIZE);
    }

    public boolean isCrewMemberMustBeActiveError() {
        return (responseCode == 400) && Code.equals(CREW_MEMBER_MUST_BE_ACTIVE);
    }

    public boolean isCrewMembersRequestInvalidError() {
        return (responseCode == 400) && Code.equals(CREW_MEMBERS_REQUEST_INVALID);
    }

    public boolean isCrewSearchRequestInvalidColumnError() {
        return (responseCode == 400) && Code.equals(CREW_SEARCH_REQUEST_INVALID_COLUMN);
    }

    public boolean isCrewTimekeepingForbidden() {
        return (responseCode == 403) && Code.equals(CREW_TIMEKEEPING_FORBIDDEN);
    }

    public boolean isCrewTimekeepingNotEnabledError() {
        return (responseCode == 403) && Code.equals(CREW_TIMEKEEPING_NOT_ENABLED);
    }

    public boolean isCustomListDefinitionNotExistError() {
        return (responseCode == 404) && Code.equals(CUSTOM_LIST_DEFINITION_NOT_EXIST);
    }

    public boolean isCustomListFilterNotTextError() {
        return (responseCode == 403) && Code.equals(CUSTOM_LIST_FILTER_NOT_TEXT);
    }

    public boolean isIgnorableForbiddenError() {
        return (responseCode == 403) && Code.equals(MODULE_NOT_AVAILABLE_FOR_USER);
    }

    /**
     * This check and the next one look only at the status and ignore Code; for example, status 404
     * counts as invalid input whatever Code holds.
     */
    public boolean isInternalServerError() {
        return (responseCode == 500);
    }

    public boolean isInvalidInputError() {
        return (responseCode == 400 || responseCode == 404 || responseCode == 411);
    }

    public boolean isInvalidPageIndexError() {
        return (responseCode == 400) && Code.equals(INVALID_PAGE_INDEX);
    }

    public boolean isInvalidPageSizeError() {
        return (responseCode == 400) && Code.equals(INVALID_PAGE_SIZE);
    }

    public boolean isLanguagePackNotFoundError() {
        return (responseCode == 404) && Code.equals(LANGUAGE_PACK_NOT_FOUND);
    }

    public boolean isMobilePaymentsFeatureNotEnabled() {
        return (responseCode == 403) && Code.equals(PAYMENTS_NOT_ENABLED);
    }

    public boolean isNotCrewLeaderError() {
        return (responseCode == 403) && Code.equals(NOT_CREW_LEADER);
    }

    public boolean isPasswordExpired() {
        return (responseCode == 403) && Code.equals(PASSWORD_EXPIRED);
    }

    public boolean isPushRegExpired() {
        return (responseCode == 410) && Code.equals(PUSH_REG_ID_EXPIRED);
    }

    public boolean isStripAccountIdIsEmpty() {
        return (responseCode == 403) && Code.equals(STRIPE_ACCOUNT_ID_IS_EMPTY);
    }

    public boolean isTimekeepingCrewEnabledNotSetError() {
        return (responseCode == 403) && Code.equals(TIMEKEEPING_CREW_ENABLED_NOT_SET);
    }

    public boolean isTimekeepingModuleNotFound() {
        return (responseCode == 404) && Code.equals(TIMEKEEPING_MODULE_NOT_FOUND);
    }

    /**
     * Status-only as well: 401, 403 or 410 give true for any Code.
     */
    public boolean isUnauthroizedOrForbiddenOrGone() {
        return (responseCode == 401 || responseCode == 403 || responseCode == 410);
    }

    /**
     * Writes the summary at debug level and, when an exception is held, its stack trace at error
     * level; toString calls this on every use.
     */
    public void log() {
        Log.debug(toErrorString());
        if (exception != null) {
            Log.error("", exception);
        }
    }

    public void setCode(String Code) {
        this.Code = Code;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEmailAddress(String EmailAddress) {
        this.EmailAddress = EmailAddress;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public void setPasswordLifetime(String PasswordLifetime) {
        this.PasswordLifetime = PasswordLifetime;
    }

    public void setRequest(Request<?> request) {
        this.request = request;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        // Only serialize responseCode, Code and Message
        return ((fieldAttributes.getDeclaringClass() == TransportError.class) &&
                !(fieldAttributes.getName().equals("responseCode") ||
                        fieldAttributes.getName().equals("Code") ||
                        fieldAttributes.getName().equals("Message")));
    }

    /**
     * Locale.US keeps the digits of responseCode in ASCII whatever the device locale. A null Code
     * or Message prints as empty, for example "ResponseCode: 401 Code: 3 Message: " when Message
     * is null.
     */
    public String toErrorString() {
        return String.format(Locale.US,
                "ResponseCode: %d Code: %s Message: %s",
                responseCode,
                (Code != null) ? Code : "",
                (Message != null) ? Message : "");
    }

    /**
     * A fresh TransportError acts only as the exclusion strategy, so the output holds just
     * responseCode, Code and Message; the JSON text is passed through Utilities.encodeUtf8 before
     * it is returned.
     */
    public String toJson() {
        String content;

        GsonBuilder gson = new GsonBuilder();
        gson.setExclusionStrategies(new TransportError());

        content = gson.create().toJson(this, TransportError.class);

        return Utilities.encodeUtf8(content);
    }

    @Override
    public String toString() {
        int resId;

        if (context == null) {
            context = MainApp.getAppContext();
        }

        log();

        // Branches are tested in order and the first match wins. USER_IS_INACTIVE is the only Code
        // accepted under two statuses, 400 and 403.
        if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                Code.equals(USER_NOT_REGISTERED)) {
            resId = R.string.invalid_user_name;
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                Code.equals(NEW_PASSWORD_INVALID)) {
            resId = R.string.new_password_invalid;
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                Code.equals(OLD_PASSWORD_INVALID)) {
            resId = R.string.old_password_invalid;
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST &&
                Code.equals(CHANGE_PASSWORD_ACCOUNT_LOCKED)) {
            resId = R.string.account_locked_2;
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED &&
                Code.equals(UNAUTHORIZED)) {
            resId = R.string.invalid_credentials;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(PASSWORD_EXPIRED)) {
            resId = R.string.password_expired;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(INVALID_REFRESH_TOKEN)) {
            resId = R.string.login_session_expired;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(ACCOUNT_LOCKED)) {
            resId = R.string.account_locked;
        } else if ((responseCode == HttpURLConnection.HTTP_FORBIDDEN ||
                responseCode == HttpURLConnection.HTTP_BAD_REQUEST) &&
                Code.equals(USER_IS_INACTIVE)) {
            resId = R.string.inactive_user;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(NO_MOBILE_PERMISSION)) {
            resId = R.string.no_mobile_permission;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(SETUP_NOT_COMPLETED)) {
            resId = R.string.setup_not_completed;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(PASSCODE_DISABLED)) {
            resId = R.string.passcode_disabled;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(DEVICE_ROOTED)) {
            resId = R.string.device_rooted;
        } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN &&
                Code.equals(INVALID_CLIENT_TIME_TAG)) {
            resId = R.string.invalid_client_timetag;
        } else if ((responseCode == HttpURLConnection.HTTP_GONE) &&
                Code.equals(CLIENT_APPLICATION_IS_NOT_SUPPORTED)) {
            resId = R.string.client_expired;
        } else if ((responseCode == HttpURLConnection.HTTP_GONE) &&
                Code.equals(CLIENT_PLATFORM_IS_NOT_SUPPORTED)) {
            resId = R.string.platform_expired;
        } else if (((responseCode == HttpURLConnection.HTTP_UNAVAILABLE) &&
                Code.equals(SERVICE_IS_UNAVAILABLE)) ||
                (TransportRetryPolicy.isNetworkException(exception))) {
            // With network data available, the retryable text is shown, with a "(status,Code)"
            // suffix only for 503, for example "(503,2)". A network exception with status 0 gets
            // an empty suffix, and trim removes the spacing around it. Without data, the
            // no_network resource is used instead.
            boolean isNetworkDataAvailable = NetworkMonitor.getInstance().isNetworkDataAvailable();
            if (isNetworkDataAvailable) {
                return String.format(Locale.US,
                        context.getResources().getString(R.string.retryable_error),
                        (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) ?
                                String.format(Locale.US, "(%d,%s)", responseCode, Code) : "")
                        .trim();
            } else {
                resId = R.string.no_network;
            }
        } else {
            // Everything unmatched gets the fatal text. A nonzero status adds "(status,Code)", so
            // status 500 with Code 1 gives "(500,1)", while status 0 leaves only the trimmed text.
            return String.format(Locale.US,
                    context.getResources().getString(R.string.fatal_error),
                    (responseCode != 0) ?
                            String.format(Locale.US, "(%d,%s)", responseCode, Code) : "")
                    .trim();
        }

        // A resource chosen above is formatted with one empty argument and trimmed, so a single
        // placeholder in its text comes out empty.
        return String.format(Locale.US,
                context.getResources().getString(resId),
                "")
                .trim();
    }

    /**
     * Server error codes compared against Code. They are strings because Code is read as text from
     * the error body. The private ones are used only by the predicates and by toString in this
     * class.
     */
    public static final String INTERNAL_SERVER_ERROR = "1";
    public static final String SERVICE_IS_UNAVAILABLE = "2";
    public static final String UNAUTHORIZED = "3";

    public static final String BAD_CREDENTIALS_DATA = "4";
    public static final String NO_USER_AGENT_HEADER = "5";
    public static final String INCORRECT_USER_AGENT_HEADER_VALUE = "6";
    public static final String CLIENT_APPLICATION_IS_NOT_SUPPORTED = "7";
    public static final String CLIENT_PLATFORM_IS_NOT_SUPPORTED = "8";
    public static final String COMPANY_NOT_FOUND = "9";
    public static final String THEME_NOT_FOUND = "10";
    public static final String REQUESTED_FORM_NOT_FOUND = "11";
    public static final String REQUESTED_MODULE_IS_NOT_FORM_MODULE = "12";
    public static final String SESSION_COUNTER_OVERFLOWED = "13";

    public static final String NO_DATA = "14";
    public static final String INVALID_PROCESSING_ID = "15";
    public static final String STATUS_RECORD_NOT_FOUND = "16";
    public static final String INVALID_CRITERIA_TO_GET_UPLOAD_IMAGE_URLS = "17";
    public static final String USER_IS_INACTIVE = "18";
    public static final String DEBUG_INVALID_INPUT = "19";
    public static final String NO_MOBILE_PERMISSION = "20";

    ///////////////////////////////////////////////////////////////////////////////////
    // Messages
    ///////////////////////////////////////////////////////////////////////////////////
    public static final String MESSAGES_INVALID_INPUT = "21";
    public static final String MESSAGES_DELETE_INVALID_INPUT = "22";
    public static final String MESSAGES_MARK_READ_INVALID_INPUT = "23";
    public static final String MESSAGES_MARK_UNREAD_INVALID_INPUT = "24";

    ///////////////////////////////////////////////////////////////////////////////////
    // Push Registration
    ///////////////////////////////////////////////////////////////////////////////////
    public static final String PUSH_REG_CREATE_INVALID_INPUT = "25";
    public static final String PUSH_REG_DELETE_INVALID_INPUT = "26";
    private static final String PUSH_REG_ID_EXPIRED = "27";

    public static final String NO_ORDER_JOB_STATUS_ID = "28";
    public static final String INVALID_DEVICE_SERIAL_NUMBER = "29";
    public static final String DEVICE_SN_REQUIRED = "30";
    public static final String GPS_INVALID_INPUT = "31";
    public static final String DEVICE_AND_USER_NOT_ASSOCIATED = "32";
    public static final String NO_EULA = "33";
    public static final String ACCEPT_EULA_INVALID_INPUT = "34";
    public static final String GET_EULA_INVALIED_INPUT = "35";
    public static final String PAYMENTS_NOT_ENABLED = "36";
    private static final String LANGUAGE_PACK_NOT_FOUND = "37";
    public static final String CULTURE_NOT_FOUND = "38";
    public static final String EMPTY_MODULE_DEFINITION = "39";
    public static final String USER_NOT_REGISTERED = "40";
    public static final String USER_status_NOT_SUPPORTED = "41";
    public static final String INVALID_CARRIER_INFO = "42";
    public static final String DEVICE_NOT_FOUND = "43";

    public static final String INVALID_AUDIO_URL_CRITIERA = "44";
    public static final String NO_USERS_OR_GROUPS = "45";
    public static final String NO_BINARY_DATA_IDS = "46";

    public static final String MISSING_SESSION_CLAIM = "47";
    public static final String NO_ACTIVE_SESSION = "48";

    public static final String INVALID_EVENT_TYPE = "49";

    private static final String MODULE_NOT_AVAILABLE_FOR_USER = "50";
    private static final String OLD_PASSWORD_INVALID = "51";
    private static final String NEW_PASSWORD_INVALID = "52";
    public static final String CHANGE_PASSWORD_INPUT_INVALID = "53";
    private static final String CHANGE_PASSWORD_ACCOUNT_LOCKED = "54";

    public static final String CUSTOM_LIST_DEFINITION_NOT_EXIST = "56";
    public static final String CUSTOM_LIST_FILTER_NOT_TEXT = "57";

    ///////////////////////////////////////////////////////////////////////////////////
    // Crew timekeeping and payments
    ///////////////////////////////////////////////////////////////////////////////////
    public static final String TIMEKEEPING_MODULE_NOT_FOUND = "58";
    public static final String CREW_TIMEKEEPING_NOT_ENABLED = "59";
    public static final String TIMEKEEPING_CREW_ENABLED_NOT_SET = "60";
    public static final String NOT_CREW_LEADER = "61";
    public static final String CREW_MEMBERS_REQUEST_INVALID = "62";
    public static final String CREW_MEMBER_CANNOT_BE_CREW_LEADER = "63";
    public static final String CREW_MEMBER_EXCEED_MAX_CREW_SIZE = "64";
    public static final String CREW_MEMBER_MUST_BE_ACTIVE = "65";
    public static final String CREW_SEARCH_REQUEST_INVALID_COLUMN = "66";
    public static final String INVALID_PAGE_INDEX = "67";
    public static final String INVALID_PAGE_SIZE = "68";
    public static final String CREW_TIMEKEEPING_FORBIDDEN = "69";
    public static final String STRIPE_ACCOUNT_ID_IS_EMPTY = "70";

    /**
     * This block is not in numeric order. toString maps INVALID_REFRESH_TOKEN, ACCOUNT_LOCKED,
     * PASSWORD_EXPIRED, DEVICE_ROOTED, PASSCODE_DISABLED, SETUP_NOT_COMPLETED and
     * INVALID_CLIENT_TIME_TAG to their own messages, each only under status 403.
     */
    public static final String INVALID_REFRESH_TOKEN = "997";
    public static final String ACCOUNT_LOCKED = "996";
    public static final String PASSWORD_EXPIRED = "994";

    public static final String DEVICE_ROOTED = "993";
    public static final String PASSCODE_DISABLED = "992";
    public static final String SETUP_NOT_COMPLETED = "995";
    public static final String INVALID_CLIENT_TIME_TAG = "999";
    public static final String INVALID_DEVICE_SERIAL_NUM = "998";
}
