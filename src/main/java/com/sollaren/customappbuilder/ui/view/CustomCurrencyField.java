/*
 * A numeric text field for entering and showing money amounts, bound to a form field's currency
 * and to its stored value. Each edit goes through an input filter that caps the number of integer
 * digits, then through a text watcher that reads every digit typed as a count of minor units,
 * reformats the amount with the currency symbol and writes the parsed BigDecimal into the field
 * data. Calculation fields and custom-list children are made read-only: they get their text from
 * setCalcValue or setSavedValue, and their menus allow only copy. Programmatic updates detach the
 * watcher around setText so the formatted text is not parsed a second time.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomCurrencyField extends EditText {

    /**
     * Fallback ISO code and symbol, used by createCurrencyFormat only when it is given no form
     * field.
     */
    private final static String US_DOLLAR_ISO_CURRENCY_CODE = "USD";

    private final static String US_DOLLAR_CURRENCY_SYMBOL = "$";

    private static final Logger Log = LoggerFactory.getLogger(CustomCurrencyField.class);

    /**
     * Largest number of integer digits the filter accepts; the fraction digits are added on top of
     * it.
     */
    private static int MAX_INTEGER_PART_LEN = 10;

    private Context context;

    private FormField formField;

    private FormFieldData formFieldData;

    private NumberFormat currencyFormat;

    private String isoCurrencyCode;

    /**
     * Number of characters the watcher skips before it inserts a '-' into formatted text that has
     * none.
     */
    private int currencySymbolLength;

    /**
     * Taken from the formatter, so it equals the currency's default fraction digits; both the
     * watcher and setCalcValue rely on it.
     */
    private int fractionDigits;

    private boolean isCalculationField;

    /**
     * False for calculation fields, so onTextContextMenuItem refuses paste on them.
     */
    private boolean canPaste;

    private CalcCondFieldsUpdateListner calcCondFieldsUpdateListener;

    /**
     * Selection menu for read-only fields, reduced to a single Copy entry.
     */
    private ActionMode.Callback selectionActionModeCallback = new ActionMode.Callback() {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The Copy title is read before menu.clear() because the item is gone after it.
            MenuItem menuItem = menu.findItem(android.R.id.copy);
            CharSequence title = menuItem.getTitle();
            menu.clear();
            menu.add(0, android.R.id.copy, 0, title);

            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returning false leaves Copy to the default handling of the text view.
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    /**
     * Returning false from onCreateActionMode stops the insertion menu from opening at all, so no
     * paste popup appears on read-only fields.
     */
    private ActionMode.Callback insertionActionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    /**
     * Rebuilds the whole text from its digits after every change, so the value is always reread
     * from scratch rather than adjusted.
     */
    private TextWatcher currencyTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (BuildConfigUtils.isCabInternal()) {
                Log.debug("onTextChanged(): {}", s.toString());
            }
            // setText below would call this watcher again and recurse, so it is detached until the
            // end of the method.
            removeTextChangedListener(this);
            String rawValue = s.toString();
            // A lone "-" is left in place so the user can start a negative amount before typing
            // any digit.
            if (!rawValue.equals("-")) {
                // "-" sign is specially added as it need to be dealt as a special character
                boolean isNegative = rawValue.contains("-");
                // Strip all non-digit characters for parsing
                String amountString = rawValue.replaceAll("[^\\d]", "");
                if (amountString.length() > 0) {
                    // With two fraction digits, text "$12.345" leaves the digits "12345", which
                    // become 123.45; each new digit shifts the previous ones one place to the
                    // left.
                    BigDecimal parsed = new BigDecimal(amountString).movePointLeft(fractionDigits);
                    if (isNegative) {
                        parsed = parsed.negate();
                    }
                    String formatted = formatCurrency(parsed, formField, currencyFormat);
                    // The formatter may drop the minus along with its prefix, so it is put back
                    // after the symbol: with "$", "$12.34" becomes "$-12.34".
                    if (isNegative && !formatted.contains("-")) {
                        formatted = new StringBuilder(formatted.substring(0, currencySymbolLength)).append('-').append(formatted.substring(currencySymbolLength)).toString();
                    }
                    setText(formatted);
                    // When the text ends in something other than a digit, the cursor goes to the
                    // first character from the start that is not a digit, comma or period;
                    // otherwise it goes to the end.
                    if (!Character.isDigit(formatted.charAt(formatted.length() - 1))) {
                        // Without this code snippet sometime cursor pos is not exact
                        int pos = 0;
                        for (; pos < formatted.length(); pos++) {
                            char chr = formatted.charAt(pos);
                            if (!Character.isDigit(chr) && chr != ',' && chr != '.') {
                                break;
                            }
                        }
                        setSelection(pos);
                    } else {
                        setSelection(formatted.length());
                    }
                    // Only the parsed number is stored, never the formatted string.
                    formFieldData.setValue(parsed);
                } else {
                    formFieldData.setValue(null);    // reset value on invalid input
                }
            }
            addTextChangedListener(this);
        }


        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns "" to reject an edit and null to accept it unchanged.
     */
    private InputFilter currencyInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned destSpanned, int destStart, int destEnd) {
            if (formField.isCalculationField()) { // handle calculation field
                // Strip all non-digit characters for parsing
                String newSourceStr = source.toString()
                        .replaceAll("[^\\d]", "");
                int newSourceStrLen = newSourceStr.length();    // future result part
                // Here only the digits of the incoming text are counted, because calculation
                // results arrive as a whole replacement rather than keystroke by keystroke.
                if (newSourceStrLen - fractionDigits > MAX_INTEGER_PART_LEN) {
                    setText("");
                    setHint(R.string.value_max2);
                    formFieldData.setValue(null);    // reset value on invalid input
                    // Another toast is shown only when the last one is no longer showing.
                    if (!Utilities.isToastShown(ooRangeToast)) {
                        ooRangeToast = Utilities.showMessage(context, getResources().getString(R.string.value_max2));
                    }
                    return "";
                } else {
                    setHint(R.string.result);
                }
            } else if (!formField.isCustomListChild()) { // handle normal field; list children are display-only
                // This counts the digits the field would hold after the edit, ignoring leading
                // zeros. With 2 fraction digits, more than 12 digits is refused, so the integer
                // part stops at 10. A bare "-" always passes.
                String changedSourceStr = source.toString()
                        .equals("-") ? "-" : new StringBuilder(destSpanned)
                        .replace(destStart, destEnd, source.subSequence(start, end).toString())
                        .toString().replaceAll("[^\\d]", "").replaceFirst("^0+", "");
                if (changedSourceStr.length() - fractionDigits > MAX_INTEGER_PART_LEN) {
                    return "";
                }
            }
            // Custom-list children are never checked, and edits within the limit pass unchanged.
            return null;
        }
    };


    /**
     * Kept so that repeated out-of-range results reuse one visible toast.
     */
    private Toast ooRangeToast;

    public CustomCurrencyField(Context context) {
        super(context);
    }

    /**
     * Sets up either an editable field or a read-only display, then loads the saved value and
     * attaches the filter and key listener.
     */
    public CustomCurrencyField(Context context, FormField formField, FormFieldData formFieldData,
                               CalcCondFieldsUpdateListner calcCondFieldsUpdateListener) {
        super(context);

        this.context = context;
        this.formField = formField;
        this.formFieldData = formFieldData;
        this.calcCondFieldsUpdateListener = calcCondFieldsUpdateListener;
        // The form field index is stored as the view tag.
        this.setTag(formField.getIndex());
        this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.isCalculationField = formField.isCalculationField();
        this.canPaste = !isCalculationField;
        // Read-only fields lose focus, clicks, long clicks and keys, and get a transparent
        // background.
        if (isCalculationField || formField.isCustomListChild()) {
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOnClickListener(null);
            setOnLongClickListener(null);
            setLongClickable(false);
            setKeyListener(null);
            setBackgroundResource(R.color.transparent);
            if (isCalculationField) {
                this.setHint(context.getResources().getString(R.string.result));
            } else if (formField.isCustomListChild()) {
                this.setHintTextColor(context.getColor(R.color.transfer_no_data_color));
            }
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
            setCustomInsertionActionModeCallback(insertionActionModeCallback);
        } else {
            setBackgroundResource(R.drawable.edit_text_box);
        }

        // The formatter must exist before fractionDigits and the ISO code are read from it, and
        // before setSavedValue formats anything.
        this.currencyFormat = getCurrencyFormat(formField);
        this.currencySymbolLength = formField.getCurrency().getCurrencySymbol().length();
        this.fractionDigits = currencyFormat.getMaximumFractionDigits();
        this.isoCurrencyCode = currencyFormat.getCurrency().getCurrencyCode();
        this.addTextChangedListener(currencyTextWatcher);
        // The saved value is written before setFilters, so the digit limit does not apply to it.
        setSavedValue();
        this.setFilters(new InputFilter[]{currencyInputFilter});
        this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Read-only fields get no key listener, also not the one that setInputType brings.
        this.setKeyListener(isCalculationField || formField.isCustomListChild() ? null : SignedCurrencyKeyListener.getInstance());
        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done moves focus to the next view downward and hides the keyboard; other actions
                // are passed on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                    v.requestFocus(View.FOCUS_DOWN);
                    Utilities.hideKeyboard(context, v);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds an English-language formatter for the country given by the first two letters of the
     * ISO code, for example "EUR" gives country "EU"; a code shorter than two characters falls
     * back to "US".
     */
    private static NumberFormat createCurrencyFormat(FormField formField) {
        String isoCurrencyCode;
        String currencySymbol;
        if (formField != null) {
            isoCurrencyCode = formField.getCurrency().getISOCode();
            currencySymbol = formField.getCurrency().getCurrencySymbol();
        } else {
            // if currency not set use US dollar by default
            isoCurrencyCode = US_DOLLAR_ISO_CURRENCY_CODE;
            currencySymbol = US_DOLLAR_CURRENCY_SYMBOL;
        }

        String country = isoCurrencyCode.length() >= 2
                ? isoCurrencyCode.substring(0, 2) : "US";
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", country));
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        Currency currency = Currency.getInstance(isoCurrencyCode);
        currencyFormatter.setCurrency(currency);
        DecimalFormat decimalFormat = (DecimalFormat) currencyFormatter;
        // Negative amounts show the symbol followed by a minus, e.g. "$-5.00", with nothing after
        // the number.
        decimalFormat.setNegativePrefix(currencySymbol + "-");
        decimalFormat.setNegativeSuffix("");
        // The fraction digits follow the currency: two for USD, zero for a currency with no minor
        // unit.
        currencyFormatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return currencyFormatter;
    }

    /**
     * Formats a value and makes sure it starts with the form field's own symbol; a null formatter
     * is replaced by a new one built from the field.
     */
    public static String formatCurrency(Object value, FormField formField, NumberFormat currencyFormat) {
        if (currencyFormat == null) {
            currencyFormat = getCurrencyFormat(formField);
        }
        String text = currencyFormat.format(value);
        String currencySymbol = formField.getCurrency().getCurrencySymbol();
        if (text.startsWith(currencySymbol)) {
            return text;
        }
        int textLen = text.length();
        // Anything ahead of the first digit, a minus sign included, is replaced by the symbol:
        // "X-7.00" with symbol "$" becomes "$7.00", which is why the watcher puts the minus back.
        for (int i = 0; i < textLen; i++) {
            char chr = text.charAt(i);
            if (Character.isDigit(chr)) {
                // Prefix the currency symbol to the text starting at the first digit
                return currencySymbol + text.substring(i);
            }
        }
        return text;
    }

    public static NumberFormat getCurrencyFormat(FormField formField) {
        return createCurrencyFormat(formField);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Paste is dropped only when canPaste is false; every other menu action goes to EditText.
        if (id == android.R.id.paste && !canPaste) {
            return false;
        }
        return super.onTextContextMenuItem(id);
    }

    boolean canPaste() {
        return canPaste;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    public void enableNoDataInListLabel(boolean enable) {
        setHint(enable ? getContext().getString(R.string.custom_list_no_value) : "");
    }

    public TextWatcher getTextChangeListener() {
        return currencyTextWatcher;
    }

    /**
     * Shows a computed value; String data is ignored, BigInteger is converted, and any other type
     * is cast to BigDecimal.
     */
    public void setCalcValue(Object data) {
        if (!(data instanceof String)) {
            removeTextChangedListener(currencyTextWatcher);
            BigDecimal value = (data instanceof BigInteger) ? new BigDecimal((BigInteger) data) : (BigDecimal) data;
            // RoundingMode.DOWN truncates toward zero: 12.349 becomes 12.34 and -12.349 becomes
            // -12.34.
            value = value.setScale(fractionDigits, RoundingMode.DOWN);
            formFieldData.setValue(value);
            setText(formatCurrency(value, formField, currencyFormat));
            // Dependent condition fields are always refreshed, while calculation fields are
            // refreshed only when this field is not itself a calculation.
            calcCondFieldsUpdateListener.updateConditionFields(formField, 0, false);
            if (!formField.isCalculationField()) {
                calcCondFieldsUpdateListener.updateCalculationFields(formField, 0);
            }
            addTextChangedListener(currencyTextWatcher);
        }
    }

    /**
     * Does nothing when no value is stored, so the hint stays visible.
     */
    public void setSavedValue() {
        if (formFieldData.getValue() != null) {
            removeTextChangedListener(currencyTextWatcher);
            setText(formatCurrency(formFieldData.getValue(), formField, currencyFormat));
            addTextChangedListener(currencyTextWatcher);
        }
    }

}
