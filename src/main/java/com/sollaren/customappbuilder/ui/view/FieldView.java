/*
 * Renders one form field as a vertical layout, either editable or read-only, and keeps the field's
 * stored value in step with what the user enters. The full constructor stores its arguments and
 * calls init, which builds the children for the field's control type and then hides the layout if
 * the field is hidden on device. Single- and multi-value fields keep their value in formFieldData,
 * while image, signature, audio and scan fields keep one entry per item in formFieldDataList.
 * Input reaches the data through the listener interfaces this class implements, and most of these
 * handlers then ask calcCondFieldsUpdateListener to refresh condition fields. The add and remove
 * methods for emails, thumbnails, audio and scans change the data and the child views together, so
 * their positions must stay aligned.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance handles text edits for TextBox, Phone, DateTime and non-currency Number editors. It
 * also handles checkbox and radio changes, dropdown and custom list selections, and focus changes
 * of Number editors.
 */
public class FieldView extends LinearLayout implements
        TextWatcher,
        CustomCheckBox.CheckChangedListener,
        RadioGroup.OnCheckedChangeListener,
        MapItemSelectedListener,
        View.OnFocusChangeListener, CustomListDropDown.CustomListItemSelectedListener {
    /**
     * Used only by onTextChanged and setValue; entered values are logged only when
     * BuildConfigUtils.isCabInternal() is true.
     */
    private static final Logger Log = LoggerFactory.getLogger(FieldView.class);

    private Context context;
    /**
     * Field definition that drives the layout; its control type and data type choose the widget
     * and how input is parsed.
     */
    private FormField formField;
    /**
     * Holds the single value, or the list of values for checkboxes and emails, that the handlers
     * below overwrite.
     */
    private FormFieldData formFieldData;
    /**
     * One entry per image, signature, audio or scan item. Thumbnail positions in imageContainer
     * must match positions in this list.
     */
    private ArrayList<FormFieldData> formFieldDataList;
    /**
     * Used to build thumbnail file paths and copied into every BinaryTag.
     */
    private String formHeaderId;
    private String formName;
    private View.OnClickListener onButtonClickListener;
    private View.OnLongClickListener onButtonLongClickListener;
    private View.OnClickListener onThumbnailClickListener;
    private View.OnClickListener onButtonBannerTrashClickListener;
    private View.OnClickListener onBannerClickListener;
    private View.OnLongClickListener onFieldLongClickListener;
    /**
     * onFocusChange checks this for null, but the email, checkbox and radio handlers call it
     * directly, so those control types need it set.
     */
    private OnFocusChangeListener focusChangeListener;
    private StateChangeListener stateChangeListener;
    private CalcCondFieldsUpdateListner calcCondFieldsUpdateListener;
    private CustomListDropDown.CustomListItemSelectedListener customListItemSelectedListener;
    private PageView pageView;
    /**
     * Main widget built for the control type. Many methods cast it to the class their control type
     * uses, so each is only valid for that type.
     */
    private View view;
    /**
     * Created only by addImageContainer, for Camera and Signature fields. In read-only mode it is
     * also absent when there is no data.
     */
    private LinearLayout imageContainer;
    /**
     * Created only for editable Email fields; the methods that add or remove address buttons
     * depend on it.
     */
    private LinearLayout emailLayout;
    private boolean readOnly;

    /**
     * hasMaxEmailAddresses uses >=, so 50 stored addresses block adding another.
     */
    private static final int EMAIL_ADDRESS_LIMIT = 50;
    /**
     * Lets addNoDataLabel and hideNoDataLabel find the single no-data label among the children.
     */
    private static final String NO_DATA_LABEL_TAG = "no_data_label_tag";


    /**
     * Every argument is stored before init runs, because init reads readOnly, formField and the
     * listeners while it builds the children.
     */
    public FieldView(Context context,
                     String formName,
                     FormField formField,
                     FormFieldData formFieldData,
                     ArrayList<FormFieldData> formFieldDataList,
                     String formHeaderId,
                     View.OnClickListener onButtonClickListener,
                     View.OnLongClickListener onButtonLongClickListener,
                     View.OnClickListener onBannerClickListener,
                     View.OnClickListener onButtonBannerTrashClickListener,
                     View.OnClickListener onThumbnailClickListener,
                     View.OnLongClickListener onFieldLongClickListener,
                     OnFocusChangeListener focusChangeListener,
                     StateChangeListener stateChangeListener,
                     CalcCondFieldsUpdateListner calcCondFieldsUpdateListener,
                     CustomListDropDown.CustomListItemSelectedListener customListItemSelectedListener,
                     PageView pageView,
                     boolean readOnly) {
        super(context);
        this.context = context;
        this.formName = formName;
        this.formField = formField;
        this.formFieldData = formFieldData;
        this.formFieldDataList = formFieldDataList;
        this.formHeaderId = formHeaderId;
        this.onButtonClickListener = onButtonClickListener;
        this.onButtonLongClickListener = onButtonLongClickListener;
        this.onButtonBannerTrashClickListener = onButtonBannerTrashClickListener;
        this.onBannerClickListener = onBannerClickListener;
        this.onThumbnailClickListener = onThumbnailClickListener;
        this.onFieldLongClickListener = onFieldLongClickListener;
        this.focusChangeListener = focusChangeListener;
        this.stateChangeListener = stateChangeListener;
        this.calcCondFieldsUpdateListener = calcCondFieldsUpdateListener;
        this.customListItemSelectedListener = customListItemSelectedListener;
        this.pageView = pageView;
        this.readOnly = readOnly;
        this.init();
    }

    /**
     * Builds no children and leaves formField, formFieldData and view unset. Methods that read
     * them need setFormField, setFormFieldData and setView called first.
     */
    public FieldView(Context context) {
        super(context);
    }

    /**
     * The caption is appended to this layout at once and returned, so callers that use a
     * button-style widget can remove it again.
     */
    private TextView addCaption() {
        /**
         * Caption
         */
        TextView captionTextView = new TextViewRobotoLight(this.context);
        captionTextView.setIncludeFontPadding(false);
        captionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_captions));
        captionTextView.setTextColor(this.context.getResources().getColor(R.color.label_color));
        /*
         * Make sure a Label field is clickable if it contains web links
         */
        if (formField.getControlType() == FieldControlType.Label) {
            // Web addresses inside a Label's caption become tappable links.
            captionTextView.setAutoLinkMask(Linkify.WEB_URLS);
            captionTextView.setLinksClickable(true);
        }
        /**
         * Show asterisk for required field prefix
         */
        if (formField.isRequired()) {
            // The asterisk drawable is placed to the left of the caption text.
            captionTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asterisk, 0, 0, 0);
        }
        captionTextView.setText(formField.getCaption());
        // Adding the caption now puts it above the widget that buildField appends later.
        addView(captionTextView);
        return captionTextView;
    }

    /**
     * Call this before addThumbnail, which adds each thumbnail into imageContainer. The horizontal
     * row sits inside a HorizontalScrollView so many thumbnails scroll sideways instead of being
     * squeezed.
     */
    private void addImageContainer() {
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(HORIZONTAL);
        FrameLayout.LayoutParams paramsLL = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        scroller.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        imageContainer.setLayoutParams(paramsLL);
        scroller.addView(imageContainer);
        addView(scroller);
    }

    /**
     * Adds 10dp of bottom padding and the caption, then builds the widget for the control type.
     * Email, Camera, Signature, Audio and Scan add their own children inside their cases; every
     * other handled type is added by the final addView. An unhandled control type returns after
     * the caption, with no widget.
     */
    private void buildField() {
        setPadding(0, 0, 0, Utilities.convertDpToPixels(10, context));

        TextView captionTextView = addCaption();

        switch (formField.getControlType()) {
            case TextBox:
                // The stored value is cast to CharSequence, so it must be text or null.
                view = new CustomEditText(context, formField);
                ((TextView) view).setText((CharSequence) formFieldData.getValue());
                ((TextView) view).addTextChangedListener(this);
                // The watcher is attached after setText, so loading the stored value does not
                // write it back through onTextChanged.
                view.setLongClickable(true);
                view.setOnLongClickListener(onFieldLongClickListener);
                view.setOnFocusChangeListener(focusChangeListener);
                break;
            case Number:
                // Currency uses its own field type, which clearValue shows has its own text
                // watcher. So only Decimal and Int get this class as their watcher.
                switch (formField.getDataType()) {
                    case Currency:
                        view = new CustomCurrencyField(context, formField, formFieldData, calcCondFieldsUpdateListener);
                        break;
                    case Decimal:
                        view = new CustomEditText(context, formField);
                        if (formFieldData.getValue() != null) {
                            ((TextView) view).setText(formFieldData.getValue().toString());
                        }
                        break;
                    case Int:
                        view = new CustomEditText(context, formField);
                        if (formFieldData.getValue() != null) {
                            ((TextView) view).setText(formFieldData.getValue().toString());
                        }
                        break;
                }
                if (formField.getDataType() != FieldDataType.Currency) {
                    ((TextView) view).addTextChangedListener(this);
                }
                // Number editors use this class as focus listener, so losing focus recalculates
                // dependent fields before the outer listener is told.
                view.setOnFocusChangeListener(this);
                break;
            case Phone:
                view = new CustomEditText(context, formField);
                ((TextView) view).setText((CharSequence) formFieldData.getValue());
                ((TextView) view).addTextChangedListener(this);
                view.setOnFocusChangeListener(focusChangeListener);
                break;
            case DateTime:
                view = new CustomEditText(context, formField);
                ((CustomEditText) view).setDateTimeValue(formField.getDateTimeFormat(), (String) formFieldData.getValue());

                // For time-only fields with a value, the stored value is replaced with the
                // editor's ISO string. This makes it match what onTextChanged would store after an
                // edit.
                if (formField.getDateTimeFormat() == DateTimeParts.Time && !formFieldData.isEmpty()) {
                    formFieldData.setValue(((CustomEditText)view).getISOFormattedString());
                }

                ((TextView) view).addTextChangedListener(this);
                // DateTime, TextBox and Phone forward focus directly to the outer listener and
                // skip the condition and calculation refresh in onFocusChange.
                view.setOnFocusChangeListener(focusChangeListener);
                ((CustomEditText) view).setStateChangeListener(stateChangeListener);
                break;

            case Email:
                // This vertical layout holds one button per committed address, below the entry
                // field.
                emailLayout = new LinearLayout(this.context);
                emailLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams emailLLaparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                emailLayout.setLayoutParams(emailLLaparam);

                // An editor action, loss of focus, or D-pad center each call updateEmailField to
                // commit the typed address.
                view = new CustomEmailField(this.context, formField.getIndex(), onButtonClickListener);
                ((CustomEmailField) view).getEditText().setOnEditorActionListener(editorActionListener);
                ((CustomEmailField) view).getEditText().setOnFocusChangeListener(emailFocusChangeListener);
                ((CustomEmailField) view).getEditText().setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down of D-pad center is consumed; all other keys return
                        // false and keep their default handling.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                            updateEmailField();
                            return true;
                        }
                        return false;
                    }
                });
                // Stored addresses get buttons only, through addEmailButton rather than addEmail,
                // so they are not added to formFieldData a second time.
                if (formFieldData.getValues() != null && formFieldData.getValues().size() > 0) {
                    // The raw double cast treats each stored value as a String; any other element
                    // type would throw ClassCastException here.
                    for (String email : (List<String>) (List) formFieldData.getValues()) {
                        addEmailButton(email);
                    }
                }
                addView(view);
                addView(emailLayout);
                break;
            case CheckBox:
                // Lookup values are sorted before the widget is built, so options appear in
                // ordering-key order.
                formField.orderLookupValuesByOrderingKey();
                // The stored values list is passed in as the initial checked state, and this class
                // receives later changes through onCheckedChange.
                view = new CustomCheckBox(context, formField, this, formFieldData.getValues());
                break;
            case RadioButton:
                formField.orderLookupValuesByOrderingKey();
                view = new CustomRadioGroup(context, formField, this, formFieldData.getValue());
                break;
            case StaticDropDown:
            case DynamicDropDown:
                formField.orderLookupValuesByOrderingKey();
                view = new CustomDropDown(context, formField);
                String lookupValue;
                ((CustomDropDown) view).setMapItemSelectedListener(this);
                // The stored value is the lookup key; the text shown is the matching lookup value,
                // and onMapItemSelected stores the key again.
                if (formFieldData.getValue() != null) {
                    lookupValue = formFieldData.getValue().toString();
                    ((CustomDropDown) view).setText(formField.getLookupValues().get(lookupValue));
                }
                break;
            case CustomList:
                // Unlike the dropdowns, the stored value is shown as is, because
                // onCustomListItemSelected stores the chosen column's value itself.
                view = new CustomListDropDown(context, formField, formName);
                String customListValue;
                ((CustomListDropDown) view).setItemSelectedListener(this);
                if (formFieldData.getValue() != null) {
                    customListValue = formFieldData.getValue().toString();
                    ((CustomListDropDown) view).setText(customListValue);
                }
                break;
            case Camera:
                // The caption is removed, the button field is added, and then the thumbnail row,
                // so thumbnails appear under the button. formFieldDataList must not be null here.
                removeView(captionTextView);
                view = new CustomButtonField(context, formField, onButtonClickListener, onButtonLongClickListener, null, null);
                addView(view);
                addImageContainer();
                for (FormFieldData imageData : formFieldDataList) {
                    // Camera thumbnails are editable with deleteOnly false, while the Signature
                    // case below passes deleteOnly true.
                    addThumbnail(imageData, false, false);
                }
                break;
            case Signature:
                removeView(captionTextView);
                view = new CustomButtonField(context, formField, onButtonClickListener, null, null, null);
                addView(view);
                addImageContainer();
                for (FormFieldData imageData : formFieldDataList) {
                    addThumbnail(imageData, false, true);
                }
                break;
            case Repeatable:
            case Table:
                removeView(captionTextView);
                // Added by the shared addView after the switch; its banner is set later through
                // setSectionFieldBannerEntriesCount.
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                break;
            case Audio:
                removeView(captionTextView);
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                addView(view);
                // Only the first entry is read. Its duration is shown in the banner when it holds
                // binary data.
                if (formFieldDataList != null && formFieldDataList.size() > 0) {
                    FormFieldData audioFieldData = formFieldDataList.get(0);
                    if (audioFieldData.getValue() != null && audioFieldData.getValue() instanceof FormFieldBinaryData) {
                        setAudioFieldBannerRecordingDuration(((FormFieldBinaryData) audioFieldData.getValue()).getDurationSeconds());
                    }
                }
                break;
            case Scan:
                removeView(captionTextView);
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, onButtonBannerTrashClickListener);
                addView(view);
                // Fills the banner from formFieldDataList, so the list must be set before building
                // a Scan field.
                updateScanBanner();
                break;
            default:
                return;
        }
        // These five types already added their children inside their cases, and adding view again
        // would throw because it already has a parent.
        if (formField.getControlType() != FieldControlType.Email
                && formField.getControlType() != FieldControlType.Camera
                && formField.getControlType() != FieldControlType.Signature
                && formField.getControlType() != FieldControlType.Audio
                && formField.getControlType() != FieldControlType.Scan) {
            addView(view);
        }
    }

    /**
     * Builds a display-only version with no text watchers. Label shows only its caption;
     * Repeatable and Table always get a no-data label. Audio, Scan, Camera and Signature show a
     * no-data label when their list is null or empty. Every case ends with a divider.
     */
    private void buildFieldReadOnly() {
        switch (formField.getControlType()) {
            case Label:
                addCaption();
                break;
            case Repeatable:
            case Table:
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                addView(view);
                // The label is added whatever data exists; hideNoDataLabel lets the caller hide it
                // once entries are known.
                addNoDataLabel();
                break;
            case Audio:
                view = new CustomButtonField(context, formField, onButtonClickListener, null, onBannerClickListener, null);
                addView(view);
                if (formFieldDataList==null || formFieldDataList.size()<=0) {
                    addNoDataLabel();
                }
                else {
                    FormFieldData audioFieldData = formFieldDataList.get(0);
                    if (audioFieldData.getValue() != null && audioFieldData.getValue() instanceof FormFieldBinaryData) {
                        setAudioFieldBannerRecordingDuration(((FormFieldBinaryData) audioFieldData.getValue()).getDurationSeconds());
                    }
                }
                break;
            case Scan:
                // The button field gets no button click listener here, so only the banner and
                // trash listeners respond.
                view = new CustomButtonField(context, formField, null, null, onBannerClickListener, onButtonBannerTrashClickListener);
                addView(view);
                if (formFieldDataList==null || formFieldDataList.size()<=0) {
                    addNoDataLabel();
                }
                else {
                    updateScanBanner();
                }
                break;
            case Camera:
            case Signature:
                // No listeners are attached to the button field; thumbnails still get
                // onThumbnailClickListener in addThumbnail.
                view = new CustomButtonField(context, formField, null, null, null, null);
                addView(view);
                if (formFieldDataList==null || formFieldDataList.size()<=0) {
                    addNoDataLabel();
                }
                else {
                    addImageContainer();
                    for (FormFieldData imageData : formFieldDataList) {
                        // readonly true is stored in each thumbnail's BinaryTag for the thumbnail
                        // click handler to read.
                        addThumbnail(imageData, true, false);
                    }
                }
                break;
            default:
                // Shows the caption and the value as text from FormFieldDataFormatter with web
                // links enabled. When the data is empty it uses the no-data label without the
                // top-margin layout.
                TextView captionTextView = addCaption();
                if (!formFieldData.isEmpty()) {
                    TextView valueTextView = new TextViewRobotoLight(this.context);
                    valueTextView.setIncludeFontPadding(false);
                    valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
                    valueTextView.setTextColor(this.context.getResources().getColor(R.color.sub_title_color));
                    valueTextView.setAutoLinkMask(Linkify.WEB_URLS);
                    valueTextView.setLinksClickable(true);
                    valueTextView.setText(FormFieldDataFormatter.getInstance(this.context).getFormattedValue(formField, formFieldData, null));
                    addView(valueTextView);
                } else {
                    addNoDataLabel(true);
                }
        }
        // The divider gets 10dp margins above and below, giving every read-only field the same
        // separation, Label fields included.
        FrameLayout divider = new FrameLayout(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.black_15));
        int height = getResources().getDimensionPixelSize(R.dimen.divider_line_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.setMargins(0, Utilities.convertDpToPixels(10, context), 0, Utilities.convertDpToPixels(10, context));
        divider.setLayoutParams(params);
        addView(divider);
    }

    /**
     * Sets vertical orientation and a generated view id before building, so the children stack and
     * the field can be found by id.
     */
    private void init() {
        setOrientation(VERTICAL);
        setId(Utilities.generateViewId());

        if (readOnly) {
            buildFieldReadOnly();
        } else {
            buildField();
        }

        /*
         * Set visibility after view is built
         */
        if (formField.isHideOnDevice()) {
            // GONE removes the field from layout only; its data and listeners stay, so it can be
            // shown again with setVisibility.
            setVisibility(GONE);
        }
    }

    /**
     * Shows the number of scans in the banner through a formatted string resource, and always
     * hides the trash icon.
     */
    private void setScanCount(int count) {
        String scans = getContext().getString(R.string.banner_scans, count);
        ((CustomButtonField)view).setBannerMessage(scans);
        ((CustomButtonField)view).hideTrashCan(true);
    }

    /**
     * hideDelete controls only the trash icon beside the banner text.
     */
    private void setScanValue(String value, boolean hideDelete) {
        ((CustomButtonField)view).setBannerMessage(value);
        ((CustomButtonField)view).hideTrashCan(hideDelete);
    }

    /**
     * Example: with an entry limit of 1 and one entry, the banner shows that entry's scan value,
     * with the trash icon hidden only when read-only. With any other limit and 3 entries, it shows
     * the count 3. An empty list, or a limit of 1 with more than one entry, clears the banner.
     */
    private void updateScanBanner() {
        if (formField.getEntryLimit() == 1) {
            if (formFieldDataList.size() == 1) {
                // Assumes each scan entry's value is a FormFieldScanData.
                setScanValue(((FormFieldScanData) formFieldDataList.get(0).getValue()).getScanValue(), readOnly);
            } else {
                ((CustomButtonField)view).setBannerMessage(null);
            }
        } else if (formFieldDataList.size() > 0) {
            setScanCount(formFieldDataList.size());
        } else {
            ((CustomButtonField)view).setBannerMessage(null);
        }
    }

    /**
     * Only appends to the list; the banner stays as it is until
     * setAudioFieldBannerRecordingDuration is called.
     */
    public void addAudio(FormFieldData audio) {
        formFieldDataList.add(audio);
    }

    /**
     * Updates the stored values first, then adds the removable button for the same address.
     */
    public void addEmail(String email) {
        formFieldData.addValue(email);
        addEmailButton(email);
    }

    /**
     * Adds a view only, with no data change. The remove listener later reads the address from the
     * tag of the clicked button.
     */
    public void addEmailButton(String email) {
        CustomEmailButton emailBtn = new CustomEmailButton(this.context,email);
        emailBtn.getButton().setOnClickListener(removeEmailClickListener);
        emailLayout.addView(emailBtn);
    }

    /**
     * The thumbnail is added before the entry is appended, so its image index equals the list
     * position. With two thumbnails, the new tag gets index 2 and the entry lands at list index 2.
     */
    public void addImage(FormFieldData imageData, boolean deleteOnly) {
        addThumbnail(imageData, false, deleteOnly);
        formFieldDataList.add(imageData);
    }

    public void addNoDataLabel() {
        addNoDataLabel(false);
    }

    /**
     * The tag lookup keeps at most one label. singleLine skips the full-width layout with the 3dp
     * top margin.
     */
    public void addNoDataLabel(boolean singleLine) {
        if (findViewWithTag(NO_DATA_LABEL_TAG) == null) {
            TextView noDataLabel = new TextViewRobotoLight(context);
            noDataLabel.setTag(NO_DATA_LABEL_TAG);
            noDataLabel.setIncludeFontPadding(false);
            noDataLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_text_size_fields));
            noDataLabel.setTextColor(context.getResources().getColor(R.color.transfer_no_data_color));
            noDataLabel.setText(R.string.no_date_entered);
            if (!singleLine) {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, Utilities.convertDpToPixels(3, context), 0, 0);
                noDataLabel.setLayoutParams(params);
            }
            addView(noDataLabel);
        }
    }

    /**
     * Appends and refreshes the banner, so a count or a single value appears at once.
     */
    public void addScan(FormFieldData scanData) {
        formFieldDataList.add(scanData);
        updateScanBanner();
    }

    /**
     * Assumes the entry holds FormFieldBinaryData and that imageContainer exists. It loads the
     * cached thumbnail and tags the image with a BinaryTag for the click listener. It shows a
     * placeholder when no bitmap loads, and puts the notes text under the image.
     */
    public void addThumbnail(FormFieldData imageData, boolean readonly, boolean deleteOnly) {
        FormFieldBinaryData mediaData = (FormFieldBinaryData)imageData.getValue();
        Bitmap bm = Utilities.getImageBitmap(Utilities.getThumbnailPath(context, formHeaderId, mediaData.getId(), false, true), true, formField.getControlType() == FieldControlType.Camera);
        BinaryTag binaryTag = new BinaryTag();
        binaryTag.setFieldIndex(imageData.getFieldIndex());
        binaryTag.setPageIndex(imageData.getPageIndex());
        // The image index is the current child count, so it is the position this thumbnail will
        // take in the row.
        binaryTag.setImageIndex(imageContainer.getChildCount());
        binaryTag.setFormHeaderId(formHeaderId);
        binaryTag.setFfbd(mediaData);
        binaryTag.setReadOnly(readonly);
        binaryTag.setDeleteOnly(deleteOnly);
        binaryTag.setPicture(formField.getControlType() == FieldControlType.Camera);

        int margin = Utilities.convertDpToPixels(8, context);
        int padding = Utilities.convertDpToPixels(8, context);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);

        RelativeLayout frameLayout = new RelativeLayout(context);
        // No bottom padding, so the notes text sits at the bottom edge of the white frame.
        frameLayout.setPadding(padding, padding, padding, 0);
        frameLayout.setLayoutParams(params);
        frameLayout.setBackgroundColor(Color.WHITE);

        ImageView iv = new ImageView(context);
        // A generated id lets the RelativeLayout rules below place the notes text relative to this
        // image.
        iv.setId(Utilities.generateViewId());
        iv.setTag(binaryTag);
        iv.setOnClickListener(onThumbnailClickListener);

        if (bm != null) {
            iv.setImageBitmap(bm);
            binaryTag.setNotFound(false);
        } else {
            // notFound records that the placeholder is shown instead of the stored image.
            binaryTag.setNotFound(true);
            iv.setImageResource(R.drawable.ic_missing_image_blue_50w);
        }

        frameLayout.addView(iv);

        // The notes text sits below the image, aligned to its left and right edges, so it wraps at
        // the image width.
        RelativeLayout.LayoutParams pageNumberParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageNumberParams.addRule(RelativeLayout.BELOW, iv.getId());
        pageNumberParams.addRule(RelativeLayout.ALIGN_LEFT, iv.getId());
        pageNumberParams.addRule(RelativeLayout.ALIGN_RIGHT, iv.getId());

        TextView tv = new TextView(context);
        tv.setText(binaryTag.getFfbd().getNotes());
        tv.setLayoutParams(pageNumberParams);
        tv.setTextColor(getResources().getColor(R.color.black_80));
        // Notes longer than two lines are cut with an ellipsis at the end.
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        frameLayout.addView(tv);

        imageContainer.addView(frameLayout);
    }

    /**
     * Does nothing; all parsing happens in onTextChanged. beforeTextChanged below is empty for the
     * same reason.
     */
    @Override
    public void afterTextChanged(Editable arg0) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only EditText widgets are cleared. The watcher is removed first so clearing does not write
     * back through onTextChanged, which would set Number values to null. The stored value is then
     * set to an empty string for every data type, and the watcher is attached again.
     */
    public void clearValue() {
        if (view instanceof EditText) {
            // A currency field is cleared with its own watcher detached, because this class is not
            // attached to it.
            TextWatcher listener = (view instanceof CustomCurrencyField) ? ((CustomCurrencyField) view).getTextChangeListener() : this;
            ((EditText) view).removeTextChangedListener(listener);
            switch (formField.getDataType()) {
                case Currency:
                    ((CustomCurrencyField) view).setText("");
                    break;
                case DateTime:
                    ((CustomEditText) view).clearDateTimeValue();
                    break;
                default:
                    // Goes through setValue, so for Number fields this relies on the control-type
                    // branches there writing the empty text.
                    setValue("");
            }
            formFieldData.setValue("");
            ((EditText) view).addTextChangedListener(listener);
        }
    }

    /**
     * Has no effect unless the widget is a CustomEditText or CustomCurrencyField.
     */
    public void enableNoValueInListLabel(boolean enabled) {
        if(view instanceof CustomEditText) {
            ((CustomEditText)view).enableNoDataInListLabel(enabled);
        } else if(view instanceof CustomCurrencyField) {
            ((CustomCurrencyField)view).enableNoDataInListLabel(enabled);
        }
    }

    public FormField getFormField() {
        return formField;
    }

    public FormFieldData getFormFieldData() {
        return formFieldData;
    }

    public ArrayList<FormFieldData> getFormFieldDataList() {
        return formFieldDataList;
    }

    /**
     * Returns 0 when the list is null, unlike getFormFieldDataList, which returns the reference as
     * is.
     */
    public int getFormFieldDataListSize() {
        if (formFieldDataList != null) {
            return formFieldDataList.size();
        }
        return 0;
    }

    /**
     * Assumes the entry at index holds FormFieldScanData; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public String getScanValue(int index) {
        return ((FormFieldScanData) formFieldDataList.get(index).getValue()).getScanValue();
    }

    public View getView() {
        return view;
    }

    public boolean hasMaxEmailAddresses() {
        return formFieldData.getValues()!=null && formFieldData.getValues().size() >= EMAIL_ADDRESS_LIMIT;
    }

    /**
     * The label is hidden, not removed. addNoDataLabel still finds it by tag, so it will not add a
     * visible one afterwards.
     */
    public void hideNoDataLabel() {
        TextView noDataLabel = (TextView) findViewWithTag(NO_DATA_LABEL_TAG);
        if (noDataLabel != null) {
            noDataLabel.setVisibility(GONE);
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Only TextBox fields move the cursor; other control types are ignored.
     */
    public void moveCursorToEndOfData() {
        if (formField.getControlType() == FieldControlType.TextBox) {
            ((CustomEditText) view).setSelection(((CustomEditText) view).getText().length());
        }
    }

    /**
     * Forwards focus to the outer listener first, then commits any typed address when focus leaves
     * the entry field.
     */
    private OnFocusChangeListener emailFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            focusChangeListener.onFocusChange(v, hasFocus);
            if (!hasFocus) {
                updateEmailField();
            }
        }
    };

    /**
     * Called by {@link CustomCheckBox} when the checked values have changed
     *
     * @param checkBox     Checkbox that was clicked
     * @param checkedItems List of lookup values checked
     */
    @Override
    public void onCheckedChange(CompoundButton checkBox, List<Object> checkedItems) {
        // The full checked list replaces the stored values. The outer listener then gets a
        // focus-gained event for the checkbox.
        formFieldData.setValues(checkedItems);
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
        focusChangeListener.onFocusChange(checkBox, true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Looks up the checked button and then the child at its index, which is that same button.
        // Its tag holds the lookup code that gets stored.
        RadioButton checkedRadioButton = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
        int selectedIndex = group.indexOfChild(checkedRadioButton);
        RadioButton selectedRadioButton = (RadioButton) group.getChildAt(selectedIndex);
        String selectedLookupCodeValue = selectedRadioButton.getTag().toString();
        formFieldData.setValue(selectedLookupCodeValue);
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
        focusChangeListener.onFocusChange(group, true);
    }

    @Override
    public void onCustomListItemSelected(FormField field, CustomListDataRow row) {
        // The column to store comes from the field's custom list settings. After storing it, the
        // outer custom list listener is also notified.
        int columnIndex = field.getCustomListFormFieldData().getColumnIndex();
        formFieldData.setValue(row.getValueByIndex(columnIndex).getValue());
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
        customListItemSelectedListener.onCustomListItemSelected(field, row);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On focus loss, condition fields are refreshed. Calculation fields are refreshed too
        // unless this field is itself a calculation field.
        if (!hasFocus) {
            calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
            if (!formField.isCalculationField()) {
                calcCondFieldsUpdateListener.updateCalculationFields(formField, 0);
            }
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onMapItemSelected(View v, String MapKey) {
        // The map key is stored, not the display text; buildField uses this key to show the
        // matching lookup value.
        formFieldData.setValue(MapKey);
        calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The typed text is logged only on internal builds.
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("onTextChanged(): {}", s.toString());
        }

        // Parses the current text into the stored value according to the control type; other
        // control types are ignored.
        switch (formField.getControlType()) {
            case TextBox:
            case Phone:
                formFieldData.setValue(s.toString());
                break;
            case Number:
                switch (formField.getDataType()) {
                    case Int:
                        String intStr = s.toString();
                        // The empty string, "-" and "+" cannot be parsed by BigInteger, so they
                        // store null. "-12" stores -12.
                        if (intStr.length() > 0 && !intStr.equals("-") && !intStr.equals("+")) {
                            formFieldData.setValue(new BigInteger(intStr));
                        } else {
                            formFieldData.setValue(null);
                        }
                        break;
                    case Decimal:
                        String decimalStr = s.toString();
                        // A lone "." becomes "0.", which BigDecimal parses as 0.
                        if (decimalStr.length() == 1 && decimalStr.charAt(0) == '.')
                            decimalStr = "0.";

                        // "-" and "-." cannot be parsed, so they store null. "-2.5" stores -2.5.
                        if (decimalStr.length() > 0 && !decimalStr.equals("-") && !decimalStr.equals("-.")) {
                            formFieldData.setValue(new BigDecimal(decimalStr));
                        } else {
                            formFieldData.setValue(null);
                        }
                        break;
                }
                break;
            case DateTime:
                // Stores the editor's ISO string rather than the displayed text.
                formFieldData.setValue(((CustomEditText)view).getISOFormattedString());
                break;
            default:
        }
    }

    public void removeAudio(int index) {
        // The index is 1-based: removeAudio(1) removes the first entry.
        formFieldDataList.remove(index - 1);
    }

    public void removeEmail(String email) {
        // The data is updated first. The loop then removes only the first button whose address
        // matches, so a duplicate address leaves its other buttons in place.
        formFieldData.removeValue(email);
        // retrieve the email address from the view, and it's index
        for (int i = 0; i < emailLayout.getChildCount(); i++) {
            CustomEmailButton emailBtn = (CustomEmailButton) emailLayout.getChildAt(i);
            if (emailBtn.getEmail().equals(email)) {
                emailLayout.removeViewAt(i);
                break;
            }
        }
    }

    public void removeScan(FormFieldData scan) {
        // Removes by equals on the entry, then refreshes the banner to the new count or value.
        formFieldDataList.remove(scan);
        updateScanBanner();
    }

    public void removeThumbnail(BinaryTag binaryTag) {

        // The thumbnail and its entry are removed at the same position. The remaining tags are
        // then renumbered: with thumbnails 0, 1 and 2, removing 1 turns the old 2 into 1.
        imageContainer.removeViewAt(binaryTag.getImageIndex());
        formFieldDataList.remove(binaryTag.getImageIndex());

        for (int i = 0; i < imageContainer.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) imageContainer.getChildAt(i);
            // The image is the first child of each frame, matching the order used in addThumbnail.
            ImageView imageView = (ImageView) viewGroup.getChildAt(0);

            BinaryTag tag = (BinaryTag)imageView.getTag();
            tag.setImageIndex(i);

            imageView.setTag(tag);
        }
    }

    /**
     * Example: 125 seconds gives 2 minutes and 5 seconds, shown as "02:05" inside the duration
     * string. Zero or negative values clear the banner. Locale.US keeps the digits ASCII whatever
     * the device locale.
     */
    public void setAudioFieldBannerRecordingDuration(int audioDuration) {
        if (view instanceof CustomButtonField) {
            String formattedDuration=null;
            if (audioDuration>0) {
                final long mins = audioDuration/60;
                final long secs = audioDuration%60;
                formattedDuration = String.format(Locale.US,"%02d:%02d",mins,secs);
                formattedDuration = getContext().getString(R.string.duration, formattedDuration);
            }
            ((CustomButtonField)view).setBannerMessage(formattedDuration);
        }
    }

    /**
     * Replaces the reference only; the widgets already built are not rebuilt.
     */
    public void setFormField(FormField formField) {
        this.formField = formField;
    }

    public void setFormFieldData(FormFieldData formFieldData) {
        this.formFieldData = formFieldData;
    }

    /**
     * A count above zero shows the formatted entries string; zero or less clears the banner.
     */
    public void setSectionFieldBannerEntriesCount(int count) {
        if (view instanceof CustomButtonField) {
            String formattedCount=null;
            if (count>0) {
                formattedCount = context.getResources().getString(R.string.entries,count);
            }
            ((CustomButtonField)view).setBannerMessage(formattedCount);
        }
    }

    /**
     * Writes the value into the widget. Where this class watches the text, onTextChanged then
     * updates the stored value, so the value reaches both. The value must not be null, since each
     * branch calls toString or casts it.
     */
    public void setValue(Object value) {
        switch (formField.getControlType()) {
            case DateTime:
                ((CustomEditText) view).setDateTimeValue(formField.getDateTimeFormat(), value.toString());
                break;
            case Number:
                switch (formField.getDataType()) {
                    case Currency:
                        // Only internal builds log the value itself; other builds log just the
                        // type.
                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("setValue(): {}", value.toString());
                        } else {
                            Log.debug("setValue(): Currency");
                        }
                        ((CustomCurrencyField) view).setCalcValue(value);
                        break;
                    case Int:
                        String text;
                        // A BigDecimal is cut toward zero before display: 12.9 shows "12" and -3.7
                        // shows "-3".
                        if (value instanceof BigDecimal) {
                            BigDecimal bgValue = (BigDecimal) value;

                            BigInteger bigInt = bgValue.toBigInteger();
                            text = String.valueOf(bigInt.longValue());
                        } else {
                            text = value.toString();
                        }
                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("setValue(): {}", text);
                        } else {
                            Log.debug("setValue(): Int");
                        }
                        ((TextView) view).setText(text);
                        break;
                    default:
                        // Digits beyond CustomEditText.MAX_FRACTION_PART_LEN are dropped, not
                        // rounded, and trailing zeros removed. With a limit of 2, 3.456 shows
                        // "3.45" and 2.50 shows "2.5". toPlainString keeps 1000 as "1000" instead
                        // of "1E+3".
                        if (value instanceof BigDecimal) {
                            BigDecimal bigDecimal = (BigDecimal) value;

                            BigDecimal scaledBigDecimal = bigDecimal
                                    .setScale(CustomEditText.MAX_FRACTION_PART_LEN, BigDecimal.ROUND_DOWN)
                                    .stripTrailingZeros();

                            if (BuildConfigUtils.isCabInternal()) {
                                Log.debug("setValue(): {}", scaledBigDecimal.toPlainString());
                            } else {
                                Log.debug("setValue(): Big Decimal");
                            }
                            ((TextView) view).setText(scaledBigDecimal.toPlainString());
                            break;
                        }
                        if (BuildConfigUtils.isCabInternal()) {
                            Log.debug("setValue(): {}", value.toString());
                        }
                        ((TextView) view).setText(value.toString());
                }
                break;
            default:
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("setValue(): {}", value.toString());
                } else {
                    Log.debug("setValue: default/string");
                }
                ((TextView) view).setText(value.toString());
        }
    }

    /**
     * Only replaces the reference; the new view is not added to this layout.
     */
    public void setView(View view) {
        this.view = view;
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            // Done, an unspecified action or the Enter key commits the typed address. Returning
            // false lets the editor's default action handling continue.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                updateEmailField();
            }
            return false;
        }
    };

    /**
     * Empty input is ignored. At the limit a message is shown and nothing is added. A valid
     * address is stored and the field cleared. An invalid one shows a message and asks for focus
     * back through a posted request, which runs after the current event, including the focus loss
     * that may have called this method.
     */
    public void updateEmailField() {
        final CustomEmailField customEmailField = (CustomEmailField)view;
        if (!customEmailField.isEmpty()) {
            if (hasMaxEmailAddresses()) {
                Utilities.showMessage(context, getResources().getString(R.string.max_email_address_limit));
            } else if (customEmailField.isValid()) {
                addEmail(customEmailField.getEmail());
                customEmailField.clearField();
            } else {
                Utilities.showMessage(context, getResources().getString(R.string.invalid_email));
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        customEmailField.getEditText().requestFocus();
                    }
                });
            }
        }
    }

    private OnClickListener removeEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the clicked button's tag to be the address string to remove.
            final String email = (String) v.getTag();
            removeEmail(email);
        }
    };

    /**
     * With remove set, deletes the thumbnail and renumbers the rest. Otherwise it reloads the
     * bitmap and notes for the thumbnail at the tag's image index, which must still match its
     * position.
     */
    public void updateThumbnail(BinaryTag binaryTag, boolean remove) {
        if (remove) {
            removeThumbnail(binaryTag);
        } else {
            Bitmap bm = Utilities.getImageBitmap(
                    Utilities.getThumbnailPath(context, formHeaderId, binaryTag.getFfbd().getId(), false, true),
                    true,
                    formField.getControlType() == FieldControlType.Camera);
            // The frame's first child is the image and the second the notes text, as laid out in
            // addThumbnail.
            RelativeLayout frameLayout = (RelativeLayout) imageContainer.getChildAt(binaryTag.getImageIndex());
            ImageView iv = (ImageView) frameLayout.getChildAt(0);
            TextView tv = (TextView) frameLayout.getChildAt(1);
            tv.setText(binaryTag.getFfbd().getNotes());
            if (bm != null) {
                iv.setImageBitmap(bm);
            } else {
                iv.setImageResource(R.drawable.ic_missing_image_blue_50w);
            }
            binaryTag.setNotFound(false);
        }
    }
}
