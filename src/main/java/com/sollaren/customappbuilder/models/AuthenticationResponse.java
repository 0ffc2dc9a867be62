package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

/** A response for making an authentication request. */
public class AuthenticationResponse extends BaseModel
{
    /** The timestamp of the auth token expiration. */
    @SerializedName(".expires")
    private String expires;

    /** The time before the auth token expires. */
    private long expires_in;

    /** The timestamp of when the auth token was issued. */
    @SerializedName(".issued")
    private String issued;

    /** The bearer auth token. */
    private String access_token;

    /** A refresh token for using the refresh token login. */
    private String refresh_token;

    /** The api token type (i.e. Bearer). */
    private String token_type;

    /** The session id. */
    private long sessionId;
    
    /** Whether the user has a temporary password. */
    private boolean has_temporary_password;

    /**
     * Gets the value for the bearer auth token to use in subsequent requests.
     *
     * @return the auth token.
     */
    public String getAccess_token()
    {
        // This is null when the JSON lacks access_token, because Gson leaves absent fields at
        // their defaults.
        return access_token;
    }

    /**
     * Gets the time before the auth token expires.
     *
     * @return the expires in.
     */
    public long getExpires_in()
    {
        // This is 0 when expires_in is missing, because a missing primitive keeps its Java
        // default.
        return expires_in;
    }

    /**
     * Gets the refresh token to be used to re-authenticate as the same user without needing a
     * username and password.
     *
     * @return the refresh token.
     */
    public String getRefresh_token()
    {
        return refresh_token;
    }

    /**
     * Gets the session id.
     *
     * @return the session id.
     */
    public long getSessionId()
    {
        // This is 0 if absent. Together with the refresh token it feeds
        // AuthenticationRequest(String, long).
        return sessionId;
    }

    /** @return whether the user has a temporary password. */
    public boolean hasTemporaryPassword() { return has_temporary_password; }
}
