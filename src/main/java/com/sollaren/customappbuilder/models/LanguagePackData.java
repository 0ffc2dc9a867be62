/*
 * Deserialized envelope pairing a company module id and culture with their LanguagePack; it has
 * only getters, so its values come from deserialization.
 */
package com.sollaren.customappbuilder.models;

public class LanguagePackData extends BaseModel {
    private long CompanyModuleId;
    private String Culture;
    private LanguagePack LanguagePack;

    public long getCompanyModuleId() {
        return this.CompanyModuleId;
    }

    public String getCulture() {
        return this.Culture;
    }

    public LanguagePack getLanguagePack() {
        return this.LanguagePack;
    }
}
