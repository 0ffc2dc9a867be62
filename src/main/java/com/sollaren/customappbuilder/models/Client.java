package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.util.List;

/**
 * Stores information about a client.
 */
public class Client extends Location
{
    private static final long serialVersionUID = 1L;
    private String Name;
    private String Phone;
    private String ContactName;
    private String AddressLine2;
    /** The values of the client's custom fields, laid out by the order definition's client custom fields. */
    private List<FormFieldData> CustomFieldValues;

    /**
     * Equal only if Location's equals holds and each string field is either null in both objects
     * or equal in both.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Client)) {
            return false;
        }
        Client that = (Client)obj;
        return super.equals(obj) &&
                (((Name != null && that.Name != null && Name.equals(that.Name)) || (Name == null && that.Name == null)) &&
                (((Phone != null && that.Phone != null && Phone.equals(that.Phone)) || (Phone == null && that.Phone == null)) &&
                (((ContactName != null && that.ContactName != null && ContactName.equals(that.ContactName)) || (ContactName == null && that.ContactName == null)) &&
                ((AddressLine2 != null && that.AddressLine2 != null && AddressLine2.equals(that.AddressLine2)) || (AddressLine2 == null && that.AddressLine2 == null)))));
    }

    /**
     * Gets the address for the client that includes address lines 1 and 2, city, state, and postal
     * code.
     *
     * @return the entire address.
     */
    @Override
    public String getAddress()
    {
        StringBuilder sb = new StringBuilder();
        // getStreetAddress returns "" rather than null when both address lines are empty.
        sb.append(getStreetAddress());

        String cityStatePostalCode = getCityStatePostalCode();
        if (!TextUtils.isEmpty(cityStatePostalCode)) {
            // The comma goes in only when both parts exist. "1 Main St" and "Springfield, IL
            // 62701" give "1 Main St, Springfield, IL 62701", and with no street only the second
            // part remains.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(cityStatePostalCode);
        }
        return sb.toString();
    }

    /** @return the contact name of the client. */
    public String getContactName()
    {
        return ContactName;
    }

    public List<FormFieldData> getCustomFieldValues()
    {
        return CustomFieldValues;
    }

    /** @return the name of the client. */
    public String getName()
    {
        return Name;
    }

    /** @return the phone number of the client. */
    public String getPhone()
    {
        return Phone;
    }

    /**
     * Gets the street address including address line 1 and 2.
     *
     * @return the client's street address.
     */
    public String getStreetAddress()
    {
        StringBuilder sb = new StringBuilder();

        // AddressLine1 is inherited from Location.
        if (!TextUtils.isEmpty(AddressLine1)) {
            sb.append(AddressLine1);
        }

        if (!TextUtils.isEmpty(AddressLine2)) {
            // The lines are joined with one space, so "1 Main St" and "Suite 4" give "1 Main St
            // Suite 4". An empty line adds no stray space.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(AddressLine2);
        }

        return sb.toString();
    }
}
