/*
 * Callbacks a form fragment uses to report to its hosting activity: abort, save a draft, send, and
 * signature screen visibility.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;

public interface FormActivityListener {
    void fragmentAbort();
    void onSaveFormDraft(FormData formData, Object userData);
    void onSendForm(Form form, FormData formData, Object userData);
    void onSignatureActivityVisibilityChange(boolean visible);
}
