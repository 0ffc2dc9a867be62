/*
 * Checked exception that carries only a message string.
 */
package com.sollaren.customappbuilder.transport;

public class ContentTypeException extends Exception
{
    public ContentTypeException(String message)
    {
        super(message);
    }
}
