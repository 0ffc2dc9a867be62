/*
 * Carries the result of submitting a message, and getErrorDetails joins the labelled Error and
 * ErrorDetails text.
 */
package com.sollaren.customappbuilder.models;

@SuppressWarnings("unused")
public class MessageSubmitResponse extends BaseModel {

    private long MessageId;
    private String Status;
    private String Error;
    private String ErrorDetails;

    /**
     * If both values are null the result is "". Error is followed by a newline even when no
     * details follow.
     */
    public String getErrorDetails() {
        StringBuilder sb = new StringBuilder();
        if (Error != null) {
            sb.append("Error:").append(Error).append("\n");
        }
        if (ErrorDetails != null) {
            sb.append("Error Details:").append(ErrorDetails);
        }
        return sb.toString();
    }

    public long getMessageId() {
        return MessageId;
    }

    public String getStatus() {
        return Status;
    }
}
