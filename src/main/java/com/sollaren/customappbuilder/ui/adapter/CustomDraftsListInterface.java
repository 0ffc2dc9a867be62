/*
 * Callback the draft adapters use to report a tapped delete icon by row position.
 */
package com.sollaren.customappbuilder.ui.adapter;

public interface CustomDraftsListInterface
{
    public void deleteItem(int index);
}
