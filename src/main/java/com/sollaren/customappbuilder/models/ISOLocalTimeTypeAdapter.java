/*
 * Gson adapter for Joda LocalTime that uses ISO hour:minute text both ways. Seconds and
 * milliseconds are dropped on write, and JSON null maps to null.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ISOLocalTimeTypeAdapter extends TypeAdapter<LocalTime> {
    private DateTimeFormatter localTimeFormatterISO = ISODateTimeFormat.hourMinute();

    public LocalTime read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() != JsonToken.NULL) {
            // Text that does not match the HH:mm form makes LocalTime.parse throw
            // IllegalArgumentException.
            return LocalTime.parse(jsonReader.nextString(), this.localTimeFormatterISO);
        }
        jsonReader.nextNull();
        return null;
    }

    public void write(JsonWriter jsonWriter, LocalTime localTime)
        throws IOException {
        if (localTime == null) {
            jsonWriter.nullValue();
        } else {
            jsonWriter.value(this.localTimeFormatterISO.print(localTime));
        }
    }
}
