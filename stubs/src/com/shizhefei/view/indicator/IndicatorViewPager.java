/*
 * Stand-in for shizhefei ViewPagerIndicator's com.shizhefei.view.indicator.IndicatorViewPager: ties
 * an Indicator to a ViewPager. Its page listener is added to the pager's listeners; those already
 * set stay.
 */
package com.shizhefei.view.indicator;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tab clicks are not wired to the pager here, unlike the library, where tapping a tab turns the
 * ViewPager to that page.
 */
public class IndicatorViewPager {

    private final Indicator indicator;
    private final ViewPager viewPager;
    private IndicatorPagerAdapter adapter;

    public IndicatorViewPager(Indicator indicator, ViewPager viewPager) {
        this.indicator = indicator;
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                IndicatorViewPager.this.indicator.setCurrentItem(position);
            }
        });
    }

    public void setAdapter(IndicatorPagerAdapter adapter) {
        this.adapter = adapter;
        final Indicator.IndicatorAdapter tabs = adapter.getIndicatorAdapter();
        PagerAdapter pages = adapter.getPagerAdapter();
        // The tabs follow every change of the pages, whoever announces it.
        pages.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                indicator.setAdapter(tabs);
                indicator.setCurrentItem(viewPager.getCurrentItem());
            }
        });
        viewPager.setAdapter(pages);
        indicator.setAdapter(tabs);
        indicator.setCurrentItem(viewPager.getCurrentItem());
    }

    public void setCurrentItem(int item, boolean anim) {
        viewPager.setCurrentItem(item, anim);
        indicator.setCurrentItem(viewPager.getCurrentItem());
    }

    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public interface IndicatorPagerAdapter {

        PagerAdapter getPagerAdapter();

        Indicator.IndicatorAdapter getIndicatorAdapter();

        void notifyDataSetChanged();
    }

    /** Pages and tabs from views; a page's view may be the same instance each time. */
    public static abstract class IndicatorViewPagerAdapter implements IndicatorPagerAdapter {

        private final PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return IndicatorViewPagerAdapter.this.getCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // convertView is always null here, so each page view comes fresh from the
                // subclass, while the library's adapter recycles and hands back old page views.
                View page = getViewForPage(position, null, container);
                if (page.getParent() instanceof ViewGroup) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        private final Indicator.IndicatorAdapter indicatorAdapter = new Indicator.IndicatorAdapter() {
            @Override
            public int getCount() {
                return IndicatorViewPagerAdapter.this.getCount();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getViewForTab(position, convertView, parent);
            }
        };

        public abstract int getCount();

        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        public abstract View getViewForPage(int position, View convertView, ViewGroup container);

        @Override
        public PagerAdapter getPagerAdapter() {
            return pagerAdapter;
        }

        @Override
        public Indicator.IndicatorAdapter getIndicatorAdapter() {
            return indicatorAdapter;
        }

        @Override
        public void notifyDataSetChanged() {
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
