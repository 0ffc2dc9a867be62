/*
 * Declares a single no-argument callback, onCheckStateChange, for implementers.
 */
package com.sollaren.customappbuilder.ui.fragment;

public interface MessagingCheckBoxListener
{
    void onCheckStateChange();
}
