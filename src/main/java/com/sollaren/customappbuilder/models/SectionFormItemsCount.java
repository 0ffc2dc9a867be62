/*
 * Records an item count for one form field, located by a page index and a field index. All three
 * values default to 0.
 */
package com.sollaren.customappbuilder.models;

public class SectionFormItemsCount extends BaseModel
{
	private int fieldIndex, itemsCount, pageIndex;

	public int getFieldIndex()
	{
		return fieldIndex;
	}

	public int getItemsCount()
	{
		return itemsCount;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setFieldIndex(int fieldIndex)
	{
		this.fieldIndex = fieldIndex;
	}

	public void setItemsCount(int itemsCount)
	{
		this.itemsCount = itemsCount;
	}

	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}
}
