package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/** The base model class for all classes that are serialized or deserialized from JSON. */
public class BaseModel
{
    /**
     * Builds an object of this class using a JSON string.
     *
     * @param json the json representation of this object.
     *
     * @return the new object instance.
     */
    public static <T> T fromJson(String json, Class<T> classOfT)
    {
        // Any JSON that Gson cannot parse for classOfT makes this throw.
        return getGson().fromJson(json, classOfT);
    }

    /**
     * Gets a gson serializer that understands {@link FormFieldData}.
     * @return the gson object that can be used to build JSON for the controller.
     */
    public static Gson getGson()
    {
        // A new Gson is built on every call. The adapters must be registered here, or Date,
        // DateTime, LocalTime, CustomDateTime and FormFieldData values lose their custom format.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(false));
        gsonBuilder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        gsonBuilder.registerTypeAdapter(DateTime.class, new ISODateTimeTypeAdapter());
        gsonBuilder.registerTypeAdapter(LocalTime.class, new ISOLocalTimeTypeAdapter());
        gsonBuilder.registerTypeAdapter(CustomDateTime.class, new ISOCustomDateTimeTypeAdapter());
        gsonBuilder.registerTypeAdapterFactory(new MessageTypeAdapterFactory());
        return gsonBuilder.create();
    }

    /** @return the JSON representation of the object of this class. */
    public String toJson()
    {
        // Passing getClass() makes Gson use the runtime subclass, so subclass fields are written
        // and not only BaseModel's.
        return Utilities.encodeUtf8(getGson().toJson(this, this.getClass()));
    }
}
