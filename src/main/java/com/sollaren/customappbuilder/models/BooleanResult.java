/*
 * Holds one boolean Result. It has no setter, so Result stays false unless filled by
 * deserialization.
 */
package com.sollaren.customappbuilder.models;

public class BooleanResult extends BaseModel
{
    private boolean Result;

    public boolean isResult()
    {
        return Result;
    }
}
