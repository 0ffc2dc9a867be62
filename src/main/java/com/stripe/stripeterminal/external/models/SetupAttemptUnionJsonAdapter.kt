/*
 * Moshi adapter for a setup attempt field that may hold a full object, a plain ID string or null.
 * Reading peeks at the next token to choose the SetupAttemptUnion case. Writing reverses that
 * choice, so an Expanded value round-trips as an object and a Reference as a string.
 */
package com.stripe.stripeterminal.external.models

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class SetupAttemptUnionJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        delegate: JsonAdapter<SetupAttempt>
    ): SetupAttemptUnion {
        // For example, an object token yields Expanded from the delegate, a null token yields
        // null, and a string token yields Reference holding that ID.
        return when (jsonReader.peek()) {
            JsonReader.Token.BEGIN_OBJECT -> SetupAttemptUnion.Expanded(delegate.fromJson(jsonReader)!!)
            JsonReader.Token.NULL -> jsonReader.nextNull()
            else -> SetupAttemptUnion.Reference(jsonReader.nextString())
        }
    }

    @ToJson
    fun toJson(
        jsonWriter: JsonWriter,
        setupAttemptUnion: SetupAttemptUnion?,
        delegate: JsonAdapter<SetupAttempt>
    ) {
        // The when covers both union cases plus null, and each writes the same JSON shape that
        // fromJson accepts for that case.
        when (setupAttemptUnion) {
            is SetupAttemptUnion.Expanded -> delegate.toJson(jsonWriter, setupAttemptUnion.setupAttempt)
            is SetupAttemptUnion.Reference -> jsonWriter.value(setupAttemptUnion.id)
            null -> jsonWriter.nullValue()
        }
    }
}
