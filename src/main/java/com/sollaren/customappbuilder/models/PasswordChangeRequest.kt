/*
 * Holds an old and new password plus an optional session id, which defaults to null, for Gson
 * serialization under capitalized keys.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PasswordChangeRequest(
	@SerializedName("OldPassword") var oldPassword: String,
	@SerializedName("NewPassword") var newPassword: String,
	@SerializedName("SessionId") var sessionID: String? = null
): BaseModel(), Serializable {
	companion object { private const val serialVersionUID = 1L }
}
