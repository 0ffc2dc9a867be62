package com.sollaren.customappbuilder.models;

import java.util.List;

public class Order extends BaseModel {

    /**
     * isEngineVersionSupported accepts any EngineVersion up to this value: 0 or 1 passes, 2 does
     * not.
     */
    private static final int SUPPORTED_ENGINE_VERSION = 1;

    private long OrderDefinitionId;
    private int Index;
    private String Caption;
    private String Version;
    private int EngineVersion;
    private Form Form;
    private List<OrderStatus> StatusDefinitions;
    /**
     * The fields of the client that the order's jobs carry, or null when the definition has none.
     */
    private ClientCustomFieldsDefinition ClientCustomFieldsDefinition;

    /**
     * All fields take part. StatusDefinitions compare through List.equals, so status order
     * matters.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Order)) return false;
        Order o2 = (Order) o;
        boolean result = false;

        if ((this.OrderDefinitionId == o2.OrderDefinitionId) && (this.Index == o2.Index) &&
                ((((this.Caption != null) && (o2.Caption != null)) && ((this.Caption.equals(o2.Caption)))) || ((this.Caption == null) && (o2.Caption == null))) &&
                (this.EngineVersion == o2.EngineVersion) &&
                ((((this.Version != null) && (o2.Version != null)) && ((this.Version.equals(o2.Version)))) || ((this.Version == null) && (o2.Version == null))) &&
                ((((this.Form != null) && (o2.Form != null)) && ((this.Form.equals(o2.Form)))) || ((this.Form == null) && (o2.Form == null))) &&
                ((((this.StatusDefinitions != null) && (o2.StatusDefinitions != null)) && ((this.StatusDefinitions.equals(o2.StatusDefinitions)))) || ((this.StatusDefinitions == null) && (o2.StatusDefinitions == null)))) {
            result = true;
        }
        return result;
    }

    public String getCaption() {
        return this.Caption;
    }

    public int getEngineVersion() {
        return this.EngineVersion;
    }

    /**
     * With EngineVersion 2 this gives "Supported: 1 Actual: 2".
     */
    public String getEngineVersionsStr() {
        return String.format("Supported: %d Actual: %d", Order.SUPPORTED_ENGINE_VERSION, this.EngineVersion);
    }

    public Form getForm() {
        return this.Form;
    }

    /**
     * Matches each status's own index, not its list position, and returns null when none matches.
     * StatusDefinitions must be set before this is called.
     */
    public OrderStatus getOrderStatus(int statusIndex) {
        for (OrderStatus orderStatus : StatusDefinitions) {
            if (orderStatus.getIndex() == statusIndex) {
                return orderStatus;
            }
        }
        return null;
    }

    public ClientCustomFieldsDefinition getClientCustomFieldsDefinition() {
        return ClientCustomFieldsDefinition;
    }

    public List<OrderStatus> getStatusDefinitions() {
        return StatusDefinitions;
    }

    public String getVersion() {
        return this.Version;
    }

    public boolean isEngineVersionSupported() {
        return this.EngineVersion <= Order.SUPPORTED_ENGINE_VERSION;
    }

    public void setCaption(String caption) {
        this.Caption = caption;
    }

    public void setClientCustomFieldsDefinition(ClientCustomFieldsDefinition clientCustomFieldsDefinition) {
        this.ClientCustomFieldsDefinition = clientCustomFieldsDefinition;
    }

    public void setEngineVersion(int engineVersion) {
        this.EngineVersion = engineVersion;
    }

    public void setForm(Form form) {
        this.Form = form;
    }

    public void setOrderDefinitionId(long orderDefinitionId) {
        this.OrderDefinitionId = orderDefinitionId;
    }

    public void setStatusDefinitions(List<OrderStatus> statusDefinitions) {
        this.StatusDefinitions = statusDefinitions;
    }

    public void setVersion(String version) {
        this.Version = version;
    }
}
