/*
 * A page of form fields, adding nothing to FieldsContainer.
 */
package com.sollaren.customappbuilder.models;

public class FormPage extends FieldsContainer { }
