/*
 * Converts an authentication error (error, error_description, error_reason, email_address,
 * password_lifetime_days) into a TransportError that carries an HTTP status and a numeric string
 * code. toTransportError tests the error string against a chain of known values, and some tests
 * also require an exact description text. The first branch that matches wins. When error is null
 * or empty, only the status of the Volley network response is copied, if there is one.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;

import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

public class AuthenticationError extends BaseModel
{
    public static final String ERROR_REASON_PASSWORD_EXPIRED = "password_expired";

    /**
     * Both grant constants hold the same text. The branches in toTransportError tell them apart
     * only by comparing error_description against INVALID_GRANT1_DESC or INVALID_GRANT2_DESC.
     */
    public static final String INVALID_GRANT1 = "invalid_grant";
    public static final String INVALID_GRANT2 = "invalid_grant";
    public static final String INVALID_GRANT1_DESC = "User authentication failed. Incorrect email and/or password";
    public static final String INVALID_GRANT2_DESC = "Refresh token is not valid";
    /**
     * Matched on the error string alone. This is the only branch that also copies email_address
     * and password_lifetime_days.
     */
    public static final String INVALID_GRANT_PASSWORD_EXPIRED_RESET_REQUIRED = "invalid_grant_password_expired_reset_required";
    public static final String INVALID_GRANT_PASSWORD_EXPIRED_RESET_REQUIRED_DESC = "Password is expired. Reset is required.";


    private static final String INVALID_REQUEST = "invalid_request";
    private static final String INVALID_GRANT_INACTIVE = "invalid_grant_inactive";
    private static final String INVALID_GRANT_LOCKED = "invalid_grant_locked";
    private static final String ACCESS_DENIED = "access_denied";
    /**
     * INVALID_AGENT1 and INVALID_AGENT2 are equal strings, so the description decides between code
     * 5 and code 6.
     */
    private static final String INVALID_AGENT1 = "invalid_agent"; // No header
    private static final String INVALID_AGENT2 = "invalid_agent"; // Incorrect value in format
    public static final String SERVER_ERROR = "server_error";
    public static final String TEMPORARILY_UNAVAILABLE = "temporarily_unavailable";
    private static final String PLATFORM_NOT_SUPPORTED = "platform_not_supported";
    private static final String APPVERSION_NOT_SUPPORTED = "appversion_not_supported";
    private static final String INVALID_DEVICE_SERIAL = "invalid_device_serial";
    /**
     * INVALID_CLIENT_TIMETAG1 and INVALID_CLIENT_TIMETAG2 are equal strings. Their descriptions
     * select status 400 or 403, and both give code 999.
     */
    private static final String INVALID_CLIENT_TIMETAG1 = "invalid_client_timetag";
    private static final String INVALID_CLIENT_TIMETAG2 = "invalid_client_timetag";
    private static final String SETUP_NOT_COMPLETED = "setup_not_completed";
    public static final String PASSCODE_DISABLED = "passcode_disabled";
    public static final String DEVICE_JAILBROKEN = "device_jailbroken";

    private static final String INVALID_REQUEST_DESC = "Credentials data wrong";
    private static final String INVALID_GRANT_LOCKED_DESC = "User is locked";
    private static final String INVALID_GRANT_INACTIVE_DESC = "User is inactive";
    private static final String ACCESS_DENIED_DESC = "No permissions for mobile access";
    private static final String INVALID_AGENT1_DESC = "No User-Agent header. User-Agent header is required";
    private static final String INVALID_AGENT2_DESC = "Incorrect User-Agent header value. User-Agent header should specify client's platform and application versions in format <platform name>/<platform version> <client app name>/<client app version>";
    private static final String SERVER_ERROR_DESC = "Internal server error";
    private static final String TEMPORARILY_UNAVAILABLE_DESC = "Service is unavailable. Try to repeat the request later";
    private static final String PLATFORM_NOT_SUPPORTED_DESC = "Client's platform is no longer supported";
    private static final String APPVERSION_NOT_SUPPORTED_DESC = "Client's application is no longer supported";
    private static final String INVALID_DEVICE_SERIAL_DESC = "Invalid device serial number";
    private static final String INVALID_CLIENT_TIMETAG1_DESC = "Invalid client's time tag";
    private static final String INVALID_CLIENT_TIMETAG2_DESC = "Other user or other device has more fresh link to this device or user";
    private static final String SETUP_NOT_COMPLETED_DESC = "The application has not been setup. Please check back later or contact your administrator.";

    public static final String PASSCODE_DISABLED_DESC = "Current security level doesn't allow to log in if passcode disabled";
    public static final String DEVICE_JAILBROKEN_DESC = "Current security level doesn't allow to log in if device is jailbroken";

    private String error;
    private String error_description;
    private String error_reason;
    private String email_address;
    /**
     * Kept as a String and passed to TransportError unchanged, with no parsing.
     */
    private String password_lifetime_days;

    public TransportError toTransportError(Context context, VolleyError volleyError)
    {
        TransportError te = new TransportError();
        te.setContext(context);
        // Set before any branching, so every result carries error_description, even in the
        // fallback and the network-status path. It may be null.
        te.setMessage(error_description);

        // CAB provides its own formatted errors
        if (!Utilities.isNullOrEmpty(error)) {
            // Safe to call equals on error here because null and empty were ruled out above.
            // Branch order matters, since several branches test the same error text.
            if (error.equals(INVALID_REQUEST)) {
                te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                te.setCode("4");
            } else if (error.equals(INVALID_GRANT1) && INVALID_GRANT1_DESC.equals(error_description)) {
                te.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
                te.setCode("3");
            } else if (error.equals(INVALID_GRANT2) && INVALID_GRANT2_DESC.equals(error_description)
                    && error_reason != null && error_reason.equals(ERROR_REASON_PASSWORD_EXPIRED)) {
                // Reached only when error_reason is password_expired. This branch must stay above
                // the 997 branch, which tests the same error and description without the reason.
                // If their order were swapped, every expired password would get 997 instead of
                // 994.
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("994");
            } else if (error.equals(INVALID_GRANT_PASSWORD_EXPIRED_RESET_REQUIRED)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("994");
                // The other branches leave the e-mail address and password lifetime on
                // TransportError untouched.
                te.setEmailAddress(email_address);
                te.setPasswordLifetime(password_lifetime_days);
            } else if (error.equals(INVALID_GRANT2) && INVALID_GRANT2_DESC.equals(error_description)) {
                // Plain refresh-token failure: invalid_grant with the refresh-token description
                // and no password_expired reason.
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("997");
            } else if (error.equals(INVALID_GRANT_INACTIVE)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("18");
            } else if (error.equals(INVALID_GRANT_LOCKED)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("996");
            } else if (error.equals(ACCESS_DENIED)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("20");
            } else if (error.equals(INVALID_AGENT1) && INVALID_AGENT1_DESC.equals(error_description)) {
                // Requires the exact INVALID_AGENT1_DESC text. Any other description falls through
                // to the next agent test and then to the fallback.
                te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                te.setCode("5");
            } else if (error.equals(INVALID_AGENT2) && INVALID_AGENT2_DESC.equals(error_description)) {
                te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                te.setCode("6");
            } else if (error.equals(SERVER_ERROR)) {
                te.setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                te.setCode("1");
            } else if (error.equals(TEMPORARILY_UNAVAILABLE)) {
                te.setResponseCode(HttpURLConnection.HTTP_UNAVAILABLE);
                te.setCode("2");
            } else if (error.equals(PLATFORM_NOT_SUPPORTED)) {
                // Platform and app-version rejections share status 410 (Gone). Only the code tells
                // them apart: 8 for the platform and 7 for the app version.
                te.setResponseCode(HttpURLConnection.HTTP_GONE);
                te.setCode("8");
            } else if (error.equals(APPVERSION_NOT_SUPPORTED)) {
                te.setResponseCode(HttpURLConnection.HTTP_GONE);
                te.setCode("7");
            } else if (error.equals(INVALID_DEVICE_SERIAL)) {
                te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                te.setCode("998");
            } else if (error.equals(INVALID_CLIENT_TIMETAG1) && INVALID_CLIENT_TIMETAG1_DESC.equals(error_description)) {
                // The first time-tag case gives status 400. The case below has the same error and
                // code 999 but gives 403, so the description alone selects the status.
                te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                te.setCode("999");
            } else if (error.equals(INVALID_CLIENT_TIMETAG2) && INVALID_CLIENT_TIMETAG2_DESC.equals(error_description)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("999");
            } else if (error.equals(SETUP_NOT_COMPLETED)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("995");
            } else if (error.equals(PASSCODE_DISABLED)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("992");
            } else if (error.equals(DEVICE_JAILBROKEN)) {
                te.setResponseCode(HttpURLConnection.HTTP_FORBIDDEN);
                te.setCode("993");
            } else {
                // Any other non-empty error ends here. This includes a known error string whose
                // description did not match its branch, such as invalid_agent with unexpected
                // text.
                te.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
                te.setCode("0");
            }
        } else {
            // volleyError is dereferenced only on this path, so it must be non-null when error is
            // empty.
            NetworkResponse networkResponse = volleyError.networkResponse;
            // With no network response, neither a status nor a code is set here, so the
            // TransportError keeps only the context and message.
            if (networkResponse != null) {
                te.setResponseCode(networkResponse.statusCode);
            }
        }

        return te;
    }
}
