/*
 * Holds a user with a record Id, a UserId, a Name and the module types the user can be routed to,
 * and is built from JSON by fromJson through BaseModel's Gson. Equality and hashing use only Id
 * and UserId. toString returns the Name, which can be null.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.io.Serializable;

public class User extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private int Id;

    private String Name;

    private ModuleType[] RoutingModuleTypes;

    private int UserId;

    public User() {
    }

    public static User fromJson(String json) {
        return BaseModel.getGson().fromJson(json, User.class);
    }

    /**
     * Name and RoutingModuleTypes are ignored, so two records with the same ids but different
     * names are equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (!(obj instanceof User)) { return false; }

        User u = (User) obj;

        return (this.Id == u.Id && this.UserId == u.UserId);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares. For example, Id 2 and UserId 7 give
        // 31 * 2 + 7 = 69.
        return 31 * this.Id + this.UserId;
    }

    public int getId() {
        return this.Id;
    }

    public String getName() {
        return this.Name;
    }

    public boolean hasRoutingModuleType(ModuleType routingModuleType) {
        // A null RoutingModuleTypes array means no module type matches. Matching uses reference
        // equality.
        if (this.RoutingModuleTypes != null) {
            for (ModuleType moduleType : this.RoutingModuleTypes) {
                if (moduleType == routingModuleType) { return true; }
            }
        }

        return false;
    }

    public boolean isEmpty() {
        // True only when all three fields still hold their defaults: an empty or null Name, Id 0
        // and UserId 0.
        return TextUtils.isEmpty(this.Name) && this.Id == 0 && this.UserId == 0;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        return Name;
    }
}
