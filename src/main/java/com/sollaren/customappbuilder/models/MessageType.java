/*
 * The two message directions, which Message.equals compares by identity.
 */
package com.sollaren.customappbuilder.models;

public enum MessageType {
    Incoming, Sent;
}
