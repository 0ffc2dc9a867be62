/*
 * Callback for a state change, either tied to a Dialog or carrying any object.
 */
package com.sollaren.customappbuilder.ui.view;

import android.app.Dialog;

public interface StateChangeListener {
    void onDialogStateChange(Dialog dialogCtrl);

    void onStateChange(Object ob);
}
