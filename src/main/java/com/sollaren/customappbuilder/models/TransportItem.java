/*
 * Describes one queued transport item: its ids, payload, file, upload URL and expiry, state and
 * state counter, status-check URL and wait mask. A family of predicates sorts the integer dataType
 * into groups using IDataAccess constants: binary, binary URL, timekeeping, message update,
 * multipart and submission history. Two mapping methods move between a raw binary type, its URL
 * type and the parent form type. Timing checks compare the send URL expiry and the state counter
 * against fixed limits.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.data.IDataAccess;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class TransportItem extends BaseModel {
    /**
     * This is 3 hours, or 10,800,000 ms, and isStatusCheckTimedOut compares it against
     * timerInterval times stateCount.
     */
    private static final long STATUS_CHECK_TIMEOUT_MS = TimeUnit.HOURS.toMillis(3); // 3 hours
    /**
     * The send URL counts as expired 30,000 ms before its stated expiration time.
     */
    private static final int SEND_URL_EXPIRATION_OFFSET = 30000; // 30 seconds

    /**
     * A value of 0 is reported as image and 1 as audio. Because an int defaults to 0, a new item
     * reads as image until this field is set.
     */
    private int binaryDataType;

    private long companyModuleId;

    private Object data;

    private int dataType;

    private long entityId;

    private String fileName;

    private String filePath;

    private long id;

    private String name;

    private String sendUrl;

    private DateTime sendUrlExpiration;

    /**
     * Together with stateCount, this drives isStatusCheckTimedOut, which only reports a timeout
     * while the state is TRANSPORT_STATE_STATUS_REQ.
     */
    private int state;

    /**
     * isStatusCheckTimedOut multiplies this counter by the timer interval to estimate elapsed
     * time.
     */
    private int stateCount;

    private DateTime stateTimestamp;

    private String statusCheckUrl;

    /**
     * A bit mask that isWaitMaskClear tests against a caller's mask.
     */
    private long waitMask;

    public TransportItem() {
    }

    /**
     * Compares every field, and a field that is null on both sides counts as equal. hashCode uses
     * only id, companyModuleId and entityId, which equals also requires to match, so equal items
     * always hash alike.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof TransportItem)) return false;
        TransportItem transportItem = (TransportItem) obj;
        if (this.id != transportItem.id ||
            this.companyModuleId != transportItem.companyModuleId ||
            this.entityId != transportItem.entityId)
        { return false; }
        // The first clause is true unless both values are non-null and equal. The second clause
        // then rejects the pair only when at least one side is non-null. Every nullable field
        // below uses this same pattern.
        if ((this.fileName == null || transportItem.fileName == null || !this.fileName.equals(transportItem.fileName)) &&
            (this.fileName != null || transportItem.fileName != null))
        { return false; }
        if ((this.name == null || transportItem.name == null || !this.name.equals(transportItem.name)) &&
            (this.name != null || transportItem.name != null))
        { return false; }
        if ((this.data == null || transportItem.data == null || !this.data.equals(transportItem.data)) &&
            (this.data != null || transportItem.data != null))
        { return false; }
        if (this.state != transportItem.state) { return false; }
        if ((this.stateTimestamp == null || transportItem.stateTimestamp == null || !this.stateTimestamp.equals(transportItem.stateTimestamp)) &&
            (this.stateTimestamp != null || transportItem.stateTimestamp != null))
        { return false; }
        if (this.dataType != transportItem.dataType) { return false; }
        if ((this.sendUrl == null || transportItem.sendUrl == null || !this.sendUrl.equals(transportItem.sendUrl)) &&
            (this.sendUrl != null || transportItem.sendUrl != null))
        { return false; }
        if ((this.sendUrlExpiration == null || transportItem.sendUrlExpiration == null || !this.sendUrlExpiration.equals(transportItem.sendUrlExpiration)) &&
            (this.sendUrlExpiration != null || transportItem.sendUrlExpiration != null))
        { return false; }
        if ((this.statusCheckUrl == null || transportItem.statusCheckUrl == null || !this.statusCheckUrl.equals(transportItem.statusCheckUrl)) &&
            (this.statusCheckUrl != null || transportItem.statusCheckUrl != null))
        { return false; }
        if ((this.filePath == null || transportItem.filePath == null || !this.filePath.equals(transportItem.filePath)) &&
            (this.filePath != null || transportItem.filePath != null))
        { return false; }
        if (this.binaryDataType != transportItem.binaryDataType || this.waitMask != transportItem.waitMask) {
            return false;
        }
        if (this.stateCount != transportItem.stateCount) { return false; }
        return true;
    }

    public int hashCode() {
        // Each long is folded to an int by XORing its high and low halves, then combined with a
        // multiplier of 31. For example, id 5 with the other two ids at 0 gives 5, then 155, then
        // 4805.
        int result = (int) (this.id ^ (this.id >>> 32));
        result = 31 * result + (int) (this.companyModuleId ^ (this.companyModuleId >>> 32));
        result = 31 * result + (int) (this.entityId ^ (this.entityId >>> 32));
        return result;
    }

    public int getBinaryDataType() {
        return this.binaryDataType;
    }

    // Maps a binary data type to its matching binary URL data type
    public int getBinaryUrlDataType() {
        // Only the six raw binary types have a URL counterpart. Any other type, including a URL
        // type itself, gives -1.
        if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_BINARY) {
            return IDataAccess.TRANSPORT_DATA_TYPE_BINARY_URL;
        }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY) {
            return IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY_URL;
        }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY) {
            return IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL;
        }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY) {
            return IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL;
        }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY) {
            return IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL;
        }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY) {
            return IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL;
        }

        return -1;
    }

    public long getCompanyModuleId() {
        return this.companyModuleId;
    }

    public Object getData() {
        return this.data;
    }

    public int getDataType() {
        return this.dataType;
    }

    public long getEntityId() {
        return this.entityId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    // Maps a binary or binary URL data type to the form data type it belongs to
    public int getFormDataType() {
        // A raw binary type and its URL type map to the same parent type. Any other value,
        // including the parent types themselves, gives -1.
        if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_BINARY_URL)
        { return IDataAccess.TRANSPORT_DATA_TYPE_FORM; }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY ||
                 this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY_URL)
        { return IDataAccess.TRANSPORT_DATA_TYPE_ORDER_UPDATE; }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY ||
                 this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL)
        { return IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM; }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY ||
                 this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL)
        { return IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING; }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY ||
                 this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL)
        { return IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START; }
        else if (this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY ||
                 this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL)
        { return IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END; }

        return -1;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getSendUrl() {
        return this.sendUrl;
    }

    public DateTime getSendUrlExpiration() {
        return this.sendUrlExpiration;
    }

    public int getState() {
        return this.state;
    }

    public int getStateCount() {
        return this.stateCount;
    }

    public DateTime getStateTimestamp() {
        return this.stateTimestamp;
    }

    public String getStatusCheckUrl() {
        return this.statusCheckUrl;
    }

    public long getWaitMask() {
        return this.waitMask;
    }

    /**
     * Tests the same field as isImageBinaryDataType, where 1 means audio and 0 means image. Any
     * other value is neither.
     */
    public boolean isAudioBinaryDataType() {
        return this.binaryDataType == 1;
    }

    public boolean isBinaryDataType() {
        return this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY;
    }

    public boolean isBinaryUrlDataType() {
        return this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL;
    }

    public boolean isImageBinaryDataType() {
        return this.binaryDataType == 0;
    }

    public boolean isMessageUpdateDataType() {
        return this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE_DELETE ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE_READ ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_MESSAGE_UNREAD;
    }

    /**
     * Covers the debug types and the form, order update, order status form and timekeeping
     * families in raw, binary and URL forms. The message update types are not included.
     */
    public boolean isMultipartDataType() {
        return this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_DEBUG_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_DEBUG ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_FORM ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_UPDATE ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_ORDER_STATUS_FORM_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY ||
            this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END;
    }

    /**
     * sendUrlExpiration must be set before this call, because getMillis is called on it directly.
     * With an expiration at time T, the result becomes true from T minus 30,000 ms onward.
     */
    public boolean isSendUrlExpired() {
        return System.currentTimeMillis() >= (this.sendUrlExpiration.getMillis() - SEND_URL_EXPIRATION_OFFSET);
    }

    /**
     * timerInterval is compared against a limit in milliseconds, so it must be given in
     * milliseconds. For example, 60,000 ms times a stateCount of 180 equals 10,800,000, so the
     * check times out. Outside TRANSPORT_STATE_STATUS_REQ the result is always false.
     */
    public boolean isStatusCheckTimedOut(int timerInterval) {
        return this.state == IDataAccess.TRANSPORT_STATE_STATUS_REQ &&
                timerInterval * this.stateCount >= STATUS_CHECK_TIMEOUT_MS;
    }

    public boolean isTimekeepingBinaryDataType() {
        return this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY ||
                this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY ||
                this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY;
    }

    public boolean isTimekeepingBinaryUrlDataType() {
        return this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_BINARY_URL ||
                this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START_BINARY_URL ||
                this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END_BINARY_URL;
    }

    public boolean isTimekeepingDataType() {
        return this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING ||
                this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_START ||
                this.dataType == IDataAccess.TRANSPORT_DATA_TYPE_TIMEKEEPING_END;
    }

    /**
     * Returns true when every bit set in waitMask is also set in mask. With waitMask 0b0110, a
     * mask of 0b0100 leaves 0b0010, so the result is false. A mask of 0b0110 leaves 0, so the
     * result is true. A waitMask of 0 is always clear.
     */
    public boolean isWaitMaskClear(long mask) {
        return (~mask & this.waitMask) == 0;
    }

    /**
     * The form types plus 23 and the crew timekeeping type 27; binary and URL types are excluded.
     */
    public boolean needsSubmissionHistoryUpdate() {
        return this.dataType == 27 ||
            this.dataType == 0 ||
            this.dataType == 12 ||
            this.dataType == 23 ||
            this.dataType == 24 ||
            this.dataType == 3 ||
            this.dataType == 17 ||
            this.dataType == 20;
    }

    public void setBinaryDataType(int binaryDataType) {
        this.binaryDataType = binaryDataType;
    }

    public void setCompanyModuleId(long companyModuleId) {
        this.companyModuleId = companyModuleId;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSendUrl(String sendUrl) {
        this.sendUrl = sendUrl;
    }

    public void setSendUrlExpiration(DateTime sendUrlExpiration) {
        this.sendUrlExpiration = sendUrlExpiration;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStateCount(int stateCount) {
        this.stateCount = stateCount;
    }

    public void setStateTimestamp(DateTime stateTimestamp) {
        this.stateTimestamp = stateTimestamp;
    }

    public void setStatusCheckUrl(String statusCheckUrl) {
        this.statusCheckUrl = statusCheckUrl;
    }

    public void setWaitMask(long waitMask) {
        this.waitMask = waitMask;
    }
}
