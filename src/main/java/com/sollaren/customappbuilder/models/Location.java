/*
 * Holds one place as a coordinate pair plus address parts, and formats those parts for display and
 * logs. equals compares the coordinates with == and each address string null-safely, and hashCode
 * hashes the same nine fields so equal locations hash alike. getAddress and getCityStatePostalCode
 * both join only the non-empty parts with ", " and take RegionName in place of State when both are
 * set. clone copies every field into a fresh instance, and toString masks the coordinates through
 * SanitizedLocationUtility before printing them.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * Country is kept and compared but never appears in the two joined address strings.
 */
public class Location extends BaseModel implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private double Latitude;
    private double Longitude;
    protected String AddressLine1;
    private String SubRegionName;
    private String City;
    private String RegionName;
    private String State;
    private String PostalCode;
    private String Country;

    public Location() {
        super();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location)) {
            return false;
        }
        Location that = (Location) obj;
        // Coordinates match only on exact double equality, so 0.0 and -0.0 count as equal. Each
        // string must be null on both sides or equal on both sides.
        return (this.Latitude == that.Latitude &&
                this.Longitude == that.Longitude &&
                ((this.AddressLine1 != null && that.AddressLine1 != null && this.AddressLine1.equals(that.AddressLine1))
                        || (this.AddressLine1 == null && that.AddressLine1 == null)) &&
                ((this.SubRegionName != null && that.SubRegionName != null && this.SubRegionName.equals(that.SubRegionName))
                        || (this.SubRegionName == null && that.SubRegionName == null)) &&
                ((this.City != null && that.City != null && this.City.equals(that.City))
                        || (this.City == null && that.City == null)) &&
                ((this.RegionName != null && that.RegionName != null && this.RegionName.equals(that.RegionName))
                        || (this.RegionName == null && that.RegionName == null)) &&
                ((this.State != null && that.State != null && this.State.equals(that.State))
                        || (this.State == null && that.State == null)) &&
                ((this.PostalCode != null && that.PostalCode != null && this.PostalCode.equals(that.PostalCode))
                        || (this.PostalCode == null && that.PostalCode == null)) &&
                ((this.Country != null && that.Country != null && this.Country.equals(that.Country))
                        || (this.Country == null && that.Country == null)));
    }

    @Override
    public int hashCode() {
        // Zero coordinates are hashed as 0.0 so that 0.0 and -0.0, which equals treats as equal,
        // hash alike.
        return Arrays.hashCode(new Object[]{
                Latitude == 0d ? 0d : Latitude,
                Longitude == 0d ? 0d : Longitude,
                AddressLine1, SubRegionName, City, RegionName, State, PostalCode, Country});
    }

    @Override
    public Object clone() {
        // Builds the copy through the constructor and field assignments instead of super.clone().
        // Null strings stay null, and non-null ones are copied into new String objects with the
        // same text.
        Location dup = new Location();
        dup.Latitude = this.Latitude;
        dup.Longitude = this.Longitude;
        if (this.AddressLine1 != null) {
            dup.AddressLine1 = new String(this.AddressLine1);
        }
        if (this.SubRegionName != null) {
            dup.SubRegionName = new String(this.SubRegionName);
        }
        if (this.City != null) {
            dup.City = new String(this.City);
        }
        if (this.RegionName != null) {
            dup.RegionName = new String(this.RegionName);
        }
        if (this.State != null) {
            dup.State = new String(this.State);
        }
        if (this.PostalCode != null) {
            dup.PostalCode = new String(this.PostalCode);
        }
        if (this.Country != null) {
            dup.Country = new String(this.Country);
        }
        return dup;
    }

    /**
     * A separator is added only when text already exists, so the result never starts or ends with
     * ", ". Null and empty parts are skipped. For example, "1 Main", City "Springfield", no
     * RegionName, State "IL" and PostalCode "62701" give "1 Main, Springfield, IL, 62701". When
     * every part is empty the result is "".
     */
    public String getAddress() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(AddressLine1)) {
            sb.append(AddressLine1);
        }
        if (!TextUtils.isEmpty(SubRegionName)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(SubRegionName);
        }
        if (!TextUtils.isEmpty(City)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(City);
        }
        // State is used only when RegionName is null or empty, so at most one of the two is
        // printed.
        if (!TextUtils.isEmpty(RegionName)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(RegionName);
        } else if (!TextUtils.isEmpty(State)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(State);
        }
        if (!TextUtils.isEmpty(PostalCode)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(PostalCode);
        }
        // Country is not included
        return sb.toString();
    }

    /**
     * Follows the same join rules as getAddress without AddressLine1. City "Springfield",
     * RegionName "Sangamon" and PostalCode "62701" give "Springfield, Sangamon, 62701".
     */
    public String getCityStatePostalCode() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(SubRegionName)) {
            sb.append(SubRegionName);
        }
        if (!TextUtils.isEmpty(City)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(City);
        }
        if (!TextUtils.isEmpty(RegionName)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(RegionName);
        } else if (!TextUtils.isEmpty(State)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(State);
        }
        if (!TextUtils.isEmpty(PostalCode)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(PostalCode);
        }
        return sb.toString();
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    /**
     * A coordinate of exactly zero on either axis counts as unset, so (0.0, 12.5) reports false.
     */
    public boolean isLatLonValid() {
        return !(Latitude == 0d || Longitude == 0d);
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public void setAddressLine1(String addressLine1) {
        AddressLine1 = addressLine1;
    }

    public void setCity(String city) {
        City = city;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public void setPostalCode(String postalCode) {
        PostalCode = postalCode;
    }

    public void setState(String state) {
        State = state;
    }

    /**
     * Locale.US fixes the number formatting, and null fields print as "null". This method picks
     * State only when RegionName is null, so an empty RegionName prints as "" here, whereas
     * getAddress would fall back to State.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "Lat: %s Lon: %s Addr: %s, %s, %s, %s, %s, %s",
                SanitizedLocationUtility.sanitizeLatLong(Latitude),
                SanitizedLocationUtility.sanitizeLatLong(Longitude),
                AddressLine1,
                SubRegionName,
                City,
                RegionName != null ? RegionName : State,
                PostalCode,
                Country);
    }
}
