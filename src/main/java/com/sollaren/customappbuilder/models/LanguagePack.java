/*
 * A set of translations keyed by position paths, applied in place to a Form. translateForm walks
 * each page and looks up its caption under a path such as P:2. translateFormFieldContainer then
 * does the same for each field (P:2;F:5) and for each field of that field's section
 * (P:2;F:5;SF:1), replacing captions and lookup values where the pack has them. Missing entries
 * and empty captions are logged and leave the original text in place. Translations must be set
 * before translateForm, which dereferences it without a null check.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguagePack extends BaseModel {
    private static final Logger Log = LoggerFactory.getLogger(LanguagePack.class);
    private String Caption;
    private long CompanyModuleId;
    private String Culture;
    private String Description;
    private long ModifiedTimestamp;
    private boolean NotDownloaded;
    /**
     * Maps a position path built from P:, F: and SF: segments to the caption and lookup values for
     * that page or field.
     */
    private Map<String, LanguagePackItem> Translations;
    private String Version;

    /**
     * Page-only path: a field index of -1 suppresses the ;F: part, so page 3 gives "P:3".
     */
    private String constructFormFieldPath(int pageIndex) {
        return constructFormFieldPath(pageIndex, -1);
    }

    /**
     * Example: pageIndex 1 and fieldIndex 4 give "P:1;F:4". A real field index of -1 would produce
     * the same text as a page path.
     */
    private String constructFormFieldPath(int pageIndex, int fieldIndex) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("P:").append(pageIndex);
        if (fieldIndex != -1) {
            stringBuilder.append(";F:").append(fieldIndex);
        }
        return stringBuilder.toString();
    }

    /**
     * Adds the section field segment: (1, 4, 0) gives "P:1;F:4;SF:0".
     */
    private String constructSectionFieldPath(int pageIndex, int fieldIndex, int sectionFieldIndex) {
        return new StringBuilder(constructFormFieldPath(pageIndex, fieldIndex)).append(";SF:").append(sectionFieldIndex).toString();
    }

    /**
     * The caption is replaced only when non-empty, and lookup values only when the map is
     * non-empty; otherwise the field keeps its text. An absent lookup map is logged only for
     * dropdown, check box and radio button controls, and passes silently for other control types.
     */
    private void translateFormField(FormField formField, String fieldPath) {
        LanguagePackItem languagePackItem = this.Translations.get(fieldPath);
        if (languagePackItem != null) {
            String caption = languagePackItem.getCaption();
            if (!TextUtils.isEmpty(caption)) {
                formField.setCaption(caption);
            } else {
                Log.error("Language pack item caption is empty - field path: {}", fieldPath);
            }
            if (languagePackItem.getLookupValues() != null && languagePackItem.getLookupValues().size() > 0) {
                formField.setLookupValues(languagePackItem.getLookupValues());
            } else if (formField.getControlType() == FieldControlType.DynamicDropDown || formField.getControlType() == FieldControlType.StaticDropDown || formField.getControlType() == FieldControlType.CheckBox || formField.getControlType() == FieldControlType.RadioButton) {
                Log.error("Language pack item lookup values is empty - field path: {}", fieldPath);
            }
        } else {
            Log.error("Language pack item not found - field path: {}", fieldPath);
        }
    }

    /**
     * Only one level of section is visited: fields inside a section field's own section are not
     * translated. A container with a null field list is skipped with a debug log.
     */
    private void translateFormFieldContainer(FieldsContainer fieldsContainer) {
        if (fieldsContainer.getFields() != null) {
            for (FormField formField : fieldsContainer.getFields()) {
                // Paths come from the index stored on each object, not from its position in the
                // list.
                translateFormField(formField, constructFormFieldPath(fieldsContainer.getIndex(), formField.getIndex()));
                if (formField.getSection() != null) {
                    for (FormField sectionField : formField.getSection().getFields()) {
                        translateFormField(sectionField, constructSectionFieldPath(fieldsContainer.getIndex(), formField.getIndex(), sectionField.getIndex()));
                    }
                }
            }
        } else {
            Log.debug("No field for language pack to translate");
        }
    }

    public String getCaption() {
        return this.Caption;
    }

    public long getCompanyModuleId() {
        return this.CompanyModuleId;
    }

    public String getDescription() {
        return this.Description;
    }

    public Map<String, LanguagePackItem> getTranslations() {
        return this.Translations;
    }

    public String getVersion() {
        return this.Version;
    }

    public boolean isNotDownloaded() {
        return this.NotDownloaded;
    }

    public void setCaption(String caption) {
        this.Caption = caption;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.CompanyModuleId = companyModuleId;
    }

    public void setCulture(String culture) {
        this.Culture = culture;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.ModifiedTimestamp = modifiedTimestamp;
    }

    public void setNotDownloaded(boolean notDownloaded) {
        this.NotDownloaded = notDownloaded;
    }

    public void setTranslations(Map<String, LanguagePackItem> translations) {
        this.Translations = translations;
    }

    public void setVersion(String version) {
        this.Version = version;
    }

    /**
     * Every page's fields are translated even when the page's own caption is missing. Both
     * form.getPages() and Translations must be non-null.
     */
    public void translateForm(Form form) {
        for (FieldsContainer fieldsContainer : form.getPages()) {
            String pagePath = constructFormFieldPath(fieldsContainer.getIndex());
            if (this.Translations.get(pagePath) != null) {
                String caption = this.Translations.get(pagePath).getCaption();
                if (!TextUtils.isEmpty(caption)) {
                    fieldsContainer.setCaption(caption);
                } else {
                    Log.error("Language pack item caption is empty - page path: {}", pagePath);
                }
            } else {
                Log.error("Language pack item not found - page path: {}", pagePath);
            }
            translateFormFieldContainer(fieldsContainer);
        }
    }
}
