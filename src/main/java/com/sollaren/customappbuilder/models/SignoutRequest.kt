/*
 * Defaults to the current time and a new Position when built without arguments.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

data class SignoutRequest(
    @SerializedName("Usertime") var userTime: DateTime = DateTime.now(),
    @SerializedName("Position") var position: Position? = Position()
) : BaseModel()
