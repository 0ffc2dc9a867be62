package com.sollaren.customappbuilder.models;

public class OrderExtraInfo extends BaseModel {

    private String jobNumber;
    private String customerName;
    private String status;
    private boolean hasFormPreview;

    /**
     * orderJob must carry a Client, since its name is read without a null check. The job number
     * and status label are copied as they are.
     */
    public static OrderExtraInfo fromOrderJob(OrderJob orderJob, boolean hasFormPreview) {
        OrderExtraInfo obj = new OrderExtraInfo();
        obj.jobNumber = orderJob.getNum();
        obj.customerName = orderJob.getClient().getName();
        obj.status = orderJob.getStatusLabel();
        obj.hasFormPreview = hasFormPreview;
        return obj;
    }

    public String getCustomerName() {
        return customerName;
    }

    public boolean getHasFormPreview() {
        return hasFormPreview;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public String getStatus() {
        return status;
    }
}
