/*
 * Records the details of one binary item attached to a form field: a type code, identifier, notes,
 * duration in seconds, file name and byte size. clone copies every field into a new instance,
 * while equals compares only the identifier, notes, duration and type code.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class FormFieldBinaryData extends BaseModel implements Serializable, Cloneable {
    /**
     * Type codes stored in BinaryDataType; since image is 0, the int default, a new instance reads
     * as an image until the type is set.
     */
    public static final int BINARY_TYPE_AUDIO = 1;
    public static final int BINARY_TYPE_IMAGE = 0;
    private static final long serialVersionUID = 1L;
    private int BinaryDataType;
    private int DurationSeconds;
    private String Id;
    private String Notes;
    /** The name and byte size of an attached file. */
    private String FileName;
    private long Size;

    /**
     * Builds a fresh instance instead of calling super.clone(). The Id and Notes strings become
     * new String objects.
     */
    public Object clone() {
        // The new instance starts with default values, so every field must be copied below; any
        // field left out here would reset to its default in the clone.
        FormFieldBinaryData binaryData = new FormFieldBinaryData();
        if (this.Id != null) {
            binaryData.setId(new String(this.Id));
        }
        if (this.Notes != null) {
            binaryData.setNotes(new String(this.Notes));
        }
        // FileName is not rebuilt: the clone and the source refer to the same immutable String.
        binaryData.FileName = this.FileName;
        binaryData.Size = this.Size;
        binaryData.setDurationSeconds(this.DurationSeconds);
        binaryData.setBinaryDataType(this.BinaryDataType);
        return binaryData;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FormFieldBinaryData)) {
            return false;
        }
        FormFieldBinaryData fieldBinaryData = (FormFieldBinaryData) obj;
        // Each string pair matches when both are null or both are non-null and equal; a null
        // against a non-null never matches. FileName and Size play no part, so items differing
        // only in those compare equal.
        return (this.Id != null && fieldBinaryData.Id != null && this.Id.equals(fieldBinaryData.Id) ||
                this.Id == null && fieldBinaryData.Id == null)
                && (this.Notes != null && fieldBinaryData.Notes != null && this.Notes.equals(fieldBinaryData.Notes) ||
                this.Notes == null && fieldBinaryData.Notes == null)
                && this.DurationSeconds == fieldBinaryData.DurationSeconds
                && this.BinaryDataType == fieldBinaryData.BinaryDataType;
    }

    public int getBinaryDataType() {
        return this.BinaryDataType;
    }

    public int getDurationSeconds() {
        return this.DurationSeconds;
    }

    public String getId() {
        return this.Id;
    }

    public String getFileName() {
        return FileName;
    }

    public long getSize() {
        return Size;
    }

    public String getNotes() {
        return this.Notes;
    }

    public void setBinaryDataType(int binaryDataType) {
        this.BinaryDataType = binaryDataType;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.DurationSeconds = durationSeconds;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public void setSize(long size) {
        this.Size = size;
    }

    public void setNotes(String notes) {
        this.Notes = notes;
    }
}
