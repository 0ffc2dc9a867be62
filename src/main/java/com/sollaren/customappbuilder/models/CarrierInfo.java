/*
 * Collects carrier details (ISO country code, MCC, MNC, name), a UTC time tag and a Wi-Fi-only
 * flag for JSON through BaseModel.toJson. Only the country code and name can be read back, and the
 * other fields are write-only.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

public class CarrierInfo extends BaseModel
{
    private String ISOCountryCode;
    private String MCC;
    private String MNC;
    private String Name;
    /**
     * Serialized with the DateTime adapter that BaseModel.getGson registers.
     */
    private DateTime UtcTimeTag;
    /**
     * Stays false unless setWifiOnlyDevice is called.
     */
    private boolean WifiOnlyDevice;

    public String getISOCountryCode()
    {
        return ISOCountryCode;
    }

    public String getName()
    {
        return Name;
    }

    public void setISOCountryCode(String isoCountryCode)
    {
        this.ISOCountryCode = isoCountryCode;
    }

    public void setMCC(String MCC)
    {
        this.MCC = MCC;
    }

    public void setMNC(String MNC)
    {
        this.MNC = MNC;
    }

    public void setName(String name)
    {
        this.Name = name;
    }

    public void setUtcTimeTag(DateTime utcTimeTag)
    {
        UtcTimeTag = utcTimeTag;
    }

    public void setWifiOnlyDevice(boolean wifiOnlyDevice)
    {
        WifiOnlyDevice = wifiOnlyDevice;
    }
}
