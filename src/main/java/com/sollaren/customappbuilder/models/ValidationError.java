/*
 * Holds one validation error as four strings: message, path, property name and rule id. Each has a
 * plain getter and setter, and each setter stores its argument unchanged even though the parameter
 * names differ from the fields.
 */
package com.sollaren.customappbuilder.models;

public class ValidationError extends BaseModel {

    private String Message;

    private String Path;

    private String PropertyName;

    private String RuleId;

    public String getMessage() {
        return Message;
    }

    public String getPath() {
        return Path;
    }

    public String getPropertyName() {
        return PropertyName;
    }

    public String getRuleId() {
        return RuleId;
    }

    public void setMessage(String error) {
        Message = error;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setPropertyName(String property) {
        PropertyName = property;
    }

    public void setRuleId(String id) {
        RuleId = id;
    }
}
