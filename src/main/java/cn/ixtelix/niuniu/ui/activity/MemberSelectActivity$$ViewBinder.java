/*
 * Binds MemberSelectActivity's three view fields by id and routes clicks on edit_member to
 * onSearch; unbind nulls the three fields. Every lookup is required, so binding fails if the
 * layout lacks any of these ids.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

public class MemberSelectActivity$$ViewBinder<T extends MemberSelectActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.recycler_members, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_members, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.search_container, "field 'searchContainer'");
    target.searchContainer = finder.castView(view, R.id.search_container, "field 'searchContainer'");
    // edit_member is bound only as a click target, and clicking it opens the search screen.
    view = finder.findRequiredView(source, R.id.edit_member, "method 'onSearch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSearch();
      }
    });
  }

  @Override public void unbind(T target) {
    target.titleBar = null;
    target.mRecyclerView = null;
    target.searchContainer = null;
  }
}
