package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads java.util.Date values from ISO-8601 text, with or without milliseconds and offset (text
 * without an offset is taken in the default zone). It writes them in UTC with milliseconds, such as
 * 2024-03-01T14:05:00.000Z. JSON null reads and writes as null.
 */
public class ISODateTypeAdapter extends TypeAdapter<Date> {
    private final DateTimeFormatter dateTimeParserISO = ISODateTimeFormat.dateTimeParser();
    private final DateTimeFormatter dateTimeFormatterISO = ISODateTimeFormat.dateTime().withZoneUTC();

    @Override
    public Date read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        return new Date(dateTimeParserISO.parseMillis(jsonReader.nextString()));
    }

    @Override
    public void write(JsonWriter jsonWriter, Date date) throws IOException {
        if (date == null) {
            jsonWriter.nullValue();
        } else {
            jsonWriter.value(dateTimeFormatterISO.print(date.getTime()));
        }
    }
}
