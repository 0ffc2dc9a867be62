/*
 * Pages a fixed list of prebuilt grid views in a ViewPager, one grid per page. instantiateItem
 * adds that page's grid to the pager and returns it as the page key, and destroyItem removes it
 * again. isViewFromObject matches by identity because the key and the view are the same object.
 */
package com.sollaren.customappbuilder.ui.adapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import com.sollaren.customappbuilder.ui.view.GridView;

import java.util.ArrayList;

public class CustomMenuGridAdapter extends PagerAdapter
{
    private ArrayList<GridView> gridViews;

    public CustomMenuGridAdapter(ArrayList<GridView> views)
    {
        gridViews = views;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView((GridView) object);
    }

    @Override
    public int getCount()
    {
        return gridViews.size();
    }

    @Override
    public Object instantiateItem(View container, int position)
    {
        // The same GridView instance is reused whenever its page is created, so it must have been
        // removed by destroyItem before it is added again, since a view can have only one parent.
        GridView view = gridViews.get(position);
        ((ViewPager) container).addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
