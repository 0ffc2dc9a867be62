/*
 * Hilt_AttachmentsListActivity.inject casts its generated component to this type and calls this
 * method.
 */
package com.sollaren.customappbuilder.ui.activity;

public interface AttachmentsListActivity_GeneratedInjector {
  void injectAttachmentsListActivity(AttachmentsListActivity attachmentsListActivity);
}
