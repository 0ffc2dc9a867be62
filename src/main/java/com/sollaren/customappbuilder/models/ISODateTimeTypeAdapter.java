/*
 * Gson adapter between Joda DateTime and ISO 8601 text. Reading tries three formats in turn (with
 * milliseconds, without milliseconds, then without milliseconds or zone) and keeps UTC only for
 * text ending in Z. Writing always prints the full millisecond format.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ISODateTimeTypeAdapter extends TypeAdapter<DateTime> {
    private DateTimeFormatter dateTimeFormatterISO = ISODateTimeFormat.dateTime();
    private DateTimeFormatter dateTimeFormatterISONoMillis = ISODateTimeFormat.dateTimeNoMillis();
    /**
     * The pattern has no zone, so text it matches is taken as a time in the default zone.
     */
    private DateTimeFormatter dateTimeFormatterISONoMillisNoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");

    public DateTime read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() != JsonToken.NULL) {
            String text = jsonReader.nextString();
            // Text ending in Z yields a UTC DateTime. Any other text, even with an explicit
            // offset, comes back in the default zone, because new DateTime(millis) uses it.
            boolean isUtc = text.endsWith("Z");
            long millis;
            try {
                millis = this.dateTimeFormatterISO.parseMillis(text);
            } catch (IllegalArgumentException e) {
                try {
                    millis = this.dateTimeFormatterISONoMillis.parseMillis(text);
                } catch (IllegalArgumentException e2) {
                    // If this last pattern also fails, its IllegalArgumentException goes to the
                    // caller.
                    millis = DateTime.parse(text, this.dateTimeFormatterISONoMillisNoTz).getMillis();
                }
            }
            if (isUtc) {
                return new DateTime(millis).withZone(DateTimeZone.UTC);
            }
            return new DateTime(millis);
        }
        jsonReader.nextNull();
        return null;
    }

    public void write(JsonWriter jsonWriter, DateTime dateTime)
        throws IOException {
        if (dateTime == null) {
            jsonWriter.nullValue();
        } else {
            // The printed form includes milliseconds and the value's offset, so read's first
            // format accepts it.
            jsonWriter.value(this.dateTimeFormatterISO.print(dateTime));
        }
    }
}
