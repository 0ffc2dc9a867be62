package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.data.IDataAccess;

import java.io.Serializable;
import java.util.Locale;

/** The Binary tag to be used with an {@link android.widget.ImageView} 'tag' attribute. */
public class BinaryTag implements Serializable
{
    /**
     * Changing this value stops previously serialized tags from being read back.
     */
    private static final long serialVersionUID = 1L;

    /** The page number on which this Binary object resides. */
    private int pageIndex;

    /** The field number within the specified page.*/
    private int fieldIndex;

    /** The Binary number within the specified field. */
    private int imageIndex;

    /** The form instance id to whom this Binary belongs. */
    private String formHeaderId;

    /**
     * The binary value of the field. toString dereferences it, so it must be set before logging.
     */
    private FormFieldBinaryData ffbd;

    private boolean picture;

    private boolean section;

    /** Whether the Binary should be cached, but not modified. */
    private boolean readOnly;

    /** Whether the Binary was not found (i.e. if the user removed the file after downloading the binary). */
    private boolean notFound;

    /** Whether the binary record should be removed, but not the cached file. */
    private boolean deleteOnly;

    /** The kind of record that owns the binary, which tells where to download it from. */
    private IDataAccess.BinaryModuleType binaryModuleType;

    /**
     * formFieldData.getValue() must be a FormFieldBinaryData, or the cast throws. readOnly,
     * notFound and deleteOnly start false.
     */
    public static BinaryTag fromFormFieldData(FormFieldData formFieldData, boolean isPicture, boolean isSection, String formHeaderId)
    {
        BinaryTag tag = new BinaryTag();
        tag.pageIndex = formFieldData.getPageIndex();
        tag.fieldIndex = formFieldData.getFieldIndex();
        // Instance numbers are 1-based and imageIndex is 0-based, so instance 1 maps to image
        // index 0.
        tag.imageIndex = formFieldData.getInstanceNum() - 1;
        tag.formHeaderId = formHeaderId;
        tag.ffbd = (FormFieldBinaryData)formFieldData.getValue();
        tag.picture = isPicture;
        tag.section = isSection;
        return tag;
    }

    /**
     * Gets the page number on which this Binary object resides.
     * @return the Binary page number.
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Gets the field number within the page on which this Binary object is located.
     * @return the field number.
     */
    public int getFieldIndex()
    {
        return fieldIndex;
    }

    /**
     * Gets the Binary number within the field provides which Binary this is.
     * @return the Binary number.
     */
    public int getImageIndex()
    {
        return imageIndex;
    }

    /** @return the form instance id to whom this Binary belongs. */
    public String getFormHeaderId()
    {
        return formHeaderId;
    }

    /**
     * Get the binary data of the field this Binary represents.
     * @return the binary field data.
     */
    public FormFieldBinaryData getFfbd()
    {
        return ffbd;
    }

    /**
     * Gets whether the Binary object this {@link BinaryTag} represents should only be cached and
     * not allowed to be altered or deleted.
     * @return true if the Binary file should be read only or false otherwise.
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Gets whether the Binary object this {@link BinaryTag} represents was not found on the device
     * (i.e. if the user removed the file after downloading the binary).
     * @return true if the Binary file was not found or false otherwise.
     */
    public boolean isNotFound()
    {
        return notFound;
    }

    public IDataAccess.BinaryModuleType getBinaryModuleType()
    {
        return binaryModuleType;
    }

    public void setBinaryModuleType(IDataAccess.BinaryModuleType binaryModuleType)
    {
        this.binaryModuleType = binaryModuleType;
    }

    public boolean isDeleteOnly()
    {
        return deleteOnly;
    }

    /** @param deleteOnly whether the binary record should be removed, but not the cached file. */
    public void setDeleteOnly(boolean deleteOnly)
    {
        this.deleteOnly = deleteOnly;
    }

    /**
     * @param ffbd sets the Binary object
     */
    public void setFfbd(FormFieldBinaryData ffbd)
    {
        this.ffbd = ffbd;
    }

    /** @param fieldIndex sets the field index. */
    public void setFieldIndex(int fieldIndex)
    {
        this.fieldIndex = fieldIndex;
    }

    /** @param formHeaderId sets the instance id */
    public void setFormHeaderId(String formHeaderId)
    {
        this.formHeaderId = formHeaderId;
    }

    /** @param imageIndex sets the file index. */
    public void setImageIndex(int imageIndex)
    {
        this.imageIndex = imageIndex;
    }

    /**
     * @param notFound whether this Binary is considered not to have been found.
     */
    public void setNotFound(boolean notFound)
    {
        this.notFound = notFound;
    }

    /** @param pageIndex sets the page index. */
    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /**
     * @param readOnly sets whether this Binary is considered read only.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps the integers in ASCII digits so logs read the same on every device.
        return String.format(Locale.US,
                "pageIndex=%d, fieldIndex=%d, imageIndex=%d, formHeaderId=%s, binaryId=%s, " +
                        "binaryDateType=%d, readOnly=%b, notFound=%b, deleteOnly=%b",
                pageIndex, fieldIndex, imageIndex, formHeaderId, ffbd.getId(), ffbd.getBinaryDataType(),
                readOnly, notFound, deleteOnly);
    }

    public boolean isPicture()
    {
        return picture;
    }

    public void setPicture(boolean picture)
    {
        this.picture = picture;
    }

    /**
     * section has no setter, so only fromFormFieldData sets it.
     */
    public boolean isSection()
    {
        return section;
    }
}
