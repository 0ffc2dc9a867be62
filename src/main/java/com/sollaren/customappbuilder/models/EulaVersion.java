/*
 * Write-only model holding just a EULA version number for JSON serialization.
 */
package com.sollaren.customappbuilder.models;

public class EulaVersion extends BaseModel
{
    private int EULAVersion;

    public void setEULAVersion(int EULAVersion)
    {
        this.EULAVersion = EULAVersion;
    }
}
