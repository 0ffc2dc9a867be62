/*
 * A field container with instance-count bounds, where an unset or non-positive maximum falls back
 * to 99.
 */
package com.sollaren.customappbuilder.models;

public class FormSection extends FieldsContainer {
    public static final int DEFAULT_MAX_INSTANCE_COUNT = 99;
    private int MaxInstanceCount;
    private int MinInstanceCount;

    /**
     * True once the count reaches the maximum: with the default 99, 98 gives false and 99 gives
     * true.
     */
    public boolean exceedsMaximum(int i) {
        return i >= getMaxInstanceCount();
    }

    public int getMaxInstanceCount() {
        return this.MaxInstanceCount > 0 ? this.MaxInstanceCount: DEFAULT_MAX_INSTANCE_COUNT;
    }

    public int getMinInstanceCount() {
        return this.MinInstanceCount;
    }
}
