package com.stripe.stripeterminal.external.api

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import com.stripe.stripeterminal.external.serialization.InnerError

/**
 * Moshi adapter that reads and writes an ApiError as the bare InnerError object, with no wrapping
 * layer; the InnerError delegate does the actual field mapping.
 */
class ApiErrorJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        delegate: JsonAdapter<InnerError>
    ): ApiError {
        // Only a JSON object is parsed; anything else goes to nextNull, which consumes a null and
        // makes Moshi throw on any other token.
        return if (jsonReader.peek() == JsonReader.Token.BEGIN_OBJECT) {
            ApiError(error = delegate.fromJson(jsonReader)!!)
        } else {
            jsonReader.nextNull()
        }
    }

    @ToJson
    fun toJson(
        jsonWriter: JsonWriter,
        apiError: ApiError?,
        delegate: JsonAdapter<InnerError>
    ) {
        // A null ApiError is written as JSON null rather than being passed to the delegate.
        return when {
            apiError == null -> jsonWriter.nullValue()
            else -> delegate.toJson(jsonWriter, apiError.error)
        }
    }
}
