package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Value of one field instance, located by Path. An index of -1 means that level of the path is not
 * used.
 */
public class FormFieldData extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger Log = LoggerFactory.getLogger(FormFieldData.class);
    /**
     * <b>Path</b><br>
     * Field path, built by FieldPathUtils from the page, field, instance and section field indices
     */
    private String Path;
    /**
     * field value <Object>
     */
    private Object Value = null;
    /**
     * field values <List<Object>
     */
    private List<Object> Values = null;
    /**
     * capture location
     */
    private Location CapturedAt;
    /**
     * capture date time
     */
    private Date Captured;
    /**
     * UI state of the field
     */
    private boolean hidden;
    private boolean readOnly;
    /**
     * -1 marks an index as unset. isPageOnly and isSectionField test against it.
     */
    private int pageIndex = -1;
    private int fieldIndex = -1;
    private int instanceNum = -1;
    private int sectionFieldIndex = -1;
    private int sectionFieldInstanceNum = -1;
    /**
     * Cache of aggregate values, keyed by aggregate type and section field index
     */
    private Map<String, Object> AggregateValuesCache;
    /**
     * Indicates this field data is to be persisted
     */
    private boolean dirty;
    /**
     * a label field
     */
    private boolean label;
    private Object lastValue;
    private List<Object> lastValues;


    /**
     * Constructor
     */
    public FormFieldData() {
    }


    /**
     * Boxed numbers, booleans, BigInteger and BigDecimal are immutable, so they are rebuilt or
     * shared as they are. Any other type becomes null. A snapshot of such a value then records
     * null, and isModified reports the field as changed.
     */
    private Object cloneValue(Object obj) {
        if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }
        else if (obj instanceof Long) {
            return ((Long) obj).longValue();
        }
        else if (obj instanceof BigInteger) {
            return obj;
        }
        else if (obj instanceof Double) {
            return ((Double) obj).doubleValue();
        }
        else if (obj instanceof BigDecimal) {
            return obj;
        }
        else if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        else if (obj instanceof String) {
            return new String((String) obj);
        }
        else if (obj instanceof Location) {
            return ((Location) obj).clone();
        }
        else if (obj instanceof FormFieldBinaryData) {
            return ((FormFieldBinaryData) obj).clone();
        }
        else {
            return null;
        }
    }

    /**
     * includeGpsData is handed to the type adapter factory, and Dates are written by the ISO
     * adapter.
     */
    private Gson getGson(boolean includeGpsData) {
        return getFormFieldDataGson(includeGpsData);
    }

    /**
     * A Gson that reads and writes FormFieldData values and lists the way this class does.
     */
    public static Gson getFormFieldDataGson(boolean includeGpsData) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(includeGpsData));
        gsonBuilder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        return gsonBuilder.create();
    }

    /**
     * Contructor that accept pageIndex
     *
     * @param pageIndex int
     */
    public FormFieldData(int pageIndex) {
        this.pageIndex = pageIndex;
        constructPath();
    }

    /**
     * Contructor that accept pageIndex and fieldIndex
     *
     * @param pageIndex  int
     * @param fieldIndex int
     */
    public FormFieldData(int pageIndex, int fieldIndex) {
        this.pageIndex = pageIndex;
        this.fieldIndex = fieldIndex;
        constructPath();
    }

    public FormFieldData(int pageIndex, int fieldIndex, int instanceNum) {
        this.pageIndex = pageIndex;
        this.fieldIndex = fieldIndex;
        this.instanceNum = instanceNum;
        constructPath();
    }

    public FormFieldData(int pageIndex, int section_fieldIndex, int section_fieldInstanceNum,
                         int sectionField_fieldIndex) {
        this.pageIndex = pageIndex;
        this.fieldIndex = section_fieldIndex;
        this.instanceNum = section_fieldInstanceNum;
        this.sectionFieldIndex = sectionField_fieldIndex;
        constructPath();
    }

    public FormFieldData(int pageIndex, int section_fieldIndex, int section_fieldInstanceNum,
                         int sectionField_fieldIndex, int sectionField_FieldInstaceNum) {
        this.pageIndex = pageIndex;
        this.fieldIndex = section_fieldIndex;
        this.instanceNum = section_fieldInstanceNum;
        this.sectionFieldIndex = sectionField_fieldIndex;
        this.sectionFieldInstanceNum = sectionField_FieldInstaceNum;
        constructPath();
    }

    /**
     * Add value to field values; an Integer is stored as a Long
     *
     * @param value the value to add
     */
    public void addValue(Object value) {
        if (Values == null) {
            Values = new ArrayList<Object>();
        }
        // Integers are stored as Long. removeValue converts an Integer the same way so it matches
        // the stored Long.
        if (value instanceof Integer) {
            Values.add(new Long(((Integer) value).longValue()));
        }
        else if (value == null || !(value instanceof String && value.toString().length() == 0)) {
            Values.add(value);
        }
        else {
            // An empty string is skipped.
        }

        dirty = true;
    }

    /**
     * Clears the path and the aggregate values cache
     */
    public void clean() {
        // Only the path and the cache are dropped; values stay. Call constructPath or setPath
        // before the path is used again.
        Path = null;
        if (AggregateValuesCache != null) {
            AggregateValuesCache.clear();
        }
        AggregateValuesCache = null;
    }

    /**
     * Helper clear method both value and values are set to null.
     */
    public void clear() {
        // Also resets dirty. isModified still compares against the last snapshot, so isDeleted can
        // report true after this.
        Value = null;
        Values = null;
        dirty = false;
    }

    public void clearAggregatValuesCache() {
        if (AggregateValuesCache != null) {
            Log.debug("clearAggregatValuesCache(): Path={}", this.Path);
            AggregateValuesCache.clear();
        }
    }

    /**
     * Construct the entry path from parameters pageIndex; fieldIndex; fieldInstanceNum; sectionFieldIndex; sectionFieldInstanceNum
     */
    public void constructPath() {
        // The index setters do not rebuild Path. Call this after changing them.
        Path = FieldPathUtils.buildPath(pageIndex, fieldIndex, instanceNum, sectionFieldIndex, sectionFieldInstanceNum);
    }

    /**
     * equals()
     *
     * @param otherObject ojbect
     * @return boolean
     */
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof FormFieldData)) return false;
        FormFieldData other = (FormFieldData) otherObject;

        // Equality covers path, Value and Values only. Indices, UI state and capture data are
        // ignored.
        boolean pathEquals = Utilities.areObjectsEqual(Path, other.Path);
        boolean valueEquals = Utilities.areObjectsEqual(Value, other.Value);
        boolean valuesEquals = Utilities.areObjectsEqual(Values, other.Values);
        boolean ret = pathEquals && valueEquals && valuesEquals;
        return ret;
    }

    /**
     * Returns an aggregate value of a section field. The value is computed through the
     * data access object the first time and cached by aggType and sectionFieldIndex;
     * later calls return the cached value.<br>
     * If the values need to be recalculated the cache should be
     * cleared before calling this method.
     *
     * @param aggType            aggregate type
     * @param sectionFormId      long
     * @param sectionFieldIndex  int
     * @param dataAccessProxy    IDataAccess object
     * @return Object
     * @see IDataAccess#getSectionFormAggregateValue
     */
    public Object getAggregateValue(int aggType, long sectionFormId, int sectionFieldIndex, IDataAccess dataAccessProxy) {
        Object retval = null;

        // Check cache for previous calculation of the same aggType and sectionFieldIndex
        String cacheKey = String.format(Locale.US, "%d_%d", aggType, sectionFieldIndex);
        if (AggregateValuesCache != null) {
            retval = AggregateValuesCache.get(cacheKey);
        }
        else {
            Log.debug("getAggregateValue(): Cache does not exist yet - aggType={} sfi={} key={}",
                    aggType, sectionFieldIndex, cacheKey);
        }
        if (retval == null) {
            // The value is not cached so look it up in the database
            retval = dataAccessProxy.getSectionFormAggregateValue(sectionFormId, pageIndex, fieldIndex, sectionFieldIndex, aggType);

            Log.debug("getAggregateValue(): Computed agg value - aggType={} sfi={} key={} value={}",
                    aggType, sectionFieldIndex, cacheKey, retval);
            // Null results are not cached, so they are looked up again on every call.
            if (retval != null) {
                // Save the new value in the cache
                saveAggregateValue(aggType, sectionFieldIndex, retval);
            }
        }
        else {
            Log.debug("getAggregateValue(): Using cached agg value - aggType={} sfi={} key={} value={}",
                    aggType, sectionFieldIndex, cacheKey, retval);
        }
        return retval;
    }

    public Map<String, Object> getAggregateValuesCache() {
        return AggregateValuesCache;
    }

    /**
     * get captured date time
     *
     * @return Date
     */
    public Date getCaptured() {
        return Captured;
    }

    /**
     * get capture location
     *
     * @return Location
     */
    public Location getCapturedAt() {
        return CapturedAt;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public int getInstanceNum() {
        return instanceNum;
    }

    public Object getLastValue() {
        return lastValue;
    }

    public List<Object> getLastValues() {
        return lastValues;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getPath() {
        return Path;
    }

    /**
     * get the section field index
     *
     * @return int
     */
    public int getSectionFieldIndex() {
        return sectionFieldIndex;
    }

    public int getSectionFieldInstanceNum() {
        return sectionFieldInstanceNum;
    }

    public Object getValue() {
        return Value;
    }

    public List<Object> getValues() {
        return Values;
    }

    public boolean isDeleted() {
        // Deleted means both Value and Values are null and the data has changed since the last
        // snapshot.
        return isModified() && Value == null && Values == null;
    }

    /**
     * Is the field data dirty and needs to be saved
     *
     * @return boolean
     */
    public boolean isDirty() {
        return dirty;
    }

    public boolean isEmpty() {
        // A label is never empty.
        return label == false && Value == null && Values == null;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isLabel() {
        return label;
    }

    /**
     * Has the field data or values been modified since the last time the snapshot method was called
     *
     * @return boolean
     */
    public boolean isModified() {
        boolean retval = false;

        // Check value
        if (lastValue == null && Value != null ||
                lastValue != null && Value == null ||
                lastValue != null && Value != null && !lastValue.equals(Value)) {
            retval = true;
        }
        else {
            // Check values
            if (lastValues == null && Values != null ||
                    lastValues != null && Values == null) {
                retval = true;
            }
            else if (lastValues != null && Values != null &&
                    !lastValues.equals(Values)) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Is this page-level data (a page index without a field index)
     *
     * @return boolean
     */
    public boolean isPageOnly() {
        return pageIndex != -1 && fieldIndex == -1;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isSectionField() {
        return this.sectionFieldIndex != -1;
    }

    public void parsePath() {
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(Path);
        // Overwrites all five indices with what the current Path holds.
        pageIndex = pathValues.getPageIndex();
        fieldIndex = pathValues.getFieldIndex();
        instanceNum = pathValues.getInstanceNum();
        sectionFieldIndex = pathValues.getSectionFieldIndex();
        sectionFieldInstanceNum = pathValues.getSectionFieldInstanceNum();
    }

    /**
     * Removes a value from the Values list if it exists
     *
     * @param value the value to remove
     */
    public void removeValue(Object value) {
        if (Values != null) {
            // value is declared as Object, so List.remove(Object) is called, not remove(int
            // index). Only the first equal element is removed.
            if (value instanceof Integer) {
                value = Long.valueOf(((Integer) value).longValue());
            }
            Values.remove(value);
            // An emptied list becomes null, so isEmpty and isDeleted see no values.
            if (Values.size() == 0) {
                Values = null;
            }
            dirty = true;
        }
    }

    /**
     * Saved a value in the map cache
     *
     * @param aggType           aggregate type
     * @param sectionFieldIndex section field index
     * @param value             the value to cache
     */
    public void saveAggregateValue(int aggType, int sectionFieldIndex, Object value) {
        if (AggregateValuesCache == null) {
            AggregateValuesCache = new HashMap<String, Object>();
        }

        // Cache the value
        String cacheKey = String.format(Locale.US, "%d_%d", aggType, sectionFieldIndex);
        AggregateValuesCache.put(cacheKey, value);
        Log.debug("saveAggregateValue(): aggType={} sfi={} key={} value={}",
                aggType, sectionFieldIndex, cacheKey, value);
    }

    public void setAggregateValuesCache(Map<String, Object> values) {
        AggregateValuesCache = values;
    }

    /**
     * setcaptured()
     *
     * @param captured Date
     */
    public void setCaptured(Date captured) {
        Captured = captured;
    }

    /**
     * setcapturedat()
     *
     * @param capturedAt location
     */
    public void setCapturedAt(Location capturedAt) {
        CapturedAt = capturedAt;
    }

    public void setDirty(boolean flag) {
        dirty = flag;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setInstanceNum(int instanceNum) {
        this.instanceNum = instanceNum;
    }

    public void setLabel(boolean label) {
        this.label = label;
    }

    public void setLastValue(Object lastValue) {
        this.lastValue = lastValue;
    }

    public void setLastValues(List<Object> lastValues) {
        this.lastValues = lastValues;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * setpath()
     *
     * @param path String
     */
    public void setPath(String path) {
        Path = path;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * setvalue()
     *
     * @param newValue object
     */
    public void setValue(Object newValue) {
        boolean valueIsNull = Value == null;
        boolean newValueIsNull;
        if (newValue instanceof Integer) {
            // convesrt ints to long integers
            Value = new Long(((Integer) newValue).longValue());
        }
        else if (newValue == null) {
            Value = newValue;
        }
        else if (newValue instanceof String && newValue.toString().length() == 0) {
            // An empty string is stored as null.
            newValue = null;
            Value = newValue;
        }
        else {
            Value = newValue;
        }
        newValueIsNull = Value == null;
        // Going from null to null leaves dirty unchanged. Any other change, or setting the same
        // non-null value again, marks the data dirty.
        if (!valueIsNull || !newValueIsNull) {
            dirty = true;
        }
    }

    /**
     * setvalues()
     *
     * @param values List object
     */
    public void setValues(List<Object> values) {
        // An empty list is stored as null. Every call marks the data dirty.
        Values = values.size() == 0 ? null : values;
        dirty = true;
    }

    public void snapshot() {
        // Only one of lastValue and lastValues is updated, and Value takes precedence. When both
        // are null, the previous snapshot is kept.
        if (Value != null) {
            lastValue = cloneValue(Value);
        }
        else if (Values != null) {
            lastValues = new ArrayList<Object>();
            for (Object obj : Values) {
                lastValues.add(cloneValue(obj));
            }
        }
    }

    public String toJson(boolean includeBundleData) {
        Gson gson = getGson(includeBundleData);
        String json = gson.toJson(this, FormFieldData.class);
        return Utilities.encodeUtf8(json);
    }

    /**
     * tostring()
     *
     * @return String
     */
    public String toString() {
        // Locale.US keeps the output independent of the device locale.
        return String.format(Locale.US, "Path=%s, Value=%s, Values=%s, Hidden=%s, ReadOnly=%s", Path, Value, Values, hidden, readOnly);
    }
}
