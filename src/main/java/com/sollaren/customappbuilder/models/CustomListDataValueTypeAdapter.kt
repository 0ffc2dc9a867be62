/*
 * Converts CustomListDataValue to and from a JSON object holding "ColumnIndex" and "Value", where
 * Value may be a single string or an array of strings. read fills value for a string and values
 * for a non-empty array, and write picks one of the two fields back out under the same "Value"
 * name.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class CustomListDataValueTypeAdapter : TypeAdapter<CustomListDataValue>() {
    override fun read(reader: JsonReader): CustomListDataValue? {

        // A JSON null becomes a null object; nextNull consumes the token so the enclosing reader
        // stays aligned.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val dataValue = CustomListDataValue()
        reader.beginObject()

        while (reader.hasNext()) {
            // Names match case-sensitively, and any other member is skipped, so extra fields in
            // the input are tolerated.
            when (reader.nextName()) {
                "ColumnIndex" -> {
                    dataValue.columnIndex = reader.nextInt()
                }
                "Value" -> if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    val arrayList = ArrayList<String>()
                    reader.beginArray()

                    // Null entries are skipped and numbers come back as their text, so ["a", null,
                    // 5] yields a and 5; an empty or all-null array leaves values unset.
                    while (reader.peek() != JsonToken.END_ARRAY) {
                        if (reader.peek() != JsonToken.NULL) {
                            val nextValue = reader.nextString() ?: continue
                            arrayList.add(nextValue)
                        } else {
                            reader.skipValue()
                        }
                    }

                    reader.endArray()

                    if (arrayList.isNotEmpty()) {
                        dataValue.values = arrayList
                    }
                } else if (reader.peek() != JsonToken.NULL) {
                    // A string Value fills value; a JSON null is skipped and leaves value
                    // unchanged.
                    dataValue.value = (reader.nextString())
                } else {
                    reader.skipValue()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return dataValue
    }

    /**
     * A null object writes nothing. A non-empty value takes precedence over values, so if both are
     * set only value is written; value keeps its empty default when read from a "Value" array.
     */
    override fun write(writer: JsonWriter, value: CustomListDataValue?) {
        if (value != null) {
            writer.beginObject()
            writer.name("ColumnIndex")
            writer.value(value.columnIndex)
            writer.name("Value")
            // With value "" and values a, b the array is written; with value "" and no values, ""
            // is written.
            if (value.value.isNotEmpty() || value.values == null) {
                writer.value(value.value)
            } else if (value.values != null) {
                writer.beginArray()
                for (valueItem in value.values!!) {
                    writer.value(valueItem)
                }
                writer.endArray()
            } else {
                writer.nullValue()
            }
            writer.endObject()
        }
    }
}
