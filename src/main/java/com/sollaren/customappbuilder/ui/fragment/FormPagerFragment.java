package com.sollaren.customappbuilder.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.crash.report.core.CrashReporter;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.CustomList;
import com.sollaren.customappbuilder.models.CustomListColumn;
import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListDataValue;
import com.sollaren.customappbuilder.models.CustomListFormFieldReference;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.FormPage;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderJobTag;
import com.sollaren.customappbuilder.models.SectionFormItemsCount;
import com.sollaren.customappbuilder.models.SyncStatusType;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.models.TimekeepingStatusDefinition;
import com.sollaren.customappbuilder.models.TransferActionType;
import com.sollaren.customappbuilder.models.TransferForm;
import com.sollaren.customappbuilder.models.TransferRules;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.models.TransferUser;
import com.sollaren.customappbuilder.transport.CabApiBinaryDownloader;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.ui.activity.AudioActivity;
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivityListener;
import com.sollaren.customappbuilder.ui.activity.EditImageActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivityListener;
import com.sollaren.customappbuilder.ui.activity.ISaveWork;
import com.sollaren.customappbuilder.ui.activity.ScannerActivity;
import com.sollaren.customappbuilder.ui.activity.SignatureActivity;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;
import com.sollaren.customappbuilder.ui.adapter.CustomFormPagerAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomPageViewListAdapter;
import com.sollaren.customappbuilder.ui.component.DepthPageTransformer;
import com.sollaren.customappbuilder.ui.component.FixedSpeedScroller;
import com.sollaren.customappbuilder.ui.dialog.DialogInfo;
import com.sollaren.customappbuilder.ui.view.CustomButtonField;
import com.sollaren.customappbuilder.ui.view.CustomEditText;
import com.sollaren.customappbuilder.ui.view.CustomEmailField;
import com.sollaren.customappbuilder.ui.view.CustomListDropDown;
import com.sollaren.customappbuilder.ui.view.CustomViewPager;
import com.sollaren.customappbuilder.ui.view.FieldView;
import com.sollaren.customappbuilder.ui.view.PageView;
import com.sollaren.customappbuilder.ui.view.StateChangeListener;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.PermissionManagerListener;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the callback interfaces of the dialogs, the view pager, the binary downloader and the
 * scan list, so each of those can call back here; dialogs and child fragments are attached with
 * setTargetFragment(this, 0) so they can reach these methods.
 */
public class FormPagerFragment extends BaseFragment implements CalcCondResultsListener,
        ISaveWork,
        ConfirmDialogFragment.Listener,
        FormTocDialogFragment.Listener,
        AlertDialogFragment.Listener,
        TransferUsersDialogFragment.Listener,
        TransferDeclineOrCancelDialogFragment.Listener, CabApiBinaryDownloader.Listener, CustomViewPager.Listener, ScanListFragment.Listener {

    /**
     * Tag under which the main form fragment must be added: showSectionItemsListFragment looks it
     * up by this tag to get its container id, and it is also passed to the binary downloader.
     */
    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.FormPagerFragment";
    /**
     * Tag given to section-form instances in showSectionFormFragment; handleBackPress looks for it
     * to route the back key to cancelSectionForm.
     */
    public static final String SECTION_TAG = "com.sollaren.customappbuilder.ui.fragment.FormPagerFragmenSection";

    private static final Logger Log = LoggerFactory.getLogger(FormPagerFragment.class);

    /**
     * Argument and saved-state keys. In onCreate, whichever of MODULE, ORDER_JOB_ID,
     * TIMEKEEPING_EVENT, SECTION_FIELD_PATH or FORM_HEADER_ID is present sets the form type,
     * tested in that order, so module and section arguments that also carry FORM_HEADER_ID are not
     * taken for transfers.
     */
    public static final String MODULE_NAME = "module_name";
    public static final String MODULE = "module";
    public static final String TIMEKEEPING_EVENT = "timekeeping_event";
    public static final String ORDER_JOB_ID = "order_job_id";
    public static final String STATUS_INDEX = "status_index";
    public static final String SYNC_STATUS = "sync_status";
    public static final String CAMERA_TEMP_IMAGE_FILE = "camera_temp_image_file";
    public static final String AUDIO_TEMP_FILE_PREFIX = "temp_audio_";
    public static final String AUDIO_TEMP_DECRYPTED_FILE_PREFIX = "temp_audio_decrypted_";
    public static final String CAMERA_TEMP_IMAGE_FILE_PREFIX = "temp_image_";
    public static final String POSITIONS = "positions";
    public static final String FORM_DATA = "form_data";
    public static final String FORM_HEADER_ID = "form_header_id";
    public static final String ALL_BINARIES_DOWNLOADED = "all_binaries_downloaded";
    public static final String SECTION_FIELD_PATH = "section_field_path";
    public static final String SECTION_FIELD_INSTANCE_NUM = "section_field_instance_num";
    public static final String CURRENT_ACTIVITY_FIELD_INDEX = "current_activity_field_index";
    public static final String CURRENT_FIELD_INDEX = "current_field_index";
    public static final String CURRENT_FIELD_STATE = "current_field_state";
    public static final String DELETED_IMAGE_FILES = "deleted_image_files";
    public static final String FRAGMENT_CONTAINER_ID = "fragment_container_id";
    public static final String HIDE_SAVE_DRAFT = "hide_save_draft";
    public static final String LAST_RECEIVED_TRANSFER_PAGE_NUMBER = "last_received_transfer_page_number";

    /**
     * Dialog ids passed to ConfirmDialogFragment and AlertDialogFragment; they come back in
     * dialogPositive and dialogNegative to tell which question was answered.
     */
    public static final int DIALOG_ID_CANCEL_SECTION_FORM = 1;
    public static final int DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT = 2;
    public static final int DIALOG_ID_MAIN_FORM_HIDDEN_DATA = 3;
    public static final int DIALOG_ID_SECTION_FORM_HIDDEN_DATA = 4;
    public static final int DIALOG_ID_TRANSFER_USERS_NO_NETWORK = 5;
    public static final int DIALOG_ID_MAX_SCANS = 6;
    public static final int DIALOG_ID_DELETE_SCAN = 7;
    public static final int DIALOG_ID_SCAN_VALUE = 8;

    public static final int FORM_TYPE_TIMEKEEPING = 2;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and
     * cleanupTempFiles uses CAMERA_INTENT and AUDIO_INTENT to decide which temporary file to
     * remove.
     */
    public static final int SIGNATURE_INTENT = 101;
    public static final int CAMERA_INTENT = 100;
    public static final int DRAWING_INTENT = 102;
    public static final int EDIT_INTENT = 103;
    public static final int CONTACTS_INTENT = 104;
    public static final int AUDIO_INTENT = 105;
    public static final int GALLERY_INTENT = 106;
    public static final int SCANNER_INTENT = 107;

    public static final String CANCEL_TO_LIST = "cancel_to_list";
    public static final String READ_ONLY = "read_only";
    /**
     * Values held in formType; with FORM_TYPE_TIMEKEEPING they run from 0 to 4 and decide the
     * footer buttons, whether work can be saved, snapshot handling and which analytics events
     * fire.
     */
    public static final int FORM_TYPE_MODULE = 0;
    public static final int FORM_TYPE_ORDER = 1;
    public static final int FORM_TYPE_SECTION = 3;
    public static final int FORM_TYPE_TRANSFER = 4;
    public static final String IS_FORM_DRAFT = "is_form_draft";
    /**
     * An audio field keeps one recording, created at this instance number and removed by it in
     * onActivityResult.
     */
    public static final int DEFAULT_AUDIO_FORM_DATA_INSTANCE = 1;

    /**
     * Key, within the current page's field views, of the field whose button launched an external
     * screen; onActivityResult reads it to find where the result goes, so it is saved across
     * recreation.
     */
    private int currentActivityFieldIndex;
    /**
     * Tag of the focused field, or -1 when nothing is focused or focus is on a checkbox, radio
     * group or button field; focusField uses it to restore focus.
     */
    private int currentFieldIndex = -1;
    /**
     * Copy of currentFieldIndex taken in onSaveInstanceState; addPagesInit moves it back into
     * currentFieldIndex and resets it to -1.
     */
    private int savedFieldIndex = -1;
    /**
     * Opaque state reported by the focused field through stateChangeListener; onSaveInstanceState
     * casts it to Serializable, so any non-null value must be serializable.
     */
    private Object currentFieldState;
    /**
     * Pager position of the page on screen; it is only updated when a visible page is selected.
     */
    private int currentPageNumber;

    /**
     * Page number of the next visible transfer point page; pages with a number greater than or
     * equal to this are not shown.
     *
     * -1 indicates there is no such page
     */
    private int nextVisibleTransferPointPageNumber = -1;

    /**
     * Page number of the previous visible transfer point page
     *
     * -1 indicates there is no such page
     */
    private int prevVisibleTransferPointPageNumber = -1;

    /**
     * Page number of the last received page of a transfer form
     *
     * -1 indicates there is no received transfer page
     */
    private int lastReceivedTransferPageNumber = -1;

    /**
     * The attached Activity; onAttach also casts it to FormActivityListener, so the host must
     * implement that interface.
     */
    private Activity context;
    private View view;
    /**
     * Dialog currently opened by a field; onStop dismisses it if it is showing.
     */
    private Dialog currentFieldDialog;
    private DialogInfo dialogInfo;
    /**
     * Target file for a camera capture; it stays set between launching the camera and
     * onActivityResult, and is saved in the instance state so it outlives recreation while the
     * camera runs.
     */
    private File cameraTempImageFile;
    /**
     * Content URI for cameraTempImageFile; below Android M it is also used to revoke the write
     * grant once the image is processed.
     */
    private Uri uri;
    private FormActivityListener listener;
    private CustomViewPager viewPager;
    private TextViewRobotoRegular buttonNext;
    private TextViewRobotoRegular buttonPrevious;
    private Button tocPages;
    private ListView pageList;
    private Module module;
    private OrderJob orderJob;
    private boolean tablet;
    /**
     * Values being edited; the same object is given to form through setFormData, so both see each
     * edit, and saveAddSectionForm swaps in a new one.
     */
    private FormData formData;
    private TimekeepingEvent timekeepingEvent;
    /**
     * One PageView per form page; the list index equals both the pager position and the page's
     * position in form.getPages().
     */
    private ArrayList<View> pageViews;
    private CustomPageViewListAdapter pageListAdapter;
    private Form form;
    private boolean formDraft;
    private boolean hideSaveDraft;
    private int formType;
    /**
     * Key under which section items, snapshots and the binary folder are stored; for order forms
     * it is the order job id and for section forms it is the main form's id.
     */
    private long formHeaderId;
    /**
     * Vertical scroll offset of each page, saved in onSaveInstanceState and reapplied by addPages
     * when the count still matches the page count.
     */
    private int[] positions;
    /**
     * Passed to the listener with formData: an OrderJobTag for order forms and the
     * TimekeepingEvent for timekeeping forms; other kinds leave it null.
     */
    private Object tag;
    private FixedSpeedScroller scroller;
    private Field fieldScroller;
    private IDataAccess da;
    /**
     * For section forms, the target fragment that owns the main form; its form, data and
     * sectionFormClosed are used to build and close this one.
     */
    private FormPagerFragment mainFormPagerFragment;
    /**
     * Page and field index of the section field in the main form, parsed from sectionFieldPath,
     * which names where this section's items are stored.
     */
    private int sectionFieldPageIndex;
    private int sectionFieldIndex;
    private String sectionFieldPath;
    /**
     * Item number being edited, or -1 for a new item; isEditSectionFormItem tests this.
     */
    private int sectionFieldInstanceNum;
    /**
     * Whether cancelling a section form goes back to the section items list rather than straight
     * to the main form.
     */
    private boolean cancelToList;
    private boolean readOnly = false;
    private String moduleName;
    /**
     * Paths of images and audio removed during editing; the files are deleted only in saveForm, so
     * cancelling leaves them on disk.
     */
    private List<String> deletedBinaryFiles;
    /**
     * Set when onCreate fails or the form engine version is unsupported; onCreateView and
     * onViewCreated then skip building pages.
     */
    private boolean fragmentAborted;
    private CabApiBinaryDownloader cabApiBinaryDownloader;
    /**
     * Set once every binary of a declined transfer is local, so downloadBinariesForDecline does
     * not request them again after recreation.
     */
    private boolean allBinariesDownloaded = false;
    private TransferForm transferForm;
    /**
     * Set in onCreate for a declined transfer with New sync status; showInitialDialogs shows the
     * decline message once and clears it.
     */
    private boolean showTransferDeclinedMessage = false;
    /**
     * Id of the container this fragment was placed in; section, list and scan fragments replace
     * into the same container.
     */
    private int fragmentContainerId;
    private PermissionManager permissionManager;

    /**
     * Maps containing references to form views
     */
    private Map<String, PageView> pageViewMap = new HashMap<>();
    /**
     * pageViewMap is keyed by FieldPathUtils.buildPath(pageIndex) and fieldViewMap by
     * buildPath(pageIndex, fieldIndex), using the form page index and not the pager position;
     * addPages clears and refills both.
     */
    private Map<String, FieldView> fieldViewMap = new HashMap<>();

    /**
     * Saves a form draft when a save work broadcast is received
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any intent whose action does not match, even though the receiver is
            // registered only with that action's filter in onResume and removed in onPause.
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.SAVE_WORK", null)) {
                return;
            }

            Log.debug("{} broadcast received - saving work", intent.getAction());

            // The host activity persists formData as a draft; tag tells it which order job or
            // timekeeping event the data belongs to.
            listener.onSaveFormDraft(formData, tag);
        }
    };

    /**
     * Launch the edit image screen for a thumbnail
     */
    private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.debug("thumbnailClickListener - launching edit image activity");
            BinaryTag binaryTag = (BinaryTag)view.getTag();
            showEditImageActivity(binaryTag);
        }
    };

    /**
     * Launch corresponding form field based on control type
     */
    private View.OnClickListener buttonFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // The clicked view's tag holds its field index on the current page; it is stored so
            // onActivityResult can find the same field after the external screen returns.
            currentActivityFieldIndex = (Integer) v.getTag();

            final FieldView fieldView = getCurrentActivityField();

            switch(fieldView.getFormField().getControlType()) {
                case Camera:
                    // A camera field holds at most ten images; at the limit a message is shown and
                    // nothing launches.
                    if (fieldView.getFormFieldDataList().size() >= 10) {
                        Utilities.showMessage(context, context.getResources().getString(R.string.camera_limit));
                        return;
                    } else {
                        Log.debug("buttonFieldClickListener - launching camera");
                        // Without the camera permission it asks for it and returns, so the user
                        // has to tap again once it is granted.
                        if (!PermissionManager.checkPermission(context, android.Manifest.permission.CAMERA)) {
                            requestPermissions(android.Manifest.permission.CAMERA, R.string.required_permissions_message_camera);
                            return;
                        }
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The temporary name is the prefix plus the current time in milliseconds,
                        // giving each capture its own file in the form's temp folder.
                        String cameraTempImageFileName = String.format(Locale.US, "%s%d", CAMERA_TEMP_IMAGE_FILE_PREFIX, System.currentTimeMillis());
                        cameraTempImageFile = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), cameraTempImageFileName, true, false));
                        // The camera app writes to this FileProvider URI, whose authority is the
                        // package name plus ".provider".
                        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", cameraTempImageFile);
                        // Below Android M the write grant is given explicitly to every app that
                        // can handle the capture intent; onActivityResult revokes it after
                        // processing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                        }
                        Log.debug("buttonFieldClickListener - cameraTempImageFile: {}, {}", cameraTempImageFile.toString(), uri.toString());
                        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(i, CAMERA_INTENT);
                    }
                    break;
                case Signature:
                    // A signature field holds one signature; a second is refused with a message.
                    if (fieldView.getFormFieldDataList().size() >= 1) {
                        Utilities.showMessage(context, context.getResources().getString(R.string.signature_limit));
                        return;
                    } else {
                        Log.debug("buttonFieldClickListener - launching signature activity");
                        Intent i = new Intent(context, SignatureActivity.class);
                        // The signature screen writes its image into the form's folder, named by
                        // the form header id, and returns the file id in the "id" extra.
                        i.putExtra("formFolder", String.valueOf(formData.getFormHeaderId()));
                        startActivityForResult(i, SIGNATURE_INTENT);

                        // Tells the host a signature screen is showing; the SIGNATURE_INTENT
                        // branch of onActivityResult sets it back to false.
                        listener.onSignatureActivityVisibilityChange(true);
                    }
                    break;
                case Repeatable:
                case Table:
                    Log.debug("buttonFieldClickListener - launching section form");
                    // A read-only section field opens the list of existing items; an editable one
                    // opens a blank item (instance -1) unless the maximum item count is already
                    // reached, in which case an alert is shown.
                    if (fieldView.isReadOnly())
                    {
                        showSectionItemsListFragment(getPageIndex(), currentActivityFieldIndex, fieldView.isReadOnly(), getFragmentManager());
                    }
                    else
                    {
                        if (!checkSectionMaxInstanceLimitAndShowError(getPageIndex(), currentActivityFieldIndex, fieldView.getFormField()))
                            showSectionFormFragment(getPageIndex(), currentActivityFieldIndex, -1, false, false, getFragmentManager());
                    }
                    // Section, email and scan cases return here, so the focus listener below is
                    // not called for them.
                    return;
                case Email:
                    Log.debug("buttonFieldClickListener - launching contacts picker");
                    // When the field already holds its maximum number of addresses a message is
                    // shown instead of the contact picker.
                    if (fieldView.hasMaxEmailAddresses()) {
                        Utilities.showMessage(FormPagerFragment.this.context, getResources().getString(R.string.max_email_address_limit));
                    } else {
                        if (!PermissionManager.checkPermission(context, android.Manifest.permission.READ_CONTACTS)) {
                            requestPermissions(android.Manifest.permission.READ_CONTACTS, R.string.required_permissions_message_contacts);
                            return;
                        }
                        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(i, CONTACTS_INTENT);
                    }
                    return;
                case Audio:
                    Log.debug("buttonFieldClickListener - launching audio activity");
                    showAudioActivity(fieldView);
                    break;
                case Scan:
                    // checkScanCount decides from the current entry count whether another scan is
                    // allowed; if not, an alert reports the maximum.
                    if(fieldView.getFormField().checkScanCount(fieldView.getFormFieldDataListSize())) {
                        Log.debug("buttonFieldClickListener - launching scan activity");
                        showScannerActivity(fieldView);
                    }
                    else{
                        showAlertDialog(DIALOG_ID_MAX_SCANS, R.string.max_scans_error, 0L, 0L);
                    }
                    return;
                default:
                    return;
            }

            // Reached only by the Camera, Signature and Audio cases; the focus listener then
            // records v's tag as the current field.
            focusChangeListener.onFocusChange(v, true);
        }
    };

    /**
     * Long clicks on fields are not handled
     */
    private View.OnLongClickListener fieldLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false ;
        }
    };

    /**
     * Launch the image gallery for camera fields
     */
    private View.OnLongClickListener buttonFieldLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            currentActivityFieldIndex = (Integer) v.getTag();

            final FieldView fieldView = getCurrentActivityField();

            switch(fieldView.getFormField().getControlType()) {
                case Camera:
                    // Picking from the gallery is switched off when BuildConfigUtils reports a
                    // secure or republic build; the long click then returns false.
                    if (BuildConfigUtils.isSecure() || BuildConfigUtils.isRepublic()) {
                        break;
                    }
                    // Without storage read permission it asks for it and returns false, so the
                    // user has to long-press again after granting it.
                    if (!PermissionManager.checkPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        requestPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, R.string.required_permissions_message_ext_storage);
                    } else {
                        // The same ten-image limit as the camera path applies to gallery picks.
                        if (fieldView.getFormFieldDataList().size() >= 10) {
                            Utilities.showMessage(context, context.getResources().getString(R.string.camera_limit));
                        } else {
                            Log.debug("buttonFieldLongClickListener - launching gallery");
                            // Asks for one local, openable image; the result comes back to
                            // onActivityResult as GALLERY_INTENT.
                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.setType("image/*");
                            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(i, GALLERY_INTENT);

                            focusChangeListener.onFocusChange(v, true);

                            // Returning true consumes the long click so the normal click does not
                            // also launch the camera.
                            return true;
                        }
                    }
                    break;
            }

            return false;
        }
    };

    /**
     * Launch corresponding form field based on control type to allow editing
     */
    private View.OnClickListener buttonFieldBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            currentActivityFieldIndex = (Integer) v.getTag();

            final FieldView fieldView = getCurrentActivityField();

            switch(fieldView.getFormField().getControlType()) {
                case Repeatable:
                case Table:
                    // The banner of a section field opens its item list even when the field is
                    // editable.
                    showSectionItemsListFragment(getPageIndex(), currentActivityFieldIndex, fieldView.isReadOnly(), getFragmentManager());
                    break;
                case Audio:
                    showAudioActivity(fieldView);
                    break;
                case Scan:
                    // A scan field with an entry limit of one shows its single value in an alert;
                    // otherwise the scan list fragment opens.
                    if(fieldView.getFormField().getEntryLimit() == 1) //Single entry: show its value in a dialog
                    {
                        String value = fieldView.getScanValue(0);
                        showAlertDialog(DIALOG_ID_SCAN_VALUE, value, 0L, 0L);
                    }
                    else {
                        showScanListFragment(fieldView.isReadOnly());
                    }
                    break;
                default:
                    return;
            }

            focusChangeListener.onFocusChange(v, true);
        }
    };

    /**
     * Confirm deletion of a scan
     */
    private View.OnClickListener buttonFieldBannerTrashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            currentActivityFieldIndex = (Integer) v.getTag();

            final FieldView fieldView = getCurrentActivityField();

            switch(fieldView.getFormField().getControlType()) {
                case Scan:
                    // The trash control removes the field's first scan; the value is handed to the
                    // confirm dialog as its state and deleted in onScanDeleted when confirmed.
                    FormFieldData scanValue = fieldView.getFormFieldDataList().get(0); //Scan always selects based on first Index
                    showConfirmDialog(DIALOG_ID_DELETE_SCAN, R.string.really_delete_scan, R.string.delete, R.string.cancel, scanValue);

                    focusChangeListener.onFocusChange(v, true);

                    break;
                default:
                    return;
            }
        }
    };

    /**
     * Tracks the index of the currently focused field
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            //Toggle, radio group and button fields are not tracked
            if((v instanceof CheckBox) || (v instanceof RadioGroup) || (v instanceof CustomButtonField) || !hasFocus) {
                currentFieldIndex = -1;
            }
            else {
                // Field views carry their field index as an Integer tag, the same key used by
                // getFieldViews and focusField.
                currentFieldIndex = (Integer)v.getTag();
            }
        }
    };

    /**
     * Tracks the current field dialog and field state
     */
    private StateChangeListener stateChangeListener = new StateChangeListener() {
        @Override
        public void onDialogStateChange(Dialog dialog) {
            // Remembered so onStop can dismiss it.
            currentFieldDialog = dialog;
        }

        @Override
        public void onStateChange(Object data) {
            currentFieldState = data;
        }
    };

    /**
     * When a custom list drop-down row is chosen, its column values are copied into the child
     * fields that reference that list.
     */
    private CustomListDropDown.CustomListItemSelectedListener customListItemSelectedListener = (formField, customListDataRow) -> updateCustomListChildren(formField, customListDataRow);

    /**
     * Track the selected page
     */
    private ViewPager.OnPageChangeListener pageChangelistener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {

            Log.debug("onPageSelected(): position={}", position);

            // Pages at or past the next visible transfer point may not be shown; landing on one
            // moves back to the page just before it. Example: with the point at 3 and the pager
            // reaching 3 or 4, it moves to 2 if page 2 is visible.
            if (nextVisibleTransferPointPageNumber != -1 && position >= nextVisibleTransferPointPageNumber) {
                position = nextVisibleTransferPointPageNumber - 1;
                if (pageViews.get(position).getVisibility() == View.VISIBLE) {
                    viewPager.setCurrentItem(nextVisibleTransferPointPageNumber - 1);
                    return;
                } //else this page is "hidden" by a condition - fall through to below case
            }

            // A hidden page is skipped by searching on in the direction of travel; setCurrentItem
            // calls this listener again for the page it lands on.
            if (pageViews.get(position).getVisibility() == View.GONE) {
                //This page is "hidden" by a condition - find next non-hidden page
                int nextPage = getNextVisiblePage(position, currentPageNumber, true);
                viewPager.setCurrentItem(nextPage);
            } else {
                // Only a visible page becomes current, which keeps the footer buttons and
                // page-list selection in step with it.
                currentPageNumber = position;
                updateFooterButtons();
                pageListAdapter.setSelectedPage(currentPageNumber);
            }
        }
    };

    /**
     * Called from the host on back. An open scan list or section items list is popped first;
     * otherwise an open section form is asked to cancel, which may prompt to save. False means no
     * child screen is open and the host handles back itself.
     */
    public static boolean handleBackPress(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.ScannerListFragment") != null) {
            fragmentManager.popBackStack();
            return true;
        }
        else if (fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment") != null) {
            fragmentManager.popBackStack();
            return true;
        } else {
            FormPagerFragment formPagerFragment = (FormPagerFragment) fragmentManager.findFragmentByTag(SECTION_TAG);
            if (formPagerFragment != null) {
                formPagerFragment.cancelSectionForm();
                return true;
            } else {
                return false;
            }
        }
    }

    /*
    ============================================================================================================================================
    ISAVEWORK IMPLEMENTATION
    ============================================================================================================================================*/

    @Override
    public boolean canSaveWork() {
        // Timekeeping and section forms report that they cannot save work, so callers that check
        // this do not request a draft save for them.
        if (formType == FORM_TYPE_TIMEKEEPING || formType == FORM_TYPE_SECTION) return false;
        return true;
    }

    /*
    ============================================================================================================================================
    CONFIRMDIALOGFRAGMENT IMPLEMENTATION
    ============================================================================================================================================*/

    @Override
    public void dialogDismissed(int id, long instanceId, long instanceId2) {

    }

    @Override
    public void dialogNegative(int id, Object state) {
        // "Discard" on the unsaved-section prompt closes the section form without saving.
        if (id == DIALOG_ID_CANCEL_SECTION_FORM) {
            finishCancelSectionForm();
        }
    }

    @Override
    public void dialogPositive(int id, Object state) {
        // The user chose to submit although hidden fields hold data.
        if (id == DIALOG_ID_MAIN_FORM_HIDDEN_DATA) {
            doSendFormWithTransferCheck();
        } else if (id == DIALOG_ID_SECTION_FORM_HIDDEN_DATA) {
            // The state is the done flag given to checkExistHiddenFieldsWithValues: 1 when Done
            // was pressed and 0 when Save & Add was pressed; saveNow = true skips the hidden-data
            // check the second time.
            if ((Integer)state != 1) {
                saveAddSectionForm(true);
                return;
            }

            doneSectionForm(true);
        } else if (id == DIALOG_ID_CANCEL_SECTION_FORM) {

            // "Save" on the unsaved-section prompt saves and closes like Done.
            doneSectionForm(true);
        } else if (id == DIALOG_ID_DELETE_SCAN) {
            onScanDeleted((FormFieldData) state);
        }
    }

    /*
    ============================================================================================================================================
    FORMTOCDIALOGFRAGMENT IMPLEMENTATION
    ============================================================================================================================================*/

    @Override
    public void onPageSelected(int page) {
        // Maps a page number from the table of contents to a pager position by scanning pageViews;
        // an unknown number leaves the pager where it is.
        int i = 0;

        for (View pageView : pageViews) {
            if (((PageView) pageView).getPageNumber() == page) {
                viewPager.setCurrentItem(i);
                break;
            }
            i++;
        }
    }

    /*
    ============================================================================================================================================
    TRANSFERUSERSDIALOGFRAGMENT IMPLEMENTATION
    ============================================================================================================================================*/

    @Override
    public void onTransferUserSelected(TransferUser transferUser) {

        // Records a Transfer action to the chosen user with a new entity id; the fifth argument is
        // true only when this form did not open as a transfer form.
        formData.setTransfer(transferUser.getId(), transferUser.getName(), TransferActionType.Transfer, null,
                formType != FORM_TYPE_TRANSFER, da.getNewEntityId());

        Analytics.INSTANCE.formTransferred();

        doSendForm();
    }

    @Override
    public void onNoTransferUsersAvailable() {

        // With nobody to transfer to, a Submit action with user id -1 and an empty name is
        // recorded and the form is sent.
        formData.setTransfer(-1, "", TransferActionType.Submit, null,
                formType != FORM_TYPE_TRANSFER, da.getNewEntityId());

        Analytics.INSTANCE.formTransferredNoUser();

        doSendForm();
    }

    /*
    ============================================================================================================================================
    TRANSFERDECLINEORCANCELDIALOGFRAGMENT IMPLEMENTATION
    ============================================================================================================================================*/

    @Override
    public void onTransferDeclineOrCancel(int action, String message) {

        // Records a Decline or Cancel action with the user's message; the data is then sent like
        // any submission.
        formData.setTransfer(-1, "", (action == TransferDeclineOrCancelDialogFragment.ACTION_DECLINE) ? TransferActionType.Decline : TransferActionType.Cancel, message, false, da.getNewEntityId());

        if (formData.isTransferCancel()) {
            Analytics.INSTANCE.transferCancelled();
        } else {
            Analytics.INSTANCE.transferDeclined();
        }

        doSendForm();
    }

    /*
    ============================================================================================================================================
    FRAGMENT LIFECYCLE
    ============================================================================================================================================*/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as context and as the listener for the fragment's whole life.
        context = activity;
        listener = (FormActivityListener) activity;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {

            Bundle args = getArguments();

            // The retained instance keeps fields such as form and mainFormPagerFragment across
            // configuration changes, which is why the restore branches reload the form only when
            // form is still null.
            setRetainInstance(true);
            setHasOptionsMenu(true);

            da = DataAccess.getInstance();
            tablet = Utilities.isTablet();

            moduleName = args.getString(MODULE_NAME);

            // Restore path: formData comes from the bundle and the form type is worked out again
            // from which key onSaveInstanceState stored.
            if (savedInstanceState != null) {

                formData = (FormData)savedInstanceState.getSerializable(FORM_DATA);
                // formHeaderId is taken from the restored data because it is not stored
                // separately.
                formHeaderId = formData.getFormHeaderId();

                if (savedInstanceState.containsKey(MODULE)) {
                    formType = FORM_TYPE_MODULE;
                    module = (Module) savedInstanceState.getSerializable(MODULE);

                    if (form == null) {

                        form = da.getModuleForm(context, module.getCompanyModuleId(), formData.getModuleVersion(), module.getDefaultLangPack());
                    }
                }
                else if(savedInstanceState.containsKey(ORDER_JOB_ID)) {

                    formType = FORM_TYPE_ORDER;
                    long orderJobId = savedInstanceState.getLong(ORDER_JOB_ID);

                    Log.debug("onCreate w savedInstanceState - orderJobId: {} statusIndex: {}", orderJobId,
                            savedInstanceState.getInt(STATUS_INDEX));

                    orderJob = da.getOrderJob(orderJobId);
                    // The saved status index is put back on the freshly loaded order job before
                    // its status form is fetched, so the same status form opens again.
                    orderJob.setFormDataStatusIndex(savedInstanceState.getInt(STATUS_INDEX));
                    form = da.getOrderStatusForm(orderJob.getOrderDefinitionId(), orderJob.getFormDataStatusIndex());
                    tag = OrderJobTag.create(orderJobId, orderJob.getFormDataStatusIndex());
                }
                else if(savedInstanceState.containsKey(TIMEKEEPING_EVENT)) {

                    formType = FORM_TYPE_TIMEKEEPING;
                    timekeepingEvent = (TimekeepingEvent) args.getSerializable(TIMEKEEPING_EVENT);
                    tag = timekeepingEvent;
                    TimekeepingStatusDefinition timekeepingStatusDefinition = da.getModuleTimekeeingDefinition(timekeepingEvent.getCompanyModuleId(), timekeepingEvent.getModuleVersion()).findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());

                    if (timekeepingEvent.isStart()) {
                        form = timekeepingStatusDefinition.getStartForm();
                    }
                    else {
                        form = timekeepingStatusDefinition.getEndForm();
                    }
                }
                else if (args.containsKey(SECTION_FIELD_PATH)) {

                    // A section form must be started by a FormPagerFragment, which it reads the
                    // main form from; anything else is reported and aborts the fragment.
                    Fragment fragment = getTargetFragment();
                    if ( (fragment == null) || !(fragment instanceof FormPagerFragment) ) {
                        throw new IllegalArgumentException("Target fragment is null or not an instance of FormPagerFragment");
                    }

                    formType = FORM_TYPE_SECTION;
                    mainFormPagerFragment = (FormPagerFragment) fragment;
                    sectionFieldPath = args.getString(SECTION_FIELD_PATH);
                    sectionFieldInstanceNum = args.getInt(SECTION_FIELD_INSTANCE_NUM);
                    cancelToList = args.getBoolean(CANCEL_TO_LIST);
                    readOnly = args.getBoolean(READ_ONLY);
                    Form mainForm = mainFormPagerFragment.getForm();
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(sectionFieldPath);
                    sectionFieldPageIndex = pathValues.getPageIndex();
                    sectionFieldIndex = pathValues.getFieldIndex();
                    FormField sectionFormField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());

                    Log.debug("Re-starting section form: {} - path: {}", sectionFormField.getCaption(), sectionFieldPath);

                    // Builds a standalone Form from the section definition of the main form's
                    // field, given the main form and its data.
                    form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionFormField.getSection(), mainForm, mainFormPagerFragment.getFormData());

                    transferForm = da.getTransferForm(formHeaderId, true);
                }
                else if (args.containsKey(FORM_HEADER_ID)) {

                    formType = FORM_TYPE_TRANSFER;
                    transferForm = da.getTransferForm(formHeaderId, true);
                    form = da.getTransferFormDefinition(transferForm.getCompanyModuleId(), transferForm.getVersion());
                    // Transfer restore brings back the last received page and whether binaries
                    // were already downloaded.
                    lastReceivedTransferPageNumber = savedInstanceState.getInt(LAST_RECEIVED_TRANSFER_PAGE_NUMBER, -1);
                    allBinariesDownloaded = savedInstanceState.getBoolean(ALL_BINARIES_DOWNLOADED, false);

                } else {
                    throw new IllegalArgumentException("Invalid FormPagerFragment saved state");
                }

                if(savedInstanceState.containsKey(POSITIONS)) {
                    positions = savedInstanceState.getIntArray(POSITIONS);
                }

                //Restore current field values
                currentActivityFieldIndex = savedInstanceState.getInt(CURRENT_ACTIVITY_FIELD_INDEX);
                currentFieldIndex = savedInstanceState.getInt(CURRENT_FIELD_INDEX);
                currentFieldState = savedInstanceState.getSerializable(CURRENT_FIELD_STATE);
                if (savedInstanceState.containsKey(CAMERA_TEMP_IMAGE_FILE)) {
                    cameraTempImageFile = (File) savedInstanceState.getSerializable(CAMERA_TEMP_IMAGE_FILE);
                }

                formDraft = savedInstanceState.getBoolean(IS_FORM_DRAFT);

                if(savedInstanceState.containsKey(DELETED_IMAGE_FILES)) {
                    deletedBinaryFiles = savedInstanceState.getStringArrayList(DELETED_IMAGE_FILES);
                }

                fragmentContainerId = savedInstanceState.getInt(FRAGMENT_CONTAINER_ID, 0);

                hideSaveDraft = savedInstanceState.getBoolean(HIDE_SAVE_DRAFT);
            } else if (args != null) {

                if (args.containsKey(MODULE)) {

                    formType = FORM_TYPE_MODULE;
                    module = (Module) args.getSerializable(MODULE);
                    formHeaderId = args.getLong(FORM_HEADER_ID, 0);

                    // A positive header id opens a saved draft; its section items are snapshotted
                    // so cancelForm can roll them back.
                    if (formHeaderId > 0) {
                        formData = da.getSavedFormData(formHeaderId);
                        da.createSectionFormSnapshot(formHeaderId);

                        formDraft = true;

                        Log.debug("Loading form draft: {}", formHeaderId);

                        Analytics.INSTANCE.formDraftOpened();

                    } else {

                        Log.debug("Starting new form: {}", module.getName());

                        formData = new FormData();
                        formData.setCompanyModuleId(module.getCompanyModuleId());
                        // A new form gets a fresh entity id, which names its folder and section
                        // item records.
                        formHeaderId = da.getNewEntityId();
                        formData.setFormHeaderId(formHeaderId);
                        formData.setModuleVersion(module.getVersion());
                        formData.setCreated(new Date());
                        // Records the last known location as where the form was started.
                        formData.setCreatedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                        hideSaveDraft = args.getBoolean(HIDE_SAVE_DRAFT);

                        Analytics.INSTANCE.formOpened();
                    }

                    if (form == null) {

                        form = da.getModuleForm(context, module.getCompanyModuleId(), formData.getModuleVersion(), module.getDefaultLangPack());
                    }
                } else if (args.containsKey(ORDER_JOB_ID))  {

                    formType = FORM_TYPE_ORDER;
                    long orderJobId = args.getLong(ORDER_JOB_ID);

                    Log.debug("Starting order form - orderJobId: {} statusIndex: {}", orderJobId, args.getInt(STATUS_INDEX));

                    orderJob = da.getOrderJob(orderJobId);
                    orderJob.setFormDataStatusIndex(args.getInt(STATUS_INDEX));
                    form = da.getOrderStatusForm(orderJob.getOrderDefinitionId(), orderJob.getFormDataStatusIndex());
                    tag = OrderJobTag.create(orderJobId, orderJob.getFormDataStatusIndex());
                    formData = new FormData();
                    // Order forms are stored under the order job id, and any values already on the
                    // job are copied in.
                    formHeaderId = orderJobId;
                    formData.setFormHeaderId(formHeaderId);
                    if (orderJob.hasFormData())
                    {
                        formData.getFieldValues().addAll(orderJob.getFormData().getFieldValues());
                    }
                } else if (args.containsKey(TIMEKEEPING_EVENT)) {

                    formType = FORM_TYPE_TIMEKEEPING;
                    timekeepingEvent = (TimekeepingEvent) args.getSerializable(TIMEKEEPING_EVENT);

                    Log.debug("Starting timekeeping form - id: {}", timekeepingEvent.getId());

                    tag = timekeepingEvent;

                    TimekeepingStatusDefinition timekeepingStatusDefinition = da.getModuleTimekeeingDefinition(timekeepingEvent.getCompanyModuleId(), timekeepingEvent.getModuleVersion()).findStatusDefinitionByStatusId(timekeepingEvent.getStatusId());

                    if (timekeepingEvent.isStart()) {
                        form = timekeepingStatusDefinition.getStartForm();
                    }
                    else {
                        form = timekeepingStatusDefinition.getEndForm();
                    }
                    formData = new FormData();
                    formHeaderId = da.getNewEntityId();
                    formData.setFormHeaderId(formHeaderId);

                } else if (args.containsKey(SECTION_FIELD_PATH)) {

                    Fragment fragment = getTargetFragment();
                    if ( (fragment == null) || !(fragment instanceof FormPagerFragment) ) {
                        throw new IllegalArgumentException("Target fragment is null or not an instance of FormPagerFragment");
                    }

                    formType = FORM_TYPE_SECTION;
                    mainFormPagerFragment = (FormPagerFragment) fragment;
                    formHeaderId = args.getLong(FORM_HEADER_ID);
                    sectionFieldPath = args.getString(SECTION_FIELD_PATH);
                    sectionFieldInstanceNum = args.getInt(SECTION_FIELD_INSTANCE_NUM);
                    cancelToList = args.getBoolean(CANCEL_TO_LIST);
                    readOnly = args.getBoolean(READ_ONLY);
                    Form mainForm = mainFormPagerFragment.getForm();
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(sectionFieldPath);
                    sectionFieldPageIndex = pathValues.getPageIndex();
                    sectionFieldIndex = pathValues.getFieldIndex();
                    FormField sectionFormField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());

                    Log.debug("Starting section form: {} - path: {}", sectionFormField.getCaption(), sectionFieldPath);

                    // Instance -1 starts a blank item; any other number loads that stored item
                    // from the main form's section data.
                    formData = (sectionFieldInstanceNum == -1) ? new FormData() : da.getSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum);
                    formData.setFormHeaderId(formHeaderId);

                    form = Form.createFromSection(sectionFieldPageIndex, sectionFieldIndex, sectionFormField.getSection(), mainForm, mainFormPagerFragment.getFormData());

                    transferForm = da.getTransferForm(formHeaderId, true);


                } else if (args.containsKey(FORM_HEADER_ID)) {

                    formType = FORM_TYPE_TRANSFER;
                    formHeaderId = args.getLong(FORM_HEADER_ID);
                    transferForm = da.getTransferForm(formHeaderId, true);
                    form = da.getTransferFormDefinition(transferForm.getCompanyModuleId(), transferForm.getVersion());

                    // A transfer without a usable definition throws, and the catch below shows the
                    // message and aborts.
                    if (form == null || form.isEmpty()) {
                        throw new IllegalArgumentException("Form definition not found for transfer");
                    }

                    // A saved draft of the transfer is used if one exists; otherwise a new
                    // FormData is seeded with the earlier users' submissions.
                    formData = da.getSavedFormData(formHeaderId);

                    if (formData == null) {

                        Log.debug("Starting transfer form - formHeaderId: {}", formHeaderId);

                        formData = new FormData();

                        transferForm.addSubmissionsToFormData(formData);

                        Analytics.INSTANCE.transferOpened();

                    } else {

                        Log.debug("Loading transfer form draft - formHeaderId: {}", formHeaderId);

                        formDraft = true;

                        Analytics.INSTANCE.transferDraftOpened();
                    }

                    formData.setFormHeaderId(formHeaderId);
                    formData.setCompanyModuleId(transferForm.getCompanyModuleId());
                    formData.setModuleVersion(transferForm.getVersion());
                    // The creation time is taken from the transfer rather than the current time.
                    formData.setCreated(new Date(transferForm.getCreated().getMillis()));

                    // Snapshot of section items so a cancelled transfer can restore them.
                    da.createSectionFormSnapshot(formHeaderId);

                    // Pages up to this number were filled by earlier users and are shown with
                    // their submissions in addPages.
                    lastReceivedTransferPageNumber = transferForm.getLastReceivedTransferPageNumber(form.getPages());

                    // The sync status string from newInstance is turned back into the enum; the
                    // decline message is shown only for New.
                    SyncStatusType syncStatusType = SyncStatusType.valueOf(args.getString(SYNC_STATUS));

                    showTransferDeclinedMessage = transferForm.getDeclined() &&
                            (syncStatusType == SyncStatusType.New);
                } else {
                    throw new IllegalArgumentException("FormPagerFragment needs a module or order job ID or timekeeping event or a section formField path");
                }

                // The engine version check runs only on a fresh start; an unsupported form shows
                // an error, marks the fragment aborted and tells the host.
                if (!form.isEngineVersionSupported()) {
                    fragmentAborted = true;
                    Log.error("Form display aborted due to form engine version not supported - {}", form.getEngineVersionsStr());
                    Utilities.showMessage(context, context.getResources().getString(R.string.form_engine_error));
                    listener.fragmentAbort();
                }
            }

            // The transfer-point bounds are computed for every form type; -1 in either means no
            // such page, and navigation, validation and the page list treat -1 as no limit.
            nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(form, formData, transferForm);
            prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(nextVisibleTransferPointPageNumber, form, formData);

            Log.debug("onCreate(): lastReceivedTransferPagerNumber={}, prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}",
                    lastReceivedTransferPageNumber, prevVisibleTransferPointPageNumber, nextVisibleTransferPointPageNumber);

            // The form gets its data, data access and this listener before addPagesInit runs
            // initCalcCondFieldValues, since results arrive through setConditionResult and
            // setCalculationResult.
            form.setFormData(formData);
            form.setDataAccess(da);
            form.setCalcCondResultListener(this);

            permissionManager = new PermissionManager(this);

        } catch (IllegalArgumentException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            Log.error("Error in onCreate", e);
            CrashReporter.handler.handleNonFatal(e);
            fragmentAborted = true;
            listener.fragmentAbort();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Transfer forms add their own menu with help, cancel, decline and decline-message items;
        // section forms clear the menu.
        if (formType == FORM_TYPE_TRANSFER) {
            inflater.inflate(R.menu.menu_transfer_form, menu);
        } else if (form != null && !form.isMainForm()) {
            menu.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_form_pager, container, false);
        // The container id is kept so child section, list and scan fragments can replace into the
        // same container.
        fragmentContainerId = container.getId();

        if (!fragmentAborted) {

            viewPager = (CustomViewPager) view.findViewById(R.id.form_viewpager);
            viewPager.setPageTransformer(true, new DepthPageTransformer());

            viewPager.setOnPageChangeListener(pageChangelistener);
            // Lets the pager ask isSwipeAllowed before a swipe, which stops forward swipes into a
            // transfer point.
            viewPager.setListener(this);

            pageViews = new ArrayList<>();

            addPages();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!fragmentAborted) {
            addPagesInit();

            // A declined transfer first downloads its binaries; the help and decline dialogs are
            // then shown from onBinaryBatchDownnloadComplete instead of here.
            if (!downloadBinariesForDecline()) {
                showInitialDialogs();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids for help from any form kind open the help dialog; the transfer ids open the
        // cancel, decline and decline-message dialogs; anything else returns false.
        super.onOptionsItemSelected(item);

        switch(item.getItemId()) {
            case R.id.menu_transfer_form_help:
            case R.id.form_menu_help:
            case R.id.form_time_menu_help:
                showInfoDialog(true);
                return true;
            case R.id.menu_transfer_form_cancel:
                showTransferDeclineOrCancelDialog(TransferDeclineOrCancelDialogFragment.ACTION_CANCEL);
                return true;
            case R.id.menu_transfer_form_decline:
                showTransferDeclineOrCancelDialog(TransferDeclineOrCancelDialogFragment.ACTION_DECLINE);
                return true;
            case R.id.menu_transfer_form_decline_message:
                showTransferDeclineMessageDialog(transferForm);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // With the draft button hidden, the save item is hidden too and the transfer checks below
        // are skipped.
        if (hideSaveDraft) {
            MenuItem item = menu.findItem(R.id.form_menu_save);
            if (item != null) item.setVisible(false);
            return;
        }

        if (formType != FORM_TYPE_TRANSFER) return;

        // The decline-message item is shown only for a transfer that was declined.
        if (!transferForm.getDeclined()) {
            MenuItem item = menu.findItem(R.id.menu_transfer_form_decline_message);
            if (item != null) item.setVisible(false);
        }

        // The first user of a transfer has nobody to decline back to, so the decline item is
        // hidden for them.
        if (!transferForm.isFirstUser()) return;

        MenuItem item = menu.findItem(R.id.menu_transfer_form_decline);

        if (item != null) item.setVisible(false);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        // Permission answers go to the PermissionManager, which calls the listener registered in
        // requestPermissions.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.SAVE_WORK");
        // The save-work receiver is live only while resumed, so a backgrounded form does not
        // answer the broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // At most one of module, orderJob and timekeepingEvent is set, and onCreate uses which one
        // was stored to choose the form type; section and transfer forms are recognised from their
        // arguments.
        if(module != null) {
            outState.putSerializable(MODULE, module);
        }

        if(orderJob != null) {
            outState.putLong(ORDER_JOB_ID, orderJob.getOrderJobId());
            outState.putInt(STATUS_INDEX, orderJob.getFormDataStatusIndex());
        }

        if(timekeepingEvent != null) {
            outState.putSerializable(TIMEKEEPING_EVENT, timekeepingEvent);
        }

        // formData is stored whole, and onCreate reads formHeaderId back from it.
        outState.putSerializable(FORM_DATA, formData);

        //Save the current activity field
        outState.putInt(CURRENT_ACTIVITY_FIELD_INDEX, currentActivityFieldIndex);

        //Save current field focus
        outState.putInt(CURRENT_FIELD_INDEX, currentFieldIndex);

        if (currentFieldState != null){
            outState.putSerializable(CURRENT_FIELD_STATE, (Serializable)currentFieldState);
        }

        if (pageViews != null) {
            //Save page scroll positions
            positions = new int[form.getPages().size()];

            for (int i = 0, positionsLength = positions.length; i < positionsLength; i++) {
                int position = pageViews.get(i).getScrollY();
                positions[i] = position;
            }
            outState.putIntArray(POSITIONS, positions);
        }

        if (cameraTempImageFile != null) {
            outState.putSerializable(CAMERA_TEMP_IMAGE_FILE, cameraTempImageFile);
        }

        //Restored as the current field when the pages are initialised again
        savedFieldIndex = currentFieldIndex;

        // Lets a restored form keep its draft behaviour for snapshots and analytics.
        outState.putBoolean(IS_FORM_DRAFT, formDraft);

        if (deletedBinaryFiles != null) {
            outState.putStringArrayList(DELETED_IMAGE_FILES, (ArrayList)deletedBinaryFiles);
        }

        // The container id is also kept so child fragments opened after recreation land in the
        // same place.
        outState.putInt(FRAGMENT_CONTAINER_ID, fragmentContainerId);

        outState.putBoolean(HIDE_SAVE_DRAFT, hideSaveDraft);

        outState.putInt(LAST_RECEIVED_TRANSFER_PAGE_NUMBER, lastReceivedTransferPageNumber);

        outState.putBoolean(ALL_BINARIES_DOWNLOADED, allBinariesDownloaded);

    }

    @Override
    public void onScanDeleted(FormFieldData valueToBeDeleted) {
        // Called after the delete-scan confirmation and by the scan list; the value is removed
        // from the field view and from formData, and the form is marked dirty so it gets saved.
        FieldView selectedFieldToDeleteFrom = getCurrentActivityField();
        selectedFieldToDeleteFrom.removeScan(valueToBeDeleted);
        formData.removeFieldValue(valueToBeDeleted);
        formData.setDirty(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Field dialogs and the help dialog are dismissed when the fragment stops; dialogInfo is
        // cleared so the next showInfoDialog makes a new one.
        if (currentFieldDialog != null) {
            if (currentFieldDialog.isShowing()) {
                currentFieldDialog.dismiss();
            }
        }

        if (dialogInfo != null) {
            if (dialogInfo.isShowing()) {
                dialogInfo.dismiss();
            }
            dialogInfo = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.debug("onActivityResult - requestCode: {} resultCode: {}", requestCode, resultCode);

        // Only RESULT_OK results are processed; cleanupTempFiles at the end still runs for
        // cancelled results, except where a branch returns early.
        if (resultCode == Activity.RESULT_OK) {
            FormFieldBinaryData formFieldBinaryData;
            FormFieldData formFieldData;

            String id;
            DateTime date;
            switch (requestCode) {
                case GALLERY_INTENT:
                    Log.debug("onActivityResult - processing gallery image");
                    Uri imageUri = null;
                    try {
                        imageUri = data.getData();
                        Log.debug("Gallery image URI: {}", imageUri.toString());
                        // A new entity id names the stored image file, and the same id goes into
                        // the FormFieldBinaryData so the value points at the file.
                        id = String.valueOf(da.getNewEntityId());
                        File f = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), id, true, true));
                        // Copies the picked image into the form's folder, passing the overlay text
                        // resource and false for the last flag.
                        Utilities.transferImage(context, imageUri, f, getString(R.string.form_image_overlay), false);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        Toast.makeText(context, getString(R.string.camera_oom_error), Toast.LENGTH_LONG).show();
                        Log.error("Error processing gallery image:", outOfMemoryError);
                        CrashReporter.handler.handleNonFatal(outOfMemoryError);
                        return;
                    } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.error("Error processing gallery image:", e);
                        CrashReporter.handler.handleNonFatal(e);
                        return;
                    }

                    FieldView fieldView = getCurrentActivityField();

                    // The field is looked up again from currentActivityFieldIndex on the current
                    // page; if it cannot be found the image is reported and not attached.
                    if (fieldView == null || fieldView.getFormField() == null || fieldView.getFormFieldDataList() == null) {
                        Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show();
                        Log.debug("onActivityResult - error processing gallery image");
                        CrashReporter.handler.handleNonFatal(new Exception("Error processing camera image"));
                        return;
                    }

                    // Instance numbers are 1-based and follow the existing count. Example: a field
                    // holding 2 images gets instance 3.
                    formFieldData = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), fieldView.getFormFieldDataList().size() + 1);
                    formFieldData.setCaptured(new Date());
                    formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    formFieldBinaryData = new FormFieldBinaryData();
                    formFieldBinaryData.setId(id);
                    formFieldBinaryData.setBinaryDataType(FormFieldBinaryData.BINARY_TYPE_IMAGE);
                    formFieldData.setValue(formFieldBinaryData);
                    formData.getFieldValues().add(formFieldData);
                    fieldView.addImage(formFieldData, false);
                    break;
                case CAMERA_INTENT:
                    Log.debug("onActivityResult - processing camera image");
                    // The capture time is taken when the result arrives, before the image is
                    // processed.
                    date = new DateTime();
                    try {
                        id = String.valueOf(da.getNewEntityId());
                        File f = new File(Utilities.getImagePath(context, String.valueOf(formData.getFormHeaderId()), id, true, true));

                        // The camera wrote to the temp file, which is transferred into the form's
                        // folder under the new id.
                        Utilities.transferImage(context, cameraTempImageFile, null, f,null, true);
                    } catch (OutOfMemoryError outOfMemoryError) {
                        Toast.makeText(context, getString(R.string.camera_oom_error), Toast.LENGTH_LONG).show();
                        Log.error("Error processing camera image:", outOfMemoryError);
                        CrashReporter.handler.handleNonFatal(outOfMemoryError);
                        // The catch blocks clean up while cameraTempImageFile is still set; the
                        // finally block then nulls it, so the cleanup at the end finds nothing for
                        // a successful capture.
                        cleanupTempFiles(requestCode, data);
                        return;
                    } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.error("Error processing camera image:", e);
                        CrashReporter.handler.handleNonFatal(e);
                        cleanupTempFiles(requestCode, data);
                        return;
                    } finally {
                        cameraTempImageFile = null;
                    }

                    fieldView = getCurrentActivityField();

                    if (fieldView == null || fieldView.getFormField() == null || fieldView.getFormFieldDataList() == null) {
                        Toast.makeText(context, R.string.error_camera, Toast.LENGTH_SHORT).show();
                        Log.debug("onActivityResult - error processing camera image");
                        CrashReporter.handler.handleNonFatal(new Exception("Error processing camera image"));
                    } else {
                        formFieldData = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), fieldView.getFormFieldDataList().size() + 1);
                        formFieldData.setCaptured(date.toDate());
                        formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                        formFieldBinaryData = new FormFieldBinaryData();
                        formFieldBinaryData.setId(id);
                        formFieldBinaryData.setBinaryDataType(FormFieldBinaryData.BINARY_TYPE_IMAGE);
                        formFieldData.setValue(formFieldBinaryData);
                        formData.getFieldValues().add(formFieldData);
                        fieldView.addImage(formFieldData, false);
                    }

                    // Undoes the write grant given to camera apps before launch on pre-M devices.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && uri != null) {
                        context.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    break;
                case SIGNATURE_INTENT:
                    Log.debug("onActivityResult - processing signature");
                    listener.onSignatureActivityVisibilityChange(false);
                    fieldView = getCurrentActivityField();

                    if (fieldView == null || fieldView.getFormField() == null || fieldView.getFormFieldDataList() == null) {
                        Toast.makeText(context, R.string.error_signature, Toast.LENGTH_SHORT).show();
                        Log.debug("onActivityResult - error processing signature");
                        CrashReporter.handler.handleNonFatal(new Exception("Error processing signature"));
                        return;
                    }

                    formFieldData = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), fieldView.getFormFieldDataList().size() + 1);
                    formFieldData.setCaptured(new Date());
                    formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                    formFieldBinaryData = new FormFieldBinaryData();
                    // The signature screen returns the id of the file it wrote; the value only
                    // records that id.
                    formFieldBinaryData.setId(data.getStringExtra("id"));
                    formFieldBinaryData.setBinaryDataType(FormFieldBinaryData.BINARY_TYPE_IMAGE);
                    formFieldData.setValue(formFieldBinaryData);
                    formData.getFieldValues().add(formFieldData);
                    fieldView.addImage(formFieldData, true);
                    break;
                case DRAWING_INTENT:
                    break;

                case EDIT_INTENT:
                    Log.debug("onActivityResult - processing image edit");
                    BinaryTag binaryTag = (BinaryTag)data.getSerializableExtra("binary_tag");
                    boolean delete = data.getBooleanExtra("delete", false);

                    // Image indexes in the tag are 0-based and instances 1-based, hence the +1.
                    // Example: the first thumbnail, index 0, is instance 1.
                    formFieldData = formData.findFieldValue(binaryTag.getPageIndex(), binaryTag.getFieldIndex(), binaryTag.getImageIndex()+1);

                    if(delete)
                    {
                        if (deletedBinaryFiles == null) {
                            deletedBinaryFiles = new ArrayList<>();
                        }
                        // Deleted images queue both the image and the thumbnail path; the files go
                        // when the form is saved.
                        deletedBinaryFiles.add(Utilities.getImagePath(context, binaryTag.getFormHeaderId(), binaryTag.getFfbd().getId(), false, true));
                        deletedBinaryFiles.add(Utilities.getThumbnailPath(context, binaryTag.getFormHeaderId(), binaryTag.getFfbd().getId(), false, true));
                        formData.removeFieldValue(formFieldData);
                        formData.setDirty(true);

                    } else {
                        ((FormFieldBinaryData)formFieldData.getValue()).setNotes(binaryTag.getFfbd().getNotes());
                        formFieldData.setDirty(true);
                    }
                    // The thumbnail is updated on the field named by the tag's page and field
                    // index, not on the current activity field.
                    fieldView = getFieldView(FieldPathUtils.buildPath(binaryTag.getPageIndex(), binaryTag.getFieldIndex()));
                    fieldView.updateThumbnail(binaryTag, delete);

                    break;

                case CONTACTS_INTENT:
                    Log.debug("onActivityResult - processing contact");
                    // The picked contact URI ends in the contact id, which is used to query that
                    // contact's email rows; only the first row is read.
                    String id2 = data.getData().getLastPathSegment();

                    Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id2}, null);

                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                            if (TextUtils.isEmpty(email)) {
                                Utilities.showMessage(context, getResources().getString(R.string.missing_contact_email));
                            }

                            // Only an address that passes Utilities.isEmailValid is added to the
                            // field.
                            if (!Utilities.isEmailValid(email)) {
                                Utilities.showMessage(context, getResources().getString(R.string.invalid_email));
                            } else {
                                getCurrentActivityField().addEmail(email);
                            }
                        } else {
                            Utilities.showMessage(context, getResources().getString(R.string.error_contact_email));
                        }
                    } finally {
                        // The cursor is closed on every path, including when no row was found.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;

                case AUDIO_INTENT:
                    Log.debug("onActivityResult - processing audio recording");

                    try {
                        // The screen's result defaults to cancel when the extra is missing; only
                        // RESULT_SAVE stores a recording.
                        int result = data.getIntExtra(AudioActivity.RESULT, AudioActivity.RESULT_CANCEL);
                        int recordingDurationSeconds = 0;

                        fieldView = getCurrentActivityField();

                        if (fieldView == null || fieldView.getFormField() == null || fieldView.getFormFieldDataList() == null) {
                            Toast.makeText(context, R.string.audio_error, Toast.LENGTH_SHORT).show();
                            Log.debug("onActivityResult - error processing audio recording");
                            CrashReporter.handler.handleNonFatal(new Exception("Error processing audio recording"));
                        } else if (result == AudioActivity.RESULT_SAVE) {

                            // With no recording yet, a new value at the audio instance number is
                            // made and the temporary recording is encrypted into the form's folder
                            // under a new id.
                            if (fieldView.getFormFieldDataList().size() == 0) {
                                Log.debug("onActivityResult - saving new audio recording");
                                formFieldData = new FormFieldData(getPageIndex(), fieldView.getFormField().getIndex(), DEFAULT_AUDIO_FORM_DATA_INSTANCE);
                                formFieldData.setCaptured(new Date());
                                formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                                formFieldBinaryData = new FormFieldBinaryData();
                                formFieldBinaryData.setId(String.valueOf(da.getNewEntityId()));
                                formFieldBinaryData.setBinaryDataType(FormFieldBinaryData.BINARY_TYPE_AUDIO);

                                //encrypt file
                                String audioEncryptedFile = Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true);
                                String audioDecryptedFile = data.getStringExtra(AudioActivity.AUDIO_FILE_NAME);
                                EncryptDecryptFactory.create().encryptFile(audioDecryptedFile, audioEncryptedFile, true);
                                // The screen reports duration in milliseconds and the value stores
                                // whole seconds. Example: 65400 ms becomes 65.
                                recordingDurationSeconds = data.getIntExtra(AudioActivity.AUDIO_DURATION, 0) / 1000;
                                formFieldBinaryData.setDurationSeconds(recordingDurationSeconds);

                                formFieldData.setValue(formFieldBinaryData);
                                formData.getFieldValues().add(formFieldData);
                                fieldView.addAudio(formFieldData);
                            } else {
                                // Replacing a recording keeps the same FormFieldData but gives it
                                // a new file id; the old encrypted file is queued for deletion on
                                // save.
                                Log.debug("onActivityResult - updating existing audio recording");
                                formFieldData = fieldView.getFormFieldDataList().get(0);
                                formFieldData.setCaptured(new Date());
                                formFieldData.setCapturedAt(LocationMgr.INSTANCE.getLastKnownModelLocation(context));
                                formFieldBinaryData = (FormFieldBinaryData) formFieldData.getValue();
                                if (deletedBinaryFiles == null) {
                                    deletedBinaryFiles = new ArrayList<>();
                                }
                                deletedBinaryFiles.add(Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true));
                                formFieldBinaryData.setId(String.valueOf(da.getNewEntityId()));

                                //encrypt file
                                String audioEncryptedFile = Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true);
                                String audioDecryptedFile = data.getStringExtra(AudioActivity.AUDIO_FILE_NAME);
                                EncryptDecryptFactory.create().encryptFile(audioDecryptedFile, audioEncryptedFile, true);
                                recordingDurationSeconds = data.getIntExtra(AudioActivity.AUDIO_DURATION, 0) / 1000;
                                formFieldBinaryData.setDurationSeconds(recordingDurationSeconds);
                                formFieldData.setDirty(true);
                            }

                            fieldView.setAudioFieldBannerRecordingDuration(recordingDurationSeconds);
                        } else if (data.getBooleanExtra(AudioActivity.EXISTING_AUDIO_DELETED, false)) {
                            if (fieldView.getFormFieldDataList().size() > 0) {
                                Log.debug("onActivityResult - delete audio recording");
                                formFieldData = fieldView.getFormFieldDataList().get(0);
                                formFieldBinaryData = (FormFieldBinaryData) formFieldData.getValue();
                                if (deletedBinaryFiles == null) {
                                    deletedBinaryFiles = new ArrayList<>();
                                }
                                deletedBinaryFiles.add(Utilities.getAudioPath(context, String.valueOf(formHeaderId), formFieldBinaryData.getId(), false, true));
                                formData.removeFieldValue(formFieldData);
                                formData.setDirty(true);
                                fieldView.removeAudio(DEFAULT_AUDIO_FORM_DATA_INSTANCE);

                                fieldView.setAudioFieldBannerRecordingDuration(0);
                            }
                        }

                    } catch (IOException | GeneralSecurityException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.error("Error processing audio recording:", e);
                        CrashReporter.handler.handleNonFatal(e);
                    }

                    break;

                case SCANNER_INTENT: {
                    ArrayList<String> scans = data.getStringArrayListExtra("scan_data");
                    FieldView addMultiScansToFieldView = getCurrentActivityField();
                    // New scans continue the instance numbering after the existing ones. Example:
                    // with 2 scans stored, three new ones become instances 3, 4 and 5.
                    int fieldIndex = addMultiScansToFieldView.getFormFieldDataListSize() + 1;

                    for(String scan: scans)
                    {
                        // The field index of each new value is currentActivityFieldIndex, the key
                        // of the field on the current page.
                        FormFieldData formFieldInstance = new FormFieldData(getPageIndex(), currentActivityFieldIndex, fieldIndex);
                        FormFieldScanData formFieldScanData = new FormFieldScanData();
                        formFieldScanData.setScanValue(scan);
                        formFieldInstance.setValue(formFieldScanData);
                        addMultiScansToFieldView.addScan(formFieldInstance);
                        formData.getFieldValues().add(formFieldInstance);
                        fieldIndex++;
                    }

                    // Scan values are written to the log only in internal builds; other builds log
                    // just that a scan arrived.
                    if (BuildConfigUtils.isCabInternal())
                    {
                        Log.debug("onActivityResult - scans: " + scans.toString());
                    } else{
                        Log.debug("onActivityResult - scan");
                    }

                    break;
                }
            }
        } else {
            Log.debug("onActivityResult - result code is not OK");
        }

        // Removes the camera temp file or the decrypted audio temp file, depending on the request
        // code.
        cleanupTempFiles(requestCode, data);
    }

    @Override
    public void onBinaryBatchDownnloadComplete() {
        Log.debug("onBinaryBatchDownnloadComplete()");
        closeProgressDialog();
        // With the batch done, the dialogs held back in onViewCreated are shown now.
        allBinariesDownloaded = true;
        showInitialDialogs();
    }

    @Override
    public void onBinaryDownloadComplete(BinaryTag binaryTag, boolean isBatch) {

        Log.debug("onBinaryDownloadComplete(): {}, isBatch={}", binaryTag, isBatch);

        // Section binaries in a batch have no field view in this fragment, so their UI update is
        // skipped.
        if (isBatch && binaryTag.isSection()) {
            Log.error("onBinaryDownloadComplete(): Suppressing UI update because in batch and tag is a section");
        }
        else {

            String fieldPath = FieldPathUtils.buildPath(binaryTag.getPageIndex(), binaryTag.getFieldIndex());
            FieldView fieldView = fieldViewMap.get(fieldPath);

            if (fieldView != null) {
                if (binaryTag.getFfbd().getBinaryDataType() == FormFieldBinaryData.BINARY_TYPE_IMAGE) {
                    fieldView.updateThumbnail(binaryTag, false);
                    // A single download was started by tapping a missing image or recording, so
                    // the viewer opens once it arrives; batch downloads only refresh thumbnails.
                    if (!isBatch) {
                        Log.debug("onBinaryDownloadComplete(): Showing edit image activity");
                        showEditImageActivity(binaryTag);
                    }
                } else if (binaryTag.getFfbd().getBinaryDataType() == FormFieldBinaryData.BINARY_TYPE_AUDIO) {
                    if (!isBatch) {
                        Log.debug("onBinaryDownloadComplete(): Showing audio activity");
                        showAudioActivity(fieldView);
                    }
                }
            } else {
                Log.error("onBinaryDownloadComplete(): fieldView not found");
            }
        }

        // During a batch the progress dialog stays open until onBinaryBatchDownnloadComplete
        // closes it.
        if (!isBatch) {
            closeProgressDialog();
        }
    }

    @Override
    public void onBinaryDownloadError(BinaryTag binaryTag, TransportError transportError, boolean isBatch) {

        Log.debug("onBinaryDownloadError(): {} transportError={}, batchDownload={}", binaryTag, transportError.toString(), isBatch);

        closeProgressDialog();

        Utilities.showMessage(context, transportError.toString());

        // Unauthorised, forbidden or gone responses are saved as a login error.
        if (transportError.isUnauthroizedOrForbiddenOrGone()) {

            da.saveLoginError(transportError);
        }

        // A failed batch closes the form, since a declined transfer cannot be shown without its
        // binaries: a section form returns to the main form, and any other form is cancelled,
        // rolling back or removing its data, and popped.
        if (isBatch) {
            if (formType == FORM_TYPE_SECTION) {
                finishCancelSectionForm();
            }
            else {
                cancelForm();
                getFragmentManager().popBackStack();
            }
        }
    }

    /*
    ============================================================================================================================================
    PUBLIC METHODS
    ============================================================================================================================================*/

    /**
     * Persist the form
     *
     */
    public void saveForm(){

        Utilities.hideKeyboard(context, view);

        clearFieldFocus();

        // Files removed during editing are deleted only now that the draft is being kept.
        deleteDeletedBinaryFiles();

        // Drafts and transfers had a section snapshot taken in onCreate; dropping it keeps the
        // current section items, because cancelForm would otherwise restore the snapshot.
        if (formDraft || formType == FORM_TYPE_TRANSFER) {
            da.deleteSectionFormSnapshot(formHeaderId);
        }

        listener.onSaveFormDraft(formData, tag);

        // Module and transfer drafts count a first save or a repeat save by whether the form
        // opened as a draft.
        if (formType == FORM_TYPE_MODULE) {
            if (!formDraft) {
                Analytics.INSTANCE.formDraftSavedFirst();
            } else {
                Analytics.INSTANCE.formDraftSavedAgain();
            }
        } else if (formType == FORM_TYPE_TRANSFER){
            if (!formDraft) {
                Analytics.INSTANCE.transferDraftSavedFirst();
            } else {
                Analytics.INSTANCE.transferDraftSavedAgain();
            }
        }
    }

    /**
     * Returns the form object
     *
     * @return form
     */
    public Form getForm() {
        return form;
    }

    /**
     * Sets the form object
     *
     * @param form form
     */
    public void setForm(Form form) {
        this.form = form;
    }

    /**
     *
     * @return fragment container id
     */
    public int getFragmentContainerId() {
        return fragmentContainerId;
    }

    /**
     * Validate required fields
     * @return      true, if passed validation
     */
    public boolean checkReqFields(){
        // Only pages before the next visible transfer point are validated. Example: with the point
        // at 3, pages 0 to 2 are checked; with -1, every page is.
        int pageCount = nextVisibleTransferPointPageNumber == -1 ? pageViews.size() : nextVisibleTransferPointPageNumber;

        //Look for at least one empty field
        for (int pageInstance = 0; pageInstance < pageCount; pageInstance++) {
            PageView pageView = (PageView) pageViews.get(pageInstance);

            // Read-only pages, such as transfer pages filled by earlier users, are skipped.
            if(pageView.isReadOnly()) continue;

            for (int fieldInstance = 0; fieldInstance < pageView.getFieldViews().size(); fieldInstance++) {
                // Field views sit in a sparse array keyed by field index, so keyAt turns the loop
                // counter into that key.
                int arrayFieldIndex = pageView.getFieldViews().keyAt(fieldInstance);
                FieldView fieldView = (FieldView) pageView.getFieldViews().get(arrayFieldIndex);

                String hmsg;

                switch(fieldView.getFormField().getControlType()) {
                    case Repeatable:
                    case Table:
                        // The stored item count must reach the section's minimum unless the
                        // field's data is marked hidden. Example: minimum 2 and one stored item
                        // fails.
                        int minInstances = fieldView.getFormField().getSection().getMinInstanceCount();
                        FormField sectionField = fieldView.getFormField();
                        FormFieldData formFieldData = fieldView.getFormFieldData();
                        int itemCount = da.getSectionFormItemsCount(formHeaderId, formFieldData.getPageIndex(), formFieldData.getFieldIndex());
                        if(minInstances > itemCount && !formFieldData.isHidden()) {
                            Log.debug("Min section form limit not reached: actual: {} min: {}", itemCount, minInstances);
                            hmsg = String.format(getString(R.string.section_min_item_warning), sectionField.getCaption(), minInstances);
                            highlightField(hmsg, pageView, fieldView, pageInstance);
                            return false;
                        }
                        break;
                    case Email:
                        // A non-empty email field must be valid, and updateEmailField then runs;
                        // with no break, email fields also go through the drop-down check below.
                        CustomEmailField customEmailField = (CustomEmailField) fieldView.getView();
                        if (!customEmailField.isEmpty()) {
                            if (!customEmailField.isValid()) {
                                highlightField(context.getResources().getString(R.string.invalid_email), pageView, fieldView, pageInstance);
                                return false;
                            }
                            fieldView.updateEmailField();
                        }
                    case StaticDropDown:
                        //Validate unknown values in drop downs
                        if(fieldView.getFormField().getLookupValues() != null)
                        {
                            if(!fieldView.getFormField().getLookupValues().containsKey(fieldView.getFormFieldData().getValue()))
                            {
                                fieldView.getFormFieldData().setValue(null);
                            }
                        }
                        else if(fieldView.getFormField().getValues() != null)
                        {
                            if(!fieldView.getFormField().getValues().contains(fieldView.getFormFieldData().getValue()))
                            {
                                fieldView.getFormFieldData().setValue(null);
                            }
                        }
                        break;
                    case Phone:
                        switch(fieldView.getFormField().getPhoneFormat()) {
                            case US:
                                // US phone values need at least ten digits once every non-digit is
                                // stripped. Example: "(212) 555-01" has 9 digits and fails.
                                if (fieldView.getFormFieldData().getValue() != null && ((String) fieldView.getFormFieldData().getValue()).replaceAll("[^\\d]","").length() < 10) {
                                    highlightField(context.getResources().getString(R.string.invalid_ptn), pageView, fieldView, pageInstance);
                                    return false;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                //Validate required
                if(fieldView.getFormField().isRequired() && fieldView.getVisibility() == View.VISIBLE &&
                        (fieldView.getFormFieldData() == null ||
                            ((fieldView.getFormFieldData().getValues() == null && fieldView.getFormFieldData().getValue() == null)))
                        && (fieldView.getFormFieldDataList() == null || fieldView.getFormFieldDataList().size() <= 0)){
                    hmsg = String.format(context.getResources().getString(R.string.required_warning), fieldView.getFormField().getCaption());
                    highlightField(hmsg, pageView, fieldView, pageInstance);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Validate the existence of hidden fields with values that would be submitted
     *
     *
     * @return true, if valid
     */
    public boolean checkExistHiddenFieldsWithValues(boolean done){

        // Every page is checked here, not only those before a transfer point, and calculation
        // fields are skipped.
        for (int pageInstance = 0; pageInstance < pageViews.size(); pageInstance++) {
            PageView pageView = (PageView) pageViews.get(pageInstance);
            for (int fieldInstance = 0; fieldInstance < pageView.getFieldViews().size(); fieldInstance++) {
                int arrayFieldIndex = pageView.getFieldViews().keyAt(fieldInstance);
                FieldView fieldView = (FieldView) pageView.getFieldViews().get(arrayFieldIndex);

                if (!fieldView.getFormField().isCalculationField()) {
                    if (fieldView.getVisibility() == View.GONE) {
                        ConfirmDialogFragment confirmDialogFragment;
                        // A hidden section field counts as holding data when it has stored items;
                        // other hidden fields count when they have list entries or a single value.
                        if (fieldView.getFormField().isSectionField()) {
                            if (da.getSectionFormItemsCount(formHeaderId,
                                    form.getPages().get(pageView.getPageNumber()).getIndex(),
                                    fieldView.getFormField().getIndex()) > 0) {
                                Log.error("Main form hidden section field items exists: {}", fieldView.getFormField().getCaption());
                                confirmDialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_MAIN_FORM_HIDDEN_DATA, R.string.submit_hidden_data_form_error, R.string.submit, R.string.cancel, tag);
                            } else {
                                continue;
                            }
                        } else if (((fieldView.getFormFieldDataList() != null) && (fieldView.getFormFieldDataList().size() > 0)) ||
                                ((fieldView.getFormFieldData() != null) && (fieldView.getFormFieldData().getValue() != null))) {
                            if (!form.isMainForm()) {
                                Log.error("Section form hidden field data exists: {}", fieldView.getFormField().getCaption());
                                // Section forms pass the done flag as the dialog state so
                                // dialogPositive can tell Done from Save & Add.
                                confirmDialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_SECTION_FORM_HIDDEN_DATA, R.string.submit_hidden_data_section_error, R.string.save, R.string.cancel, done ? 1 : 0);
                            } else {
                                Log.error("Main form hidden field data exists: {}", fieldView.getFormField().getCaption());
                                confirmDialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_MAIN_FORM_HIDDEN_DATA, R.string.submit_hidden_data_form_error, R.string.submit, R.string.cancel, tag);
                            }
                        } else {
                            continue;
                        }

                        confirmDialogFragment.setTargetFragment(this, 0);
                        confirmDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
                        // Only the first hidden field with data raises the prompt; a positive
                        // answer continues the save or send in dialogPositive.
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private void clearFieldFocus() {
        if (view != null) {
            view.clearFocus();
        }
    }

    /**
     * Check the section form max instance limit
     * @param pageIndex
     * @param fieldIndex section field index on page
     * @param sectionField section form field
     * @return true, if the limit is reached
     */
    public boolean checkSectionMaxInstanceLimit(int pageIndex, int fieldIndex, FormField sectionField) {

        // With no field given, the section field is found in the main form, which for a section
        // fragment is the main fragment's form.
        if (sectionField == null) {

            Form mainForm = (formType == FORM_TYPE_SECTION) ? mainFormPagerFragment.getForm() : form;
            sectionField = mainForm.findFormField(pageIndex, fieldIndex);
        }

        // The count comes from storage, so after saving a new item it already includes that item.
        int itemCount = da.getSectionFormItemsCount(formHeaderId, pageIndex, fieldIndex);

        if(sectionField.getSection().exceedsMaximum(itemCount)) {
            Log.debug("Max section form item limit reached: actual: {} max: {}", itemCount, sectionField.getSection().getMaxInstanceCount());
            return true;
        }

        return false;
    }

    /**
     * Check the section form max instance limit
     * and show an error alert if the limit is reached
     * @param pageIndex
     * @param fieldIndex section field index on page
     * @param sectionField section form field
     * @return true, if the limit is reached
     */
    private boolean checkSectionMaxInstanceLimitAndShowError(int pageIndex, int fieldIndex, FormField sectionField) {
        boolean maxInstanceLimitReached = checkSectionMaxInstanceLimit(pageIndex, fieldIndex, sectionField);

        if (maxInstanceLimitReached) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(DIALOG_ID_SECTION_MAX_INSTANCE_LIMIT, R.string.section_max_item_warning, pageIndex, fieldIndex);
            alertDialogFragment.setTargetFragment(this, 0);
            alertDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");
        }

        return maxInstanceLimitReached;
    }

    /**
     * Validate and persist the form
     */
    public void sendForm(){

        Utilities.hideKeyboard(context, view);

        clearFieldFocus();

        //Only transmit if validation passed
        if(checkReqFields() && checkExistHiddenFieldsWithValues(false))
            doSendFormWithTransferCheck();
    }

    /**
     * Show or hide fields and pages from condition results; a true result hides them
     */
    @Override
    public void setConditionResult(String fieldPath, boolean result) {

        PageView pageView;
        View fieldView;

        // In a section form, condition paths that name a section field are rewritten to the
        // section page's path, keeping the page index and using the section field index.
        if (formType == FORM_TYPE_SECTION) {

            boolean isSectionPath = FieldPathUtils.isSectionFieldPath(fieldPath);

            if (isSectionPath) {
                FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);
                fieldPath = FieldPathUtils.buildPath(pathValues.getPageIndex(), pathValues.getSectionFieldIndex());
            }

            fieldView = getFieldView(fieldPath);

            if (fieldView == null) {
                return;
            }

            if (result) {
                fieldView.setVisibility(View.GONE);
            } else {
                fieldView.setVisibility(View.VISIBLE);
            }
        } else if (FieldPathUtils.isFieldPath(fieldPath)) {
            fieldView = getFieldView(fieldPath);

            if (fieldView == null) {
                return;
            }

            if (result) {
                fieldView.setVisibility(View.GONE);
            } else {
                fieldView.setVisibility(View.VISIBLE);
            }

        } else {

            pageView = getPageView(fieldPath);

            if (pageView != null) {

                if (result) {
                    pageView.setVisibility(View.GONE);
                } else {
                    pageView.setVisibility(View.VISIBLE);
                }

                // Hiding or showing a page can change which transfer point is the next visible
                // one, so both bounds are recomputed.
                nextVisibleTransferPointPageNumber = TransferForm.getNextVisibleTransferPointPageNumber(this.form, formData, transferForm);

                prevVisibleTransferPointPageNumber = TransferForm.getPrevVisibleTransferPointPageNumber(nextVisibleTransferPointPageNumber, this.form, formData);

                Log.debug("setConditionResult(): lastReceivedTransferPagerNumber={}, prevVisibleTransferPointPageNumber={}, nextVisibleTransferPointPageNumber={}",
                        lastReceivedTransferPageNumber, prevVisibleTransferPointPageNumber, nextVisibleTransferPointPageNumber);

                // When the current page becomes hidden, the pager moves to the nearest visible
                // page before it; page 0 is left in place.
                if (currentPageNumber == pageView.getPageNumber() && result && currentPageNumber > 0) {
                    int nextPage = getNextVisiblePage(currentPageNumber - 1, currentPageNumber, false);
                    if (nextPage != currentPageNumber) {
                        viewPager.setCurrentItem(nextPage);
                    }
                }

                // The page list and footer buttons follow the page's new visibility.
                updatePageListAdapter(pageView);
                updateFooterButtons();
            }
        }
    }

    /**
     * Update fields with valid calculation results
     */
    @Override
    public void setCalculationResult(String fieldPath, Object result){

        FieldView fieldView;
        String fieldPathToCalculate = fieldPath;

        if(formType == FORM_TYPE_SECTION && FieldPathUtils.isSectionFieldPath(fieldPath)){
            FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);
            // Section-field paths are mapped onto page 1 with the section field index. Example: a
            // path naming section field 4 becomes buildPath(1, 4).
            fieldPathToCalculate = FieldPathUtils.buildPath(1, pathValues.getSectionFieldIndex());
        }

        fieldView = getFieldView(fieldPathToCalculate);

        if (fieldView != null) {
            fieldView.setValue(result);
        }
    }

    private void updateCustomListChildren(FormField formField, CustomListDataRow customListDataRow) {
        // The list is found by the company module id stored on the parent field's custom list
        // data.
        CustomList customList = da.getCustomList(formField.getCustomListFormFieldData().getCompanyModuleId());
        // Brackets are stripped from the built path to match the form's child references.
        String currentFieldPath = FieldPathUtils.buildPath(getPageIndex(), formField.getIndex()).replace("[", "").replace("]", "");
        List<FormField> children = form.findCustomListChildren(currentFieldPath);

        for (FormField formFieldChild: children) {

            String childPath = FieldPathUtils.buildPath(formFieldChild.getPageIndex(), formFieldChild.getIndex());
            CustomListFormFieldReference customListFormFieldReference = formFieldChild.getCustomListFormFieldReference();
            // Each child names a column of the list; a missing column is reported and that child
            // is skipped.
            CustomListColumn column = customList.getDefinition().getColumnByIndex(customListFormFieldReference.getColumnIndex());

            if (column == null) {
                Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_form_error));
                Log.error("updateCustomListChildren(): Child path={} caption={} columnIndex={} Error=Column def not found",
                        childPath,
                        formFieldChild.getCaption(),
                        customListFormFieldReference.getColumnIndex());
                Analytics.INSTANCE.customListError(false, true, false);
                continue;
            }
            else {
                //Check for appropriate data types
                if(column.getDataType() == FieldDataType.Decimal) {
                    if (formFieldChild.getDataType() != FieldDataType.Decimal && formFieldChild.getDataType() != FieldDataType.Currency) {
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                childPath,
                                formFieldChild.getCaption(), formFieldChild.getDataType(),
                                column.getCaption(), column.getDataType());
                        Analytics.INSTANCE.customListError(false, false, true);
                        continue;
                    }
                }
                else if(column.getDataType() == FieldDataType.DateTime) {
                    if (formFieldChild.getDataType() != FieldDataType.DateTime) {
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                childPath,
                                formFieldChild.getCaption(), formFieldChild.getDataType(),
                                column.getCaption(), column.getDataType());
                        Analytics.INSTANCE.customListError(false, false, true);
                        continue;
                    }
                    else if(column.getDateTimeFormat() != null && formFieldChild.getDateTimeFormat() != column.getDateTimeFormat()) {
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} dateTimeFormat={} List caption={} dataType={} dateTimeFormat{} Error=Date time formats not equal",
                                childPath,
                                formFieldChild.getCaption(),
                                formFieldChild.getDataType(), formFieldChild.getDateTimeFormat(),
                                column.getCaption(), column.getDataType(), column.getDateTimeFormat());
                        Analytics.INSTANCE.customListError(false, false, true);
                        continue;
                    }
                }
                else {
                    if (column.getDataType() != formFieldChild.getDataType()) {
                        Utilities.showMessage(requireContext(), requireContext().getString(R.string.custom_list_update_error));
                        Log.error("updateCustomListChildren(): Child path={} caption={} dataType={} List caption={} dataType={} Error=Data types not equal",
                                childPath,
                                formFieldChild.getCaption(), formFieldChild.getDataType(),
                                column.getCaption(), column.getDataType());
                        Analytics.INSTANCE.customListError(false,false, true);
                        continue;
                    }
                }

                if (getFieldView(childPath) != null) {
                    CustomListDataValue customListDataValue = customListDataRow.getValueByIndex(customListFormFieldReference.getColumnIndex());
                    // A non-empty cell sets the child's value, parsed as BigDecimal for Currency
                    // fields; an empty or missing cell clears the child and shows its
                    // no-value-in-list label.
                    if(customListDataValue != null && !TextUtils.isEmpty(customListDataValue.getValue())) {
                        fieldViewMap.get(childPath).enableNoValueInListLabel(false);
                        if (formFieldChild.getDataType() == FieldDataType.Currency){
                            fieldViewMap.get(childPath).setValue(new BigDecimal(customListDataValue.getValue()));
                        }
                        else {
                            fieldViewMap.get(childPath).setValue(customListDataValue.getValue());
                        }
                    }
                    else {
                        Log.error("updateCustomListChildren(): Child path={} caption={} Error=No value in list", childPath, formFieldChild.getCaption());
                        Analytics.INSTANCE.customListNoValueInList();
                        fieldViewMap.get(childPath).enableNoValueInListLabel(true);
                        fieldViewMap.get(childPath).clearValue();
                    }

                    //Update any conditions or calculations needing to be updated because of the children value
                    form.updateConditionFields(formFieldChild, 0, false);
                    form.updateCalculationFields(formFieldChild, 0);
                }
                else {
                    Log.error("updateCustomListChildren(): Child path={} caption={} Error=Field view object is null", childPath, formFieldChild.getCaption());
                }
            }
        }
    }

    /**
     * Get current form data object
     *
     * @return formData
     */
    public FormData getFormData() {
        return formData;
    }

    public boolean isDirty() {
        return formData.isDirty();
    }

    public boolean isEditSectionFormItem() {
        // True when an existing item is being edited, false for a new item (instance -1).
        if (sectionFieldInstanceNum != -1) {
            return true;
        } else {
            return false;
        }
    }

    //Asks to save a dirty section form, else closes it
    private void cancelSectionForm()
    {
        Utilities.hideKeyboard(context, view);
        if (isDirty()) {
            ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_CANCEL_SECTION_FORM, R.string.section_form_save, R.string.save, R.string.discard, 0);
            confirmDialogFragment.setTargetFragment(this, 0);
            confirmDialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
        } else {
            finishCancelSectionForm();
        }
    }

    private void finishCancelSectionForm() {
        // Passes cancelToList, so the items list reappears only when the section form was opened
        // from it.
        mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, cancelToList, readOnly, getFragmentManager());
    }

    public void cancelForm() {
        // Drafts and transfers roll section items back to the snapshot taken in onCreate; a new
        // form was never saved, so its binary folder and section items are deleted.
        if (formType == FORM_TYPE_TRANSFER || formDraft) {
            da.restoreSectionFormSnapshot(formHeaderId);
        } else {
            Utilities.deleteFolder(context, String.valueOf(formHeaderId));
            da.deleteSectionFormItems(formHeaderId);
        }
    }
    private void doneSectionForm(boolean saveNow) {
        if(isDirty()) {
            // Saving runs the checks; a new item then rechecks the maximum count so the user is
            // warned when it has been reached, and the items list is shown either way.
            if (saveSectionForm(saveNow, true)) {
                if (!isEditSectionFormItem()) {
                    checkSectionMaxInstanceLimitAndShowError(sectionFieldPageIndex, sectionFieldIndex, null);
                }
                mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, readOnly, getFragmentManager());
            }
        }
        else
        {
            mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, readOnly, getFragmentManager());
        }
    }

    public void sectionFormClosed(int pageIndex, int fieldIndex, boolean showSectionItemList, boolean readOnly, FragmentManager fragmentManager) {

        // Runs on the main fragment; the section field's cached aggregate values are cleared so
        // calculations over its items are worked out again.
        clearSectionFormFieldAggValuesCache(pageIndex, fieldIndex);

        // Pops the section fragment before the items list is shown or refreshed.
        fragmentManager.popBackStack();

        if (showSectionItemList) {
            showSectionItemsListFragment(pageIndex, fieldIndex, readOnly, fragmentManager);
        }
    }

    public void clearSectionFormFieldAggValuesCache(int pageIndex, int fieldIndex) {
        formData.findFieldValue(pageIndex, fieldIndex).clearAggregatValuesCache();
    }

    public void sectionItemsListFragmentItemSelected(int pageIndex, int fieldIndex, int instanceNum, boolean readOnly,
                                                     FragmentManager fragmentManager) {
        // Items chosen from the list open with cancelToList set, so cancelling goes back to the
        // list.
        showSectionFormFragment(pageIndex, fieldIndex, instanceNum, true, readOnly, fragmentManager);
    }

    public void sectionItemsListFragmentAdd(int pageIndex, int fieldIndex, FragmentManager fragmentManager) {
        showSectionFormFragment(pageIndex, fieldIndex, -1, true, false, fragmentManager);
    }


    public int getPageIndex(){
        // Returns the form page index of the page on screen, which can differ from its pager
        // position.
        return ((PageView)pageViews.get(viewPager.getCurrentItem())).getPage().getIndex();
    }

    public Object getTag2() {
        return tag;
    }

    @Override
    public boolean isSwipeAllowed(boolean forward) {
        if (forward) {
            int nextPage = currentPageNumber + 1;
            // Blocks forward swipes into the next visible transfer point. Example: with the point
            // at 3, a forward swipe from page 2 is refused.
            if (nextVisibleTransferPointPageNumber != -1 && nextPage >= nextVisibleTransferPointPageNumber) {
                return false;
            }
        }

        return true;
    }
    /*
    ============================================================================================================================================
    PUBLIC STATIC METHODS
    ============================================================================================================================================*/

    public static FormPagerFragment newInstance(Module module, long formHeaderId, boolean hideSaveDraft) {
        // A header id of 0 starts a new module form; a positive id opens that saved draft.
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, module.getName());
        args.putSerializable(MODULE, module);
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putBoolean(HIDE_SAVE_DRAFT, hideSaveDraft);

        fragment.setArguments(args);

        return fragment;
    }

    public static FormPagerFragment newInstance(String moduleName, long orderJobId, int statusIndex) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putLong(ORDER_JOB_ID, orderJobId);
        args.putInt(STATUS_INDEX, statusIndex);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The header id is stored as a serializable Long, which getLong reads back; the sync status is
     * stored by enum name.
     */
    public static FormPagerFragment newInstance(String moduleName, long formHeaderId, SyncStatusType status) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putSerializable(FORM_HEADER_ID, formHeaderId);
        args.putString(SYNC_STATUS, status.name());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An instance number of -1 opens a blank item; the caller must set the target fragment, since
     * onCreate reads the main form from it.
     */
    public static FormPagerFragment newInstance(String moduleName, long formHeaderId, String sectionFieldPath, int instanceNum,
                                                boolean cancelToList, boolean readOnly) {
        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putLong(FORM_HEADER_ID, formHeaderId);
        args.putString(SECTION_FIELD_PATH, sectionFieldPath);
        args.putInt(SECTION_FIELD_INSTANCE_NUM, instanceNum);
        args.putBoolean(CANCEL_TO_LIST, cancelToList);
        args.putBoolean(READ_ONLY, readOnly);

        fragment.setArguments(args);

        return fragment;
    }

    public static FormPagerFragment newInstance(String moduleName, TimekeepingEvent timekeepingEvent) {

        FormPagerFragment fragment = new FormPagerFragment();

        Bundle args = new Bundle();
        args.putString(MODULE_NAME, moduleName);
        args.putSerializable(TIMEKEEPING_EVENT, timekeepingEvent);

        fragment.setArguments(args);

        return fragment;
    }

    /*
    ============================================================================================================================================
    PRIVATE METHODS
    ============================================================================================================================================*/

    private boolean downloadBinariesForDecline() {

        // Only declined transfers whose binaries are not yet local download them, covering the
        // main form and every section item.
        if (formType == FORM_TYPE_TRANSFER && transferForm != null && transferForm.getDeclined()) {
            if (!allBinariesDownloaded) {
                String formFolder = String.valueOf(formHeaderId);
                List<BinaryTag> binaryTags = new ArrayList<>();
                List<FormFieldData> fieldDataList = formData.findBinaryFieldValues();
                for (FormFieldData fieldData : fieldDataList) {
                    // The field's control type decides whether the tag is built for a camera
                    // image.
                    boolean isCamera = (form.findFormField(fieldData.getPageIndex(), fieldData.getFieldIndex(), fieldData.getSectionFieldIndex()).getControlType() == FieldControlType.Camera);
                    BinaryTag binaryTag = BinaryTag.fromFormFieldData(fieldData, isCamera, false, formFolder);
                    binaryTags.add(binaryTag);
                }
                // The list is cleared before the variable is reused for section items.
                fieldDataList.clear();
                List<SectionFormItemsCount> sectionFormItemsCounts = da.getSectionFormItemsCounts(formHeaderId);
                for (SectionFormItemsCount sectionFormItemsCount : sectionFormItemsCounts) {
                    if (sectionFormItemsCount.getItemsCount() == 0) {
                        continue;
                    }
                    // Item numbers run from 1 to the stored count; empty items and items without
                    // binaries are skipped.
                    for (int sectionFormItemNum = 1; sectionFormItemNum <= sectionFormItemsCount.getItemsCount(); sectionFormItemNum++) {
                        FormData sectionFormData = da.getSectionFormItem(formHeaderId, sectionFormItemsCount.getPageIndex(),
                                sectionFormItemsCount.getFieldIndex(), sectionFormItemNum);
                        if (sectionFormData.isEmpty()) {
                            continue;
                        }
                        fieldDataList = sectionFormData.findBinaryFieldValues();
                        if (fieldDataList.isEmpty()) {
                            continue;
                        }
                        FormField sectionField = form.findFormField(sectionFormItemsCount.getPageIndex(), sectionFormItemsCount.getFieldIndex());
                        // A section Form is built for each item so its field definitions can be
                        // looked up for the binary values.
                        Form sectionForm = Form.createFromSection(sectionFormItemsCount.getPageIndex(), sectionFormItemsCount.getFieldIndex(), sectionField.getSection(), form, formData);
                        for (FormFieldData fieldData : fieldDataList) {
                            boolean isCamera = (sectionForm.findFormField(fieldData.getPageIndex(), fieldData.getFieldIndex(), fieldData.getSectionFieldIndex()).getControlType() == FieldControlType.Camera);
                            BinaryTag binaryTag = BinaryTag.fromFormFieldData(fieldData, isCamera, true, formFolder);
                            binaryTags.add(binaryTag);
                        }
                    }
                }

                // True means a batch was accepted and the dialogs wait for its completion;
                // otherwise there is nothing to fetch, or the request was refused, and the form
                // counts as downloaded.
                if (!binaryTags.isEmpty() && getCabApiBinaryDownloader().requestBinaryBatchDownload(binaryTags)) {
                    showProgressDialog();
                    return true;
                }
                allBinariesDownloaded = true;
                return false;

            } else {
                Log.debug("downloadBinariesForDecline(): All binaries already downloaded");
            }
        }

        return false;
    }

    private void addPageToPageMap(Map<String, PageView> toPageMap, PageView pageView, int pageIndex) {
        // Pages are keyed by form page index, matching the paths that conditions use.
        toPageMap.put(FieldPathUtils.buildPath(pageIndex), pageView);
    }

    private void addPageFieldsToFieldMap(Map<String, FieldView> fieldViewMap, PageView pageView, int pageIndex) {
        FieldView fieldView;

        String path;

        int num = pageView.getFieldViews().size();

        for (int i = 0; i < num; i++) {
            fieldView = pageView.getFieldViews().valueAt(i);

            // Fields are keyed by form page index and field index, the same path that getFieldView
            // and the calculation results use.
            path = FieldPathUtils.buildPath(pageIndex, fieldView.getFormField().getIndex());

            fieldViewMap.put(path, fieldView);
        }
    }

    private void showSectionFormFragment(int pageIndex, int fieldIndex, int instanceNum, boolean cancelToList, boolean readOnly,
                                         FragmentManager fragmentManager) {

        String path = FieldPathUtils.buildPath(pageIndex, fieldIndex);
        // The new section fragment targets this one so it can reach the main form; it replaces
        // this fragment in the same container and joins the back stack so popping returns here.
        Fragment sectionFormFragment = newInstance(moduleName, formHeaderId, path, instanceNum, cancelToList, readOnly);
        sectionFormFragment.setTargetFragment(this, 0);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(fragmentContainerId, sectionFormFragment, SECTION_TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void showSectionItemsListFragment(int pageIndex, int fieldIndex, boolean readOnly, FragmentManager fragmentManager) {
        // If an items list is already showing, it is refreshed rather than a second one being
        // stacked.
        SectionItemsListFragment fragment = (SectionItemsListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");

        if (fragment == null) {
            Fragment sectionItemsListFragment = SectionItemsListFragment.newInstance(formHeaderId, pageIndex, fieldIndex, readOnly);
            sectionItemsListFragment.setTargetFragment(this, 0);

            // The container comes from the fragment tagged TAG, so the main form must have been
            // added under that tag.
            FormPagerFragment formPagerFragment = (FormPagerFragment) fragmentManager.findFragmentByTag(FormPagerFragment.TAG);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(formPagerFragment.getFragmentContainerId(), sectionItemsListFragment, "com.sollaren.customappbuilder.ui.fragment.SectionItemsListFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            fragment.refreshList();
        }
    }

    /*
    ============================================================================================================================================
    AsyncTask
    ============================================================================================================================================*/

    private class AudioFileDecryptTask extends AsyncTask<Object, Void, Intent> {

        /**
         * Decrypts an existing recording off the main thread and then opens the audio screen; the
         * parameters are the encrypted path, the decrypted path and the prepared intent, in that
         * order.
         */
        @Override
        protected Intent doInBackground(Object... params) {
            try {
                String audioEncryptedFile;
                String audioDecryptedFile;
                Intent intent;
                audioEncryptedFile = params[0].toString();
                audioDecryptedFile = params[1].toString();
                intent = (Intent) params[2];

                EncryptDecryptFactory.create().decryptFile(audioEncryptedFile, audioDecryptedFile, false);
                return intent;
            } catch (GeneralSecurityException | IOException e) {
                Log.error("AudioFileDecryptTask.doInBackground(): ", e);
                // A decryption failure returns null, and onPostExecute then shows an error instead
                // of opening the screen.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);
            // Closes the progress dialog opened in onPreExecute, whether or not decryption worked.
            closeProgressDialog();

            if (intent != null) {
                startActivityForResult(intent, AUDIO_INTENT);
            } else {
                Utilities.showMessage(context, getString(R.string.error_showing_audio_screen));
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
    }

    private void cleanupTempFiles(int requestCode, Intent data) {
        // Camera results remove the temp capture file if it is still set; audio results remove the
        // decrypted temp file named in the returned extras.
        if (requestCode == CAMERA_INTENT) {

            if (cameraTempImageFile != null) {

                if (cameraTempImageFile.exists()) {
                    cameraTempImageFile.delete();
                }

                cameraTempImageFile = null;
            }
        }
        else if (requestCode == AUDIO_INTENT && data != null) {
            if (data.hasExtra(AudioActivity.TEMP_DECRYPTED_AUDIO_FILE_NAME)) {
                String audioTempFileName = data.getStringExtra(AudioActivity.TEMP_DECRYPTED_AUDIO_FILE_NAME);
                if (!TextUtils.isEmpty(audioTempFileName)) {
                    File file = new File(audioTempFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    public void addPages() {
        // Clears pages, pager views and both path maps first, so saveAddSectionForm can call this
        // again to rebuild for a blank item.
        pageViews.clear();
        viewPager.removeAllViews();

        pageViewMap.clear();
        fieldViewMap.clear();

        boolean isTransferPage = false;
        // Pages start disabled when the form is read-only; for transfers each page's state is set
        // below.
        boolean disabled = readOnly;
        TransferSubmission transferSubmission = null;

        if (form == null || form.isEmpty()) {
            return;
        }

        int pageCount = form.getPages().size();

        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {

            FormPage formPage = form.getPages().get(pageIndex);

            //determine if pages are transfer pages
            if (formType == FORM_TYPE_TRANSFER) {
                // Transfer pages up to the last received page are looked up for an earlier
                // submission and disabled when one exists and was not declined; a page counts as a
                // transfer page when the page after it is one. Example: last received 2 makes
                // pages 0 to 2 eligible.
                if (lastReceivedTransferPageNumber > -1 && pageIndex <= lastReceivedTransferPageNumber) {

                    transferSubmission = transferForm.getSubmissionForPage(formPage.getIndex(), pageIndex, form.getPages());

                    disabled = (transferSubmission == null || transferSubmission.getDeclined()) ? false : true;

                    if (((pageIndex + 1) < pageCount) && (form.getPages().get(pageIndex + 1).isTransferPage())) {
                        isTransferPage = true;
                    } else {
                        isTransferPage = false;
                    }
                }
                else {
                    disabled = false;
                    isTransferPage = false;
                }
            }

            final PageView pageView = new PageView(context, formPage, moduleName, formData, pageIndex,
                    disabled,
                    isTransferPage,
                    transferSubmission,
                    buttonFieldClickListener,
                    buttonFieldLongClickListener,
                    buttonFieldBannerClickListener,
                    buttonFieldBannerTrashClickListener,
                    thumbnailClickListener,
                    fieldLongClickListener,
                    focusChangeListener, stateChangeListener, form,
                    customListItemSelectedListener);

            addPageToPageMap(pageViewMap, pageView, formPage.getIndex());
            addPageFieldsToFieldMap(fieldViewMap, pageView, formPage.getIndex());

            pageView.setId(Utilities.generateViewId());
            pageViews.add(pageView);

            // Saved scroll offsets are applied only when their count matches the page count, and
            // are posted so they run after layout.
            if (positions != null && positions.length == form.getPages().size()) {
                final int positionsIndex = pageIndex;
                pageView.post(new Runnable() {
                    @Override
                    public void run() {
                        pageView.scrollTo(0, positions[positionsIndex]);
                    }
                });
            }
        }

        viewPager.setAdapter(new CustomFormPagerAdapter(pageViews));
        // The offscreen limit equals the page count, so the pager keeps every page instantiated
        // rather than destroying distant ones.
        viewPager.setOffscreenPageLimit(pageViews.size());
    }

    private void addPagesInit() {
        // The order matters: the adapter must exist before setFooterControls, because
        // updateFooterButtons reads its count.
        currentPageNumber = viewPager.getCurrentItem();

        createPageListAdapter();

        setFooterControls();

        // The first calculation and condition pass runs after the pages and maps exist, so its
        // results find their views.
        form.initCalcCondFieldValues();

        //update the field banners
        if (formType != FORM_TYPE_SECTION) {
            updateSectionFieldBanners();
        }

        if (tablet) {
            createPageList(view);
        }

        // Focus saved in onSaveInstanceState is brought back as the field to refocus.
        if (savedFieldIndex != -1) {
            currentFieldIndex = savedFieldIndex;
            savedFieldIndex = -1;
        }

        // Posted so the pager and pages have been laid out before the page jump and focus restore.
        view.post(new Runnable() {
            @Override
            public void run() {

                // Jump to the previous visible transfer page when its "goto first page" rule is off
                if (formType == FORM_TYPE_TRANSFER) {
                    if (prevVisibleTransferPointPageNumber != -1) {
                        FormPage prevVisibleFormPage = form.getPages().get(prevVisibleTransferPointPageNumber);

                        // A transfer jumps to the previous visible transfer point unless that
                        // page's rules say to start at the first page.
                        if (!prevVisibleFormPage.getTransferRules().getGotoFirstPage()) {
                            Log.debug("addPagesInit(): Goto page 1 is false - jumping to transfer page {}", prevVisibleTransferPointPageNumber);
                            viewPager.setCurrentItem(prevVisibleTransferPointPageNumber);
                        }
                    }
                }

                //Restore focus to the current field
                focusField(currentPageNumber, currentFieldIndex, currentFieldState);
            }
        });
    }

    private void updateSectionFieldBanners() {
        List<SectionFormItemsCount> sectionFormItemsCounts = da.getSectionFormItemsCounts(formHeaderId);
        FieldView fieldView;

        for (SectionFormItemsCount sectionFormItemsCount : sectionFormItemsCounts) {
            fieldView = getFieldView(FieldPathUtils.buildPath(sectionFormItemsCount.getPageIndex(), sectionFormItemsCount.getFieldIndex()));
            if (fieldView != null) {
                // Read-only section fields with stored items hide their no-data label, and every
                // found banner shows the item count.
                if(fieldView.isReadOnly() && sectionFormItemsCount.getItemsCount() > 0)
                {
                    fieldView.hideNoDataLabel();
                }
                fieldView.setSectionFieldBannerEntriesCount(sectionFormItemsCount.getItemsCount());
            }
        }
    }

    private void highlightField(CharSequence message, final PageView pageView, final FieldView fieldView, int pageIndex) {
        // Moves the pager to the page, then scrolls the field to roughly mid-screen. Example: a
        // page 1000 px tall and a field at top 1400 scroll to 900.
        viewPager.setCurrentItem(pageIndex);

        final int scrollHeight = pageView.getBottom() - pageView.getTop();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                pageView.smoothScrollTo(0, fieldView.getTop() - (scrollHeight / 2));
            }
        });

        // The background transition runs for 3000 ms, with 12 dp padding on every side except the
        // bottom, and then a message is shown.
        TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.background_transition);

        fieldView.setBackground(transition);

        int smallPadding = Utilities.convertDpToPixels(12.0F, context);

        fieldView.setPadding(smallPadding, smallPadding, smallPadding, 0);

        transition.startTransition(3000);

        Utilities.showMessage(context, message.toString());
    }

    public void updatePageListAdapter(PageView updatedPageView) {
        CustomPageViewListAdapter pageListAdapter = getPageViewListAdapter();

        boolean pageVisible = (updatedPageView.getVisibility() == View.VISIBLE);

        // pages at or past the next transfer point are not listed
        if (nextVisibleTransferPointPageNumber != -1) {
            // Pages at or past the next transfer point are listed as hidden even when visible.
            if (updatedPageView.getPageNumber() >= nextVisibleTransferPointPageNumber) {
                pageVisible = false;
            }
        }

        pageListAdapter.updateList(updatedPageView, pageVisible);
    }

    private void updateFooterButtons(){
        // With more than one listed page, Next is hidden on the last listed page and Previous on
        // position 0; otherwise both buttons and the contents button are hidden.
        if(pageListAdapter.getCount() > 1) {

            if (!tablet) tocPages.setVisibility(View.VISIBLE);

            if (currentPageNumber == pageListAdapter.getLastPageNumber()) {
                buttonNext.setVisibility(View.GONE);
            } else {
                buttonNext.setVisibility(View.VISIBLE);
            }

            if (currentPageNumber == 0) {
                buttonPrevious.setVisibility(View.GONE);
            } else {
                buttonPrevious.setVisibility(View.VISIBLE);
            }
        }
        else{

            if(!tablet) tocPages.setVisibility(View.GONE);
            buttonNext.setVisibility(View.GONE);
            buttonPrevious.setVisibility(View.GONE);
        }
    }

    public void createPageList(View v){

        pageList = (ListView) v.findViewById(R.id.form_listview);
        pageList.setAdapter(pageListAdapter);

        pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows select by page number, which onPageSelected turns into a pager position.
                onPageSelected(((PageView) pageListAdapter.getItem(position)).getPageNumber());
            }

        });
    }

    private void createPageListAdapter() {

        ArrayList<PageView> visiblePageViews = new ArrayList<>();

        PageView pageView;

        for (int i = 0, num = pageViews.size(); i < num; i++) {
            pageView = (PageView) pageViews.get(i);

            boolean visible = pageView.getVisibility() == View.VISIBLE;

            // Only visible pages before the next transfer point go into the page list.
            if (nextVisibleTransferPointPageNumber != -1) {
                // if page is past transfer point, it's not visible in page list
                if (pageView.getPageNumber() >= nextVisibleTransferPointPageNumber) {
                    visible = false;
                }
            }

            if (visible) {
                visiblePageViews.add(pageView);
            }
        }

        pageListAdapter = new CustomPageViewListAdapter(context, visiblePageViews);
    }

    private boolean saveSectionForm(boolean saveNow, boolean allowReqFieldsCheckToSetFocus) {
        Utilities.hideKeyboard(context, view);
        clearFieldFocus();
        if (checkReqFields()) {
            // Required fields are always checked; the hidden-data prompt is skipped when saveNow
            // is set. The item is written under sectionFieldInstanceNum, which is -1 for a new
            // item.
            if (saveNow || checkExistHiddenFieldsWithValues(allowReqFieldsCheckToSetFocus)) {
                da.saveSectionFormItem(formHeaderId, sectionFieldPageIndex, sectionFieldIndex, sectionFieldInstanceNum, formData);
                return true;
            }
        }

        return false;
    }

    private void saveAddSectionForm(boolean saveNow) {
        // Nothing happens for an unchanged form.
        if(isDirty()) {
            if (saveSectionForm(saveNow, false)) {
                // With room for another item, the form is reset to blank data, relinked and
                // rebuilt for the next entry; at the maximum it returns to the items list.
                if (!checkSectionMaxInstanceLimitAndShowError(sectionFieldPageIndex, sectionFieldIndex, null)) {
                    formData = new FormData();
                    formData.setFormHeaderId(formHeaderId);
                    form.setFormData(formData);
                    addPages();
                    addPagesInit();
                } else {
                    mainFormPagerFragment.sectionFormClosed(sectionFieldPageIndex, sectionFieldIndex, true, false,
                            getFragmentManager());
                }
            }
        }
    }

    private void deleteDeletedBinaryFiles() {

        if (deletedBinaryFiles != null && deletedBinaryFiles.size() > 0) {
            for (String filePath : deletedBinaryFiles) {
                Utilities.deleteFile(context, filePath);
            }
        }
    }

    private void doSendFormWithTransferCheck() {
        // Sends only when no further transfer point is visible; otherwise the transfer-user dialog
        // drives sending through onTransferUserSelected or onNoTransferUsersAvailable.
        if (addTransferSubmissionData()) {
            doSendForm();
        }
    }

    private void doSendForm() {

        Utilities.hideKeyboard(context, view);

        // Like saveForm, drafts and transfers drop their snapshot so the sent section items are
        // not rolled back.
        if (formDraft || formType == FORM_TYPE_TRANSFER) {
            da.deleteSectionFormSnapshot(formHeaderId);
        }

        listener.onSendForm(form, formData, tag);

        //only count module form submissions that are not transfers
        if( (formType == FORM_TYPE_MODULE) && !formData.isTransfer() ) {
            Analytics.INSTANCE.formSubmit();
        }
    }

    private void showTransferUserSelectDialog(TransferRules transferRules) {

        // Choosing a user needs network data; without it an alert is shown and nothing is sent.
        if (NetworkMonitor.getInstance().isNetworkDataAvailable()) {

            TransferUsersDialogFragment dialog = TransferUsersDialogFragment.newInstance(transferRules.getUserIds(), transferRules.getGroupIds());
            dialog.setTargetFragment(FormPagerFragment.this, 0);
            dialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment");

        } else {

            AlertDialogFragment dialog = AlertDialogFragment.newInstance(DIALOG_ID_TRANSFER_USERS_NO_NETWORK,
                    R.string.transfer_users_network_error, 0L, 0L);
            dialog.setTargetFragment(FormPagerFragment.this, 0);
            dialog.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment");

            Analytics.INSTANCE.transferUsersNoNetwork();
        }

    }

    private boolean addTransferSubmissionData() {

        FieldsContainer nextVisibleTransferPage = TransferForm.getNextVisibleTransferPointPage(form, formData, transferForm);

        // A next visible transfer point means the form goes to another user, so a user must be
        // picked first and this returns false.
        if (nextVisibleTransferPage != null) {
            showTransferUserSelectDialog(nextVisibleTransferPage.getTransferRules());
            return false;
        }

        if(formType == FORM_TYPE_TRANSFER){

            // A transfer form with no further transfer point is marked Complete before it is sent.
            formData.setTransfer(-1, "", TransferActionType.Complete, null, false, da.getNewEntityId());

            Analytics.INSTANCE.transferCompleted();
        }

        return true;
    }

    public void setFooterControls(){

        Button submitForm = (Button) view.findViewById(R.id.form_footer_button_send);
        Button saveForm = (Button) view.findViewById(R.id.form_footer_button_draft);
        Button buttonSectionFormCancel = (Button) view.findViewById(R.id.form_footer_button_cancel);
        Button buttonSaveAdd = (Button) view.findViewById(R.id.form_footer_button_save_add);
        Button buttonDone = (Button) view.findViewById(R.id.form_footer_button_done);

        // Module, order and transfer forms get Send and Save Draft, or, with the draft hidden, a
        // Cancel that acts like the back key; timekeeping gets Send and a Cancel handled by the
        // timekeeping host; section forms get Cancel, Save & Add and Done.
        switch (formType) {
            case FORM_TYPE_ORDER:
            case FORM_TYPE_MODULE:
            case FORM_TYPE_TRANSFER:

                if (!hideSaveDraft) {
                    saveForm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveForm();
                        }
                    });
                } else {
                    saveForm.setVisibility(View.GONE);
                    buttonSectionFormCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utilities.hideKeyboard(context, view);
                            ((FormActivity) listener).onBackPressed();
                        }
                    });
                    buttonSectionFormCancel.setVisibility(View.VISIBLE);
                }

                submitForm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendForm();
                    }
                });
                break;
            case FORM_TYPE_TIMEKEEPING:

                buttonSectionFormCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.hideKeyboard(context, view);
                        // The crew timekeeping listener takes the cancel when the host implements
                        // it; otherwise the host is treated as TimekeepingActivity.
                        if (listener instanceof CrewTimekeepingActivityListener) {
                            ((CrewTimekeepingActivityListener) listener).onCancelPressed(timekeepingEvent);
                        } else {
                            ((TimekeepingActivity) listener).onCancelPressed(timekeepingEvent);
                        }
                    }
                });
                buttonSectionFormCancel.setVisibility(View.VISIBLE);

                saveForm.setVisibility(View.GONE);
                submitForm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendForm();
                    }
                });

                break;
            case FORM_TYPE_SECTION:
                saveForm.setVisibility(View.GONE);
                submitForm.setVisibility(View.GONE);
                buttonSectionFormCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelSectionForm();
                    }
                });
                buttonSectionFormCancel.setVisibility(View.VISIBLE);

                if (readOnly) {
                    // Read-only section forms show only a centred Cancel.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    buttonSectionFormCancel.setLayoutParams(params);
                    buttonSaveAdd.setVisibility(View.GONE);
                } else {
                    buttonSaveAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveAddSectionForm(false);
                        }
                    });
                    // Save & Add is hidden while editing an existing item.
                    buttonSaveAdd.setVisibility(isEditSectionFormItem() ? View.GONE : View.VISIBLE); // don't show if in edit mode
                }

                if (!readOnly) {
                    buttonDone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doneSectionForm(false);
                        }
                    });
                    buttonDone.setVisibility(View.VISIBLE);
                } else {
                    buttonDone.setVisibility(View.GONE);
                }

                break;
        }

        // Page navigation controls are wired only for forms with more than one page.
        if(form.getPages() != null && form.getPages().size() > 1){
            tocPages = (Button) view.findViewById(R.id.form_footer_button_pages);
            buttonNext = (TextViewRobotoRegular) view.findViewById(R.id.form_footer_button_next);
            buttonPrevious = (TextViewRobotoRegular) view.findViewById(R.id.form_footer_button_previous);
            updateFooterButtons();

            if(!tablet){
                tocPages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormTocDialogFragment dialogFragment = FormTocDialogFragment.newInstance();
                        dialogFragment.setTargetFragment(FormPagerFragment.this, 0);
                        dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.FormTocDialogFragment");
                    }
                });
            }

            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentPageNumber < form.getPages().size() - 1) {
                        int nextPage = currentPageNumber + 1;
                        // Searches forward from the next page for a visible one within the
                        // transfer bound. Example: on page 0 with page 1 hidden and page 2
                        // visible, it moves to 2.
                        nextPage = getNextVisiblePage(nextPage, currentPageNumber, false);
                        if (nextPage != currentPageNumber) {
                            viewPager.setCurrentItem(nextPage);
                        }
                    }
                }
            });

            buttonPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentPageNumber > 0) {
                        int previousPage = currentPageNumber - 1;
                        // Searches backward from the previous page for a visible one; if none
                        // exists the pager stays put.
                        previousPage = getNextVisiblePage(previousPage, currentPageNumber, false);
                        if (previousPage != currentPageNumber) {
                            viewPager.setCurrentItem(previousPage);
                        }
                    }
                }
            });
        }
    }

    /**
     * get next visible page when page forward or back buttons are clicked
     * @param pageNumber page number to start search at
     * @param currentPage current page number in view pager
     * @param skipCurrentPage start at currentPageNumber +/- 1
     * @return page number of next visible page or current page number, if all other pages hidden
     */
    private int getNextVisiblePage(int pageNumber, int currentPage, boolean skipCurrentPage) {

        int nextPage = pageNumber;
        View pageView;

        // A start after currentPage searches forward up to the page before the next visible
        // transfer point (or the last page); otherwise it searches down to 0. Example: start 3,
        // current 1, point 4 checks only page 3.
        if ((pageNumber - currentPage) > 0) {
            int lastPageNumber = nextVisibleTransferPointPageNumber == -1 ? pageViews.size() : nextVisibleTransferPointPageNumber;
            int lastIndex = lastPageNumber - 1;
            // skipCurrentPage moves the start one step further in the search direction before
            // searching.
            if (skipCurrentPage) nextPage++;
            for (int i = nextPage; i <= lastIndex; i++) {
                pageView = pageViews.get(i);
                if (pageView.getVisibility() == View.VISIBLE) {
                    return i;
                }
            }
        } else {
            // skip currently visible page
            if (skipCurrentPage) nextPage--;
            for (int i = nextPage; i >= 0; i--) {
                pageView = pageViews.get(i);
                if (pageView.getVisibility() == View.VISIBLE) {
                    return i;
                }
            }
        }

        return currentPage;
    }

    @SuppressLint("NewApi")
    public void focusField(int currentPageNumber, int currentFieldIndex, final Object state) {

        String fieldPath;

        // -1 focuses the page itself; otherwise the field at that index on the page at that
        // position is focused.
        if (currentFieldIndex == -1) {

            fieldPath = FieldPathUtils.buildPath(form.getPages().get(currentPageNumber).getIndex());

            Log.debug("Focusing page {}", fieldPath);

            PageView pageView = getPageView(fieldPath);

            if (pageView != null) {
                pageView.requestFocus();
            }

        } else {

            fieldPath = FieldPathUtils.buildPath(form.getPages().get(currentPageNumber).getIndex(), currentFieldIndex);

            Log.debug("Focusing field {}", fieldPath);

            FieldView fieldView = getFieldView(fieldPath);

            if (fieldView != null) {

                if (fieldView.getView() != null) {
                    fieldView.getView().requestFocus();

                    // Text fields get the cursor at the end, their saved state back and their
                    // click handler run again.
                    if (fieldView.getView() instanceof CustomEditText) {
                        final CustomEditText editTextReturned = (CustomEditText) fieldView.getView();
                        editTextReturned.setSelection(editTextReturned.getText().length());
                        editTextReturned.setState(state);
                        editTextReturned.callOnClick();
                    }
                }
            }
        }
    }

    public FieldView getCurrentActivityField(){
        // Reads the field from the page on screen now, so it relies on the page not changing while
        // an external screen was open.
        return((PageView) pageViews.get(viewPager.getCurrentItem())).getFieldViews().get(currentActivityFieldIndex);
    }

    public FieldView getFieldView(String fieldPath) {
        return fieldViewMap.get(fieldPath);
    }

    public PageView getPageView(String pagePath) {
        return pageViewMap.get(pagePath);
    }

    @Override
    public CustomPageViewListAdapter getPageViewListAdapter(){
        return pageListAdapter;
    }

    @Override
    public List<FormFieldData> getScanDataList() {
        // Supplies the scan list with the current activity field's values.
        return getCurrentActivityField().getFormFieldDataList();
    }

    private void showAudioActivity(FieldView fieldView)
    {
        String audioTempFileName = String.format(Locale.US, "%s%d", AUDIO_TEMP_FILE_PREFIX, System.currentTimeMillis());
        String audioTempFilePath = Utilities.getAudioPath(context,
                String.valueOf(formData.getFormHeaderId()),
                audioTempFileName,
                true, //build temp file path
                false);
        String decryptedFileName = null;
        String audioFileName;
        String audioEncryptedFileName;

        int duration = 0;

        // A field with no recording opens the screen to record into a temp file; a read-only field
        // with no recording opens nothing.
        if (fieldView.getFormFieldDataList().size() == 0) {
            if(fieldView.isReadOnly()) {
                return;
            }
            audioFileName = audioTempFilePath;
            audioEncryptedFileName = null;
        } else {
            // An existing recording is decrypted to a new temp path before the screen opens, and
            // its stored duration is passed along.
            FormFieldData audioFormFieldData = fieldView.getFormFieldDataList().get(0);
            FormFieldBinaryData audioFormFieldBinaryData = (FormFieldBinaryData) audioFormFieldData.getValue();
            audioEncryptedFileName = Utilities.getAudioPath(context, String.valueOf(formHeaderId), audioFormFieldBinaryData.getId(), false, true);
            String audioTempDecryptedFileName = String.format(Locale.US, "%s%d", AUDIO_TEMP_DECRYPTED_FILE_PREFIX, System.currentTimeMillis());
            audioFileName = Utilities.getAudioPath(context,
                    String.valueOf(formData.getFormHeaderId()),
                    audioTempDecryptedFileName,
                    true, //build temp file path
                    false);
            duration = audioFormFieldBinaryData.getDurationSeconds();

            // if read-only, and binary not present, request it and return (showAudioActivity()
            // called again when it's present in onBinaryDownloadComplete())
            if (fieldView.isReadOnly()) {
                if (!(new File(audioEncryptedFileName)).exists()) {
                    Log.debug("showAudioActivity(): Audio not found - downloading");
                    BinaryTag binaryTag = new BinaryTag();
                    binaryTag.setFormHeaderId(String.valueOf(formHeaderId));
                    binaryTag.setPageIndex(audioFormFieldData.getPageIndex());
                    binaryTag.setFieldIndex(audioFormFieldData.getFieldIndex());
                    binaryTag.setFfbd(audioFormFieldBinaryData);
                    requestBinaryDownload(binaryTag);
                    return;
                }
            }

            decryptedFileName = audioFileName;
        }

        Intent audioIntent = new Intent(context, AudioActivity.class);
        audioIntent.putExtra(AudioActivity.TEMP_AUDIO_FILE_NAME, audioTempFilePath);
        audioIntent.putExtra(AudioActivity.TEMP_DECRYPTED_AUDIO_FILE_NAME, decryptedFileName);
        audioIntent.putExtra(AudioActivity.AUDIO_FILE_NAME, audioFileName);
        // Durations go to the screen in milliseconds, and the field's maximum value is read as
        // seconds. Example: 30 s becomes 30000.
        audioIntent.putExtra(AudioActivity.AUDIO_DURATION, duration * 1000);
        audioIntent.putExtra(AudioActivity.MAX_AUDIO_DURATION, fieldView.getFormField().getMaxValue()* 1000);
        audioIntent.putExtra(AudioActivity.READ_ONLY, fieldView.isReadOnly());
        // An encrypted source means the screen opens only after background decryption; a new
        // recording opens it at once.
        if (!TextUtils.isEmpty(audioEncryptedFileName)) {
            // decrypt file first
            decryptAudioFileAndShowAudioActivity(audioEncryptedFileName, decryptedFileName, audioIntent);
        } else {
            startActivityForResult(audioIntent, AUDIO_INTENT);
        }
    }

    private void showScanListFragment(boolean readOnly) {
        Fragment scanListFragment = ScanListFragment.newInstance(readOnly);
        scanListFragment.setTargetFragment(this, 0);

        FragmentManager override = getFragmentManager();

        FragmentTransaction transaction = override.beginTransaction();

        // Its tag is the one handleBackPress checks to pop the scan list on back.
        transaction.replace(fragmentContainerId, scanListFragment, "com.sollaren.customappbuilder.ui.fragment.ScannerListFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showScannerActivity(FieldView fieldView){

        Intent scannerActivity = new Intent(context, ScannerActivity.class);
        // The scanner gets the current scan count and the field definition.
        scannerActivity.putExtra("initial_scan_count", fieldView.getFormFieldDataList().size());
        scannerActivity.putExtra("scanner_form_field", fieldView.getFormField());
        startActivityForResult(scannerActivity, SCANNER_INTENT);
    }

    private void showEditImageActivity(BinaryTag binaryTag){

        // A read-only image that is not on the device is downloaded first;
        // onBinaryDownloadComplete opens this screen once it arrives.
        if(binaryTag.isReadOnly() && binaryTag.isNotFound()) {
            Log.debug("showEditImageActivity(): Image not found - downloading");
            requestBinaryDownload(binaryTag);
            return;
        }

        Intent editIntent = new Intent(getActivity(), EditImageActivity.class);
        editIntent.putExtra("binary_tag", binaryTag);
        startActivityForResult(editIntent, EDIT_INTENT);
    }

    private void decryptAudioFileAndShowAudioActivity(String audioEncryptedFileName, String audioDecryptedFileName, Intent audioIntent){
        new AudioFileDecryptTask().execute(audioEncryptedFileName, audioDecryptedFileName, audioIntent);
    }

    public void showTransferDeclineMessageDialog(TransferForm transferForm)
    {
        TransferDeclineMessageDialogFragment.newInstance(transferForm.getName(), transferForm.getLastUserName(),
                transferForm.getDeclineNotes()).show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferDeclineMessageDialogFragment");
    }

    public void showTransferDeclineOrCancelDialog(int action)
    {
        // Decline names the user it goes back to; cancel passes the literal "Me".
        TransferDeclineOrCancelDialogFragment dialogFragment = TransferDeclineOrCancelDialogFragment.newInstance(action,
                action == TransferDeclineOrCancelDialogFragment.ACTION_DECLINE ? transferForm.getDeclineToUserName() : "Me");
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment");
    }

    private void showInitialDialogs() {
        // The decline message is shown at most once, then the help dialog check runs.
        if (showTransferDeclinedMessage) {
            showTransferDeclinedMessage = false;
            showTransferDeclineMessageDialog(transferForm);
        }

        showInfoDialog(false);
    }

    public void showInfoDialog(boolean fromUser) {

        boolean showInfoDialog = false;

        // Help shows on request or the first time a timekeeping or module form opens; it is marked
        // as shown before it appears.
        if (fromUser ||
                (formType == FORM_TYPE_TIMEKEEPING && !da.getFormTimeHelpShown()) ||
                (formType == FORM_TYPE_MODULE && !da.getFormHelpShown())) {

            showInfoDialog = true;
        }

        if (showInfoDialog) {

            //Disable push received broadcast processing while the info dialog is shown
            ((BaseActionBarActivity)getActivity()).getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing();

            if(formType == FORM_TYPE_TIMEKEEPING) da.setFormTimeHelpShown();
            else da.setFormHelpShown();

            int infoDialogType = (formType == FORM_TYPE_TIMEKEEPING) ? DialogInfo.TYPE_FORM_TIME : DialogInfo.TYPE_FORM;
            dialogInfo = new DialogInfo(getActivity(), infoDialogType, null, null);
            dialogInfo.show();
        }
    }

    private void requestBinaryDownload(BinaryTag binaryTag) {
        Log.debug("requestBinaryDownload(): {}", binaryTag);
        // Only one download runs at a time; a request made while one is in progress is ignored.
        if (!(getCabApiBinaryDownloader().getRequestInProgress())) {
            showProgressDialog();
            getCabApiBinaryDownloader().requestBinary(binaryTag);
        }
    }

    private CabApiBinaryDownloader getCabApiBinaryDownloader() {

        // Created on first use with the transfer's creation time in UTC, so it needs transferForm
        // to be set.
        if (cabApiBinaryDownloader == null) {
            cabApiBinaryDownloader = new CabApiBinaryDownloader(context,
                    TAG,
                    formHeaderId,
                    transferForm.getCreated().withZone(DateTimeZone.UTC),
                    this);
        }

        return cabApiBinaryDownloader;
    }

    private void requestPermissions(String permission, int messageId) {

        // Wraps the single permission in an array for the PermissionManager.
        String permissionsStr[] = new String[1];
        permissionsStr[0]= permission;

        permissionManager.requestPermissions(permissionsStr, new PermissionManagerListener() {
            @Override
            public void onDenied(String permissionsRequested, String permissionsDenied) {
                Log.debug("PermissionManager.onDenied(): permissionsRequested={}, permissionsDenied={}", permissionsRequested, permissionsDenied);
                Utilities.showMessage(context, getString(R.string.required_permissions_message_2));
            }

            @Override
            public void onNeverAskAgain(String permissionsRequested, String permissionsDenied) {
                Log.debug("PermissionManager.onNeverAskAgain(): permissionsRequested={}, permissionsDenied={}", permissionsRequested, permissionsDenied);
                // When the user chose never to be asked again, the message for this permission is
                // shown and the app settings are opened so it can be granted there.
                Utilities.showMessage(context, getString(messageId));
                permissionManager.showAppSettings();
            }

            @Override
            public void onSuccess(String permissionsApproved) {
                Log.debug("PermissionManager.onSuccess(): permissionsApproved={}", permissionsApproved);
            }

        }, R.string.required_permissions_message);
    }
}
