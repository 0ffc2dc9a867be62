/*
 * A typed ArrayList of TransferBinariesUrlResponseItem. The Object overloads of contains, indexOf,
 * lastIndexOf and remove check the argument type first and forward to typed overloads that call
 * ArrayList. An argument of any other type, or null, gives false or -1 without searching. size
 * goes through getSize to ArrayList.size.
 */
package com.sollaren.customappbuilder.models;

import java.util.ArrayList;

public final class TransferBinariesUrlResponse extends ArrayList<TransferBinariesUrlResponseItem> {
    public boolean contains(TransferBinariesUrlResponseItem value) {
        return super.contains(value);
    }

    /**
     * Because instanceof is false for null, contains(null) returns false even when the list holds
     * a null element.
     */
    public final boolean contains(Object o) {
        return o instanceof TransferBinariesUrlResponseItem ? this.contains((TransferBinariesUrlResponseItem)o) : false;
    }

    public int getSize() {
        return super.size();
    }

    public int indexOf(TransferBinariesUrlResponseItem value) {
        return super.indexOf(value);
    }

    public final int indexOf(Object o) {
        return o instanceof TransferBinariesUrlResponseItem ? this.indexOf((TransferBinariesUrlResponseItem)o) : -1;
    }

    public int lastIndexOf(TransferBinariesUrlResponseItem value) {
        return super.lastIndexOf(value);
    }

    public final int lastIndexOf(Object o) {
        return o instanceof TransferBinariesUrlResponseItem ? this.lastIndexOf((TransferBinariesUrlResponseItem)o) : -1;
    }

    /**
     * The call passes through removeAt to ArrayList.remove(int), so an index outside the list
     * throws IndexOutOfBoundsException.
     */
    public final TransferBinariesUrlResponseItem removeByIndex(int index) {
        return this.removeAt(index);
    }

    public boolean remove(TransferBinariesUrlResponseItem value) {
        return super.remove(value);
    }

    public final boolean remove(Object o) {
        return o instanceof TransferBinariesUrlResponseItem ? this.remove((TransferBinariesUrlResponseItem)o) : false;
    }

    public TransferBinariesUrlResponseItem removeAt(int index) {
        return super.remove(index);
    }

    public final int size() {
        return this.getSize();
    }
}
