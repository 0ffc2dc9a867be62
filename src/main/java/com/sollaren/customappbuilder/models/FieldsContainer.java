/*
 * Models a captioned, indexed group of form fields that can carry display conditions and transfer
 * rules. Condition text in Conditions is kept apart from the condition token lists, which are
 * stored per condition type through addConditionTokens. The container counts as conditional only
 * once tokens exist for a type. Equality compares only index, caption and fields.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.calc.CABCalcToken;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FieldsContainer extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Created lazily and null until the first addConditionTokens call, so the getters below guard
     * against null.
     */
    private Map<FormConditionType, List<CABCalcToken>> conditionTokens;
    private List<FormField> Fields;
    private Map<FormConditionType, String> Conditions;
    private String Caption;
    private int Index;
    @SerializedName("TransferRules")
    private TransferRules transferRules;

    /**
     * Replaces any tokens already stored for the same condition type.
     */
    public void addConditionTokens(FormConditionType conditionType, List<CABCalcToken> tokens) {
        if (conditionTokens == null) {
            conditionTokens = new HashMap<>();
        }

        conditionTokens.put(conditionType, tokens);
    }

    @Override
    public boolean equals(Object other) {
        // Null or another type compares unequal. Conditions, tokens and transfer rules play no
        // part in equality.
        if (!(other instanceof FieldsContainer)) return false;
        FieldsContainer fc = (FieldsContainer) other;
        return this.Index == fc.Index &&
                Utilities.areObjectsEqual(this.Caption, fc.Caption) &&
                Utilities.areListsEqual(this.Fields, fc.Fields);
    }

    public String getCaption() {
        return Caption;
    }

    public String getCondition(FormConditionType conditionType) {
        return Conditions == null ? null : Conditions.get(conditionType);
    }

    public Map<FormConditionType, String> getConditions() {
        return Conditions;
    }

    public List<CABCalcToken> getConditionTokens(FormConditionType conditionType) {
        return conditionTokens != null ? conditionTokens.get(conditionType) : null;
    }

    public Map<FormConditionType, List<CABCalcToken>> getConditionTokens() {
        return conditionTokens;
    }

    public List<FormField> getFields() {
        return Fields;
    }

    public int getIndex() {
        return Index;
    }

    public TransferRules getTransferRules() {
        return transferRules;
    }

    /**
     * Reports whether the token list ends in the function token "not", which negates the
     * condition's result. Only the last token is checked, and an empty or missing list gives
     * false.
     */
    public boolean hasInverseResult(FormConditionType conditionType) {
        List<CABCalcToken> tokens = getConditionTokens(conditionType);
        if (tokens == null) return false;
        int size = tokens.size();
        boolean hasInverseResult = false;
        if (size > 0) {
            CABCalcToken token = tokens.get(size - 1);
            if (token.getTokenType() == CABCalcTokenType.Function && token.getTokenValue().equals("not"))
                hasInverseResult = true;
        }
        return hasInverseResult;
    }

    /**
     * Decided by the tokens, not by the Conditions text, so a container that has a condition
     * string but no added tokens returns false.
     */
    public boolean isConditionPage(FormConditionType conditionType) {
        return getConditionTokens(conditionType) != null;
    }

    /**
     * Any non-null TransferRules marks the container as a transfer page.
     */
    public boolean isTransferPage() {
        return transferRules != null;
    }

    public void setCaption(String caption) {
        this.Caption = caption;
    }

    public void setFields(List<FormField> fields) {
        Fields = fields;
    }

    public void setIndex(int index) {
        Index = index;
    }

    @Override
    public String toString() {
        // Locale.US makes the index format the same on every device locale.
        return String.format(Locale.US, "Index=%d, Caption=%s", Index, Caption);
    }
}
