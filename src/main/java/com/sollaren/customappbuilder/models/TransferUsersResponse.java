/*
 * A typed ArrayList of TransferUser. The Object overloads of contains, indexOf, lastIndexOf and
 * remove forward only TransferUser arguments to ArrayList. Any other argument, or null, gives
 * false or -1. removeByIndex and removeAt both remove by position.
 */
package com.sollaren.customappbuilder.models;

import java.util.ArrayList;

public final class TransferUsersResponse extends ArrayList<TransferUser> {
    public boolean contains(TransferUser value) {
        return super.contains(value);
    }

    /**
     * A null argument fails the instanceof check, so the result is false even if the list holds a
     * null element.
     */
    public final boolean contains(Object o) {
        return o instanceof TransferUser ? this.contains((TransferUser)o) : false;
    }

    public int getSize() {
        return super.size();
    }

    public int indexOf(TransferUser value) {
        return super.indexOf(value);
    }

    public final int indexOf(Object o) {
        return o instanceof TransferUser ? this.indexOf((TransferUser)o) : -1;
    }

    public int lastIndexOf(TransferUser value) {
        return super.lastIndexOf(value);
    }

    public final int lastIndexOf(Object o) {
        return o instanceof TransferUser ? this.lastIndexOf((TransferUser)o) : -1;
    }

    /**
     * Calls removeAt, which calls ArrayList.remove(int), so an index out of range throws.
     */
    public final TransferUser removeByIndex(int index) {
        return this.removeAt(index);
    }

    public boolean remove(TransferUser value) {
        return super.remove(value);
    }

    public final boolean remove(Object o) {
        return o instanceof TransferUser ? this.remove((TransferUser)o) : false;
    }

    public TransferUser removeAt(int index) {
        return super.remove(index);
    }

    public final int size() {
        return this.getSize();
    }
}
