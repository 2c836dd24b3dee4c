/*
 * Stand-in for shizhefei ViewPagerIndicator's com.shizhefei.view.indicator.FixedIndicatorView, the
 * indicator view of the layouts: a horizontal row of the adapter's tab views, the selected one in
 * the selected state.
 */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tabs get no click listener here, unlike the library's view, where tapping a tab selects it.
 */
public class FixedIndicatorView extends LinearLayout implements Indicator {

    private int currentItem;

    public FixedIndicatorView(Context context) {
        this(context, null);
    }

    public FixedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setAdapter(IndicatorAdapter adapter) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View tab = adapter.getView(i, old, this);
            if (tab != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(tab, i);
            }
        }
        while (getChildCount() > count) {
            removeViewAt(count);
        }
        setCurrentItem(currentItem);
    }

    @Override
    public void setCurrentItem(int item) {
        currentItem = item;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == item);
        }
    }
}
