/*
 * Represents one message with id, send time, sender, recipients, read flag, subject, body,
 * direction, status and error, and converts it to and from JSON with Gson. Both directions use a
 * Gson built by getGson with MessageTypeAdapterFactory. Reading fills the fields reflectively,
 * while writing emits only the id, send time, recipient ids, subject and body. equals compares
 * every field, and hashCode uses all of them except Sender and Recipients.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Message has a no-arg constructor, so Gson keeps this -1 and the empty Recipients below
     * whenever the JSON omits those keys.
     */
    private long MessageId = -1;
    private DateTime SentTime;
    private User Sender;
    /**
     * The adapter's write calls getRecipients().getUsers() and getGroups() with no null check, so
     * this must be non-null whenever toJson is called.
     */
    private Recipients Recipients = new Recipients();
    private boolean Read;
    private String Subject;
    private String Body;
    private MessageType MessageType; // incoming vs sent
    private String Status;
    private String Error;

    public Message() {
        super();
    }

    public static Message fromJson(String json) {
        return getGson().fromJson(json, Message.class);
    }

    /**
     * A new Gson is built on every call. Dates of type java.util.Date go through
     * ISODateTimeTypeAdapter, and Message itself goes through the factory's adapter.
     */
    private static Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapterFactory(new MessageTypeAdapterFactory());
        builder.registerTypeAdapter(Date.class, new ISODateTimeTypeAdapter());
        return builder.create();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Message)) {
            return false;
        }
        Message that = (Message) obj;
        return (this.MessageId == that.MessageId &&
                ((this.SentTime != null && that.SentTime != null && this.SentTime.equals(that.SentTime))
                        || (this.SentTime == null && that.SentTime == null)) &&
                this.Read == that.Read &&
                this.MessageType == that.MessageType &&
                ((this.Sender != null && that.Sender != null && this.Sender.equals(that.Sender))
                        || (this.Sender == null && that.Sender == null)) &&
                ((this.Recipients != null && that.Recipients != null && this.Recipients.equals(that.Recipients))
                        || (this.Recipients == null && that.Recipients == null)) &&
                ((this.Subject != null && that.Subject != null && this.Subject.equals(that.Subject))
                        || (this.Subject == null && that.Subject == null)) &&
                ((this.Body != null && that.Body != null && this.Body.equals(that.Body))
                        || (this.Body == null && that.Body == null)) &&
                ((this.Status != null && that.Status != null && this.Status.equals(that.Status))
                        || (this.Status == null && that.Status == null)) &&
                ((this.Error != null && that.Error != null && this.Error.equals(that.Error))
                        || (this.Error == null && that.Error == null)));
    }

    /**
     * The seed folds the 64-bit id into an int by XOR of its two halves, so the default id -1
     * folds to 0. Leaving out Sender and Recipients still keeps equal messages hashing alike,
     * because a hash may use fewer fields than equals compares.
     */
    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal messages hash alike.
        int result = (int) (MessageId ^ (MessageId >>> 32));
        result = 31 * result + (SentTime != null ? SentTime.hashCode() : 0);
        result = 31 * result + (Read ? 1 : 0);
        result = 31 * result + (MessageType != null ? MessageType.hashCode() : 0);
        result = 31 * result + (Subject != null ? Subject.hashCode() : 0);
        result = 31 * result + (Body != null ? Body.hashCode() : 0);
        result = 31 * result + (Status != null ? Status.hashCode() : 0);
        result = 31 * result + (Error != null ? Error.hashCode() : 0);
        return result;
    }

    public String getBody() {
        return Body;
    }

    public String getError() {
        return Error;
    }

    public long getMessageId() {
        return MessageId;
    }

    public MessageType getMessageType() {
        return MessageType;
    }

    public Recipients getRecipients() {
        return Recipients;
    }

    public User getSender() {
        return Sender;
    }

    public DateTime getSentTime() {
        return SentTime;
    }

    public String getStatus() {
        return Status;
    }

    public String getSubject() {
        return Subject;
    }

    public boolean isRead() {
        return Read;
    }

    public void setBody(String body) {
        Body = body;
    }

    public void setError(String error) {
        Error = error;
    }

    public void setMessageId(long messageId) {
        MessageId = messageId;
    }

    public void setMessageType(MessageType messageType) {
        MessageType = messageType;
    }

    public void setRead(boolean read) {
        Read = read;
    }

    public void setRecipients(Recipients recipients) {
        Recipients = recipients;
    }

    public void setSender(User sender) {
        Sender = sender;
    }

    public void setSentTime(DateTime sentTime) {
        SentTime = sentTime;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    /**
     * Because the factory's writer handles Message, Read, Sender, MessageType, Status and Error
     * are not in the output. The JSON text is then passed through Utilities.encodeUtf8 before it
     * is returned.
     */
    public String toJson() {
        return Utilities.encodeUtf8(getGson().toJson(this, Message.class));
    }
}
