/*
 * Converts CustomListFilterDefinition to and from JSON objects whose keys are FilterColumnIndex,
 * FilterValueStatic, FilterValueDynamic and FilterValueFieldReference. Writing leaves out optional
 * values that are unset, and reading keeps the model's defaults for any key that is missing or
 * null. A null static value therefore does not survive a round trip: it is not written, and
 * reading gives back the default empty string.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class CustomListFilterDefTypeAdapter : TypeAdapter<CustomListFilterDefinition?>() {
    override fun write(writer: JsonWriter, filterDef: CustomListFilterDefinition?) {
        // A null definition writes nothing at all, not even a JSON null.
        if (filterDef == null) return;

        writer.beginObject()
        writer.name("FilterColumnIndex")
        writer.value(filterDef.filterColumnIndex)
        filterDef.filterValueStatic?.let { value ->
            writer.name("FilterValueStatic")
            writer.value(value)
        }
        // The None value is left out, which matches the default that read falls back to.
        if (filterDef.filterValueDynamic != CustomListDynamicFilter.None) {
            writer.name("FilterValueDynamic")
            writer.value(filterDef.filterValueDynamic.name)
        }
        filterDef.filterValueFieldReference?.let { value ->
            writer.name("FilterValueFieldReference")
            writer.value(value)
        }
        writer.endObject()
    }

    override fun read(reader: JsonReader): CustomListFilterDefinition? {
        // A JSON null in place of the whole object is consumed so the reader moves past it, and
        // the definition reads as null.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        // Starting from the model's defaults means any key that is absent keeps -1, an empty
        // string or None.
        val filterDef = CustomListFilterDefinition()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "FilterColumnIndex" -> filterDef.filterColumnIndex = reader.nextInt()
                "FilterValueStatic" -> if (reader.peek() != JsonToken.NULL) {
                    filterDef.filterValueStatic = reader.nextString()
                } else {
                    reader.nextNull()
                }
                "FilterValueDynamic" -> if (reader.peek() != JsonToken.NULL) {
                    // valueOf throws IllegalArgumentException if the stored name matches no
                    // CustomListDynamicFilter constant.
                    filterDef.filterValueDynamic = CustomListDynamicFilter.valueOf(reader.nextString())
                } else {
                    reader.nextNull()
                }
                "FilterValueFieldReference" -> if (reader.peek() != JsonToken.NULL) {
                    filterDef.filterValueFieldReference = reader.nextString()
                } else {
                    reader.nextNull()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return filterDef
    }

}
