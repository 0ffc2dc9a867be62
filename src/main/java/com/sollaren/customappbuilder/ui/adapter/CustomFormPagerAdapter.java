package com.sollaren.customappbuilder.ui.adapter;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import java.util.ArrayList;

/**
 * Pages over the form's page views, one page per view. No views are created here.
 */
public class CustomFormPagerAdapter extends PagerAdapter
{
    private ArrayList<View> pageViews;

    public CustomFormPagerAdapter(ArrayList<View> views)
    {
        pageViews = views;
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return pageViews.size();
    }

    @Override
    public Object instantiateItem(View container, int position)
    {
        // The same page view serves its page every time, so destroyItem has to remove it from the
        // container before it can be added again.
        View view = pageViews.get(position);
        ((ViewPager) container).addView(view, 0);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
