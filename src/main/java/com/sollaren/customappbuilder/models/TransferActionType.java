/*
 * Kinds of action that can be taken on a transfer.
 */
package com.sollaren.customappbuilder.models;

public enum TransferActionType {
    Transfer,
    Decline,
    Cancel,
    Submit,
    Complete
}
