/*
 * Callbacks the module landing fragments use to drive navigation in their hosting activity.
 */
package com.sollaren.customappbuilder.ui.activity;

public interface FormOptionsActivityListener {
    void onClose();
    void onDraftSelected(long draftId);
    void onEmptyDraftList();
    void onOptionSelected(int option, boolean showSaveDraft);
    void onSubmissionSelected(long submissionId);
}
