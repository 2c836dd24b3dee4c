/*
 * Binds the views of a CreateGroupActivity to its fields. bind finds the title bar and the member
 * grid by id in the given source and casts each one into its field. findRequiredView throws when
 * either view is absent. unbind sets both fields back to null.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

public class CreateGroupActivity$$ViewBinder<T extends CreateGroupActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.recycler_members, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_members, "field 'mRecyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.titleBar = null;
    target.mRecyclerView = null;
  }
}
