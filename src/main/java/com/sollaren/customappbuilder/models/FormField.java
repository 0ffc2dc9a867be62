/*
 * Describes one form field: its caption and position, data and control types, entry limits,
 * display formats, lookup choices, scan rules, and the formula and condition data used to compute
 * or show it. The reference lists and the condition reference and token maps start out null and
 * are created on the first add call, so callers must handle null from their getters. A field
 * inside a section keeps a link to that section, which getSectionFieldIndiciesCsv and
 * isSectionFieldRequired read. Scanned text is checked against the field's ScanParameters, and
 * lookup values can be reordered once both the values and their key ordering are set.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.calc.CABCalcToken;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedHashTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormField extends BaseModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private FormSection Section;
    private List<String> Values;
    private String Caption;
    private int Index;
    /**
     * The default of 1 means checkScanCount accepts a count of 0 and rejects 1, so one scan is
     * allowed unless this is changed.
     */
    private int EntryLimit = 1;
    private InstanceType Instances = InstanceType.SingleType;
    private FieldDataType DataType = FieldDataType.Text;
    private FieldControlType ControlType = FieldControlType.TextBox;
    private boolean HideOnDevice;
    private String Formula;
    private List<String> calcReferences;
    /**
     * isCalculationField treats a null or empty list as no calculation; setCalcTokens stores the
     * caller's list as given.
     */
    private List<CABCalcToken> calcTokens;
    private boolean Required = false;
    /**
     * Keyed by condition type; getCondition returns null when the map is absent or has no entry
     * for the type.
     */
    private Map<FormConditionType, String> Conditions;
    private Map<FormConditionType, List<String>> conditionReferences;
    /**
     * isConditionField and hasInverseResult both read this map through
     * getConditionTokens(condType).
     */
    private Map<FormConditionType, List<CABCalcToken>> conditionTokens;
    private Map<String, String> LookupValues;
    /**
     * orderLookupValuesByOrderingKey turns these integer keys into strings to look up
     * LookupValues, whose keys are strings.
     */
    private List<Integer> LookupKeyOrdering;
    private FieldAttribute Attribute;
    private ScanParameters ScanParameters;
    private Currency Currency = new Currency();
    // Qualified type names, since the field names hide the enum types in these initializers
    private TextEntryType TextEntryType = com.sollaren.customappbuilder.models.TextEntryType.Alpha;
    private PhoneFormat PhoneFormat = com.sollaren.customappbuilder.models.PhoneFormat.US;
    private DateTimeParts DateTimeFormat = DateTimeParts.DateTime;
    private int MinValue = 0;
    private int MaxValue = 60;
    private boolean EmailCC;
    private int pageIndex;

    /**
     * Gson reads and writes this under the JSON name CustomListData instead of the field name.
     */
    @SerializedName("CustomListData")
    private CustomListFormFieldData customListFormFieldData;

	/**
	 * isCustomListChild is true exactly when this reference is non-null.
	 */
	@SerializedName("CustomListReference")
    private CustomListFormFieldReference customListFormFieldReference;

    /**
     * Adds a name once; later calls with the same name leave the list unchanged, so the order is
     * that of first appearance.
     */
    public void addCalculationReference(String refName)
    {
        if (calcReferences == null) {
            calcReferences = new ArrayList<>();
        }
        if (!calcReferences.contains(refName)) {
            calcReferences.add(refName);
        }
    }

    /**
     * Builds the map and the per-type list on first use; a name is kept once per condition type
     * but may appear under several types.
     */
    public void addConditionReference(FormConditionType condType, String refName) {
        if (conditionReferences == null) {
            conditionReferences = new HashMap<>();
        }
        List<String> refList = conditionReferences.get(condType);
        if (refList == null) {
            refList = new ArrayList<>();
            conditionReferences.put(condType, refList);
        }
        if (!refList.contains(refName)) {
            refList.add(refName);
        }
    }

    public void addConditionTokens(FormConditionType condType, List<CABCalcToken> tokens) {
        if (conditionTokens == null) {
            conditionTokens = new HashMap<>();
        }
        // Replaces any earlier token list for this type and stores the given list without copying
        // it.
        conditionTokens.put(condType, tokens);
    }

    /**
     * Verify that this new scan count does not exceed any of the limits
     *
     * @param currentScanCount the # of scans currently displayed for this field
     * @return true if the entry limit is greater than the current scan count
     */
    public boolean checkScanCount(int currentScanCount) {
        // Strictly greater: with EntryLimit 3, a current count of 2 returns true and 3 returns
        // false.
        return this.EntryLimit > (currentScanCount);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FormField)) return false;
        FormField other = (FormField) obj;
        // Only Index and Caption decide equality, so two fields that differ in type, formula or
        // conditions still compare equal.
        return this.Index == other.Index && Utilities.areObjectsEqual(this.Caption, other.Caption);
    }

    public List<String> getCalcReferences() {
        return calcReferences;
    }

    public List<CABCalcToken> getCalcTokens() {
        return calcTokens;
    }

    public String getCaption() {
        return Caption;
    }

    public String getCondition(FormConditionType condType) {
        if (Conditions == null) {
            return null;
        }
        return Conditions.get(condType);
    }

    public List<String> getConditionReferences(FormConditionType condType) {
        if (conditionReferences == null){
            return null;
        }
        return conditionReferences.get(condType);
    }

    public List<CABCalcToken> getConditionTokens(FormConditionType condType) {
        if (conditionTokens != null) {
            return conditionTokens.get(condType);
        }
        return null;
    }

    public Map<FormConditionType, List<CABCalcToken>> getConditionTokens() {
        return conditionTokens;
    }

    public Map<FormConditionType, String> getConditions() {
        return Conditions;
    }

    public FieldControlType getControlType() {
        return ControlType;
    }

    public Currency getCurrency() {
        return Currency;
    }

    public CustomListFormFieldData getCustomListFormFieldData() {
        return customListFormFieldData;
    }

    public CustomListFormFieldReference getCustomListFormFieldReference() {
        return customListFormFieldReference;
    }

    public FieldDataType getDataType() {
        return DataType;
    }

    public DateTimeParts getDateTimeFormat() {
        return DateTimeFormat;
    }

    public int getEntryLimit() {
        return EntryLimit;
    }

    public String getFormula() {
        return Formula;
    }

    public int getIndex() {
        return Index;
    }

    public InstanceType getInstances() {
        return Instances;
    }

    public Map<String, String> getLookupValues() {
        return LookupValues;
    }

    public int getMaxValue() {
        return MaxValue;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public PhoneFormat getPhoneFormat() {
        return PhoneFormat;
    }

    public ScanParameters getScanParameters() {
        return ScanParameters;
    }

    public FormSection getSection() {
        return Section;
    }

    // Return CSV string of section form field indicies (fields that are not labels)
    public String getSectionFieldIndiciesCsv(int maxCount) {
        StringBuilder sb = new StringBuilder();
        // A field outside a section yields an empty string.
        if (isSectionField()) {
            int formSectionFieldCount = Section.getFields().size();
            // fsfi walks every section field while count tracks only the indices written, so
            // labels don't use up maxCount. Example: section fields with indices 0 (label), 1, 2,
            // 3 and maxCount 2 give "1,2"; maxCount 0 gives an empty string.
            for (int fsfi = 0, count = 0; count < maxCount && fsfi < formSectionFieldCount; fsfi++) {
                FormField sfarff = Section.getFields().get(fsfi);
                if (sfarff.getControlType() != FieldControlType.Label) {
                    // A comma goes before every index except the first.
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(sfarff.getIndex());
                    ++count;
                }
            }
        }
        return sb.toString();
    }

    public List<String> getValues() {
        return Values;
    }

    public boolean hasInverseResult(FormConditionType condType) {
        boolean res = false;
        List<CABCalcToken> tokens = getConditionTokens(condType);
        // No token list for the type, or an empty one, means no inverse result.
        if (tokens == null) {
            return res;
        }
        int tokenCount = tokens.size();
        if (tokenCount > 0) {
            // Only the final token counts: a list ending in the Function token not returns true,
            // while a not earlier in the list is ignored.
            CABCalcToken lastToken = tokens.get(tokenCount - 1);
            if (lastToken.getTokenType() == CABCalcTokenType.Function) {
                if (lastToken.getTokenValue().equals("not")) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * is the <b>calculation</b> conditions field
     *
     * @return boolean
     */
    public boolean isCalculationField() {
        return calcTokens != null && calcTokens.size() > 0;
    }

    public boolean isConditionField(FormConditionType condType) {
        // Unlike isCalculationField, an empty token list still counts here, since only null is
        // tested.
        return getConditionTokens(condType) != null;
    }

    public boolean isCustomListChild() {
        return customListFormFieldReference != null;
    }

    public boolean isHideOnDevice() {
        return HideOnDevice;
    }

    public boolean isRequired() {
        return Required;
    }

    public boolean isSectionField() {
        return Section != null;
    }

    public boolean isAttachmentField() {
        return ControlType == FieldControlType.Attachment;
    }

    public boolean isLabelField() {
        return ControlType == FieldControlType.Label;
    }

    /**
     * Camera, signature and drawing fields hold pictures.
     */
    public boolean isPictureField() {
        return ControlType == FieldControlType.Camera || ControlType == FieldControlType.Signature
                || ControlType == FieldControlType.Drawing;
    }

    /**
     * Detect if the field that is a section field is required.
     *
     * @return boolean
     */
    public boolean isSectionFieldRequired() {
        // isSectionField runs first, so Section is dereferenced only when set; a minimum instance
        // count of 1 or more makes the field required.
        return isSectionField() && this.Section.getMinInstanceCount() > 0;
    }

    /**
     * Reorder LookupValues if LookupKeyOrdering has the same length as LookupValues.
     */
    public void orderLookupValuesByOrderingKey() {
        if (this.LookupKeyOrdering != null && this.LookupValues != null) {
            // When either is null or the sizes differ, LookupValues is left untouched.
            if (this.LookupValues.size() == this.LookupKeyOrdering.size()) {
                // Gson's LinkedHashTreeMap iterates in insertion order, so the new map follows
                // LookupKeyOrdering. Example: ordering [3, 1, 2] over keys "1", "2", "3" iterates
                // as "3", "1", "2".
                Map<String, String> orderedLookupValues = new LinkedHashTreeMap<>();
                for (Integer key : this.LookupKeyOrdering) {
                    String sKey = String.valueOf(key);
                    // An ordering key absent from LookupValues is inserted with a null value, and
                    // a repeated key overwrites its earlier entry, leaving fewer entries than
                    // before.
                    orderedLookupValues.put(sKey, this.LookupValues.get(sKey));
                }
                this.LookupValues = orderedLookupValues;
            }
        }
    }

    public void setAttribute(FieldAttribute attr) {
        Attribute = attr;
    }

    public void setCalcTokens(List<CABCalcToken> calcTokens) {
        this.calcTokens = calcTokens;
    }

    public void setCaption(String caption) {
        Caption = caption;
    }

    public void setControlType(FieldControlType controlType) {
        ControlType = controlType;
    }

    public void setCurrency(Currency currency) {
        this.Currency = currency;
    }

    public void setDataType(FieldDataType dataType) {
        DataType = dataType;
    }

    public void setDateTimeFormat(DateTimeParts dateTimeFormat) {
        DateTimeFormat = dateTimeFormat;
    }

    public void setEmailCC(boolean emailCC) {
        EmailCC = emailCC;
    }

    public void setEntryLimit(int entryLimit) {
        EntryLimit = entryLimit;
    }

    public void setFormula(String formula) {
        Formula = formula;
    }

    public void setIndex(int index) {
        Index = index;
    }

    public void setInstances(InstanceType instances) {
        Instances = instances;
    }

    public void setLookupValues(Map<String, String> lookupValues) {
        LookupValues = lookupValues;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPhoneFormat(PhoneFormat phoneFormat) {
        this.PhoneFormat = phoneFormat;
    }

    public void setScanParameters(ScanParameters scanParameters) {
        ScanParameters = scanParameters;
    }

    public void setSection(FormSection section) {
        Section = section;
    }

    public String toString() {
        // Locale.US keeps the index digits the same whatever the default locale.
        return String.format(Locale.US, "Index=%d, Caption=%s", Index, Caption);
    }

    /**
     * Checks if the scanned value is valid based on field/form scan parameters<br/>
     *
     * @param barcode the scanned text
     * @return returns true if valid otherwise false
     */
    public boolean validateScanText(String barcode) {
        // Check if the barcode is too long or too short
        if (1000 < barcode.length() || barcode.isEmpty()) {
            // Accepted lengths run from 1 to 1000 characters; barcode must be non-null since
            // length() is called on it.
            return false;
        }

        // Check if there is a length restriction (-1 means any length) and this value meets it
        if (ScanParameters.getTextLength() != -1 && barcode.length() != ScanParameters.getTextLength()) {
            // ScanParameters must be set before this call, as its getters are used without a null
            // check. Example: a required length of 12 rejects an 11-character scan.
            return false;
        }

        // Check if the form or field has validation restrictions
        switch (ScanParameters.getValidationType()) {
            // None only leaves the switch; each of the other listed types returns its own match
            // result, so at most one text rule applies.
            case None:
                break;
            case StartsWith:
                return barcode.startsWith(ScanParameters.getValidationText());
            case Contains:
                return barcode.contains(ScanParameters.getValidationText());
            case EndsWith:
                return barcode.endsWith(ScanParameters.getValidationText());
        }
        // Reached for None and for any validation type the switch doesn't list.
        return true;
    }
}
