/*
 * Butter Knife binder for MembersAdapter.ItemViewHolder: bind finds the five views of a member row
 * by resource id in the source view and casts each into the holder field of the same role, and
 * unbind sets those fields back to null. findRequiredView fails with the quoted field text when an
 * id is absent, so list_item_member must hold all five ids.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

import com.makeramen.roundedimageview.RoundedImageView;

// Generated code from Butter Knife. Do not modify!
public class MembersAdapter$ItemViewHolder$$ViewBinder<T extends MembersAdapter.ItemViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item, "field 'mItem'");
    target.mItem = finder.castView(view, R.id.item, "field 'mItem'");
    view = finder.findRequiredView(source, R.id.img_photo, "field 'mPhoto'");
    target.mPhoto = finder.castView(view, R.id.img_photo, "field 'mPhoto'");
    view = finder.findRequiredView(source, R.id.txt_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.txt_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.btn_add, "field 'mAdd'");
    target.mAdd = finder.castView(view, R.id.btn_add, "field 'mAdd'");
    view = finder.findRequiredView(source, R.id.btn_remove, "field 'mRemove'");
    target.mRemove = finder.castView(view, R.id.btn_remove, "field 'mRemove'");
  }

  /**
   * Only the view references are dropped, because bind attaches no listeners here.
   */
  @Override
  public void unbind(T target) {
    target.mItem = null;
    target.mPhoto = null;
    target.mName = null;
    target.mAdd = null;
    target.mRemove = null;
  }
}
