/*
 * Binds ImageCropperActivity's crop view into mCropImageView and routes taps on the cancel and
 * confirm views to onClickCancel and onClickConfirm. The listeners are DebouncingOnClickListener
 * instances, which drop a tap that arrives right after another. unbind clears only the crop view
 * field, and the click listeners stay on their views.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;

import com.edmodo.cropper.CropImageView;

public class ImageCropperActivity$$ViewBinder<T extends ImageCropperActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cropImageView, "field 'mCropImageView'");
    target.mCropImageView = finder.castView(view, R.id.cropImageView, "field 'mCropImageView'");
    // The description names the method, so a missing id reports which handler could not be wired.
    view = finder.findRequiredView(source, R.id.txt_cancel, "method 'onClickCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_confirm, "method 'onClickConfirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickConfirm();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mCropImageView = null;
  }
}
