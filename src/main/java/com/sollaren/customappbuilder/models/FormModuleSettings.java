/*
 * Holds a single Form, and equality compares only that form through Utilities.areObjectsEqual, so
 * two settings with matching forms are equal.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;

public class FormModuleSettings {
    private Form Form;

    public boolean equals(Object obj) {
        if (!(obj instanceof FormModuleSettings)) return false;
        return Utilities.areObjectsEqual(this.Form, ((FormModuleSettings) obj).Form);
    }

    public Form getForm() {
        return this.Form;
    }

    public void setForm(Form form) {
        this.Form = form;
    }
}
