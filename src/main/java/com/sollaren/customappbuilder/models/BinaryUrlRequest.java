/*
 * Write-only model listing binary Ids for one numeric form header, with a Created time.
 * BaseModel.toJson writes Created through the registered DateTime adapter.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

import org.joda.time.DateTime;

public class BinaryUrlRequest extends BaseModel
{
    private DateTime Created;
    private long FormHeaderId;
    private List<String> Ids;

    public void setCreated(DateTime date)
    {
        Created = date;
    }

    public void setFormHeaderId(long id)
    {
        FormHeaderId = id;
    }

    public void setIds(List<String> ids)
    {
        Ids = ids;
    }
}
