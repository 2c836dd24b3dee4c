/*
 * Binds the six views of the main screen into a MainActivity by resource id and clears them again.
 * bind looks each view up in the given source, casts it to the field's declared type and stores it
 * in the target. unbind sets the same six fields back to null, so the bound views are usable only
 * between the two calls.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.ui.widget.ptr.CustomPtrFrameLayout;

public class MainActivity$$ViewBinder<T extends cn.ixtelix.niuniu.ui.activity.MainActivity> implements ButterKnife.ViewBinder<T> {
	/**
	 * Each field takes two steps: findRequiredView locates the view by its id, then castView
	 * converts it to the field's type. The quoted field text names the field in any failure
	 * report.
	 */
	@Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = (View) finder.findRequiredView(source, R.id.id_drawer_layout, "field 'mDrawerLayout'");
		target.mDrawerLayout = (DrawerLayout) finder.castView(view, R.id.id_drawer_layout, "field 'mDrawerLayout'");
		view = (View) finder.findRequiredView(source, R.id.id_nv_menu, "field 'mNavigationView'");
		target.mNavigationView = (NavigationView) finder.castView(view, R.id.id_nv_menu, "field 'mNavigationView'");
		view = (View) finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
		target.titleBar = (TitleBar) finder.castView(view, R.id.titleBar, "field 'titleBar'");
		view = (View) finder.findRequiredView(source, R.id.recyclerview, "field 'mRecyclerView'");
		target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.recyclerview, "field 'mRecyclerView'");
		view = (View) finder.findRequiredView(source, R.id.cpfl_post, "field 'mPullRefresh'");
		target.mPullRefresh = (CustomPtrFrameLayout) finder.castView(view, R.id.cpfl_post, "field 'mPullRefresh'");
		view = (View) finder.findRequiredView(source, R.id.bg_default, "field 'defaultView'");
		target.defaultView = (RelativeLayout) finder.castView(view, R.id.bg_default, "field 'defaultView'");
	}

	/**
	 * Drops every reference that bind stored, so the target no longer holds its views.
	 */
	@Override public void unbind(T target) {
		target.mDrawerLayout = null;
		target.mNavigationView = null;
		target.titleBar = null;
		target.mRecyclerView = null;
		target.mPullRefresh = null;
		target.defaultView = null;
	}
}
