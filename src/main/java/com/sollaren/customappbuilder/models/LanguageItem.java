/*
 * Fixed pairing of a display name and a culture code, set at construction. toString returns the
 * name, so anything that prints the item shows the name.
 */
package com.sollaren.customappbuilder.models;

public class LanguageItem extends BaseModel {
    private String culture;
    private String name;

    public LanguageItem(String name, String culture) {
        this.name = name;
        this.culture = culture;
    }

    public String getCulture() {
        return this.culture;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }
}
