/*
 * Numeric error code with its message, both readable and settable, mapped to and from JSON through
 * BaseModel. ErrorCode is 0 when never set.
 */
package com.sollaren.customappbuilder.models;

public class ErrorItem extends BaseModel
{
    private int ErrorCode;
    private String ErrorMessage;

    public int getErrorCode()
    {
        return ErrorCode;
    }

    public String getErrorMessage()
    {
        return ErrorMessage;
    }

    public void setErrorCode(int code)
    {
        ErrorCode = code;
    }

    public void setErrorMessage(String message)
    {
        ErrorMessage = message;
    }
}
