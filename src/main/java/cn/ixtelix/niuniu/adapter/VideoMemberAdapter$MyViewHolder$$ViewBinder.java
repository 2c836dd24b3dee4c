/*
 * Looks up the three views of a member-select row by resource id, casts each to the type of its
 * field in the view holder and stores it there, and unbind sets the same three fields back to
 * null.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

public class VideoMemberAdapter$MyViewHolder$$ViewBinder<T extends VideoMemberAdapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the row layout has no view with this id, and the string names
    // the field in that error.
    view = finder.findRequiredView(source, R.id.layout_content, "field 'layout_content'");
    target.layout_content = finder.castView(view, R.id.layout_content, "field 'layout_content'");
    view = finder.findRequiredView(source, R.id.text_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.text_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.checkbox_select, "field 'checkBox'");
    target.checkBox = finder.castView(view, R.id.checkbox_select, "field 'checkBox'");
  }

  /**
   * Drops the holder's references so that it no longer keeps the row's views.
   */
  @Override public void unbind(T target) {
    target.layout_content = null;
    target.mName = null;
    target.checkBox = null;
  }
}
