/*
 * Connects the white-board fragment's view fields and button handlers to its inflated layout. bind
 * looks up each id in source through the finder, casts the view to the field's type and stores it
 * on the target; six buttons also get a click listener that forwards to a target method. unbind
 * later clears the seven view fields, so the fragment must not touch them after that point.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;

public class WhiteBoardFragment$$ViewBinder<T extends WhiteBoardFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from source; the description string names the
    // field or method in that error.
    view = finder.findRequiredView(source, R.id.guide_viewPager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.guide_viewPager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.guide_indicator, "field 'indicator'");
    target.indicator = finder.castView(view, R.id.guide_indicator, "field 'indicator'");
    view = finder.findRequiredView(source, R.id.pager_layout, "field 'pagerLayout'");
    target.pagerLayout = finder.castView(view, R.id.pager_layout, "field 'pagerLayout'");
    view = finder.findRequiredView(source, R.id.txt_page, "field 'pageTips'");
    target.pageTips = finder.castView(view, R.id.txt_page, "field 'pageTips'");
    view = finder.findRequiredView(source, R.id.txt_page2, "field 'pageTips2'");
    target.pageTips2 = finder.castView(view, R.id.txt_page2, "field 'pageTips2'");
    // The menu button is stored as a field and is also the click target for onPaint, so both uses
    // share one lookup.
    view = finder.findRequiredView(source, R.id.btn_menu, "field 'btnMenu' and method 'onPaint'");
    target.btnMenu = finder.castView(view, R.id.btn_menu, "field 'btnMenu'");
    // The debouncing listener drops clicks that come in rapid succession, so one tap toggles
    // drawing mode only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPaint();
      }
    });
    view = finder.findRequiredView(source, R.id.button_containter, "field 'buttonContainer'");
    target.buttonContainer = finder.castView(view, R.id.button_containter, "field 'buttonContainer'");
    // These five buttons have only a click handler and no field, so nothing for them is stored or
    // cleared.
    view = finder.findRequiredView(source, R.id.btn_delete, "method 'onDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDelete();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_next, "method 'onNext'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNext();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_back, "method 'onBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBack();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_add, "method 'onAdd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAdd();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_save, "method 'onSave'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSave();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay on the views and still hold the target.
   */
  @Override public void unbind(T target) {
    target.viewPager = null;
    target.indicator = null;
    target.pagerLayout = null;
    target.pageTips = null;
    target.pageTips2 = null;
    target.btnMenu = null;
    target.buttonContainer = null;
  }
}
