/*
 * Holds only string constants, each a fixed event or issue label covering forms, drafts,
 * transfers, HTTP retries, search, scanning, encryption migration, custom lists and submission
 * history. The class has no methods and no state.
 */
package com.sollaren.customappbuilder.analytics;

public final class AnalyticsAdapterKt {
  /**
   * Each field is a public static final String set from a literal, so it is a compile-time
   * constant whose text is embedded in any code compiled against it. Changing a value therefore
   * requires recompiling that code.
   */
  public static final String COLUMN_DEF_NOT_FOUND = "ColumnDefNotFound";
  public static final String CUSTOM_LIST_ERROR = "Custom List Error";
  /**
   * Values do not always carry the prefix the constant name suggests: CUSTOM_LIST_NO_VALUE_IN_LIST
   * holds "No Value In List", without "Custom List".
   */
  public static final String CUSTOM_LIST_NO_VALUE_IN_LIST = "No Value In List";
  public static final String CUSTOM_LIST_SELECTION = "Custom List Selection";
  public static final String DATA_TYPE_MISMATCH = "DataTypeMismatch";
  public static final String DEF_NOT_FOUND = "DefNotFound";
  public static final String ENCRYPTION_MIGRATION = "Encryption Migration";
  public static final String ENCRYPTION_MIGRATION_ISSUE = "Encryption Migration Issue";
  public static final String FORM_DRAFT_OPENED = "Form Draft Opened";
  public static final String FORM_DRAFT_SAVED_AGAIN = "Form Draft Saved Again";
  public static final String FORM_DRAFT_SAVED_FIRST = "Form Draft Saved First";
  public static final String FORM_EXIT = "Form Exit";
  public static final String FORM_OPENED = "Form Opened";
  public static final String FORM_SUBMIT = "Form Submit";
  public static final String FORM_TRANSFERRED = "Form Transferred";
  public static final String FORM_TRANSFERRED_NO_USER = "Form Transferred No User";
  public static final String HTTP_NETWORK_RETRY = "HTTP Network Retry";
  public static final String HTTP_RETRY = "HTTP Retry";
  public static final String HTTP_WEBAPI_RETRY = "HTTP WebAPI Retry";
  public static final String PAGES = "Pages";
  /**
   * Values mix two styles, single camel-case words such as "ScannerUsed" and spaced title case
   * such as "Form Opened", so a value cannot be rebuilt from its constant name.
   */
  public static final String SCANNER_USED = "ScannerUsed";
  public static final String SEARCH_TEXT_COUNT = "SearchTextCount";
  public static final String SEARCH_USED = "SearchUsed";
  public static final String SUBMISSION_HISTORY_ITEM_VIEW = "Submission History Item View";
  public static final String SUBMISSION_HISTORY_LIST_VIEW = "Submission History List View";
  public static final String SUBMISSION_STATUS_CHECK_TIMEOUT = "Submission Status Check Timeout";
  public static final String TRANSFER_CANCELLED = "Transfer Cancelled";
  public static final String TRANSFER_COMPLETED = "Transfer Completed";
  public static final String TRANSFER_DECLINED = "Transfer Declined";
  public static final String TRANSFER_DRAFT_OPENED = "Transfer Draft Opened";
  public static final String TRANSFER_DRAFT_SAVED_AGAIN = "Transfer Draft Saved Again";
  public static final String TRANSFER_DRAFT_SAVED_FIRST = "Transfer Draft Saved First";
  public static final String TRANSFER_EXIT = "Transfer Exit";
  public static final String TRANSFER_OPENED = "Transfer Opened";
  public static final String TRANSFER_USERS_NO_NETWORK = "Transfer Users No Network";
  public static final String WEB_PORTAL = "Web Portal";
  public static final String ZERO_SIZE_BINARY_FILE_ISSUE = "Zero Size Binary File Issue";
}
