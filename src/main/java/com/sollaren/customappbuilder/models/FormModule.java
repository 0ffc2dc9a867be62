/*
 * A Module carrying FormModuleSettings, created with each instance so a new module's settings are
 * non-null.
 */
package com.sollaren.customappbuilder.models;

public class FormModule extends Module {
    private static final long serialVersionUID = 2;
    private FormModuleSettings Settings = new FormModuleSettings();

    public FormModuleSettings getSettings() {
        return this.Settings;
    }
}
