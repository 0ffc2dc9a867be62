/*
 * Gson adapter factory that turns FormFieldData objects into a hand-laid JSON shape and back, and
 * returns null for every other raw type so Gson uses its other adapters there. Reading walks the
 * object's properties (Path, Value as a scalar or an array, lastValue/lastValues, Captured,
 * CapturedAt, AggregateValuesCache). Each value goes through readValue, which maps JSON scalars to
 * String, BigInteger/BigDecimal or Boolean, and maps objects to Location, FormFieldBinaryData or
 * FormFieldScanData by their first property name. Writing mirrors this through writeValue, and it
 * must emit properties in the order readValue matches them. The verboseSerialization flag, fixed
 * at construction, picks between a full dump and a compact form that holds only changed, visible,
 * editable fields.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class FormFieldDataTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * When true, write emits every field, including hidden, read-only and unmodified ones,
     * together with last values and the aggregate cache. When false, only modified or deleted
     * editable fields are written, and only with their current value and capture data.
     */
    private boolean verboseSerialization;

    public FormFieldDataTypeAdapterFactory(boolean verboseSerialization) {
        this.verboseSerialization = verboseSerialization;
    }

    /**
     * Reads an array of one-property objects, each holding {key: value}, into a map; a duplicate
     * key keeps its last value. Example: [{"a":1},{"b":"x"}] gives a -> BigInteger 1 and b -> "x".
     * The reader must sit on an array, and each object must hold exactly one property, or
     * beginArray/endObject throws. This is the shape writeAggregateValuesCache produces.
     */
    private Map<String, Object> readAggregateValuesCache(JsonReader reader)
        throws IOException {
        Map<String, Object> map = new HashMap<>();
        reader.beginArray();
        while (reader.peek() != JsonToken.END_ARRAY) {
            reader.beginObject();
            String key = reader.nextName();
            // A JSON null comes back as null and is stored as a null map value, which the writer
            // turns back into an explicit null.
            Object value = readValue(reader);
            reader.endObject();
            map.put(key, value);
        }
        reader.endArray();
        return map;
    }

    // The first property name of an object tells which model type it holds.
    private Object readValue(JsonReader reader) throws IOException {
        // Consumes one JSON value and returns it as a plain Java object, or null for JSON null.
        Object value = null;
        switch (reader.peek()) {
            case STRING:
                value = reader.nextString();
                break;
            case NUMBER:
                // The number is taken as its literal text so no precision is lost. A decimal point
                // or exponent makes a BigDecimal, anything else a BigInteger: "3" gives BigInteger
                // 3, "3.0" gives BigDecimal 3.0, "1e5" gives a BigDecimal.
                String number = reader.nextString();
                value = number.contains(".") || number.contains("e") || number.contains("E")
                    ? new BigDecimal(number): new BigInteger(number);
                break;
            case BOOLEAN:
                value = Boolean.valueOf(reader.nextBoolean());
                break;
            case BEGIN_OBJECT:
                reader.beginObject();
                String nextName = reader.nextName();
                // Latitude is read unconditionally, but Longitude is read only if it is the very
                // next name, matching the Latitude-then-Longitude order writeValue uses.
                if (nextName.equals("Latitude")) {
                    value = new Location();
                    ((Location) value).setLatitude(reader.nextDouble());
                    if (reader.nextName().equals("Longitude")) {
                        ((Location) value).setLongitude(reader.nextDouble());
                    }
                } else if (nextName.equals("Id")) {
                    // Id first marks binary data. FileName and Size may follow it; Notes then sets
                    // type 0, DurationSeconds sets type 1, and a BinaryDataType that follows
                    // overrides either.
                    value = new FormFieldBinaryData();
                    // A null Id is consumed so the reader moves on, and the id keeps its default.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        ((FormFieldBinaryData) value).setId(reader.nextString());
                    }
                    // Each optional property is read only when the next token is a name; a null
                    // nextName means the object ends here. Names are matched in the fixed order
                    // Id, FileName, Size, one of Notes/DurationSeconds/BinaryDataType, then
                    // BinaryDataType. Example:
                    // {"Id":"a","FileName":"f","Size":10,"DurationSeconds":5,"BinaryDataType":1}
                    // sets duration 5 and type 1, and the trailing BinaryDataType sets type 1
                    // again.
                    nextName = reader.peek() == JsonToken.NAME ? reader.nextName() : null;
                    if ("FileName".equals(nextName)) {
                        if (reader.peek() != JsonToken.NULL) {
                            ((FormFieldBinaryData) value).setFileName(reader.nextString());
                        } else {
                            reader.nextNull();
                        }
                        nextName = reader.peek() == JsonToken.NAME ? reader.nextName() : null;
                    }
                    // Size is read with nextLong and has no null branch, unlike its neighbours.
                    if ("Size".equals(nextName)) {
                        ((FormFieldBinaryData) value).setSize(reader.nextLong());
                        nextName = reader.peek() == JsonToken.NAME ? reader.nextName() : null;
                    }
                    // The optional next property. A null value for any of the three names is
                    // consumed and leaves the default in place.
                    if (nextName != null) {
                        if (nextName.equals("Notes")) {
                            if (reader.peek() != JsonToken.NULL) {
                                ((FormFieldBinaryData) value).setNotes(reader.nextString());
                                ((FormFieldBinaryData) value).setBinaryDataType(0);
                            } else {
                                reader.nextNull();
                            }
                        } else if (nextName.equals("DurationSeconds")) {
                            if (reader.peek() != JsonToken.NULL) {
                                ((FormFieldBinaryData) value)
                                    .setDurationSeconds(reader.nextInt());
                                ((FormFieldBinaryData) value).setBinaryDataType(1);
                            } else {
                                reader.nextNull();
                            }
                        } else if (nextName.equals("BinaryDataType")) {
                            if (reader.peek() != JsonToken.NULL) {
                                ((FormFieldBinaryData) value)
                                    .setBinaryDataType(reader.nextInt());
                            } else {
                                reader.nextNull();
                            }
                        }
                    }
                    // This picks up the BinaryDataType that writeValue always writes after Notes
                    // or DurationSeconds.
                    if (reader.peek() == JsonToken.NAME
                        && reader.nextName().equals("BinaryDataType")) {
                        if (reader.peek() != JsonToken.NULL) {
                            ((FormFieldBinaryData) value).setBinaryDataType(reader.nextInt());
                        } else {
                            reader.nextNull();
                        }
                    }
                } else if (nextName.equals("ScanValue")) {
                    // A scan object holds the single ScanValue property; null leaves the scan
                    // value unset.
                    value = new FormFieldScanData();
                    if (reader.peek() != JsonToken.NULL) {
                        ((FormFieldScanData) value).setScanValue(reader.nextString());
                    } else {
                        reader.nextNull();
                    }
                }
                // endObject needs every property of the object consumed by the branches above.
                reader.endObject();
                break;
            case NULL:
                reader.nextNull();
                value = null;
                break;
        }
        return value;
    }

    /**
     * Reads an array of values. If any element reads as null, the whole result becomes null and
     * the remaining elements are skipped so the reader still ends past the array. Examples:
     * ["a","b"] gives two strings, ["a",null,"b"] gives null, [] gives an empty list, not null.
     */
    private List<Object> readValues(JsonReader reader) throws IOException {
        ArrayList values = new ArrayList();
        reader.beginArray();
        while (reader.peek() != JsonToken.END_ARRAY) {
            Object value = readValue(reader);
            if (value == null) {
                values = null;
                while (reader.peek() != JsonToken.END_ARRAY) {
                    reader.skipValue();
                }
                break;
            }
            values.add(value);
        }
        reader.endArray();
        return values;
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken) {
        // The raw type is compared by identity, so subclasses of FormFieldData also get null here
        // and are handled by Gson's default adapters.
        return typeToken.getRawType() != FormFieldData.class ? null: new TypeAdapter<T>() {
            // Writes nothing when the map is null; otherwise each entry becomes its own
            // one-property object inside an array, the shape readAggregateValuesCache expects.
            private void writeAggregateValuesCache(JsonWriter jsonWriter,
                                                   Map<String, Object> map)
                throws IOException {
                if (map != null) {
                    jsonWriter.name("AggregateValuesCache");
                    jsonWriter.beginArray();
                    Iterator<Entry<String, Object>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry entry = it.next();
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        jsonWriter.beginObject();
                        jsonWriter.name(key);
                        if (value == null) {
                            // With serializeNulls off, JsonWriter would drop the pending name
                            // along with the null, leaving an empty object that the reader's
                            // nextName cannot parse. It is switched on just for this value, and
                            // the earlier setting is restored so the rest of the output is
                            // unaffected.
                            boolean serializeNulls = jsonWriter.getSerializeNulls();
                            jsonWriter.setSerializeNulls(true);
                            jsonWriter.nullValue();
                            jsonWriter.setSerializeNulls(serializeNulls);
                        } else {
                            writeValue(gson, jsonWriter, value, true);
                        }
                        jsonWriter.endObject();
                    }
                    jsonWriter.endArray();
                }
            }

            private void writeCaptured(JsonWriter jsonWriter, Date date, Location location)
                throws IOException {
                if (date != null) {
                    jsonWriter.name("Captured");
                    // toJsonTree then toJson route the Date through whatever Date adapter this
                    // Gson instance has, the same one read uses for Captured.
                    gson.toJson(gson.toJsonTree(date), jsonWriter);
                }
                // The location is omitted when null or when Utilities.isZeroLatLon reports its
                // coordinates, so no CapturedAt key appears in either case.
                if (location != null && !Utilities.isZeroLatLon(location.getLatitude(),
                    location.getLongitude())) {
                    jsonWriter.name("CapturedAt");
                    gson.toJson(gson.toJsonTree(location), jsonWriter);
                }
            }

            // Scalars are written directly. Model objects become one JSON object each, with
            // properties in the order readValue matches them.
            private void writeValue(Gson gson, JsonWriter jsonWriter, Object value, boolean verbose)
                throws IOException {
                if (value instanceof BigInteger) {
                    jsonWriter.value((BigInteger) value);
                } else if (value instanceof BigDecimal) {
                    jsonWriter.value((BigDecimal) value);
                } else if (value instanceof Long) {
                    jsonWriter.value(((Long) value).longValue());
                } else if (value instanceof Double) {
                    jsonWriter.value(((Double) value).doubleValue());
                } else if (value instanceof Boolean) {
                    jsonWriter.value(((Boolean) value).booleanValue());
                } else if (value instanceof String) {
                    jsonWriter.value(value.toString());
                } else {
                    if (value instanceof Location) {
                        jsonWriter.beginObject();
                        jsonWriter.name("Latitude")
                            .value(((Location) value).getLatitude());
                        jsonWriter.name("Longitude")
                            .value(((Location) value).getLongitude());
                    } else if (value instanceof FormFieldBinaryData) {
                        jsonWriter.beginObject();
                        jsonWriter.name("Id")
                            .value(((FormFieldBinaryData) value).getId());
                        jsonWriter.name("FileName")
                            .value(((FormFieldBinaryData) value).getFileName());
                        jsonWriter.name("Size")
                            .value(((FormFieldBinaryData) value).getSize());
                        // Type 0 carries Notes and type 1 carries DurationSeconds. BinaryDataType
                        // always goes last, where readValue looks for it.
                        if (((FormFieldBinaryData) value).getBinaryDataType() == 0) {
                            jsonWriter.name("Notes")
                                .value(((FormFieldBinaryData) value).getNotes());
                        } else if (((FormFieldBinaryData) value).getBinaryDataType() == 1) {
                            jsonWriter.name("DurationSeconds")
                                .value((long) ((FormFieldBinaryData) value).getDurationSeconds());
                        }
                        jsonWriter.name("BinaryDataType")
                            .value((long) ((FormFieldBinaryData) value).getBinaryDataType());
                    } else if (value instanceof FormFieldScanData) {
                        jsonWriter.beginObject();
                        jsonWriter.name("ScanValue")
                            .value(((FormFieldScanData) value).getScanValue());
                    } else {
                        // Returning here skips endObject, which is correct because no object was
                        // opened for an unmatched type.
                        return;
                    }
                    jsonWriter.endObject();
                }
            }

            // A single value takes precedence over the list. Current values use the name "Value"
            // in both cases, and read tells them apart by whether the next token is an array; last
            // values get separate names. Nothing is written when both are null.
            private void writeValues(JsonWriter jsonWriter, Object value,
                                     List<Object> values, boolean asLastValue, boolean verbose)
                throws IOException {
                if (value != null) {
                    jsonWriter.name(asLastValue ? "lastValue": "Value");
                    writeValue(gson, jsonWriter, value, verbose);
                } else if (values != null) {
                    jsonWriter.name(asLastValue ? "lastValues": "Value");
                    jsonWriter.beginArray();
                    for (Object nextValue : values) {
                        writeValue(gson, jsonWriter, nextValue, verbose);
                    }
                    jsonWriter.endArray();
                }
            }

            @Override
            public T read(JsonReader jsonReader) throws IOException {
                // A JSON null becomes a null FormFieldData instead of an empty one.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                    return null;
                }
                FormFieldData formFieldData = new FormFieldData();
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String nextName = jsonReader.nextName();
                    if (nextName.equals("Path")) {
                        formFieldData.setPath(jsonReader.nextString());
                        // parsePath runs right after the path is set so anything it derives
                        // follows the new path.
                        formFieldData.parsePath();
                    } else if (nextName.equals("lastValue")) {
                        formFieldData.setLastValue(
                            FormFieldDataTypeAdapterFactory.this.readValue(jsonReader));
                    } else if (nextName.equals("lastValues")) {
                        formFieldData.setLastValues(
                            FormFieldDataTypeAdapterFactory.this.readValues(jsonReader));
                    } else if (nextName.equals("Value")
                        && jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
                        formFieldData.setValues(
                            FormFieldDataTypeAdapterFactory.this.readValues(jsonReader));
                    } else if (nextName.equals("Value")) {
                        formFieldData.setValue(
                            FormFieldDataTypeAdapterFactory.this.readValue(jsonReader));
                    } else if (nextName.equals("Captured")) {
                        formFieldData.setCaptured(
                            (Date) gson.fromJson(jsonReader, Date.class));
                    } else if (nextName.equals("CapturedAt")) {
                        formFieldData.setCapturedAt(
                            (Location) gson.fromJson(jsonReader, Location.class));
                    } else if (nextName.equals("AggregateValuesCache")) {
                        formFieldData.setAggregateValuesCache(
                            FormFieldDataTypeAdapterFactory.this.readAggregateValuesCache(jsonReader));
                    } else {
                        // Unknown names are skipped, including the "Deleted" flag that compact
                        // write emits, so reading it back gives no deleted state.
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                return (T) formFieldData;
            }

            @Override
            public void write(JsonWriter jsonWriter, T t) throws IOException {
                FormFieldData formFieldData = (FormFieldData) t;
                // A null object writes nothing at all, not even a JSON null.
                if (formFieldData != null) {
                    // Compact mode drops hidden or read-only fields, and then fields that are
                    // neither modified nor deleted. Verbose mode writes every non-null
                    // FormFieldData.
                    if (verboseSerialization || (!formFieldData.isHidden()
                        && !formFieldData.isReadOnly())) {
                        boolean isDeleted = formFieldData.isDeleted();
                        if (formFieldData.isModified() || isDeleted || verboseSerialization) {
                            jsonWriter.beginObject();
                            // An empty or null path leaves the Path key out.
                            if (!TextUtils.isEmpty(formFieldData.getPath())) {
                                jsonWriter.name("Path");
                                String path = formFieldData.getPath();
                                // Compact output keeps only the text inside the leading brackets
                                if (!verboseSerialization && formFieldData.getPath()
                                    .startsWith("[")) {
                                    // Because the path starts with '[', start is always 1.
                                    // Example: "[12]rest" gives start 1 and end 3, so "12" is
                                    // written; "[12" with no ']' keeps everything after the
                                    // bracket, "12".
                                    int start = formFieldData.getPath().indexOf('[');
                                    if (start == -1) {
                                        start = 0;
                                    } else {
                                        start++;
                                    }
                                    int end = formFieldData.getPath().indexOf(']');
                                    if (end == -1) {
                                        end = formFieldData.getPath().length();
                                    }
                                    path = formFieldData.getPath().substring(start, end);
                                }
                                jsonWriter.value(path);
                            }
                            // Verbose output carries last values, current values, capture data and
                            // the aggregate cache.
                            if (verboseSerialization) {
                                writeValues(jsonWriter, formFieldData.getLastValue(),
                                    formFieldData.getLastValues(), true, true);
                                writeValues(jsonWriter, formFieldData.getValue(),
                                    formFieldData.getValues(), false, true);
                                writeCaptured(jsonWriter, formFieldData.getCaptured(),
                                    formFieldData.getCapturedAt());
                                writeAggregateValuesCache(jsonWriter,
                                    formFieldData.getAggregateValuesCache());
                            } else if (isDeleted) {
                                // A deleted field in compact mode carries only its Path and
                                // Deleted:true, with no values.
                                jsonWriter.name("Deleted").value(true);
                            } else {
                                writeValues(jsonWriter, formFieldData.getValue(),
                                    formFieldData.getValues(), false, false);
                                writeCaptured(jsonWriter, formFieldData.getCaptured(),
                                    formFieldData.getCapturedAt());
                            }
                            jsonWriter.endObject();
                        }
                    }
                }
            }
        };
    }
}
