/*
 * Callbacks that transfer fragments use to report selected, removed or unread transfers and
 * transport errors.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.SyncStatusType;

public interface TransferActivityListener extends FormActivityListener {

	void onTransferSelected(long tid, SyncStatusType status);

	void onRemovedTransferSelected(long tid);

	void onUnreadTransferSelected(long tid);

	void onTransportError();

}
