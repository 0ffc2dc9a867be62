/*
 * Holds a list of Deleted integers and a list of Users, with no accessors.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class UserData {
    private List<Integer> Deleted;

    private List<User> Users;

    public UserData() {
    }
}
