package com.sollaren.customappbuilder.models;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Only OrderCreated can be read back here; the other fields are filled through setters and have no
 * getters.
 */
public class OrderBinaryUrlRequest extends BaseModel{

    public DateTime getOrderCreated() {
        return OrderCreated;
    }

    public void setCreated(DateTime created) {
        Created = created;
    }

    public void setIds(List<String> ids) {
        Ids = ids;
    }

    public void setOrderCreated(DateTime orderCreated) {
        OrderCreated = orderCreated;
    }

    public void setOrderId(long orderId) {
        OrderId = orderId;
    }

    public void setOrderJobId(long orderJobId) {
        OrderJobId = orderJobId;
    }

    private DateTime OrderCreated;
    private long OrderId;
    private long OrderJobId;
    private List<String> Ids;
    private DateTime Created;

}
