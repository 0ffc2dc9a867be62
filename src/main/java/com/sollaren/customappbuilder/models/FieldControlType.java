/*
 * Enumerates the control kinds a form field may use, from text boxes and dropdowns to camera,
 * signature, audio and attachment inputs.
 */
package com.sollaren.customappbuilder.models;

public enum FieldControlType {
    TextBox,
    Label,
    Number,
    RadioButton,
    CheckBox,
    StaticDropDown,
    DynamicDropDown,
    Camera,
    Signature,
    Drawing,
    Email,
    Phone,
    DateTime,
    Repeatable,
    Table,
    Audio,
    Scan,
    CustomList,
    Attachment;
}
