/*
 * Builds the query string for a password change, URL-encoding each value as UTF-8 and adding the
 * session ID only when one is set.
 */
package com.sollaren.customappbuilder.models

import java.net.URLEncoder
import java.util.Locale

data class ChangePasswordRequest(
    var oldPassword: String,
    var newPassword: String,
    var sessionID: String? = null
) : BaseModel() {

    override fun toString(): String {
        // Copying to a local lets the null check smart-cast, since the var property could change
        // between the check and its use.
        val session = sessionID
        return if (session != null) {
            String.format(Locale.US, "?OldPassword=%s&NewPassword=%s&SessionID=%s", encode(oldPassword), encode(newPassword), encode(session))
        } else {
            String.format(Locale.US, "?OldPassword=%s&NewPassword=%s", encode(oldPassword), encode(newPassword))
        }
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
