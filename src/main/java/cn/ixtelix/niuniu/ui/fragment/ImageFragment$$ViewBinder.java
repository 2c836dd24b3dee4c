/*
 * Connects an ImageFragment to its inflated view. bind finds the pager, indicator, pager container
 * and menu button by id and stores them on the target. It also routes clicks on the menu, delete,
 * next and back buttons to onPaint, onDelete, onNext and onBack. Each lookup fails if its id is
 * missing from the layout. unbind clears the four stored fields, while the delete, next and back
 * buttons are reached only through their click listeners.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

public class ImageFragment$$ViewBinder<T extends cn.ixtelix.niuniu.ui.fragment.ImageFragment>
    implements ButterKnife.ViewBinder<T>
{

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        view = finder.findRequiredView(source, R.id.viewPager, "field 'viewPager'");
        target.viewPager = finder.castView(view, R.id.viewPager, "field 'viewPager'");
        view = finder.findRequiredView(source, R.id.guide_indicator, "field 'indicator'");
        target.indicator = finder.castView(view, R.id.guide_indicator, "field 'indicator'");
        view = finder.findRequiredView(source, R.id.pager_layout, "field 'pagerLayout'");
        target.pagerLayout = finder.castView(view, R.id.pager_layout, "field 'pagerLayout'");
        view = finder.findRequiredView(source, R.id.btn_menu, "field 'btnMenu' and method 'onPaint'");
        target.btnMenu = finder.castView(view, R.id.btn_menu, "field 'btnMenu'");
        // DebouncingOnClickListener ignores further clicks until its re-enable, posted to the main
        // thread, has run. A quick double tap therefore toggles paint mode only once.
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener()
            {
                @Override
                public void doClick(
                    final android.view.View p0)
                {
                    target.onPaint();
                }
            }
        );
        // The delete button is not stored in a field; only its click listener is attached.
        view = finder.findRequiredView(source, R.id.btn_delete, "method 'onDelete'");
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener()
            {
                @Override
                public void doClick(
                    final android.view.View p0)
                {
                    target.onDelete();
                }
            }
        );
        view = finder.findRequiredView(source, R.id.btn_next, "method 'onNext'");
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener()
            {
                @Override
                public void doClick(
                    final android.view.View p0)
                {
                    target.onNext();
                }
            }
        );
        view = finder.findRequiredView(source, R.id.btn_back, "method 'onBack'");
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener()
            {
                @Override
                public void doClick(
                    final android.view.View p0)
                {
                    target.onBack();
                }
            }
        );
    }

    @Override
    public void unbind(T target)
    {
        target.viewPager = null;
        target.indicator = null;
        target.pagerLayout = null;
        target.btnMenu = null;
    }
}
