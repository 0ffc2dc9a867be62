/*
 * Wraps one nullable policy string under the Gson key "Policy", which defaults to null.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PasswordPolicy(
	@SerializedName("Policy") var policy: String? = null
): BaseModel(), Serializable {
	companion object { private const val serialVersionUID = 1L }
}
