package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Serializable job record; a newly built job starts with SyncStatus Read until a caller sets
 * another.
 */
public class OrderJob extends BaseModel implements Serializable {

    /**
     * Changing this breaks deserialization of OrderJob instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private long OrderJobId, OrderId, OrderDefinitionId;
    private Client Client;
    private long OrderJobStatusId;
    private int Status;
    private boolean StatusIsFinal;
    private String ExternalId;
    private String Num;
    private DateTime CreatedDate;
    private DateTime OrderDate;
    private String StatusLabel;
    private List<FormFieldData> StatusFieldValues;
    /**
     * Distance is kept as text, with its unit in DistanceUnits. Nothing in this class parses it.
     */
    private String Distance;
    private String DistanceUnits;
    private String Type;
    private List<FormFieldData> FieldValues;
    private FormData FormData;
    private int FormDataStatusIndex;
    private DateTime ModifiedDate;
    private boolean HasFormData;
    /**
     * A deleted job is only flagged. It stays in the model and still takes part in equals.
     */
    private boolean Deleted;
    private int DurationInMinutes;
    private DateTime StartTime;
    private OrderJobStatusUpdate LastStatusUpdate;
    private String ModifiedByUserId;
    private SyncStatusType SyncStatus = SyncStatusType.Read;

    /**
     * ExternalId, DurationInMinutes and StartTime are not compared, so jobs differing only in
     * these are equal. Reference fields match when both are null or both are equal. Joda DateTime
     * equality also requires the same time zone, so one instant held in two zones compares
     * unequal.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderJob)) return false;
        OrderJob o2 = (OrderJob) o;
        boolean result = false;
        if ((this.OrderId == o2.OrderId) && (this.OrderJobId == o2.OrderJobId) && (this.OrderJobStatusId == o2.OrderJobStatusId) &&
                ((((this.OrderDate != null) && (o2.OrderDate != null)) && ((this.OrderDate.equals(o2.OrderDate)))) || ((this.OrderDate == null) && (o2.OrderDate == null))) &&
                ((((this.CreatedDate != null) && (o2.CreatedDate != null)) && ((this.CreatedDate.equals(o2.CreatedDate)))) || ((this.CreatedDate == null) && (o2.CreatedDate == null))) &&
                ((((this.Num != null) && (o2.Num != null)) && ((this.Num.equals(o2.Num)))) || ((this.Num == null) && (o2.Num == null))) &&
                ((((this.Client != null) && (o2.Client != null)) && ((this.Client.equals(o2.Client)))) || ((this.Client == null) && (o2.Client == null))) &&
                (this.Status == o2.Status) &&
                ((((this.StatusFieldValues != null) && (o2.StatusFieldValues != null)) && ((this.StatusFieldValues.equals(o2.StatusFieldValues)))) || ((this.StatusFieldValues == null) && (o2.StatusFieldValues == null))) &&
                ((((this.FieldValues != null) && (o2.FieldValues != null)) && ((this.FieldValues.equals(o2.FieldValues)))) || ((this.FieldValues == null) && (o2.FieldValues == null))) &&
                ((((this.ModifiedDate != null) && (o2.ModifiedDate != null)) && ((this.ModifiedDate.equals(o2.ModifiedDate)))) || ((this.ModifiedDate == null) && (o2.ModifiedDate == null))) &&
                ((((this.Distance != null) && (o2.Distance != null)) && ((this.Distance.equals(o2.Distance)))) || ((this.Distance == null) && (o2.Distance == null))) &&
                ((((this.DistanceUnits != null) && (o2.DistanceUnits != null)) && ((this.DistanceUnits.equals(o2.DistanceUnits)))) || ((this.DistanceUnits == null) && (o2.DistanceUnits == null))) &&
                (this.OrderDefinitionId == o2.OrderDefinitionId) &&
                ((((this.Type != null) && (o2.Type != null)) && ((this.Type.equals(o2.Type)))) || ((this.Type == null) && (o2.Type == null))) &&
                ((((this.StatusLabel != null) && (o2.StatusLabel != null)) && ((this.StatusLabel.equals(o2.StatusLabel)))) || ((this.StatusLabel == null) && (o2.StatusLabel == null))) &&
                (this.StatusIsFinal == o2.StatusIsFinal) &&
                ((((this.LastStatusUpdate != null) && (o2.LastStatusUpdate != null)) && ((this.LastStatusUpdate.equals(o2.LastStatusUpdate)))) || ((this.LastStatusUpdate == null) && (o2.LastStatusUpdate == null))) &&
                ((((this.SyncStatus != null) && (o2.SyncStatus != null)) && ((this.SyncStatus.equals(o2.SyncStatus)))) || ((this.SyncStatus == null) && (o2.SyncStatus == null))) &&
                (this.Deleted == o2.Deleted) &&
                ((((this.FormData != null) && (o2.FormData != null)) && ((this.FormData.equals(o2.FormData)))) || ((this.FormData == null) && (o2.FormData == null))) &&
                (this.HasFormData == o2.HasFormData) && (this.FormDataStatusIndex == o2.FormDataStatusIndex) &&
                ((((this.ModifiedByUserId != null) && (o2.ModifiedByUserId != null)) && ((this.ModifiedByUserId.equals(o2.ModifiedByUserId)))) || ((this.ModifiedByUserId == null) && (o2.ModifiedByUserId == null)))) {
            result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = (int) (OrderId ^ (OrderId >>> 32));
        result = 31 * result + (int) (OrderJobId ^ (OrderJobId >>> 32));
        result = 31 * result + (int) (OrderJobStatusId ^ (OrderJobStatusId >>> 32));
        return result;
    }

    public Client getClient() {
        return Client;
    }

    public DateTime getCreatedDate() {
        return CreatedDate;
    }

    public String getDistance() {
        return Distance;
    }

    public String getDistanceUnits() {
        return DistanceUnits;
    }

    /**
     * End is StartTime plus DurationInMinutes: 09:30 with 90 gives 11:00, and zero minutes gives
     * StartTime itself. A null StartTime gives null, and a negative duration puts the end before
     * the start.
     */
    public DateTime getEndTimeTime() {
        if (this.StartTime != null) {
            return this.StartTime.plusMinutes(this.DurationInMinutes);
        }
        else {
            return null;
        }
    }

    public String getExternalId() {
        return ExternalId;
    }

    public List<FormFieldData> getFieldValues() {
        return FieldValues;
    }

    public FormData getFormData() {
        return FormData;
    }

    public int getFormDataStatusIndex() {
        return FormDataStatusIndex;
    }

    public OrderJobStatusUpdate getLastStatusUpdate() {
        return LastStatusUpdate;
    }

    public String getModifiedByUserId() {
        return ModifiedByUserId;
    }

    public DateTime getModifiedDate() {
        return ModifiedDate;
    }

    public String getNum() {
        return Num;
    }

    public DateTime getOrderDate() {
        return OrderDate;
    }

    public long getOrderDefinitionId() {
        return OrderDefinitionId;
    }

    public long getOrderId() {
        return OrderId;
    }

    public long getOrderJobId() {
        return OrderJobId;
    }

    public long getOrderJobStatusId() {
        return OrderJobStatusId;
    }

    public DateTime getStartTime() {
        return StartTime;
    }

    public int getStatus() {
        return Status;
    }

    public String getStatusLabel() {
        return StatusLabel;
    }

    public SyncStatusType getSyncStatus() {
        return SyncStatus;
    }

    public String getType() {
        return Type;
    }

    public boolean hasFormData() {
        return HasFormData;
    }

    public boolean isDeleted() {
        return Deleted;
    }

    /**
     * True only when lastSyncDate is strictly later than ModifiedDate; equal instants give false.
     * For example, a sync at 10:05 after a change at 10:00 gives true. lastSyncDate must not be
     * null.
     */
    public boolean needsUpdate(DateTime lastSyncDate) {
        return lastSyncDate.isAfter(this.ModifiedDate);
    }

    public void setClient(Client Client) {
        this.Client = Client;
    }

    public void setDeleted(boolean Deleted) {
        this.Deleted = Deleted;
    }

    public void setDistance(String Distance) {
        this.Distance = Distance;
    }

    public void setDistanceUnits(String distanceUnits) {
        this.DistanceUnits = distanceUnits;
    }

    public void setFormData(com.sollaren.customappbuilder.models.FormData FormData) {
        this.FormData = FormData;
    }

    public void setFormDataStatusIndex(int formDataStatusIndex) {
        FormDataStatusIndex = formDataStatusIndex;
    }

    public void setHasFormData(boolean HasFormData) {
        this.HasFormData = HasFormData;
    }

    public void setLastStatusUpdate(OrderJobStatusUpdate lastStatusUpdate) {
        this.LastStatusUpdate = lastStatusUpdate;
    }

    public void setModifiedDate(DateTime ModifiedDate) {
        this.ModifiedDate = ModifiedDate;
    }

    public void setOrderDate(DateTime OrderDate) {
        this.OrderDate = OrderDate;
    }

    public void setOrderDefinitionId(long OrderDefinitionId) {
        this.OrderDefinitionId = OrderDefinitionId;
    }

    public void setOrderJobId(long orderJobId) {
        this.OrderJobId = orderJobId;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    public void setStatusIsFinal(boolean statusIsFinal) {
        this.StatusIsFinal = statusIsFinal;
    }

    public void setStatusLabel(String statusLabel) {
        this.StatusLabel = statusLabel;
    }

    public void setSyncStatus(SyncStatusType syncStatus) {
        this.SyncStatus = syncStatus;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public boolean statusIsFinal() {
        return StatusIsFinal;
    }
}
