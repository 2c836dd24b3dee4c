/*
 * Generated ButterKnife binder for ImageSlideAdapter's item holder: bind finds the image view,
 * add-image button, delete button and image container in the inflated slide item, casts each to
 * its field's type and assigns it, failing with an error naming the field if one is missing;
 * unbind sets all four fields back to null.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

public class ImageSlideAdapter$ItemViewHolder$$ViewBinder<T extends cn.ixtelix.niuniu.adapter.ImageSlideAdapter.ItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageView, "field 'image'");
    target.image = finder.castView(view, R.id.imageView, "field 'image'");
    view = finder.findRequiredView(source, R.id.btn_add_image, "field 'mAdd'");
    target.mAdd = finder.castView(view, R.id.btn_add_image, "field 'mAdd'");
    view = finder.findRequiredView(source, R.id.btn_delete, "field 'mDelete'");
    target.mDelete = finder.castView(view, R.id.btn_delete, "field 'mDelete'");
    view = finder.findRequiredView(source, R.id.layout_image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.layout_image, "field 'mImage'");
  }

  @Override
  public void unbind(T target) {
    target.image = null;
    target.mAdd = null;
    target.mDelete = null;
    target.mImage = null;
  }
}
