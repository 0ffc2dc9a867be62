/*
 * Write-only model pairing a file name with a client time stamp. toJson writes ClientTimeStamp
 * through the registered DateTime adapter.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class DebugUrlRequest extends BaseModel
{
    private DateTime ClientTimeStamp;
    private String FileName;

    public void setClientTimeStamp(DateTime timeStamp)
    {
        ClientTimeStamp = timeStamp;
    }

    public void setFileName(String name)
    {
        FileName = name;
    }
}
