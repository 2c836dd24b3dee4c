/*
 * Connects a FileListActivity to its layout: bind looks up the title bar, the recycler view and
 * the placeholder layout by id and stores each in the activity's matching field, and unbind clears
 * those same three fields.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

public class FileListActivity$$ViewBinder<T extends FileListActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when the id is missing from the layout, so
    // a renamed id breaks binding as soon as the activity binds.
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.recyclerview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recyclerview, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.bg_default, "field 'defaultLayout'");
    target.defaultLayout = finder.castView(view, R.id.bg_default, "field 'defaultLayout'");
  }

  @Override
  public void unbind(T target) {
    target.titleBar = null;
    target.mRecyclerView = null;
    target.defaultLayout = null;
  }
}
