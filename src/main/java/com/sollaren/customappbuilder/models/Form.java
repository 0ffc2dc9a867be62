/*
 * Holds a form's pages and runs its calculations and visibility conditions. buildCalculations
 * compiles each field formula and each page or field condition into tokens. On every field that a
 * formula or condition references, it records the path of the dependent so that later changes can
 * be pushed on. When a value changes, updateCalculationField, updateConditionField and
 * updateConditionPage evaluate the compiled tokens through CABCalc, with this object answering
 * value lookups as the FieldValuesListener. They write results into the current FormData, notify
 * the optional CalcCondResultsListener, then follow the recorded references up to a fixed depth. A
 * form made by createFromSection stands for one section item, with one page indexed 1, and reaches
 * outside fields through its main form and that form's data.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.calc.CABCalc;
import com.sollaren.customappbuilder.calc.CABCalcException;
import com.sollaren.customappbuilder.calc.CABCalcParseException;
import com.sollaren.customappbuilder.calc.CABCalcParser;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.calc.FieldValuesListener;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.ui.fragment.CalcCondResultsListener;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * setFormData must be called before any value lookup, initialisation or update. setDataAccess must
 * be called before aggregate values or section items are used.
 */
public class Form extends BaseModel implements FieldValuesListener, CalcCondFieldsUpdateListner {

    /**
     * Index given to the single page of a form built by createFromSection. Section sub-field paths
     * are resolved against this page.
     */
    static public final int DEFAULT_SECTION_PAGE_INDEX  = 1;

    static final private Logger Log = LoggerFactory.getLogger(Form.class);
    /**
     * Forms whose engine version is above this value are not compiled. All calculations and
     * conditions then stay without tokens.
     */
    static public final int SUPPORTED_ENGINE_VERSION = 9;

    private int EngineVersion;
    private List<FormPage> Pages;

    /**
     * Evaluator shared by every calculation and condition of this form; it is fed the compiled
     * token lists.
     */
    private CABCalc cabCalc;
    /**
     * Data whose values are read and written by calculations and conditions; it is swapped per
     * item when a section form is reused.
     */
    private FormData formData;
    /**
     * Depth at which propagation stops. Each hop from a changed field or page to its dependents
     * adds one, starting from 0 at initialisation.
     */
    static private final int MAX_CALC_COND_RECURSION_LIMIT = 10;
    /**
     * True for a top-level form; false only for forms made by createFromSection, which changes how
     * paths are resolved.
     */
    private boolean isMainForm;
    /**
     * Page and field index of the section field in the main form. A section form uses them to
     * build the three-part paths of its dependents.
     */
    private int mainFormSectionFieldPageIndex;
    private int mainFormSectionFieldIndex;
    /**
     * Main form and its data, set only on section forms. They resolve references that point
     * outside the section.
     */
    private Form mainForm;
    private FormData mainFormData;
    /**
     * Used for aggregate values and for loading and saving section items; may stay null when
     * neither is needed.
     */
    private IDataAccess dataAccess;
    /**
     * Optional receiver of each calculation result and condition result as it is written; null
     * skips all notifications.
     */
    private CalcCondResultsListener calcCondResultListener;

    /**
     * A new form counts as a main form until createFromSection marks it otherwise.
     */
    public Form() {
        cabCalc = new CABCalc();
        isMainForm = true;
    }

    /**
     * Compiles one container. Its own conditions come first, then each field's formula with its
     * references, then each field's conditions. The shared parser turns the infix text into
     * tokens.
     */
    private void buildCalculations(FieldsContainer fieldsContainer, Pattern pattern, CABCalcParser parser) throws CABCalcParseException
    {
        Matcher matcher = null;

        // Check for conditions on the page
        if (fieldsContainer.getConditions() != null && fieldsContainer.getConditions().size() > 0)
            buildConditions(fieldsContainer, null, pattern, parser);

        if (fieldsContainer.getFields() != null && fieldsContainer.getFields().size() > 0) {
            // Loop through page fields
            for (FormField field : fieldsContainer.getFields()) {
                String formula = field.getFormula();
                if (!TextUtils.isEmpty(formula)) {
                    String fieldPath;
                    // The dependent's path is two-part in a main form. In a section form it is
                    // three-part, so main-form fields that a sub-field depends on carry a section
                    // path, and updateCalculationFields routes that path to
                    // updateSectionFieldItems.
                    if (isMainForm())
                        fieldPath = FieldPathUtils.buildPath(fieldsContainer.getIndex(), field.getIndex());
                    else
                        fieldPath = FieldPathUtils.buildPath(mainFormSectionFieldPageIndex, mainFormSectionFieldIndex, field.getIndex());

                    // Each match of the bracketed pattern is one referenced path inside the
                    // formula text.
                    matcher = pattern.matcher(formula);
                    while (matcher.find()) {
                        String path = formula.substring(matcher.start(), matcher.end());
                        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
                        FormField referencedField = null;
                        if (isMainForm()) {
                            referencedField = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                        }
                        else {
                            // A plain page/field path points into the main form. A section path
                            // points to a sub-field on this form's single page.
                            if (!pathValues.isSectionFieldPath()) {
                                // Reference to a different page in the main form
                                if (mainForm != null)
                                    referencedField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                            }
                            else
                                referencedField = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
                        }
                        // A reference that resolves to no field is skipped silently; the formula
                        // is still compiled below.
                        if (referencedField != null)
                            referencedField.addCalculationReference(fieldPath);
                    }

                    // Compile formula tokens for use during calculation
                    field.setCalcTokens(parser.parseInfixExpression(formula));
                }

                // Field conditions are compiled even when the field has no formula.
                if (field.getConditions() != null && field.getConditions().size() > 0)
                    buildConditions(fieldsContainer, field, pattern, parser);
            }
        }
    }

    /**
     * A null formField means the conditions belong to the container itself, such as a page.
     * Otherwise they belong to that field.
     */
    private void buildConditions(FieldsContainer fieldsContainer, FormField formField, Pattern pattern, CABCalcParser parser) throws CABCalcParseException
    {
        Matcher matcher = null;

        // A container path holds only the page index. updateConditionFields later tells it from a
        // field path with isFieldPath and sends it to updateConditionPage.
        String fieldPath;
        if (formField == null)
            fieldPath = FieldPathUtils.buildPath(fieldsContainer.getIndex());
        else
            fieldPath = FieldPathUtils.buildPath(fieldsContainer.getIndex(), formField.getIndex());

        Map<FormConditionType, String> conditions;
        if (formField != null)
            conditions = formField.getConditions();
        else
            conditions = fieldsContainer.getConditions();

        // One entry per condition type. The referencing field's list of references is kept per
        // type.
        for (Map.Entry<FormConditionType, String> entry : conditions.entrySet()) {
            FormConditionType type = entry.getKey();
            String condition = entry.getValue();

            // An empty condition gets no tokens, so evaluateCondition later returns false for that
            // type.
            if (!TextUtils.isEmpty(condition)) {
                matcher = pattern.matcher(condition);
                while (matcher.find()) {
                    String path = condition.substring(matcher.start(), matcher.end());
                    FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
                    FormField referencedField = null;
                    if (isMainForm()) {
                        referencedField = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                    }
                    else {
                        if (!pathValues.isSectionFieldPath()) {
                            // Reference to a different page in the main form
                            if (mainForm != null)
                                referencedField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                        }
                        else
                            referencedField = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
                    }
                    // Recording the reference under its type lets updateConditionFields follow
                    // only Hidden references.
                    if (referencedField != null)
                        referencedField.addConditionReference(type, fieldPath);
                }

                // Compile condition tokens for use during evaluation
                if (formField == null)
                    fieldsContainer.addConditionTokens(type, parser.parseInfixExpression(condition));
                else
                    formField.addConditionTokens(type, parser.parseInfixExpression(condition));
            }
        }
    }

    /**
     * pageIndex and index locate the section field in mainForm. With a null formSection the page
     * keeps whatever field list FormPage starts with.
     */
    public static Form createFromSection(int pageIndex, int index,
                                         FormSection formSection,
                                         Form mainForm, FormData mainFormData)
    {
        FormPage page = new FormPage();
        // Literal 1, equal to DEFAULT_SECTION_PAGE_INDEX, so section paths resolve to this page.
        page.setIndex(1);
        if (formSection != null)
            page.setFields(formSection.getFields());

        Form form = new Form();
        form.Pages = new ArrayList<>();
        form.Pages.add(page);
        form.isMainForm = false;
        form.mainFormSectionFieldPageIndex = pageIndex;
        form.mainFormSectionFieldIndex = index;
        // mainForm and mainFormData must be assigned before buildCalculations, because references
        // outside the section are resolved through mainForm while compiling.
        form.mainForm = mainForm;
        form.mainFormData = mainFormData;
        // EngineVersion is never set here, so it keeps its default 0, which is below the supported
        // version, and compiling runs.
        form.buildCalculations();

        return form;
    }

    /**
     * Compiles every page once; one pattern and one parser are reused for all expressions.
     */
    public void buildCalculations() {
        try {
            if (isEngineVersionSupported()) {
                Pattern pattern = Pattern.compile("\\[P([^]]+)\\]");
                CABCalcParser parser = new CABCalcParser();
                // Pages must be set before this call; pages are compiled in list order.
                for (FieldsContainer fieldsContainer : Pages)
                    buildCalculations(fieldsContainer, pattern, parser);
            }
            else
                Log.error("buildCalculations(): Won't build form calcs due to form engine version not supported - {}", getEngineVersionsStr());
        }
        catch (CABCalcParseException e) {
            // A parse error ends compiling at the failing expression. Containers done earlier keep
            // their tokens; later ones get none.
            Log.error("buildCalculations(): ", e);
        }
    }

    /**
     * Returns null only when the field has no compiled tokens, and updateCalculationField uses
     * that null to skip the field. Evaluation errors propagate to the caller.
     */
    public Object calculateField(FormField field, FieldValuesListener valuesListener) throws CABCalcException {
        Object result = null;

        if (field.getCalcTokens() != null)
            result = cabCalc.evaluateCompiledExpression(field.getCalcTokens(), valuesListener, false);

        return result;
    }

    @Override
    public boolean equals(Object object) {
        // Equality uses only the engine version and the pages. Calculation state, data and
        // listeners are not compared.
        if (!(object instanceof Form)) return false;
        Form objForm = (Form) object;
        if (this.EngineVersion != objForm.EngineVersion)
            return false;
        else
            return Utilities.areListsEqual(Pages, objForm.Pages);
    }

    /**
     * Chooses the field's tokens when a field is given, else the container's. Missing tokens give
     * false, which callers treat as not hidden.
     */
    public boolean evaluateCondition(FormConditionType type, FieldsContainer fieldsContainer, FormField formField, FieldValuesListener valuesListener) throws CABCalcException
    {
        List tokens;
        if (formField == null)
            tokens = fieldsContainer.getConditionTokens(type);
        else
            tokens = formField.getConditionTokens(type);

        if (tokens != null)
            return (Boolean) cabCalc.evaluateCompiledExpression(tokens, valuesListener, true);
        return false;
    }

    /**
     * Collects the fields whose custom list reference path equals the given path. As a side effect
     * it stamps the page index on each matching field and on each CustomList field.
     */
    public List<FormField> findCustomListChildren(String customFormFieldReference) {
        List<FormField> formFields = new ArrayList<>();

        for (FieldsContainer page : Pages) {
            if (page.getFields() != null && page.getFields().size() > 0) {
                for (FormField formField : page.getFields()) {
                    // If the field is an embedded custom list field then it does not have a
                    // reference to itself so just save the page index and continue
                    if (formField.getControlType() == FieldControlType.CustomList) {
                        formField.setPageIndex(page.getIndex());
                        continue;
                    }

                    CustomListFormFieldReference customListFormFieldReference = formField.getCustomListFormFieldReference();
                    if (customListFormFieldReference != null) {
                        String fieldPath = customListFormFieldReference.getFieldPath();
                        // References inside a section form hold paths without the section page.
                        // They are prefixed with it so they compare with the paths the caller
                        // uses.
                        if (!isMainForm)
                            fieldPath = FieldPathUtils.buildPath(DEFAULT_SECTION_PAGE_INDEX, fieldPath);
                        if (fieldPath.equals(customFormFieldReference)) {
                            formField.setPageIndex(page.getIndex());
                            formFields.add(formField);
                        }
                    }
                }
            }
        }

        return formFields;
    }

    public FormField findFormField(int index, int fieldIndex) {
        // -1 means no section field index, so only fieldIndex is matched.
        return findFormField(index, fieldIndex, -1);
    }

    /**
     * Pages are matched by their index, not by their list position. Null is returned when the page
     * or the field is absent.
     */
    public FormField findFormField(int pageIndex, int fieldIndex, int sectionFieldIndex) {
        FormField matchingSollarenFormField = null;
        FormPage matchingPage = null;
        for (FormPage page : Pages) {
            if (page.getIndex() == pageIndex) {
                matchingPage = page;
                break;
            }
        }

        if (matchingPage != null) {
            // In a section form, a given section index selects the field; fieldIndex is then
            // ignored.
            if (!isMainForm() && sectionFieldIndex != -1) {
                // If sub form only one page has only 1 field, the one in the section
                for (FormField field : matchingPage.getFields()) {
                    if (field.getIndex() == sectionFieldIndex) {
                        matchingSollarenFormField = field;
                        break;
                    }
                }
            }
            else {
                for (FormField field : matchingPage.getFields()) {
                    if (field.getIndex() == fieldIndex) {
                        matchingSollarenFormField = field;
                        break;
                    }
                }
            }
        }
        return matchingSollarenFormField;
    }

    public FormField findFormField(String fieldPath)
    {
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);

        // The page is still looked up by the path's page index. A section path only selects the
        // field within that page.
        return findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex(), pathValues.getSectionFieldIndex());
    }

    /**
     * Resolves the page named by a path; any field parts of the path are ignored. Returns null
     * when no page has that index.
     */
    public FieldsContainer findFormPage(String fieldPath)
    {
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);

        FieldsContainer page = null;
        for (FieldsContainer pageCandidate : Pages) {
            if (pageCandidate.getIndex() == pathValues.getPageIndex()) {
                page = pageCandidate;
                break;
            }
        }
        return page;
    }

    public int getEngineVersion() {
        return EngineVersion;
    }

    /**
     * Used in log messages when compiling is refused.
     */
    public String getEngineVersionsStr() {
        return String.format("Supported: %d Actual: %d", SUPPORTED_ENGINE_VERSION, EngineVersion);
    }

    /**
     * Adds the module id of every CustomList field to the given set, creating one when null.
     * Fields at page level and one level down inside Repeatable or Table sections are covered; ids
     * repeated across forms collapse in the set.
     */
    public Set<Long> getCustomListIds(String formName, Set<Long> customListIds) {
        List<FormField> fields;
        if (customListIds == null)
            customListIds = new HashSet<>();

        for (FieldsContainer page : Pages) {
            fields = page.getFields();
            // Every page here must have a non-null field list.
            for (FormField field : fields) {
                if (field.getControlType() == FieldControlType.CustomList) {
                    customListIds.add(field.getCustomListFormFieldData().getCompanyModuleId());
                }
                else if (field.getControlType() == FieldControlType.Repeatable || field.getControlType() == FieldControlType.Table) {
                    // Repeatable and Table fields must have a section with a field list.
                    for (FormField subField : field.getSection().getFields()) {
                        if (subField.getControlType() == FieldControlType.CustomList)
                            customListIds.add(subField.getCustomListFormFieldData().getCompanyModuleId());
                    }
                }
            }
        }
        Log.debug("getCustomListIds(): Form={}, IDs={}", formName, customListIds.toString());

        return customListIds;
    }

    public List<FormPage> getPages() {
        return Pages;
    }

    /**
     * Resets visibility and forces a recalculation on every page in list order. This should run
     * after setFormData and before the user edits values.
     */
    public void initCalcCondFieldValues() {
        FieldsContainer page;
        int numPages = Pages.size();
        int pageIdx;
        String fieldPath;

        // Start off by resetting all conditions
        for (pageIdx = 0; pageIdx < numPages; pageIdx++) {
            page = Pages.get(pageIdx);
            // The page at list position 0 never has its page condition re-evaluated here, so the
            // opening page keeps its visibility.
            if (pageIdx > 0) {
                // If page is conditional then hide it and reevaluate the page's conditions
                fieldPath = FieldPathUtils.buildPath(page.getIndex());
                // resetFlag true makes updateConditionPage write the result even when it matches
                // the stored state.
                if (page.isConditionPage(FormConditionType.Hidden))
                    updateConditionPage(FormConditionType.Hidden, fieldPath, 0, true);
            }

            initCalcCondFieldValues(page);
        }
    }

    /**
     * Re-evaluates the Hidden condition and recalculates each field of one page, each starting a
     * chain at recursion level 0.
     */
    public void initCalcCondFieldValues(FieldsContainer page) {
        List<FormField> fields;
        FormField field;
        String fieldPath;

        fields = page.getFields();
        if (fields != null && fields.size() > 0) {
            int numFields = fields.size();
            for (int i = 0; i < numFields; i++) {
                field = fields.get(i);
                // Always a two-part path. In a section form it names page 1, which the update
                // methods resolve on this form.
                fieldPath = FieldPathUtils.buildPath(page.getIndex(), field.getIndex());

                // If field is conditional then hide it and reevaluate the field's condition
                if (field.isConditionField(FormConditionType.Hidden))
                    updateConditionField(FormConditionType.Hidden, fieldPath, 0, true);

                // If field has a calculation then force a recalc on it
                if (field.isCalculationField())
                    updateCalculationField(fieldPath, 0);
            }
        }
    }

    public boolean isEmpty() {
        return (Pages == null || Pages.size() == 0);
    }

    public boolean isEngineVersionSupported() {
        // For example, version 9 passes and 10 fails; an unset version of 0 passes.
        return (EngineVersion <= SUPPORTED_ENGINE_VERSION);
    }

    public boolean isMainForm() {
        return isMainForm;
    }

    public void setCalcCondResultListener(CalcCondResultsListener calcCondResultListener) {
        this.calcCondResultListener = calcCondResultListener;
    }

    public void setDataAccess(IDataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    public void setEngineVersion(int engineVersion) {
        EngineVersion = engineVersion;
    }

    public void setFormData(FormData formData) {
        this.formData = formData;
    }

    /**
     * Adds the page and field values that the form data lacks, as the form's pages do when they
     * are shown, so that calculations and conditions find a value for every field. A null
     * formData means the one set with setFormData. New values take readOnly; existing values
     * take it too when overwriteReadOnly is set.
     */
    public void createFormFieldData(boolean readOnly, FormData formData, boolean overwriteReadOnly) {
        // data must end up non-null, or the loop fails on the first page.
        FormData data = formData != null ? formData : this.formData;

        for (FormPage page : Pages) {
            // The page-level entry, keyed by page index alone, is the one updateConditionPage
            // reads and hides.
            FormFieldData pageValue = data.findPageValue(page.getIndex());
            if (pageValue == null) {
                pageValue = new FormFieldData(page.getIndex());
                pageValue.setReadOnly(readOnly);
                data.getFieldValues().add(pageValue);
            }

            for (FormField field : page.getFields()) {
                FormFieldData value = data.findFieldValue(page.getIndex(), field.getIndex());
                if (value == null) {
                    value = new FormFieldData(page.getIndex(), field.getIndex());
                    // The label flag is set only when the value is created; existing values keep
                    // theirs.
                    value.setLabel(field.getControlType() == FieldControlType.Label);
                    value.setReadOnly(readOnly);
                    data.getFieldValues().add(value);
                } else if (overwriteReadOnly) {
                    value.setReadOnly(readOnly);
                }
            }
        }
    }

    public void setPages(List<FormPage> pages) {
        Pages = pages;
    }

    /**
     * Serves aggregate tokens. A main form reads its own data; a section form reads the main
     * form's data, where the section field lives.
     */
    @Override
    public Object getAggregateValue(CABCalcTokenType tokenType, String fieldPath, boolean resetFlag) {
        Object value = null;

        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);
        FormData aggregateFormData = isMainForm() ? formData : mainFormData;
        // Looked up by page and field index only; the section field index goes separately to
        // FormFieldData.getAggregateValue.
        FormFieldData formFieldData = aggregateFormData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
        // Aggregate type codes: 0 = sum, 1 = max, 2 = min, 3 = average, 4 = count
        int aggregateType;
        // Any token type outside the five aggregates returns null here, before the data lookup.
        switch (tokenType) {
            case Sum:
                aggregateType = 0;
                break;
            case Min:
                aggregateType = 2;
                break;
            case Max:
                aggregateType = 1;
                break;
            case Avg:
                aggregateType = 3;
                break;
            case Count:
                aggregateType = 4;
                break;
            default:
                return null;
        }
        // Missing data yields NullValue during a reset and zero otherwise, so the evaluator still
        // receives a value.
        if (formFieldData == null) {
            Log.error("getAggregateValue(): Could not find form field data with path: {}", fieldPath);
            return (resetFlag ? FieldValuesListener.NullValue : BigInteger.ZERO);
        }
        value = formFieldData.getAggregateValue(aggregateType, aggregateFormData.getFormHeaderId(), pathValues.getSectionFieldIndex(), dataAccess);
        // A hidden field counts as no value, whatever was aggregated. For example, a hidden Sum
        // field gives zero when not resetting.
        if (resetFlag) {
            if (formFieldData.isHidden() || value == null)
                value = FieldValuesListener.NullValue;
        }
        else {
            if (formFieldData.isHidden() || value == null)
                value = BigInteger.ZERO;
        }

        return value;
    }

    /**
     * Value callback used by CABCalc. Returns null, after logging, when the field or its data
     * cannot be found.
     */
    @Override
    public Object getFieldValue(String fieldPath, boolean resetFlag) {
        Object value = null;
        FormField formField = null;
        FormFieldData formFieldData = null;

        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);
        // Main form paths are page/field. In a section form, section paths read this item's data
        // and other paths read the main form.
        if (isMainForm()) {
            formField = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
            formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
        }
        else {
            if (pathValues.isSectionFieldPath()) {
                formField = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
                formFieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
            }
            else {
                // Reference to a different page in the main form
                formField = mainForm.findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
                formFieldData = mainFormData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
            }
        }

        if (formField != null) {
            if (formFieldData != null) {
                List<Object> values = formFieldData.getValues();
                // Array field or field holding a list of values
                if (formField.getInstances() == InstanceType.ArrayType || values != null) {
                    // When not resetting, a hidden array field still returns its values.
                    if (resetFlag && (formFieldData.isHidden() || values == null))
                        value = FieldValuesListener.EmptyArray;
                    else
                        value = values;
                }
                // Single value field
                else if (formField.getInstances() == InstanceType.SingleType) {
                    // Hidden or empty single values become NullValue during a reset and zero
                    // otherwise. For example, a hidden field holding 5 reads as 0.
                    value = formFieldData.getValue();
                    if (formFieldData.isHidden() || value == null)
                        value = (resetFlag ? FieldValuesListener.NullValue : BigInteger.ZERO);
                }
            }
            else
                Log.error("getFieldValue(): Could not find form field data with path: {}", fieldPath);
        }
        else
            Log.error("getFieldValue(): Could not find form field with path: {}", fieldPath);

        return value;
    }


    /**
     * Returns the fields of the first page in list order, or null when there are no pages.
     */
    public List<FormField> getFirstPageFields() {
        if (Pages.size() >= 1)
            return Pages.get(0).getFields();
        return null;
    }

    /**
     * Recalculates one field, stores the result unless the data is read-only, then propagates to
     * its dependents.
     */
    public void updateCalculationField(String fieldPath, int recurseLevel) {
        FormField field = null;
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);

        // A section path selects the sub-field on page 1 of this form.
        if (pathValues.isSectionFieldPath())
            field = findFormField(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
        else
            field = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());

        if (field == null) {
            Log.error("updateCalculationField(): Could not find field using path: {}", fieldPath);
            return;
        }

        Log.debug("updateCalculationField(): path: {} - field: {} - formula: {}",
                fieldPath,
                (BuildConfigUtils.isCabInternal() ? field.getCaption() : "HIDDEN"),
                field.getFormula());

        // Evaluation errors leave an empty string. That string is still stored and propagated, so
        // a failed formula blanks the field.
        Object result = "";
        try {
            result = calculateField(field, this);
        }
        catch (ArithmeticException|CABCalcException e) {
            Log.error("updateCalculationField(): Calculation result error: {} ", e.getMessage());
            result = "";
        }
        // Null means no compiled formula, so nothing is stored and nothing propagates.
        if (result == null) {
            Log.debug("updateCalculationField(): No compiled formula - skipping: {}", fieldPath);
            return;
        }
        // toPlainString keeps large and small decimals free of exponent notation, for example 1000
        // rather than 1E+3.
        String resultStr = (result instanceof BigDecimal ? ((BigDecimal) result).toPlainString() : result.toString());
        if (BuildConfigUtils.isCabInternal())
            Log.debug("updateCalculationField(): Calculation result: {}", resultStr);
        else
            Log.debug("updateCalculationField(): Calculation result computed ");

        FormFieldData formFieldData;
        // Only a section form maps a section path to page 1. A main form uses the path's page and
        // field index.
        if (pathValues.isSectionFieldPath() && !isMainForm)
            formFieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX, pathValues.getSectionFieldIndex());
        else
            formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
        if (formFieldData != null) {
            // A read-only field keeps its stored value and the listener is not told, but its
            // dependents are still recalculated below.
            if (!formFieldData.isReadOnly()) {
                formFieldData.setValue(result);
                if (calcCondResultListener != null)
                    calcCondResultListener.setCalculationResult(fieldPath, result);
            }
            else
                Log.error("updateCalculationField(): Field is read only - won't update: {}", fieldPath);
        }
        else {
            Log.error("updateCalculationField(): Could not find field data using path: {}", fieldPath);
        }

        // Reaching the cap stops propagation only; this field has already been updated.
        if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT)
            Log.error("updateCalculationField(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
        else {
            recurseLevel++;
            // Conditions are updated before calculations, and without reset, so only changed
            // visibility is written.
            updateConditionFields(field, recurseLevel, false);
            updateCalculationFields(field, recurseLevel);
        }
    }

    /**
     * Follows every calculation reference of the changed field at the given level.
     */
    @Override
    public void updateCalculationFields(FormField field, int recurseLevel) {
        // If field is used in field calculations then update those as well
        if (field.getCalcReferences() != null) {
            Log.debug("updateCalculationFields(): Referenced calculation field change: index: {} - caption: {} - recurse level: {}",
                    field.getIndex(), field.getCaption(), recurseLevel);
            for (String calcRef : field.getCalcReferences()) {
                // In a main form, a three-part path names a dependent inside a section. Every
                // stored item of that section is then recomputed instead of a single field.
                if (isMainForm && FieldPathUtils.isSectionFieldPath(calcRef))
                    updateSectionFieldItems(calcRef, recurseLevel);
                else
                    updateCalculationField(calcRef, recurseLevel);
            }
        }
    }

    /**
     * Evaluates one condition of a field. A true result means hidden; it is written only when it
     * differs from the stored state or when resetting.
     */
    public void updateConditionField(FormConditionType type, String fieldPath, int recurseLevel, boolean resetFlag) {
        FormField field = null;

        // The path-based lookup honours a section field index, so section forms find their
        // sub-fields.
        field = findFormField(fieldPath);

        if (field == null) {
            Log.error("updateConditionField(): Could not find field using path: {}", fieldPath);
            return;
        }

        Log.debug("updateConditionField(): path: {} - field: {} - type: {} - condition: {}",
                fieldPath,
                (BuildConfigUtils.isCabInternal() ? field.getCaption() : "HIDDEN"),
                type,
                field.getCondition(type));

        boolean condResult = false;
        try {
            condResult = evaluateCondition(type, null, field, this);
        }
        catch (ArithmeticException|CABCalcException e) {
            Log.error("updateConditionField(): Condition result error: {}", e.getMessage());
            // On error the field's inverse-result setting decides the outcome.
            condResult = field.hasInverseResult(type);
        }
        Log.debug("updateConditionField(): Condition result: {}={}",
                type,
                condResult);

        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(fieldPath);
        FormFieldData formPageData = formData.findPageValue(pathValues.getPageIndex());
        // Only a main form needs the page entry; a section form carries on without one.
        if (isMainForm() && formPageData == null) {
            Log.debug("updateConditionField(): formPageData is null for path={}", fieldPath);
            return;
        }
        FormFieldData formFieldData = formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex());
        if (formFieldData == null) {
            Log.debug("updateConditionField(): formFieldData is null for path={}", fieldPath);
            return;
        }
        // In a section form the page counts as visible, since formPageData may be null there.
        boolean pageVisible = !(isMainForm() && formPageData.isHidden());
        boolean fieldVisible = !formFieldData.isHidden();
        // If condition status has changed for the field or a reset then update the field file visibility status and check for other field refs
        if ((condResult && fieldVisible) ||
            (!condResult && !fieldVisible) ||
            resetFlag) {
            // Redundancy check - if page is not visible then set the field to false
            // This should always be the case given that updateCondtionPage() sets visible status also for fields on page, but, just making sure
            if (!pageVisible && !condResult) {
                Log.warn("updateConditionField(): Page for field is hidden - forcing field hidden");
                condResult = true;
            }

            // Stores the hidden flag on the field's own data entry.
            formFieldData.setHidden(condResult);

            // If a camera/signature/audio/scan field, need to update visibility of each instance
            if (field.getControlType() == FieldControlType.Camera ||
                    field.getControlType() == FieldControlType.Signature ||
                    field.getControlType() == FieldControlType.Audio ||
                    field.getControlType() == FieldControlType.Scan) {
                // These control types keep one data entry per captured item, and each entry must
                // match the field's visibility.
                List<FormFieldData> instances = formData.findInstanceFieldValues(pathValues.getPageIndex(), pathValues.getFieldIndex());
                if (instances != null) {
                    for (FormFieldData instance : instances)
                        instance.setHidden(condResult);
                }
            }

            // The listener is told after the data has been written.
            if (calcCondResultListener != null)
                calcCondResultListener.setConditionResult(fieldPath, condResult);

            if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT)
                Log.error("updateConditionField(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
            else {
                recurseLevel++;
                // The reset flag is passed on, so during initialisation dependent conditions are
                // also written even when unchanged.
                updateConditionFields(field, recurseLevel, resetFlag);
                updateCalculationFields(field, recurseLevel);
            }
        }
    }

    /**
     * Follows only the Hidden condition references of the changed field. Each reference is either
     * a field path or a page path.
     */
    @Override
    public void updateConditionFields(FormField field, int recurseLevel, boolean resetFlag) {
        // If field is used in field conditions then update those as well
        List<String> condRefs = field.getConditionReferences(FormConditionType.Hidden);
        if (condRefs != null) {
            Log.debug("updateConditionFields(): Referenced condition field change: index: {} - caption: {} - recurse level: {}",
                    field.getIndex(), field.getCaption(), recurseLevel);
            for (String condRef : condRefs) {
                if (FieldPathUtils.isFieldPath(condRef))
                    updateConditionField(FormConditionType.Hidden, condRef, recurseLevel, resetFlag);
                else
                    updateConditionPage(FormConditionType.Hidden, condRef, recurseLevel, resetFlag);
            }
        }
    }

    /**
     * Evaluates a page condition. When it changes, or when resetting, the page's hidden flag is
     * written and every field on the page is updated.
     */
    public void updateConditionPage(FormConditionType type, String fieldPath, int recurseLevel, boolean resetFlag) {
        FieldsContainer page = findFormPage(fieldPath);
        if (page == null) {
            Log.error("updateConditionPage(): Could not find page using path: {}", fieldPath);
            return;
        }

        Log.debug("updateConditionPage(): page: {} - type: {} - condition: {}",
                page.getCaption(),
                type,
                page.getCondition(type));

        boolean condResult = false;
        try {
            condResult = evaluateCondition(type, page, null, this);
        }
        catch (ArithmeticException|CABCalcException e) {
            Log.error("updateConditionPage(): Condition result error: {}", e.getMessage());
            // On error the page's inverse-result setting decides the outcome.
            condResult = page.hasInverseResult(type);
        }
        Log.debug("updateConditionPage(): Condition result: {}={}",
                type,
                condResult);

        // Without a page entry in the data, nothing on the page is touched.
        FormFieldData formPageData = formData.findPageValue(page.getIndex());
        if (formPageData == null) {
            Log.debug("updateConditionPage(): formPageData is null for index={}", page.getIndex());
            return;
        }
        boolean pageVisible = !formPageData.isHidden();
        // If condition status has changed for the field then update the field file visibility status and check for child fields
        if ((condResult && pageVisible) || (!condResult && !pageVisible) || resetFlag) {
            formPageData.setHidden(condResult);

            if (calcCondResultListener != null)
                calcCondResultListener.setConditionResult(fieldPath, condResult);

            // Loop through page fields
            int numFields = page.getFields().size();
            // The page's field list must be non-null; fields without a data entry are skipped.
            for (int fieldIdx = 0; fieldIdx < numFields; fieldIdx++) {
                FormField field = page.getFields().get(fieldIdx);
                FormFieldData formFieldData = formData.findFieldValue(page.getIndex(), field.getIndex());
                if (formFieldData == null) {
                    Log.debug("updateConditionPage(): formFieldData is null for page={},index={}", page.getIndex(), field.getIndex());
                    continue;
                }
                String calcFieldPath = FieldPathUtils.buildPath(page.getIndex(), field.getIndex());

                // If only the page is hidden and the current field is a conditional field
                // then calculate field's condition
                if (!condResult && field.isConditionField(type)) {
                    // The field's chain continues from the page's recursion level, so the limit
                    // also caps cycles between the page and its fields.
                    updateConditionField(type, calcFieldPath, recurseLevel + 1, resetFlag);
                }
                else {
                    // Unconditional fields, and every field when the page is hidden, copy the
                    // page's result directly.
                    formFieldData.setHidden(condResult);

                    // If a camera/signature/audio/scan field, need to update visibility of each instance
                    if (field.getControlType() == FieldControlType.Camera || field.getControlType() == FieldControlType.Signature
                            || field.getControlType() == FieldControlType.Audio ||
                            field.getControlType() == FieldControlType.Scan) {
                        List<FormFieldData> instances = formData.findInstanceFieldValues(page.getIndex(), field.getIndex());
                        if (instances != null) {
                            for (FormFieldData instance : instances)
                                instance.setHidden(condResult);
                        }
                    }

                    if (calcCondResultListener != null)
                        calcCondResultListener.setConditionResult(calcFieldPath, condResult);
                }

                // Dependents of every field on the page are updated, whether or not that field's
                // visibility changed, checking the cap once per field.
                if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT)
                    Log.error("updateConditionPage(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
                else {
                    // Dependent conditions are not reset here, even when the page update itself is
                    // a reset.
                    updateConditionFields(field, recurseLevel + 1, false);
                    updateCalculationFields(field, recurseLevel + 1);
                }
            }
        }
    }

    /**
     * Recomputes every stored item of a section field in the main form, then propagates to the
     * section field's own dependents. It needs dataAccess and formData to be set.
     */
    public void updateSectionFieldItems(String path, int recurseLevel) {
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);
        FormField field = findFormField(pathValues.getPageIndex(), pathValues.getFieldIndex());
        // field must exist, since its caption and formula are read at once.
        Log.debug("updateSectionFieldItems(): path: {} - field: {} - formula: {}",
                path,
                (BuildConfigUtils.isCabInternal() ? field.getCaption() : "HIDDEN"),
                field.getFormula());
        long formHeaderId = formData.getFormHeaderId();
        // Items are numbered from 1 up to this count.
        int itemCount = dataAccess.getSectionFormItemsCount(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex());
        if (itemCount > 0) {
            Log.debug("updateSectionFieldItems(): Updating calculation on {} section items", itemCount);
            FormSection section = field.getSection();
            FormData sectionFormData;
            // One section form is compiled once and reused, with only its data swapped for each
            // item.
            Form sectionForm = createFromSection(pathValues.getPageIndex(), pathValues.getFieldIndex(), section, this, formData);
            sectionForm.setDataAccess(dataAccess);
            for (int sectionFormItemIndex = 1; sectionFormItemIndex <= itemCount; sectionFormItemIndex++) {
                sectionFormData = dataAccess.getSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), sectionFormItemIndex);
                // Empty items are neither recalculated nor saved.
                if (!sectionFormData.isEmpty()) {
                    // Perform field calculations
                    sectionForm.setFormData(sectionFormData);
                    // A full initialisation re-evaluates every condition and calculation of the
                    // item, reading main-form values through mainFormData.
                    sectionForm.initCalcCondFieldValues();

                    // Each item is saved right after it is recalculated.
                    dataAccess.saveSectionFormItem(formHeaderId, pathValues.getPageIndex(), pathValues.getFieldIndex(), sectionFormItemIndex, sectionFormData);
                }
            }
            // Dropping the cached aggregates makes the next aggregate read use the updated items.
            formData.findFieldValue(pathValues.getPageIndex(), pathValues.getFieldIndex()).clearAggregatValuesCache();
            Log.debug("updateSectionFieldItems(): Updating section items finished");

            // With zero items nothing runs: no save, no cache clear and no propagation.
            if (recurseLevel >= MAX_CALC_COND_RECURSION_LIMIT)
                Log.error("updateSectionFieldItems(): To many recursion levels (limit={}): {}", MAX_CALC_COND_RECURSION_LIMIT, recurseLevel);
            else {
                updateCalculationFields(field, recurseLevel + 1);
            }
        }
    }

}
