/*
 * Describes one timekeeping status, such as work, break or lunch, with its caption, start and end
 * labels, start and end forms and paid and root flags. Instances are compared by value through
 * equals. The label getters take an Android Context so that an empty label can be replaced by a
 * localized default chosen by StatusId. Only IsRoot can be changed after construction, through
 * setRoot.
 */
package com.sollaren.customappbuilder.models;

import android.content.Context;
import android.text.TextUtils;

import com.att.workforcemanager.R;

import java.io.Serializable;

public class TimekeepingStatusDefinition extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String Caption;

    private Form EndForm;

    private String EndLabel;

    private boolean IsPaid;

    private boolean IsRoot;

    private Form StartForm;

    private String StartLabel;

    private int StatusId;

    /**
     * Two definitions are equal only when StatusId, Caption, both labels, IsRoot, IsPaid and both
     * forms all match; a field that is null on both sides counts as a match.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof TimekeepingStatusDefinition)) {
            return false;
        }
        TimekeepingStatusDefinition definition = (TimekeepingStatusDefinition) obj;
        if (this.StatusId != definition.StatusId) {
            return false;
        }
        // The outer test is true for any pair that is not two equal non-null values, so the inner
        // test lets two nulls through and rejects a null against a non-null or two different
        // strings.
        if (this.Caption == null || definition.Caption == null || !this.Caption.equals(definition.Caption)) {
            if (this.Caption != null || definition.Caption != null) {
                return false;
            }
        }
        if (this.StartLabel == null || definition.StartLabel == null || !this.StartLabel.equals(definition.StartLabel)) {
            if (this.StartLabel != null || definition.StartLabel != null) {
                return false;
            }
        }
        if (this.EndLabel == null || definition.EndLabel == null || !this.EndLabel.equals(definition.EndLabel)) {
            if (this.EndLabel != null || definition.EndLabel != null) {
                return false;
            }
        }
        if (this.IsRoot != definition.IsRoot || this.IsPaid != definition.IsPaid) {
            return false;
        }
        if (this.StartForm == null || definition.StartForm == null || !this.StartForm.equals(definition.StartForm)) {
            if (this.StartForm != null || definition.StartForm != null) {
                return false;
            }
        }
        // Unlike the earlier fields, EndForm decides the final result directly: equal non-null
        // forms or two nulls give true, and anything else gives false.
        if (this.EndForm != null && definition.EndForm != null && this.EndForm.equals(definition.EndForm)) {
            return true;
        }
        if (this.EndForm == null && definition.EndForm == null) {
            return true;
        }
        return false;
    }

    public Form getEndForm() {
        return EndForm;
    }

    /**
     * A null or empty EndLabel falls back to a localized string for StatusId 1, 2 or 3. For
     * example, StatusId 2 with EndLabel "" returns the end_break resource. Any other StatusId
     * returns EndLabel unchanged, which can be null or empty.
     */
    public String getEndLabel(Context context) {
        if (TextUtils.isEmpty(EndLabel)) {
            switch (StatusId) {
                case 1:
                    return context.getString(R.string.clock_out);
                case 2:
                    return context.getString(R.string.end_break);
                case 3:
                    return context.getString(R.string.end_lunch);
            }
        }
        return EndLabel;
    }

    public Form getStartForm() {
        return StartForm;
    }

    /**
     * Mirrors getEndLabel. An empty StartLabel with StatusId 1 gives clock_in, 2 gives start_break
     * and 3 gives start_lunch. Otherwise StartLabel is returned as stored.
     */
    public String getStartLabel(Context context) {
        if (TextUtils.isEmpty(StartLabel)) {
            switch (StatusId) {
                case 1:
                    return context.getString(R.string.clock_in);
                case 2:
                    return context.getString(R.string.start_break);
                case 3:
                    return context.getString(R.string.start_lunch);
            }
        }
        return StartLabel;
    }

    public int getStatusId() {
        return StatusId;
    }

    public boolean isPaid() {
        return IsPaid;
    }

    public boolean isRoot() {
        return IsRoot;
    }

    public void setRoot(boolean isRoot) {
        IsRoot = isRoot;
    }
}
