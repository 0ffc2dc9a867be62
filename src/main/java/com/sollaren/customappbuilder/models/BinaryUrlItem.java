/*
 * Pairs a binary's Id with its Url and inherits expiration tracking and checkExpirationDate from
 * BaseUrlItem.
 */
package com.sollaren.customappbuilder.models;

public class BinaryUrlItem extends BaseUrlItem
{
    private String Id;
    private String Url;

    public String getId()
    {
        return Id;
    }

    public String getUrl()
    {
        return Url;
    }

    public void setId(String id)
    {
        Id = id;
    }

    public void setUrl(String url)
    {
        Url = url;
    }
}
