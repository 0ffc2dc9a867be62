/*
 * Callback through which the activity receives a picked submission history item and a flag.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.SubmissionHistoryItem;

public interface SubmissionHistoryActivityInterface {

    void onSubmissionSelected(SubmissionHistoryItem selectedItem, boolean isDispatchEvent);

}
