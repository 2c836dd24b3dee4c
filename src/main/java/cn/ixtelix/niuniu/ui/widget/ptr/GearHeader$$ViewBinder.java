/*
 * Looks up GearHeader's ImageView and TextView by id in its inflated layout, requiring each one
 * and casting it to its field type; unbind sets both to null.
 */
package cn.ixtelix.niuniu.ui.widget.ptr;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

public class GearHeader$$ViewBinder<T extends GearHeader> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_anim, "field 'mAnim'");
    target.mAnim = finder.castView(view, R.id.img_anim, "field 'mAnim'");
    view = finder.findRequiredView(source, R.id.txt_hint, "field 'mHint'");
    target.mHint = finder.castView(view, R.id.txt_hint, "field 'mHint'");
  }

  @Override public void unbind(T target) {
    target.mAnim = null;
    target.mHint = null;
  }
}
