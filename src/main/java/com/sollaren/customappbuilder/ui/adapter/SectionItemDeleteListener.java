package com.sollaren.customappbuilder.ui.adapter;

/**
 * Callback used to report that one item was removed from a section.
 */
public interface SectionItemDeleteListener {

    /**
     * Gets called when item deleted from Section.
     *
     * @param itemIdx is the index of deleted item
     */
    void onItemDeleted(int itemIdx);
}
