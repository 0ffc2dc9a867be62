/*
 * Holder for a push message's collapse key, registration data and priority; only setters exist, so
 * it is filled in and then serialized.
 */
package com.sollaren.customappbuilder.models;

public class GcmPushRegTemplate extends BaseModel {
    private String collapse_key;
    private PushRegTemplate data;
    private String priority;

    public void setCollapse_key(String collapseKey) {
        this.collapse_key = collapseKey;
    }

    public void setData(PushRegTemplate pushRegTemplate) {
        this.data = pushRegTemplate;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
