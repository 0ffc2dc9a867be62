package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a CustomDateTime as ISO-8601 text in UTC with milliseconds, and reads it back from
 * ISO-8601 text, keeping an offset when the text has one. JSON null reads and writes as null.
 */
public class ISOCustomDateTimeTypeAdapter extends TypeAdapter<CustomDateTime> {
    @Override
    public CustomDateTime read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        return CustomDateTime.parse(jsonReader.nextString(), CustomDateTimeFormatter.getIsoDateTimeFormatter());
    }

    @Override
    public void write(JsonWriter jsonWriter, CustomDateTime dateTime) throws IOException {
        if (dateTime == null) {
            jsonWriter.nullValue();
        } else {
            jsonWriter.value(dateTime.toDateTimeISO());
        }
    }
}
