/*
 * Connects ImageDisplayActivity's annotated fields and click handlers to views found in the bound
 * source. bind looks up each required view by id, casts it into the matching field, and attaches
 * debounced click listeners that call onClickDelete, onClickBack and onClickShare. unbind clears
 * the four view fields so the activity no longer holds them.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;

import com.pnikosis.materialishprogress.ProgressWheel;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageDisplayActivity$$ViewBinder<T extends ImageDisplayActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The vg_delete view is both the mDelete field and the delete click target, so one lookup
    // feeds both bindings.
    view = finder.findRequiredView(source, R.id.vg_delete, "field 'mDelete' and method 'onClickDelete'");
    target.mDelete = finder.castView(view, R.id.vg_delete, "field 'mDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickDelete();
      }
    });
    view = finder.findRequiredView(source, R.id.ivt_image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.ivt_image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.vg_progressContainer, "field 'mProgressContainer'");
    target.mProgressContainer = finder.castView(view, R.id.vg_progressContainer, "field 'mProgressContainer'");
    view = finder.findRequiredView(source, R.id.progressWheel, "field 'mProgressWheel'");
    target.mProgressWheel = finder.castView(view, R.id.progressWheel, "field 'mProgressWheel'");
    // vg_back and txt_share are bound only for clicks and no field keeps them, so unbind has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.vg_back, "method 'onClickBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickBack();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_share, "method 'onClickShare'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickShare();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mDelete = null;
    target.mImage = null;
    target.mProgressContainer = null;
    target.mProgressWheel = null;
  }
}
