/*
 * Generated ButterKnife binder for MemberSelectAdapter's row holder: bind finds the content
 * layout, name text, select checkbox and photo view in the inflated row, casts each to its field's
 * type and assigns it, failing with an error naming the field if a view is missing; unbind sets
 * all four fields back to null.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

public class MemberSelectAdapter$MyViewHolder$$ViewBinder<T extends cn.ixtelix.niuniu.adapter.MemberSelectAdapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_content, "field 'layout_content'");
    target.layout_content = finder.castView(view, R.id.layout_content, "field 'layout_content'");
    view = finder.findRequiredView(source, R.id.text_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.text_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.checkbox_select, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.checkbox_select, "field 'checkBox'");
    view = finder.findRequiredView(source, R.id.img_photo, "field 'mPhoto'");
    target.mPhoto = finder.castView(view, R.id.img_photo, "field 'mPhoto'");
  }

  @Override
  public void unbind(T target) {
    target.layout_content = null;
    target.mName = null;
    target.checkBox = null;
    target.mPhoto = null;
  }
}
