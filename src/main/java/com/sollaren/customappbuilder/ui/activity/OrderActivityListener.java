/*
 * Callbacks that order fragments use to reach their host activity, adding order events to the form
 * callbacks. OrderActivity implements them to move between the list, read view, status dialog and
 * form pager, with each order identified by its job id.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.OrderStatus;

import java.util.ArrayList;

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
    void onSectionItemsButtonPressed(long orderJobId, FormField sectionField);
    void onAttachmentItemPressed(long orderJobId, CustomDateTime createdUtc, ArrayList<FormFieldData> formFieldDataList);
}
