package com.sollaren.customappbuilder.models;

import java.util.List;

public class OrderFormData extends BaseModel {
    private List<FormFieldData> Values;

    /**
     * Keeps the given list reference, so later changes to that list show through.
     */
    public OrderFormData(List<FormFieldData> values) {
        this.Values = values;
    }
}
