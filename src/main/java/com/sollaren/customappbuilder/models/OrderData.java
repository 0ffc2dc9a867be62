package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * Holds the order entries, each a definition paired with its jobs.
 */
public class OrderData extends BaseModel {
    private List<OrderDataItem> Orders;

    public List<OrderDataItem> getOrders() {
        return Orders;
    }

    public void setOrders(List<OrderDataItem> orders) {
        Orders = orders;
    }
}
