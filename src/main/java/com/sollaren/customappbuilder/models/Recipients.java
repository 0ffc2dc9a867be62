package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The users and groups a message is sent to. Users are matched by User.equals and groups by their
 * group id.
 */
public class Recipients extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<User> Users = new ArrayList<>();

    private List<Group> Groups = new ArrayList<>();

    public Recipients() {
    }

    public List<User> getUsers() {
        return Users;
    }

    public void setUsers(List<User> users) {
        Users = users;
    }

    public List<Group> getGroups() {
        return Groups;
    }

    public void setGroups(List<Group> groups) {
        Groups = groups;
    }

    public void addUser(User user) {
        Users.add(user);
    }

    public void addGroup(Group group) {
        Groups.add(group);
    }

    public void removeUser(User user) {
        Users.remove(user);
    }

    public void removeGroup(Group group) {
        Groups.remove(group);
    }

    public boolean contains(User user) {
        return Users.contains(user);
    }

    public boolean contains(Group group) {
        return Groups.contains(group);
    }

    /**
     * Adds the users and groups of other that are not here yet.
     */
    public void addAll(Recipients other) {
        for (User user : other.getUsers()) {
            if (!contains(user)) {
                addUser(user);
            }
        }

        for (Group group : other.getGroups()) {
            if (!contains(group)) {
                addGroup(group);
            }
        }
    }

    public boolean isEmpty() {
        return Users.isEmpty() && Groups.isEmpty();
    }

    /**
     * The user names, then the group names, separated by ", ", for showing who a message is to.
     */
    public String getNames() {
        StringBuilder sb = new StringBuilder();

        for (User user : Users) {
            sb.append(sb.length() > 0 ? ", " : "").append(user.getName());
        }

        for (Group group : Groups) {
            sb.append(sb.length() > 0 ? ", " : "").append(group.getName());
        }

        return sb.toString();
    }

    /**
     * Lists the user and group ids for the log, with each name after its id when showNames is
     * true, e.g. "users: [5:Ann] groups: [3:Drivers]".
     */
    public String toDebugString(boolean showNames) {
        StringBuilder sb = new StringBuilder("users: [");

        for (int i = 0; i < Users.size(); i++) {
            User user = Users.get(i);
            sb.append(i > 0 ? "," : "").append(user.getId());
            if (showNames) {
                sb.append(':').append(user.getName());
            }
        }

        sb.append("] groups: [");

        for (int i = 0; i < Groups.size(); i++) {
            Group group = Groups.get(i);
            sb.append(i > 0 ? "," : "").append(group.getGroupId());
            if (showNames) {
                sb.append(':').append(group.getName());
            }
        }

        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Recipients)) {
            return false;
        }

        Recipients that = (Recipients) obj;

        return Users.equals(that.Users) && Groups.equals(that.Groups);
    }

    @Override
    public int hashCode() {
        return 31 * Users.hashCode() + Groups.hashCode();
    }
}
