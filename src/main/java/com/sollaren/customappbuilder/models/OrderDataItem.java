package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * An order definition paired with its list of jobs; either may be null until set.
 */
public class OrderDataItem extends BaseModel {
    private Order Definition;
    private List<OrderJob> Jobs;

    public Order getDefinition() {
        return Definition;
    }

    public void setDefinition(Order orderDefinition) {
        Definition = orderDefinition;
    }

    public List<OrderJob> getJobs() {
        return Jobs;
    }

    public void setJobs(List<OrderJob> orderJobs) {
        Jobs = orderJobs;
    }
}
