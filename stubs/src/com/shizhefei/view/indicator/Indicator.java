/*
 * Stand-in for shizhefei ViewPagerIndicator's com.shizhefei.view.indicator.Indicator: a view that
 * shows one tab per page and marks the selected one (FixedIndicatorView is the one view here).
 */
package com.shizhefei.view.indicator;

import android.view.View;
import android.view.ViewGroup;

public interface Indicator {

    /** Builds the tabs anew from the adapter. */
    void setAdapter(IndicatorAdapter adapter);

    /** Marks the tab of this page as selected. */
    void setCurrentItem(int item);

    interface IndicatorAdapter {

        int getCount();

        View getView(int position, View convertView, ViewGroup parent);
    }
}
