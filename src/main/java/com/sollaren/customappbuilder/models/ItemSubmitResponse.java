/*
 * Submission response holding only a status-check URL, with no setter.
 */
package com.sollaren.customappbuilder.models;

public class ItemSubmitResponse extends BaseModel {
    private String StatusCheckUrl;

    public String getStatusCheckUrl() {
        return this.StatusCheckUrl;
    }
}
