package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Utils for generating and reading headers for transport.
 */
public class HeaderUtils {

    //  *****   set of custom headers
    public final static String DEVICE_ID = "X-Device-SN";
    public final static String USER_TIME = "X-Usertime";                        //  ISO 8601 date time without millis
    public final static String LATITUDE = "X-Latitude";
    public final static String LONGITUDE = "X-Longitude";
    public final static String PASSCODE_DISABLED = "X-Passcode-Disabled";
    public final static String JAILBROKEN = "X-Jailbroken";


    //  *****   set of standard headers
    public final static String ACCEPT = "Accept";
    public final static String ACCEPT_ENCODING = "Accept-Encoding";
    public final static String AUTHORIZATION = "Authorization";
    public final static String CONNECTION = "Connection";
    public final static String CONTENT_ENCODING = "Content-Encoding";
    public final static String CONTENT_TYPE = "Content-Type";
    public final static String DATE = "Date";
    public final static String IF_MODIFIED_SINCE = "If-Modified-Since";
    public final static String LAST_MODIFIED = "Last-Modified";
    public final static String USER_AGENT = "User-Agent";

    //  *****   set of content types
    public final static String JSON_CONTENT_TYPE = String.format(Locale.US, "application/json;charset=%s", HeaderUtils.PROTOCOL_CHARSET);
    public final static String TEXT_CONTENT_TYPE = String.format(Locale.US, "text/plain;charset=%s", HeaderUtils.PROTOCOL_CHARSET);
    /**
     * This is compared exactly in isXmlContentType, so a charset parameter or different case does
     * not match.
     */
    public final static String XML_CONTENT_TYPE = "application/xml";
    public final static String BINARY_CONTENT_TYPE = "application/octet-stream";

    //  *****   naming of the character encoding used
    public final static String PROTOCOL_CHARSET = "utf-8";

    //  *****   compression config
    public final static String COMPRESSION = "gzip";

    //  *****   the application/x-www-form-urlencoded type
    public final static String URL_ENCODED_CONTENT_TYPE = "x-www-form-urlencoded";

    /**
     * This headers makes the server zip the response body
     *
     * @param headers optional passed in headers
     * @return added to
     */
    public static Map<String, String> addAcceptEncodingHeader(Map<String, String> headers) {
        // Every add method writes into the given map and returns it, or returns a new HashMap when
        // given null, so callers passing null must use the return value. An entry already under
        // the same key is overwritten.
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        headers.put(ACCEPT_ENCODING, COMPRESSION);
        return headers;
    }

    /**
     * Sets the content type accepted in the response
     *
     * @param contentType the accepted content type
     * @param headers optional passed in headers
     * @return added to
     */
    public static Map<String, String> addAcceptHeader(String contentType, Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        headers.put(ACCEPT, contentType);
        return headers;
    }

    /**
     * Constructs & adds the Authorization HTTP header field.
     *
     * @param token   the OAuth2 access_token
     * @param headers optional passed in headers
     * @return the authorization header
     */
    public static Map<String, String> addAuthHeader(String token, Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        headers.put(AUTHORIZATION, String.format(Locale.US, "Bearer %s", token));
        return headers;
    }

    /**
     * Generates the HTTP request header field which should cause the TCP socket connection should be closed after server responds.
     *
     * @param headers optional passed in headers
     * @return the connection header
     */
    public static Map<String, String> addConnectionHeader(Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        headers.put(CONNECTION, "close");
        return headers;
    }

    /**
     * Generates the HTTP request header field indicating the compression method taken on the request body.
     *
     * @param headers optional passed in headers
     * @return the Content-Encoding header
     */
    public static Map<String, String> addContentEncodingHeader(Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        headers.put(CONTENT_ENCODING, COMPRESSION);
        return headers;
    }

    /**
     * Adds the Date header, formatted in GMT.
     *
     * @param date the date to send
     * @param headers optional passed in headers
     * @return returns it with the date header
     */
    public static Map<String, String> addDateHeader(DateTime date, Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        // Locale.US keeps day and month names in English. withZoneUTC converts the time so the
        // literal GMT is accurate whatever zone the DateTime carries.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US).withZoneUTC();
        headers.put(DATE, formatter.print(date));
        return headers;
    }

    /**
     * Puts the device s/n in the request header.
     *
     * @param deviceId the unique identifier for the mobile device
     * @param headers  optional passed in headers
     * @return added to
     */
    public static Map<String, String> addDeviceIdHeader(String deviceId, Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        headers.put(DEVICE_ID, deviceId);
        return headers;
    }

    /**
     * Adds the If-Modified-Since header when a value is given.
     *
     * @param ifModifiedSince the value to use
     * @param headers         optional passed in headers
     * @return added to
     */
    public static Map<String, String> addIfModifiedSinceHeader(String ifModifiedSince, Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;
        // A null value leaves the header out, but an empty string is still added.
        if (ifModifiedSince != null) {
            headers.put(IF_MODIFIED_SINCE, ifModifiedSince);
        }
        return headers;
    }

    /**
     * Sets the X-Passcode-Disabled and X-Jailbroken headers
     *
     * @param passcodeDisabled whether the device passcode is disabled
     * @param isJailbroken whether the device is jailbroken
     * @param headers optional passed in headers
     * @return added to
     */
    public static Map<String, String> addSecurityHeaders(boolean passcodeDisabled, boolean isJailbroken, Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;

        headers.put(PASSCODE_DISABLED, (passcodeDisabled) ? "true" : "false");
        headers.put(JAILBROKEN, (isJailbroken) ? "true" : "false");

        return headers;
    }

    /**
     * Create a user agent in the form "Android/[os version] [package name]/[app version]"
     *
     * @param context for reading application and resources
     * @param headers optional passed in headers
     * @return the user agent header
     */
    public static Map<String, String> addUserAgentHeader(Context context, Map<String, String> headers) {
        headers = (headers == null) ? new HashMap<String, String>() : headers;

        String userAgent = String.format(Locale.US, "Android/%s %s/%s",
                Build.VERSION.RELEASE,
                context.getApplicationContext().getPackageName(),
                Utilities.getAppVersion(context));
        headers.put(HeaderUtils.USER_AGENT, userAgent);
        return headers;
    }

    /**
     * Add time and location headers to the current list
     *
     * @param servertime    device's time
     * @param loc           device gps location
     * @param currentHeader The existing header map to add on to
     * @return the headers with time and location added
     */
    public static Map<String, String> addUserSessionHeaders(DateTime servertime, Location loc, Map<String, String> currentHeader) {
        currentHeader = (currentHeader == null) ? new HashMap<String, String>() : currentHeader;

        //	add time
        if (servertime != null) {
            // The time is printed with the DateTime's own offset, ending for example in +02:00, or
            // in Z for UTC, and with no milliseconds.
            currentHeader.put(USER_TIME, ISODateTimeFormat.dateTimeNoMillis().print(servertime));
        }

        //	add location
        if (loc != null) {
            NumberFormat numberFormat;
            try {
                // Locale.US fixes '.' as the decimal separator whatever the device locale is.
                // Grouping commas would only appear at 1000 or above, which valid coordinates
                // never reach. Six fraction digits with the default half-even rounding turn
                // 12.3456789 into 12.345679.
                numberFormat = NumberFormat.getNumberInstance(Locale.US);
                numberFormat.setMaximumFractionDigits(6);
                currentHeader.put(LATITUDE, numberFormat.format(loc.getLatitude()));
                currentHeader.put(LONGITUDE, numberFormat.format(loc.getLongitude()));
            } catch (IllegalArgumentException ex) {     //  drop both coordinates if formatting fails
                // Removing both also clears values left from an earlier call on the same map, so
                // latitude and longitude never appear one without the other.
                currentHeader.remove(LATITUDE);
                currentHeader.remove(LONGITUDE);
            }
        }
        return currentHeader;
    }

    /**
     * Get the last modified date out of the request
     *
     * @param headers the headers we got back from the server
     * @return the date/time that was in Last-Modified header
     */
    public static String getLastModified(Map<String, String> headers) {
        // headers must not be null. The result is null when the server sent no Last-Modified, and
        // key matching follows the map's own rules.
        return headers.get(LAST_MODIFIED);
    }

    /**
     * @param headers the headers we got back from the server
     * @return true if there was a gzip Content-Encoding header in the response
     */
    public static boolean isCompressedContentEncoding(Map<String, String> headers) {
        // headers must not be null. The value must equal gzip exactly, so GZIP or gzip with extra
        // text is not treated as compressed.
        return (headers.containsKey(CONTENT_ENCODING)) &&
                headers.get(CONTENT_ENCODING).equals(COMPRESSION);
    }

    /**
     * @param headers the headers we got back from the server
     * @return true if there was a JSON response from the server, the content type header specified JSON
     */
    public static boolean isJsonContentType(Map<String, String> headers) {
        // For example "Application/JSON; charset=UTF-8" becomes "application/json;charset=utf-8"
        // and matches, while "application/json" with no charset does not. headers must not be
        // null.
        return (headers.containsKey(CONTENT_TYPE)) &&
                headers.get(CONTENT_TYPE).replace(" ", "").toLowerCase().equals(JSON_CONTENT_TYPE);       //  just in case response doesn't have exactly correct spacing
    }

    /**
     * @param headers the headers we got back from the server
     * @return true if there was a text/plain response from the server, the content type header specified text
     */
    public static boolean isTextContentType(Map<String, String> headers) {
        // This uses the same normalization as isJsonContentType, compared against
        // "text/plain;charset=utf-8".
        return (headers.containsKey(CONTENT_TYPE)) &&
                headers.get(CONTENT_TYPE).replace(" ", "").toLowerCase().equals(TEXT_CONTENT_TYPE);       //  just in case response doesn't have exactly correct spacing
    }

    public static boolean isXmlContentType(Map<String, String> headers) {
        return (headers.containsKey(CONTENT_TYPE)) &&
                headers.get(CONTENT_TYPE).equals(XML_CONTENT_TYPE);
    }

    /**
     * Builds "{key=value, key=value, }" with a trailing separator, and headers must not be null.
     * Outside internal builds the Authorization, device id, latitude and longitude entries are
     * skipped, and the key match is case-sensitive.
     */
    public static String toStringWithoutPiiHeaders(Map<String, String> headers) {
        StringBuilder output = new StringBuilder();
        output.append("{");

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (((entry.getKey().equals(AUTHORIZATION)) ||
                    (entry.getKey().equals(DEVICE_ID)) ||
                    (entry.getKey().equals(LATITUDE)) ||
                    (entry.getKey().equals(LONGITUDE))) &&
                    (!BuildConfigUtils.isCabInternal())) {
                continue;		//	skip
            }

            output.append(entry.getKey());
            output.append("=");
            output.append(entry.getValue());
            output.append(", ");
        }
        output.append("}");
        return output.toString();
    }
}
