package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.OrderStatus;

/**
 * Callbacks from the order fragments to their host. onStatusButtonPressed must be followed by
 * onStatusSelected or onStatusCancelled.
 */
public interface OrderActivityListener extends FormActivityListener
{
    void onContinueFormButtonPressed(long orderJobId, int statusIndex);
    void onOrderSelected(long orderJobId);
    void onRemovedOrderSelected(long orderJobId);
    void onTransportError();
    void onStatusButtonPressed(long orderJobId);
    void onStatusSelected(long orderJobId, OrderStatus orderStatus);
    void onStatusCancelled();
    void onUnreadOrderSelected(long orderJobId);
}
