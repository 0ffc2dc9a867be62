/*
 * Records one location sample: a user time, coordinates, speed, heading, altitude and accuracy,
 * plus provider, battery, activity, signal, network and sequence values, and a map of debug
 * strings. equals compares every field except DebugInfo. toString prints all fields with the
 * coordinates masked by SanitizedLocationUtility. toDebugSafeString first strips two network
 * entries from the map on builds where BuildConfigUtils.isCabInternal is false, then prints.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import java.util.Hashtable;
import java.util.Map;

import org.joda.time.DateTime;

@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "CanBeFinal", "unused"})
public class LocationData extends BaseModel {

    public static String LOCATION_MASK_TEXT = "**.**********";

    private DateTime UserTime;
    private double Latitude;
    private double Longitude;
    private double SpeedMph;
    private short Heading;
    private int AltitudeFt;
    private short LocationAccuracyFt;
    private String LocationProvider;
    private byte BatteryLevel;
    private BatteryStatusType BatteryStatus;
    private ActivityStateType ActivityState;
    private byte ActivityConfidence;
    private short RSSI;
    private boolean IsNetworkConnected;
    private int SeqValue;
    // Hashtable throws NullPointerException on a null key or value, so callers that put entries
    // must supply non-null strings. The map itself is handed out by getDebugInfo, so changes made
    // by callers show up in toString.
    private Map<String, String> DebugInfo = new Hashtable<>();

    public LocationData() {
        super();
    }

    // UserTime and LocationProvider are compared null-safely with equals. The enum fields are
    // compared by identity and the numeric fields with ==. Entries in DebugInfo have no effect on
    // the result.
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LocationData)) {
            return false;
        }
        LocationData that = (LocationData) obj;
        return (((this.UserTime != null && that.UserTime != null && this.UserTime.equals(that.UserTime))
                || (this.UserTime == null && that.UserTime == null)) &&
                this.Latitude == that.Latitude &&
                this.Longitude == that.Longitude &&
                this.SpeedMph == that.SpeedMph &&
                this.Heading == that.Heading &&
                this.AltitudeFt == that.AltitudeFt &&
                this.LocationAccuracyFt == that.LocationAccuracyFt &&
                ((this.LocationProvider != null && that.LocationProvider != null && this.LocationProvider.equals(that.LocationProvider))
                        || (this.LocationProvider == null && that.LocationProvider == null)) &&
                this.BatteryLevel == that.BatteryLevel &&
                this.BatteryStatus == that.BatteryStatus &&
                this.ActivityState == that.ActivityState &&
                this.ActivityConfidence == that.ActivityConfidence &&
                this.RSSI == that.RSSI &&
                this.IsNetworkConnected == that.IsNetworkConnected &&
                this.SeqValue == that.SeqValue);
    }

    public byte getActivityConfidence() {
        return ActivityConfidence;
    }

    public ActivityStateType getActivityState() {
        return ActivityState;
    }

    public int getAltitudeFt() {
        return AltitudeFt;
    }

    public byte getBatteryLevel() {
        return BatteryLevel;
    }

    public BatteryStatusType getBatteryStatus() {
        return BatteryStatus;
    }

    // Returns the live map rather than a copy, so entries removed by toDebugSafeString are gone
    // for every holder of it.
    public Map<String, String> getDebugInfo() {
        return DebugInfo;
    }

    public short getHeading() {
        return Heading;
    }

    public double getLatitude() {
        return Latitude;
    }

    public short getLocationAccuracyFt() {
        return LocationAccuracyFt;
    }

    public String getLocationProvider() {
        return LocationProvider;
    }

    public double getLongitude() {
        return Longitude;
    }

    public int getSeqValue() {
        return SeqValue;
    }

    public double getSpeedMph() {
        return SpeedMph;
    }

    public DateTime getUserTime() {
        return UserTime;
    }

    // The int is narrowed to a byte, so values above 127 wrap; 200 is stored as -56.
    public void setActivityConfidence(int activityConfidence) {
        ActivityConfidence = (byte) activityConfidence;
    }

    public void setActivityState(ActivityStateType activityState) {
        ActivityState = activityState;
    }

    public void setAltitudeFt(int altitudeFt) {
        AltitudeFt = altitudeFt;
    }

    public void setBatteryLevel(byte batteryLevel) {
        BatteryLevel = batteryLevel;
    }

    public void setBatteryStatus(BatteryStatusType batteryStatus) {
        BatteryStatus = batteryStatus;
    }

    public void setHeading(short heading) {
        Heading = heading;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public void setLocationAccuracyFt(short locationAccuracyFt) {
        LocationAccuracyFt = locationAccuracyFt;
    }

    public void setLocationProvider(String locationProvider) {
        LocationProvider = locationProvider;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public void setNetworkConnected(boolean networkConnected) {
        IsNetworkConnected = networkConnected;
    }

    public void setRSSI(short rssi) {
        RSSI = rssi;
    }

    public void setSeqValue(int seqValue) {
        SeqValue = seqValue;
    }

    public void setSpeedMph(double speedMph) {
        SpeedMph = speedMph;
    }

    public void setUserTime(DateTime userTime) {
        UserTime = userTime;
    }

    /**
     * The network info is useful for debugging, but can contain potentially private wifi names.
     * Internal builds keep it; other builds drop it from the debug info.
     *
     * @return String representation of this object without network info on non-internal builds.
     */
    public String toDebugSafeString() {
        boolean isCabInternal = BuildConfigUtils.isCabInternal();
        if (isCabInternal) {
            return toString();
        } else {
            // The removal changes this object's map permanently, so later toString calls also lack
            // these two keys, even though only this method removed them.
            DebugInfo.remove("NetworkInfo");
            DebugInfo.remove("NetworkType");
            return toString();
        }
    }

    // DebugInfo prints through Hashtable.toString as {key=value, ...}, in the table's own order.
    @Override
    public String toString() {
        return "LocationData{" +
                "UserTime=" + UserTime +
                ", Latitude=" + SanitizedLocationUtility.sanitizeLatLong(Latitude) +
                ", Longitude=" + SanitizedLocationUtility.sanitizeLatLong(Longitude) +
                ", SpeedMph=" + SpeedMph +
                ", Heading=" + Heading +
                ", AltitudeFt=" + AltitudeFt +
                ", LocationAccuracyFt=" + LocationAccuracyFt +
                ", LocationProvider='" + LocationProvider + '\'' +
                ", BatteryLevel=" + BatteryLevel +
                ", BatteryStatus=" + BatteryStatus +
                ", ActivityState=" + ActivityState +
                ", ActivityConfidence=" + ActivityConfidence +
                ", RSSI=" + RSSI +
                ", IsNetworkConnected=" + IsNetworkConnected +
                ", SeqValue=" + SeqValue +
                ", DebugInfo=" + DebugInfo +
                '}';
    }
}
