/*
 * Connects VideoMemberActivity's title bar and its two RecyclerViews to their fields by id. bind
 * throws if any of these views is missing, and unbind clears all three references. No click
 * listeners are attached.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

public class VideoMemberActivity$$ViewBinder<T extends cn.ixtelix.niuniu.ui.activity.VideoMemberActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    // recycler_member goes to mMember, the horizontal strip of chosen members, and recycler_select
    // goes to mRecyclerView, the checkable list.
    view = finder.findRequiredView(source, R.id.recycler_member, "field 'mMember'");
    target.mMember = finder.castView(view, R.id.recycler_member, "field 'mMember'");
    view = finder.findRequiredView(source, R.id.recycler_select, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_select, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.titleBar = null;
    target.mMember = null;
    target.mRecyclerView = null;
  }
}
