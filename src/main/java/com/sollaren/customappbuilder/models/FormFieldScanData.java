/*
 * Holds one scanned value string, written and read as a {"ScanValue": ...} object by
 * FormFieldDataTypeAdapterFactory, with copy, equality and hashing based on that string alone.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class FormFieldScanData extends BaseModel implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String ScanValue;

    /**
     * The copy shares the same String reference, and a null value stays null in the copy.
     */
    public Object clone() {
        FormFieldScanData formFieldScanData = new FormFieldScanData();
        if (this.ScanValue != null) {
            formFieldScanData.ScanValue = this.ScanValue;
        }
        return formFieldScanData;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof FormFieldScanData)) return false;
        FormFieldScanData formFieldScanData = (FormFieldScanData) obj;
        // Equal when both values are null or both are equal strings; exactly one null gives false.
        // hashCode agrees, giving 0 for null.
        if (this.ScanValue == null
            || formFieldScanData.ScanValue == null
            || !this.ScanValue.equals(formFieldScanData.ScanValue)) {
            if (this.ScanValue != null || formFieldScanData.ScanValue != null) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        return this.ScanValue == null ? 0 : this.ScanValue.hashCode();
    }

    public String getScanValue() {
        return this.ScanValue;
    }

    public void setScanValue(String scanValue) {
        this.ScanValue = scanValue;
    }
}
