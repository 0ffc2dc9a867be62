/*
 * Carries an upload URL obtained through deserialization, since there is no setter. It inherits
 * expiration tracking from BaseUrlItem.
 */
package com.sollaren.customappbuilder.models;

@SuppressWarnings("unused")
public class DebugUrlItem extends BaseUrlItem
{
    private String UrlForUploading;

    public String getUrlForUploading()
    {
        return UrlForUploading;
    }
}
