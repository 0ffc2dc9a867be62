/*
 * Translation for one page or field: a caption plus an optional lookup-value map, which
 * LanguagePack applies only when it is non-empty.
 */
package com.sollaren.customappbuilder.models;

import java.util.Map;

public class LanguagePackItem extends BaseModel {
    private String Caption;
    private Map<String, String> LookupValues;

    public String getCaption() {
        return this.Caption;
    }

    public Map<String, String> getLookupValues() {
        return this.LookupValues;
    }

    public void setCaption(String caption) {
        this.Caption = caption;
    }
}
