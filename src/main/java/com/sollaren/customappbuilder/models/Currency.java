package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;

import java.io.Serializable;

/**
 * Information describing a currency.
 */
public class Currency
        implements Serializable
{
    /**
     * Changing this value stops previously serialized Currency objects from being read back.
     */
    private static final long serialVersionUID = 1L;

    /** The standard symbol for the currency. */
    private String ISOCode = "USD";

    /** The symbol(s) used to describe the currency used (i.e. $). */
    private String CurrencySymbol = "$";

    /**
     * Both the ISO code and the symbol must match. Two instances built with the default
     * constructor are equal because both hold USD and $.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Currency))
            return false;
        Currency that = (Currency)obj;
        return Utilities.areObjectsEqual(ISOCode, that.ISOCode) && Utilities.areObjectsEqual(CurrencySymbol, that.CurrencySymbol);
    }

    @Override
    public int hashCode()
    {
        return 31 * (ISOCode == null ? 0 : ISOCode.hashCode()) + (CurrencySymbol == null ? 0 : CurrencySymbol.hashCode());
    }

    /** @return the symbol used to describe the currency used (i.e. $). */
    public String getCurrencySymbol()
    {
        return CurrencySymbol;
    }

    /** @return the standard symbol for the currency. */
    public String getISOCode()
    {
        return ISOCode;
    }

    /** @param CurrencySymbol sets the symbol(s) used to describe the currency used (i.e. $). */
    public void setCurrencySymbol(String CurrencySymbol)
    {
        this.CurrencySymbol = CurrencySymbol;
    }

    /** @param ISOCode sets the standard symbol for the currency. */
    public void setISOCode(String ISOCode)
    {
        this.ISOCode = ISOCode;
    }
}
