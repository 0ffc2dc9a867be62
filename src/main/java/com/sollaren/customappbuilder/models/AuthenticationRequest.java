package com.sollaren.customappbuilder.models;

import android.net.Uri;

import java.util.Locale;

/** A request to authenticate with the CAB api. */
public class AuthenticationRequest extends BaseModel
{
    /** Specifies that we are requesting an auth token using a user id and password. */
    private static String GRANT_TYPE_PASSWORD = "password";

    /** The value specifying that a refresh token is being submitted. */
    private static String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    /** The user's email. */
    private String userName;

    /** The user's password. */
    private String password;

    /** A refresh token for using the refresh token login. */
    private String refreshToken;

    /** The session id. */
    private long sessionId;

    /** The grant type (i.e. refresh token or username/password). */
    private String grantType;

    /**
     * Initializes a new instance of the {@link AuthenticationRequest} using a refresh token and
     * session id.
     *
     * @param refreshToken the refresh token.
     * @param sessionId    the session id.
     */
    public AuthenticationRequest(String refreshToken, long sessionId)
    {
        // A refresh-token login, where sessionId is sent as given and userName and password stay
        // null.
        this.refreshToken = refreshToken;
        this.sessionId = sessionId;
        grantType = GRANT_TYPE_REFRESH_TOKEN;
    }

    /**
     * Initializes a new instance of the {@link AuthenticationRequest} using a username and
     * password.
     *
     * @param userName the user name.
     * @param password the password.
     */
    public AuthenticationRequest(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
        grantType = GRANT_TYPE_PASSWORD;
    }

    @Override
    public String toString()
    {
        // grantType is set only by the constructors, so any value other than password means a
        // refresh-token request.
        if (grantType.equals(GRANT_TYPE_PASSWORD)) {
            // Username and password go through Uri.encode, so an & or = inside them cannot split
            // the form body.
            return String.format(Locale.US, "grant_type=%s&username=%s&password=%s", grantType,
                    Uri.encode(userName), Uri.encode(password));
        } else { // Using refresh token, if that's the only other possibility.
            // Locale.US keeps %d as ASCII digits whatever the device locale is.
            return String.format(Locale.US,
                    "grant_type=%s&refresh_token=%s&sessionId=%d",
                    grantType, Uri.encode(refreshToken), sessionId);
        }
    }
}
