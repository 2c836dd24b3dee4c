/*
 * Connects a WhiteboardListActivity to its layout through ButterKnife: bind finds the title bar
 * and the recycler view by id and stores them in the target's fields, and unbind sets both fields
 * back to null so the activity stops holding the views.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

public class WhiteboardListActivity$$ViewBinder<T extends cn.ixtelix.niuniu.ui.activity.WhiteboardListActivity> implements ButterKnife.ViewBinder<T>
{

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source)
    {
        View view;
        view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
        target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
        view = finder.findRequiredView(source, R.id.recyclerview, "field 'mRecyclerView'");
        target.mRecyclerView = finder.castView(view, R.id.recyclerview, "field 'mRecyclerView'");
    }

    @Override
    public void unbind(T target)
    {
        target.titleBar = null;
        target.mRecyclerView = null;
    }
}
