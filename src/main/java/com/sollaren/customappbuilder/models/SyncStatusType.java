/*
 * Sync states; OrderJobInfo keeps counts for all of them but Read.
 */
package com.sollaren.customappbuilder.models;

public enum SyncStatusType
{
	New, Updated, Removed, Read, UpdatedSilent
}
