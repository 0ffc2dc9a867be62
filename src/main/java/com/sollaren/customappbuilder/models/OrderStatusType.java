/*
 * Status types; OrderStatus.isFinalStatus treats Complete and Cancelled as final.
 */
package com.sollaren.customappbuilder.models;

public enum OrderStatusType
{
	New, Dispatched, InProgress, Complete, Cancelled
}
