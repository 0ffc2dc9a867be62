/*
 * Converts Transfer to and from JSON by hand. read fills a new Transfer from known keys and skips
 * unknown ones; write emits only some fields, leaving out a -1 user id and empty notes, and never
 * writes the user name.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import java.io.IOException

class TransferTypeAdapter : TypeAdapter<Transfer>() {

     override fun read(reader: JsonReader): Transfer? {
        // A JSON null is consumed and yields a null Transfer, so the reader moves past that token.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val transfer = Transfer()

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped; an Action string that matches no TransferActionType
            // constant makes valueOf throw IllegalArgumentException.
            when (reader.nextName()) {
                "ToUserId" -> transfer.toUserId = reader.nextInt()
                "NewForm" -> transfer.newForm = reader.nextBoolean()
                "Notes" -> transfer.notes = reader.nextString()
                "ToUserName" -> transfer.toUserName = reader.nextString()
                "Action" -> transfer.action = TransferActionType.valueOf(reader.nextString())
                else -> reader.skipValue()
            }
        }

        reader.endObject()

        return transfer
    }

    @Throws(IOException::class)
    override fun write(writer: JsonWriter, transfer: Transfer?) {
        if (transfer == null) {
            writer.nullValue()
        } else {
            writer.beginObject()

            // -1 means no target user, so the key is left out; any other value, including 0, is
            // written.
            if (transfer.toUserId != -1) {
                writer.name("ToUserId")
                writer.value(transfer.toUserId)
            }

            writer.name("Action")
            writer.value(transfer.action.name)

            if (!transfer.notes.isNullOrEmpty()) {
                writer.name("Notes")
                writer.value(transfer.notes)
            }

            writer.name("NewForm")
            writer.value(transfer.newForm)

            writer.endObject()
        }
    }
}
