/*
 * Receives the outcome of an input dialog identified by dialogId.
 */
package com.sollaren.customappbuilder.ui.activity;

public interface InputDialogInterface {
    void dialogOk(int dialogId, String value);
    void dialogCancel(int dialogId);
}
