/*
 * Holds one filled-in form: header ids, timestamps, creation and submission locations, a flat list
 * of field values and an optional transfer. Field values are addressed by page, field, instance
 * and section field index, with -1 meaning absent. A value with field index -1 is the page's own
 * value, and instance -1 marks a value that is not one instance of a repeating field. Lookups scan
 * the list in order and return the first match. JSON goes through a Gson built on each call with
 * custom adapters for field values, dates and transfers, and the local dirty flag is kept out of
 * it.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormData extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private long FormHeaderId;
    private long CompanyModuleId;
    private boolean IsDelta;
    private String ModuleVersion;
    private Date Created;
    private Date Submitted;
    private Location CreatedAt;
    private Location SubmittedAt;
    /**
     * Starts empty so that scans on a new instance don't fail; setFieldValues may replace it with
     * any list.
     */
    private List<FormFieldData> FieldValues = new ArrayList<>();
    @SerializedName("FormStatusId")
    private long formStatusId;
    @SerializedName("Transfer")
    private Transfer transfer;
    /**
     * Form-level dirty flag, left out of JSON by the exclusion strategy in getGson; isDirty also
     * checks each field value.
     */
    private boolean dirty;

    public FormData() {
    }

    /**
     * Parses with the field value adapter in delta mode, the same mode toJson() uses by default.
     */
    public static FormData fromJson(String json) {
        final Gson gson = getGson(true);
        return gson.fromJson(json, FormData.class);
    }

    /**
     * A new Gson is built on each call because the field value adapter factory takes the delta
     * flag in its constructor.
     */
    private static Gson getGson(boolean isDelta) {
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }

            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // Skips any field named "dirty" in whatever class Gson handles by reflection, not
                // only in this one.
                return f.getName().equals("dirty");
            }
        });

        builder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(isDelta));
        builder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        builder.registerTypeAdapter(Transfer.class, new TransferTypeAdapter());
        return builder.create();
    }

    /**
     * pageIndex is a position in formPages. The method clears each non-empty value on the page at
     * that position and on every page after it, and values are matched by each page's own
     * getIndex(). The nested loop costs pages × values.
     */
    public void clearFieldValues(int pageIndex, List<FormPage> formPages) {
        for (int i = pageIndex, length = formPages.size(); i < length; i++) {
            int formPageIndex = formPages.get(i).getIndex();
            for (FormFieldData fieldValue : FieldValues) {
                if (fieldValue.getPageIndex() == formPageIndex && !fieldValue.isEmpty())
                    fieldValue.clear();
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        // Null or another type compares unequal; IsDelta and the dirty flag are not compared.
        if (!(other instanceof FormData)) return false;
        FormData cfd = (FormData) other;
        return this.FormHeaderId == cfd.FormHeaderId &&
                this.CompanyModuleId == cfd.CompanyModuleId &&
                Utilities.areObjectsEqual(this.ModuleVersion, cfd.ModuleVersion) &&
                Utilities.areObjectsEqual(this.Created, cfd.Created) &&
                Utilities.areObjectsEqual(this.Submitted, cfd.Submitted) &&
                Utilities.areObjectsEqual(this.CreatedAt, cfd.CreatedAt) &&
                Utilities.areObjectsEqual(this.SubmittedAt, cfd.SubmittedAt) &&
                Utilities.areListsEqual(this.FieldValues, cfd.FieldValues) &&
                this.formStatusId == cfd.formStatusId &&
                Utilities.areObjectsEqual(this.transfer, cfd.transfer);
    }

    /**
     * Collects values that hold binary data and skips hidden, deleted and read-only ones.
     */
    public List<FormFieldData> findBinaryFieldValues() {
        List<FormFieldData> results = new ArrayList<>();
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getValue() instanceof FormFieldBinaryData &&
                    !fieldValue.isHidden() && !fieldValue.isDeleted() && !fieldValue.isReadOnly())
                results.add(fieldValue);
        }
        return results;
    }

    /**
     * Matches only a value with instance -1. The section field index is not checked, so when
     * several values share the page and field, the first one in list order wins.
     */
    public FormFieldData findFieldValue(int pageIndex, int fieldIndex) {
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getPageIndex() == pageIndex &&
                    fieldValue.getFieldIndex() == fieldIndex &&
                    fieldValue.getInstanceNum() == -1)
                return fieldValue;
        }
        return null;
    }

    /**
     * Requiring section field index -1 excludes section field values.
     */
    public FormFieldData findFieldValue(int pageIndex, int fieldIndex, int instanceNum) {
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getPageIndex() == pageIndex &&
                    fieldValue.getFieldIndex() == fieldIndex &&
                    fieldValue.getInstanceNum() == instanceNum &&
                    fieldValue.getSectionFieldIndex() == -1)
                return fieldValue;
        }
        return null;
    }

    public FormFieldData findFieldValue(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex) {
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getPageIndex() == pageIndex &&
                    fieldValue.getFieldIndex() == fieldIndex &&
                    fieldValue.getInstanceNum() == instanceNum &&
                    fieldValue.getSectionFieldIndex() == sectionFieldIndex)
                return fieldValue;
        }
        return null;
    }

    /**
     * Uses only the page and field parts of the path and always requires instance -1. For example,
     * "[P:1;F:2;I:0]" still returns the value of page 1 field 2 that has instance -1.
     */
    public FormFieldData findFieldValue(String fieldPath) {
        FieldPathUtils.PathValues values = FieldPathUtils.parsePath(fieldPath);
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getPageIndex() == values.getPageIndex() &&
                    fieldValue.getFieldIndex() == values.getFieldIndex() &&
                    fieldValue.getInstanceNum() == -1)
                return fieldValue;
        }
        return null;
    }

    /**
     * Returns every instance value of a repeating field in list order. The section field index is
     * not filtered, so the section field values of each instance are included.
     */
    public List<FormFieldData> findInstanceFieldValues(int pageIndex, int fieldIndex) {
        List<FormFieldData> results = new ArrayList<>();
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getPageIndex() == pageIndex &&
                    fieldValue.getFieldIndex() == fieldIndex &&
                    fieldValue.getInstanceNum() != -1)
                results.add(fieldValue);
        }
        return results;
    }

    /**
     * The page's own value is the one with field index -1.
     */
    public FormFieldData findPageValue(int pageIndex) {
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getPageIndex() == pageIndex &&
                    fieldValue.getFieldIndex() == -1)
                return fieldValue;
        }
        return null;
    }

    /**
     * pageNumber is a position in formPages. The method walks back from the position before it and
     * returns the first position whose page value isn't hidden, or -1 if there is none, skipping
     * pages that have no page value. For example, with positions 0 to 2 and page 1 hidden,
     * pageNumber 2 gives 0.
     */
    public int findPreviousVisiblePageNumber(int pageNumber, List<FormPage> formPages) {
        for (int i = pageNumber - 1; i >= 0; i--) {
            int formPageIndex = formPages.get(i).getIndex();
            for (FormFieldData fieldValue : FieldValues) {
                if (fieldValue.getPageIndex() == formPageIndex && fieldValue.getFieldIndex() == -1) {
                    // Only the first page value of this page decides its visibility
                    if (!fieldValue.isHidden())
                        return i;
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same hidden, deleted and read-only filter as findBinaryFieldValues.
     */
    public List<FormFieldData> findSectionFieldValues() {
        List<FormFieldData> results = new ArrayList<>();
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.isSectionField() &&
                    !fieldValue.isHidden() && !fieldValue.isDeleted() && !fieldValue.isReadOnly())
                results.add(fieldValue);
        }
        return results;
    }

    /**
     * Collects ids only of binary values whose type matches, using the same visibility filter as
     * findBinaryFieldValues.
     */
    public List<String> getBinaryIds(int binaryDataType) {
        List<String> result = new ArrayList<>();
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.getValue() instanceof FormFieldBinaryData &&
                    !fieldValue.isHidden() && !fieldValue.isDeleted() && !fieldValue.isReadOnly()) {
                FormFieldBinaryData binaryData = (FormFieldBinaryData) fieldValue.getValue();
                if (binaryData.getBinaryDataType() == binaryDataType)
                    result.add(binaryData.getId());
            }
        }

        return result;
    }

    public long getCompanyModuleId() {
        return CompanyModuleId;
    }

    public Date getCreated() {
        return Created;
    }

    public Location getCreatedAt() {
        return CreatedAt;
    }

    public List<FormFieldData> getFieldValues() {
        return FieldValues;
    }

    public long getFormHeaderId() {
        return FormHeaderId;
    }

    public long getFormStatusId() {
        return formStatusId;
    }

    public String getModuleVersion() {
        return ModuleVersion;
    }

    public Date getSubmitted() {
        return Submitted;
    }

    public Location getSubmittedAt() {
        return SubmittedAt;
    }

    public Transfer getTransfer() {
        return transfer;
    }

    /**
     * True when the form flag is set or any field value reports dirty; nothing is cleared here.
     */
    public boolean isDirty() {
        if (dirty) return true;
        for (FormFieldData fieldValue : FieldValues) {
            if (fieldValue.isDirty()) return true;
        }
        return false;
    }

    /**
     * A form with no field values counts as empty.
     */
    public boolean isEmpty() {
        for (FormFieldData fieldValue : FieldValues) {
            if (!fieldValue.isEmpty()) return false;
        }

        return true;
    }

    public boolean isTransfer() {
        return transfer != null;
    }

    /**
     * Both transfer checks return false when there is no transfer.
     */
    public boolean isTransferCancel() {
        return transfer != null && transfer.isCancel();
    }

    public boolean isTransferDeclineOrCancel() {
        return transfer != null && transfer.isDeclineOrCancel();
    }

    /**
     * After an instance value is removed, later instances of the same field move down by one and
     * their paths are rebuilt. For example, removing instance 1 of 0 to 3 renumbers 2 as 1 and 3
     * as 2. The lookup requires section field index -1, so only values without a section field
     * index are renumbered.
     */
    public void removeFieldValue(FormFieldData fieldVal) {
        FieldValues.remove(fieldVal);
        if (fieldVal.getInstanceNum() != -1) {
            for (int i = fieldVal.getInstanceNum() + 1; ; i++) {
                FormFieldData fieldValue = findFieldValue(fieldVal.getPageIndex(), fieldVal.getFieldIndex(), i);
                // Renumbering stops at the first missing instance number.
                if (fieldValue == null)
                    break;

                fieldValue.setInstanceNum(fieldValue.getInstanceNum() - 1);
                fieldValue.constructPath();
            }
        }
    }

    public void removeFieldValues() {
        FieldValues.clear();
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.CompanyModuleId = companyModuleId;
    }

    public void setCreated(Date created) {
        this.Created = created;
    }

    public void setCreatedAt(Location createdAt) {
        this.CreatedAt = createdAt;
    }

    public void setDelta(boolean isDelta) {
        this.IsDelta = isDelta;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFieldValues(List<FormFieldData> fieldValues) {
        this.FieldValues = fieldValues;
    }

    public void setFormHeaderId(long formHeaderId) {
        this.FormHeaderId = formHeaderId;
    }

    public void setModuleVersion(String moduleVersion) {
        this.ModuleVersion = moduleVersion;
    }

    public void setSubmitted(Date submitted) {
        this.Submitted = submitted;
    }

    public void setSubmittedAt(Location submittedAt) {
        this.SubmittedAt = submittedAt;
    }

    /**
     * Also sets formStatusId, which setTransfer(Transfer) leaves unchanged.
     */
    public void setTransfer(int formTransferId, String transferName, TransferActionType transferActionType, String transferDescription, boolean transferRequiresTargetAction, long formStatusId) {
        this.formStatusId = formStatusId;
        this.transfer = new Transfer(formTransferId, transferName, transferActionType, transferDescription, transferRequiresTargetAction);
    }

    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
    }

    /**
     * Each field value takes its own snapshot; the form-level dirty flag is not touched.
     */
    public void snapshot() {
        for (FormFieldData fieldValue : FieldValues) {
            fieldValue.snapshot();
        }
    }

    /**
     * Serializes in delta mode by default.
     */
    @Override
    public String toJson() {
        return toJson(true);
    }

    public String toJson(boolean isDelta) {
        final Gson gson = getGson(isDelta);
        String json = gson.toJson(this, FormData.class);
        return Utilities.encodeUtf8(json);
    }

    @Override
    public String toString() {
        // Locale.US keeps the id in plain ASCII digits.
        return String.format(Locale.US, "FormHeaderId=%d", FormHeaderId);
    }
}
