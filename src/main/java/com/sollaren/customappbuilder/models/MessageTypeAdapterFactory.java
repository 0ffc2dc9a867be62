/*
 * Supplies a Gson adapter only for Message and returns null for every other type so Gson's usual
 * adapters apply. Reading hands the stream to the next adapter Gson would choose for Message,
 * skipping this factory, so all fields are filled as declared. Writing builds a smaller object by
 * hand with MessageId, SentTime, Recipients as arrays of user ids and group ids, Subject and Body.
 * Any list that is empty is left out of Recipients.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.DateTime;

public class MessageTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<T> rawType = (Class<T>) type.getRawType();
        if (rawType != Message.class) {
            return null;
        }

        final Gson _gson = gson;

        return (TypeAdapter<T>) new TypeAdapter<Message>() {
            @Override
            public Message read(JsonReader in) throws IOException {
                // A JSON null is consumed and becomes a null Message.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // The reflective adapter behind this factory reads the fields; asking _gson for
                // Message again would come back to this adapter.
                return _gson.getDelegateAdapter(MessageTypeAdapterFactory.this, TypeToken.get(Message.class)).read(in);
            }

            @Override
            public void write(JsonWriter out, Message message) throws IOException {
                if (message == null) {
                    return;
                }

                out.beginObject();

                out.name("MessageId").value(message.getMessageId());

                out.name("SentTime");
                // SentTime is written by whatever adapter this Gson resolves for DateTime.
                _gson.toJson(message.getSentTime(), DateTime.class, out);

                // Recipients are written as id lists only
                out.name("Recipients");
                out.beginObject();

                // An empty users list leaves out the Users key, and a Recipients with no users and
                // no groups is written as {}.
                if (!message.getRecipients().getUsers().isEmpty()) {
                    out.name("Users");
                    out.beginArray();
                    for (User user : message.getRecipients().getUsers()) {
                        out.value(user.getId());
                    }
                    out.endArray();
                }

                if (!message.getRecipients().getGroups().isEmpty()) {
                    out.name("Groups");
                    out.beginArray();
                    for (Group group : message.getRecipients().getGroups()) {
                        out.value(group.getGroupId());
                    }
                    out.endArray();
                }

                out.endObject();
                out.name("Subject").value(message.getSubject());
                out.name("Body").value(message.getBody());

                out.endObject();
            }
        };
    }
}
