/*
 * Five push categories, named by the enum constants below.
 */
package com.sollaren.customappbuilder.models;

public enum PushType
{
	Message, Order, FormRouting, GpsSchema, Modules
}
