/*
 * Read-only EULA text with its version number. It is both JSON-mapped and Java-Serializable, and
 * its fields are filled only by deserialization.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class Eula extends BaseModel implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int EULAVersion;
    private String Content;

    public String getContent()
    {
        return Content;
    }

    public int getEULAVersion()
    {
        return EULAVersion;
    }
}
