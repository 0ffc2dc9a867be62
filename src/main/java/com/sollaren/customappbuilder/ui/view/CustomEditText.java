/*
 * Sets up a form input view from a FormField when it is built. Calculation fields and list-child
 * fields become read-only, non-typing views. Regular fields get input types, input filters or a
 * formatting text watcher for phone, number and text entry, or a click listener that opens a date,
 * time or date-time picker dialog. The picker dialogs read and write the shared dateTimeMillis and
 * isoFormattedString. They report live picker values and the open dialog to an optional
 * StateChangeListener, and fire the focus-change listener when the dialog opens and closes.
 * Callers can seed a stored value with setDateTimeValue and restore a pending picker value with
 * setState before the next click.
 */
package com.sollaren.customappbuilder.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import app.crash.report.core.CrashReporter;

import com.sollaren.customappbuilder.models.DateTimeParts;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import org.joda.time.DateTime;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEditText extends EditText {
    private static final Logger Log = LoggerFactory.getLogger(CustomEditText.class);
    /**
     * Most digits a whole-number field may hold; signs are not counted, so "-" plus 15 digits is
     * allowed.
     */
    private static int MAX_WHOLE_NUM_LEN = 15;
    /**
     * Most digits before the decimal separator in a decimal field; a leading sign is not counted.
     */
    private static int MAX_INTEGER_PART_LEN = 10;
    /**
     * Most digits after the '.' in a typed decimal value.
     */
    public static int MAX_FRACTION_PART_LEN = 5;
    private Context context;
    private FieldControlType fieldControlType;
    private boolean isCalculationField, canPaste;
    private View.OnClickListener onClickListener;
    private StateChangeListener stateChangeListener;
    /**
     * Millis of the last picked or seeded value; 0 means no value, and the pickers then open at
     * the current moment. It is set by a picker's Set button, by setState, and by the first
     * setDateTimeValue.
     */
    private long dateTimeMillis;
    /**
     * Value returned by getISOFormattedString; after a picker's Set it always has the local
     * "yyyy-MM-dd'T'HH:mm:ss" form, with no zone.
     */
    private String isoFormattedString;

    /**
     * Parses time-only stored values in setDateTimeValue.
     */
    private DateTimeFormatter timeFormatterISONoTz = DateTimeFormat.forPattern("HH:mm:ss");
    /**
     * Prints every picked value into isoFormattedString, and is the first parser tried for stored
     * date-time values.
     */
    private DateTimeFormatter dateTimeFormatterISONoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Fallback parser for stored values that carry a zone offset.
     */
    private DateTimeFormatter dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis();
    /**
     * Display format taken from the device settings by setDate, setTime or setDateTime. It is
     * assigned nowhere else, so printing a value needs one of those to have run.
     */
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Kept so Utilities.isToastShown can be asked before another out-of-range toast is shown.
     */
    private Toast ooRangeWToast, ooRangeDToast;

    /**
     * Lets the selection menu open but leaves only Copy in it. Used for non-typing fields, and by
     * setAllowMenu(true).
     */
    private ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Read before clear() so the re-added item keeps the platform's own label.
            CharSequence copyTitle = menu.findItem(android.R.id.copy).getTitle(); // default "Copy"
            menu.clear(); // remove cut, paste, replace, etc.
            menu.add(0, android.R.id.copy, 0, copyTitle); // add copy and the above title
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returning false leaves the Copy click to the default TextView handling.
            return false;
        }
    };

    /**
     * Returning false from onCreateActionMode stops the menu from opening at all. It is used for
     * the cursor menu, and for selections when setAllowMenu(false).
     */
    private ActionMode.Callback insertionActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
    };

    /**
     * Applies none of the form setup: context stays null, and no filter, formatter or picker is
     * attached.
     */
    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, FormField field) {
        super(context);
        this.context = context;
        // The field's index is kept as the view tag.
        setTag(field.getIndex());
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fieldControlType = field.getControlType();
        isCalculationField = field.isCalculationField();
        canPaste = !isCalculationField;
        // Only typing fields get the picker click listeners. A calculation or list-child date
        // field can show a value but opens no dialog.
        boolean regularField = false;

        // Non-typing setup: focus, clicks, long clicks and the key listener are all removed, so
        // text changes only through setText.
        if (isCalculationField || field.isCustomListChild()) { // set up non-typing field
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOnClickListener(null);
            setOnLongClickListener(null);
            setLongClickable(false);
            setKeyListener(null);
            setBackgroundResource(R.color.transparent);
            if (isCalculationField) {
                // set result hint
                setHint(context.getResources().getString(R.string.result));
            } else if (field.isCustomListChild()) {
                // set hint color for empty data in a list child field
                setHintTextColor(context.getColor(R.color.transfer_no_data_color));
            }
            // Selected text offers Copy only, and the cursor shows no menu.
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
            setCustomInsertionActionModeCallback(insertionActionModeCallback);
        } else { // normal typing field
            setBackgroundResource(R.drawable.edit_text_box);
            regularField = true;
        }

        // The control type picks the setup. A phone, number or date-time field whose inner format
        // matches no case gets no further setup, and any other control type becomes multi-line
        // text.
        switch (field.getControlType()) {
            case Phone:
                switch (field.getPhoneFormat()) {
                    case International:
                        setPhoneInternational();
                        break;
                    case US:
                        setPhoneUS();
                        break;
                }
                break;
            case Number:
                switch (field.getDataType()) {
                    case Decimal:
                        setDecimal();
                        break;
                    case Int:
                        setWhole();
                        break;
                }
                break;
            case DateTime:
                switch (field.getDateTimeFormat()) {
                    case Date:
                        setDate(regularField);
                        break;
                    case Time:
                        setTime(regularField);
                        break;
                    case DateTime:
                        setDateTime(regularField);
                        break;
                }
                break;
            default:
                setTextProperCase();
                break;
        }
    }

    /**
     * Sends focus events by hand. Picker fields are not focusable in touch mode, so opening and
     * closing a dialog would not change focus on its own.
     */
    private void callOnFocusChange(boolean focus) {
        if (getOnFocusChangeListener() != null)
            getOnFocusChangeListener().onFocusChange(this, focus);
    }

    /**
     * month is zero-based, as DatePicker gives it, so one is added. The value is built from the
     * current moment, so seconds, millis and time zone come from now. If Joda rejects a field, the
     * hour is raised by one and the build is tried again, for at most three tries. For example,
     * hour 2 is tried, then 3, then 4. If all three fail, nothing is reported.
     */
    private void dateTimeStateChange(int year, int month, int day, int hour, int minute) {
        int retry = 3; // hour adjustment attempts
        while (retry > 0) {
            try {
                DateTime dt = new DateTime().withYear(year)
                        .withMonthOfYear(month + 1)
                        .withDayOfMonth(day)
                        .withHourOfDay(hour)
                        .withMinuteOfHour(minute);
                // Reports the live picker value as boxed Long millis to the state listener.
                stateChange(dt.getMillis());
                return;
            } catch (IllegalFieldValueException e) {
                Log.error("dateTimeStateChange(): ", e);
                hour++;
                retry--;
            }
        }
    }

    /**
     * Reports the open dialog; a null argument signals that the dialog has closed.
     */
    private void dialogStateChange(Dialog dialog) {
        if (stateChangeListener != null)
            stateChangeListener.onDialogStateChange(dialog);
    }

    private View.OnClickListener dateFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.date_picker, null);
            DatePicker dp = (DatePicker) dialogView.findViewById(R.id.date_picker);
            // Opens at the stored value if there is one, otherwise at now.
            DateTime val = (dateTimeMillis > 0) ? new DateTime().withMillis(dateTimeMillis) : new DateTime();
            // Reports the starting value before the user changes anything.
            stateChange(val.getMillis());
            // DatePicker months run from 0 to 11, while Joda's run from 1 to 12.
            dp.init(val.getYear(), val.getMonthOfYear() - 1, val.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // A date-only change is reported at 00:00.
                    dateTimeStateChange(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0);
                }
            });
            // show() returns the dialog that is reported below.
            Dialog dialog = new AlertDialog.Builder(context)
                    .setView(dialogView)
                    .setTitle(context.getResources().getString(R.string.set_date))
                    .setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Only the date comes from the picker; the time of day is the
                                // current moment's. Picking 5 March at 14:07:33 stores
                                // "yyyy-03-05T14:07:33", with the picked year.
                                DateTime dateTime = new DateTime().withYear(dp.getYear())
                                        .withMonthOfYear(dp.getMonth() + 1)
                                        .withDayOfMonth(dp.getDayOfMonth());
                                dateTimeMillis = dateTime.getMillis();
                                isoFormattedString = dateTimeFormatterISONoTz.print(dateTime);
                                setText(dateTimeFormatter.print(dateTime));
                            } catch (IllegalFieldValueException e) {
                                Toast.makeText(context, R.string.invalid_date, Toast.LENGTH_SHORT).show();
                                Log.error("dateFilter.onClick(): ", e);
                                CrashReporter.handler.handleNonFatal(e);
                            }
                            // Close-out order: focus loss, a null state that clears any pending
                            // picker value, then a null dialog.
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves the text, dateTimeMillis and isoFormattedString
                            // unchanged.
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    }).show();
            // report the shown dialog to the state change listener
            dialogStateChange(dialog);
            // Focus gain is sent only after the dialog is shown.
            callOnFocusChange(true);
        }
    };

    private View.OnClickListener timeFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.time_picker, null);
            final TimePicker tp = (TimePicker) dialogView.findViewById(R.id.time_picker);
            final DateTime val = (dateTimeMillis > 0) ? new DateTime().withMillis(dateTimeMillis) : new DateTime();
            stateChange(val.getMillis());
            tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hours, int minutes) {
                    // The date is fixed at 1 January 2017 (month index 0), so only hour and minute
                    // vary in the reported value.
                    dateTimeStateChange(2017, 0, 1, tp.getCurrentHour(), tp.getCurrentMinute());
                }
            });
            tp.setCurrentHour(val.getHourOfDay());
            tp.setCurrentMinute(val.getMinuteOfHour());
            // 12- or 24-hour display follows the device setting.
            tp.setIs24HourView(DateFormat.is24HourFormat(context));
            Dialog dialog = new AlertDialog.Builder(context)
                    .setView(dialogView)
                    .setTitle(context.getResources().getString(R.string.set_time))
                    .setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The date and seconds come from today's current moment. Picking
                                // 09:45 stores today's date with "T09:45:" followed by the current
                                // seconds.
                                DateTime dateTime = new DateTime().withHourOfDay(tp.getCurrentHour())
                                        .withMinuteOfHour(tp.getCurrentMinute());
                                dateTimeMillis = dateTime.getMillis();
                                isoFormattedString = dateTimeFormatterISONoTz.print(dateTime);
                                setText(dateTimeFormatter.print(dateTime));
                            } catch (IllegalFieldValueException e) {
                                Toast.makeText(context, R.string.invalid_time, Toast.LENGTH_SHORT).show();
                                Log.error("timeFilter.onClick(): ", e);
                                CrashReporter.handler.handleNonFatal(e);
                            }
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    }).show();
            // report the shown dialog to the state change listener
            dialogStateChange(dialog);
            callOnFocusChange(true);
        }
    };

    private View.OnClickListener dateTimeFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.datetime_picker, null);
            final DatePicker dp = (DatePicker) dialogView.findViewById(R.id.datetime_date_picker);
            final TimePicker tp = (TimePicker) dialogView.findViewById(R.id.datetime_time_picker);
            DateTime val = (dateTimeMillis > 0) ? new DateTime().withMillis(dateTimeMillis) : new DateTime();
            stateChange(val.getMillis());
            dp.init(val.getYear(), val.getMonthOfYear() - 1, val.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Both listeners read all five values from the two pickers, so a change in
                    // either one reports the full combination.
                    dateTimeStateChange(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(),
                            tp.getCurrentHour(), tp.getCurrentMinute());
                }
            });
            tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hours, int minutes) {
                    dateTimeStateChange(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(),
                            tp.getCurrentHour(), tp.getCurrentMinute());
                }
            });
            tp.setCurrentHour(val.getHourOfDay());
            tp.setCurrentMinute(val.getMinuteOfHour());
            tp.setIs24HourView(DateFormat.is24HourFormat(context));
            Dialog dialog = new AlertDialog.Builder(context)
                    .setView(dialogView)
                    .setTitle(context.getResources().getString(R.string.set_date_time))
                    .setPositiveButton(context.getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Seconds and millis come from the current moment; the other
                                // fields come from the pickers.
                                DateTime dateTime = new DateTime().withYear(dp.getYear())
                                        .withMonthOfYear(dp.getMonth() + 1)
                                        .withDayOfMonth(dp.getDayOfMonth())
                                        .withHourOfDay(tp.getCurrentHour())
                                        .withMinuteOfHour(tp.getCurrentMinute());
                                dateTimeMillis = dateTime.getMillis();
                                isoFormattedString = dateTimeFormatterISONoTz.print(dateTime);
                                setText(dateTimeFormatter.print(dateTime));
                            } catch (IllegalFieldValueException e) {
                                Toast.makeText(context, R.string.invalid_date_time, Toast.LENGTH_SHORT).show();
                                Log.error("dateTimeFilter.onClick(): ", e);
                                CrashReporter.handler.handleNonFatal(e);
                            }
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callOnFocusChange(false);
                            stateChange(null);
                            dialogStateChange(null);
                        }
                    }).show();
            // report the shown dialog to the state change listener
            dialogStateChange(dialog);
            callOnFocusChange(true);
        }
    };

    private InputFilter intFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Calculation fields get text only through setText, so source holds the whole new
            // value.
            if (isCalculationField) // evaluate fixed whole part size (MAX_WHOLE_NUM_LEN) irrespectable of (-) and (+) signs
            {
                // For example, "-1234567890123456" has 16 digits and is rejected.
                String t = source.toString().replaceAll("[^\\d]", ""); // remove (-) and (+) signs from string
                if (t.length() > MAX_WHOLE_NUM_LEN) {
                    // This setText re-enters the filter with an empty source. That empty source
                    // passes and sets the result hint, so the max hint is set after it.
                    setText("");
                    setHint(R.string.value_max2);
                    if (!Utilities.isToastShown(ooRangeWToast))
                        ooRangeWToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    return "";
                }
                setHint(R.string.result);
            } else // evaluate int field size as usual
            {
                // The digit count of the current text decides the limit, whatever is being
                // inserted.
                int len = dest.toString().replaceAll("[^\\d]", "").length(); // get length of previous number
                String s = source.toString();
                // With 15 digits already present, only "-" is let in; "+" is always rejected.
                if ((len >= MAX_WHOLE_NUM_LEN && !s.equals("-")) || s.equals("+"))
                    return "";
            }
            return null;
        }
    };

    private InputFilter decimalFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only digits before the first '.' count against the limit, or before ',' when there
            // is no '.'.
            if (isCalculationField) { // evaluate fixed whole part size (MAX_INTEGER_PART_LEN) irrespectable of (-) and (+) signs
                String t = source.toString();
                int dPos = t.indexOf(".");
                if (dPos != -1 || (dPos = t.indexOf(",")) != -1)
                    t = t.substring(0, dPos); // cut part before decimal separator if present
                // For example, "-12345678901.5" becomes "12345678901": 11 digits, so it is
                // rejected.
                t = t.replaceAll("[^\\d]", ""); // remove (-) and (+) signs from string
                if (t.length() > MAX_INTEGER_PART_LEN) {
                    setText("");
                    setHint(R.string.value_max2);
                    if (!Utilities.isToastShown(ooRangeDToast))
                        ooRangeDToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    return "";
                }
                setHint(R.string.result);
            } else { // evaluate decimal field size as usual
                // Any character other than a digit, '.' or '-' rejects the whole insertion.
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.' && source.charAt(i) != '-')
                        return "";
                }
                // TextUtils.split returns an empty array for empty text, so the first character is
                // always accepted.
                String[] eachValue = TextUtils.split(dest.toString(), "\\.");
                if (eachValue.length == 0) return null;
                int firstNumLength = eachValue[0].length();
                // A leading '-' is taken off both the cursor position and the length, so the sign
                // is not counted.
                if (eachValue[0].startsWith("-")) {
                    dstart--;
                    firstNumLength--;
                }
                // With 10 integer digits and the cursor among them, only a separator or '-' is
                // accepted. For example, in "1234567890", typing "5" at position 3 is rejected,
                // while "." at the end passes.
                if (dstart <= firstNumLength && firstNumLength >= MAX_INTEGER_PART_LEN) {
                    String s = source.toString();
                    if (s.equals(".") || s.equals(",") || s.equals("-"))
                        return null;
                    return "";
                }
                if (eachValue.length > 1) {
                    int secondNumLength = eachValue[1].length();
                    // For example, in "12.34567" the cursor at 8 lies after the 2-digit integer
                    // part, and the fraction already has 5 digits, so input is rejected.
                    if (dstart > firstNumLength && secondNumLength >= MAX_FRACTION_PART_LEN)
                        return "";
                }
            }
            return null;
        }
    };

    private InputFilter phoneUSOnlyValidDigitsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each listed symbol, entered as the whole insertion, is rejected.
            if (source.equals("#") || source.equals("*") || source.equals("+") || source.equals("/") || source.equals("N")
                    || source.equals(",") || source.equals(".") || source.equals(";")
                    || source.equals("(") || source.equals(")") || source.equals("-") || source.equals(" "))
                return "";
            // disable entering digit 1 or 0 as first number after country code
            if ((source.equals("1") || source.equals("0")) && (dest.toString().equals("1") || dest.toString().equals("0"))
                    && dstart == 1 && dend == 1)
                return "";

            return null;
        }
    };

    private TextWatcher phoneInternationalFilter = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 1) {
                removeTextChangedListener(this);
                if (s.charAt(0) == '+')
                    setText("");
                else {
                    setText("+" + s.toString());
                    setSelection(count + 1);
                }
                addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * A touch does not focus the field; the picker opens on click instead. Regular fields also
     * keep the listener in onClickListener so that callOnClick can run it.
     */
    private void setDate(boolean addDatePicker) {
        setFocusableInTouchMode(false);
        if (addDatePicker) {
            setOnClickListener(dateFilter);
            onClickListener = dateFilter;
        }
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
    }

    private void setDateTime(boolean addDateTimePicker) {
        setFocusableInTouchMode(false);
        if (addDateTimePicker) {
            setOnClickListener(dateTimeFilter);
            onClickListener = dateTimeFilter;
        }
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
    }

    private void setDecimal() {
        // This replaces any earlier filters. The keyboard allows a sign and a decimal point.
        setFilters(new InputFilter[]{decimalFilter});
        int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        setInputType(type);
    }

    private void setPhoneInternational() {
        // Caps the text at 21 characters on a phone keyboard, with no other filter.
        InputFilter lengthFilter = new InputFilter.LengthFilter(21);
        setFilters(new InputFilter[]{lengthFilter});
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private void setPhoneUS() {
        PhoneNumberFormattingTextWatcher textWatcher = new PhoneNumberFormattingTextWatcher() {
            // Reformats after every change longer than one character; on Lollipop and later,
            // formatting uses the US region.
            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {
                    String num;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        num = PhoneNumberUtils.formatNumber(s.toString());
                    else
                        num = PhoneNumberUtils.formatNumber(s.toString(), "US");
                    // For example, "555-123-4567" (12 characters) becomes "(555) 123-4567".
                    if (num.length() == 12) {
                        // Format: 111-111-1111 -> (111) 111-1111
                        char d1 = num.charAt(0);
                        char d2 = num.charAt(1);
                        char d3 = num.charAt(2);
                        char d4 = num.charAt(3);
                        if (Character.isDigit(d1) && Character.isDigit(d2) && Character.isDigit(d3) && d4 == '-')
                            num = String.format("(%s) %s", num.substring(0, 3), num.substring(4));
                    } else if (num.length() == 14) {
                        // Format: 1-111-111-1111 -> (111) 111-1111
                        char d1 = num.charAt(0);
                        char d2 = num.charAt(1);
                        char d3 = num.charAt(2);
                        char d4 = num.charAt(3);
                        char d5 = num.charAt(4);
                        char d6 = num.charAt(5);
                        if (Character.isDigit(d1) && (d2 == '-' || d2 == ' ') && Character.isDigit(d3) && Character.isDigit(d4) && Character.isDigit(d5) && d6 == '-')
                            num = String.format("(%s) %s", num.substring(2, 5), num.substring(6));
                    }
                    // setText runs this watcher again. The comparison skips setText once the text
                    // already matches, which ends the repeat when formatting gives the same
                    // string.
                    if (!getText().toString().equals(num)) {
                        setText(num);
                        int pos = getText().length();
                        // The cursor moves to the end after reformatting.
                        setSelection(pos);
                    }
                }
            }
        };
        addTextChangedListener(textWatcher);
        setInputType(InputType.TYPE_CLASS_PHONE);
        // 14 is the length of "(555) 123-4567".
        InputFilter lengthFilter = new InputFilter.LengthFilter(14); // US phone number allows 14 symbols max
        // reject phone keyboard symbols and separators so that only digits are typed
        setFilters(new InputFilter[]{lengthFilter, phoneUSOnlyValidDigitsFilter});
    }

    private void setTextProperCase() {
        // Text is multi-line, and the keyboard capitalizes the start of each sentence.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setSingleLine(false);
    }

    private void setTime(boolean addTimePicker) {
        setFocusableInTouchMode(false);
        if (addTimePicker) {
            setOnClickListener(timeFilter);
            onClickListener = timeFilter;
        }
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
    }

    private void setWhole() {
        // Signed integers only, with no decimal point on the keyboard.
        setFilters(new InputFilter[]{intFilter});
        int type = InputType.TYPE_CLASS_NUMBER;
        type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        setInputType(type);
    }

    /**
     * Passing null signals that the picker session has ended.
     */
    private void stateChange(Object selected) {
        if (stateChangeListener != null)
            stateChangeListener.onStateChange(selected);
    }

    public String getISOFormattedString() {
        return isoFormattedString;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // Keyboard suggestions follow canPaste, so they are off for calculation fields.
        return canPaste;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // A blocked paste returns false and inserts nothing.
        if (id == android.R.id.paste && !canPaste)
            return false;
        return super.onTextContextMenuItem(id);
    }

    /**
     * Runs only the stored picker listener, not View's own click handling. It returns false for
     * non-date fields and for non-regular date fields.
     */
    @Override
    public boolean callOnClick() {
        if (onClickListener != null) {
            onClickListener.onClick(this); // do callOnClick without verifying its "enabled" state
            return true;
        } else
            return false;
    }

    boolean canPaste() {
        return canPaste;
    }

    public void setCanPaste(boolean canPaste) {
        this.canPaste = canPaste;
    }

    /**
     * With the menu, selected text offers Copy only, as in a calculation field; without it,
     * neither a selection nor the cursor shows a menu.
     */
    public void setAllowMenu(boolean allowMenu) {
        // The cursor menu is blocked either way; only the selection menu changes.
        setCustomSelectionActionModeCallback(allowMenu ? selectionActionModeCallback : insertionActionModeCallback);
        setCustomInsertionActionModeCallback(insertionActionModeCallback);
    }

    public void clearDateTimeValue() {
        // The next picker opens at now. isoFormattedString keeps its last value.
        setText("");
        dateTimeMillis = 0;
    }

    public void enableNoDataInListLabel(boolean enable) {
        // An empty hint removes the no-value label.
        setHint(enable ? getContext().getString(R.string.custom_list_no_value) : "");
    }

    /**
     * A null isoDateTime stores null and leaves the text unchanged. If both parse attempts fail,
     * the second exception propagates to the caller.
     */
    public void setDateTimeValue(DateTimeParts dateTimeParts, String isoDateTime) {
        isoFormattedString = isoDateTime;
        if (isoDateTime != null) {
            DateTime dateTime;
            if (dateTimeParts == DateTimeParts.Time) {
                try { // try parsing ISO as time string ("10:30:15")
                    dateTime = timeFormatterISONoTz.parseLocalTime(isoDateTime).toDateTimeToday();
                } catch (IllegalArgumentException e) { // if parsing fails then probably a date time string was passed ("2017-01-01T10:30:15")
                    dateTime = dateTimeFormatterISONoTz.parseDateTime(isoDateTime);
                }
                // Time values are stored in full local form. For example, "10:30:15" becomes
                // today's date plus "T10:30:15". Other values keep the input string exactly as
                // given.
                isoFormattedString = dateTimeFormatterISONoTz.print(dateTime); // "yyyy-MM-dd'T'HH:mm:ss"
            } else {
                try { // try parsing ISO date time string in "yyyy-MM-dd'T'HH:mm:ss" format ("2017-01-01T10:30:15")
                    dateTime = dateTimeFormatterISONoTz.parseDateTime(isoDateTime);
                } catch (IllegalArgumentException e) { // if parsing fails then probably a date time string was passed in ISO "yyyy-MM-ddTHH:mm:ss+/-HH:mm" format
                    dateTime = dateTimeFormatterISO.parseDateTime(isoDateTime);
                }
            }
            // Needs dateTimeFormatter, which only date, time and date-time setups assign.
            setText(dateTimeFormatter.print(dateTime.getMillis()));
            if (dateTimeMillis == 0) // set initial value only if we don't have user selected date time to pick up at first use
                dateTimeMillis = dateTime.getMillis();
        }
    }

    /**
     * Only date-time controls accept a state. stateChange reports boxed Long millis, so a value
     * saved from onStateChange can be passed back here, and the next picker opens at it.
     */
    public void setState(Object state) {
        if (state != null && fieldControlType == FieldControlType.DateTime)
            dateTimeMillis = (Long) state;
    }

    /**
     * A null listener turns off all state and dialog reports.
     */
    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }
}
