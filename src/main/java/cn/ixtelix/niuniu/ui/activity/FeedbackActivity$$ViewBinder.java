/*
 * Binds the feedback screen's views to the fields of a FeedbackActivity. bind casts each view
 * found by id into its field, and findRequiredView throws if an id is absent. It also hooks the
 * log checkbox to the target's onCheck. unbind clears every bound field.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

public class FeedbackActivity$$ViewBinder<T extends FeedbackActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.txt_version, "field 'mNeoVertion'");
    target.mNeoVertion = finder.castView(view, R.id.txt_version, "field 'mNeoVertion'");
    view = finder.findRequiredView(source, R.id.txt_model, "field 'mMobelNum'");
    target.mMobelNum = finder.castView(view, R.id.txt_model, "field 'mMobelNum'");
    view = finder.findRequiredView(source, R.id.txt_os_version, "field 'mOSVersion'");
    target.mOSVersion = finder.castView(view, R.id.txt_os_version, "field 'mOSVersion'");
    view = finder.findRequiredView(source, R.id.txt_time, "field 'mTime'");
    target.mTime = finder.castView(view, R.id.txt_time, "field 'mTime'");
    // The checkbox is both stored and given a listener. Every checked-state change calls
    // target.onCheck with no arguments, so onCheck reads the box itself to get the new state. The
    // listener holds target, and unbind leaves it attached to the view.
    view = finder.findRequiredView(source, R.id.checkbox_add_log, "field 'mCheck' and method 'onCheck'");
    target.mCheck = finder.castView(view, R.id.checkbox_add_log, "field 'mCheck'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onCheck();
        }
      });
    view = finder.findRequiredView(source, R.id.recycler_images, "field 'mImageRecycler'");
    target.mImageRecycler = finder.castView(view, R.id.recycler_images, "field 'mImageRecycler'");
    view = finder.findRequiredView(source, R.id.et_feedback, "field 'mEdit'");
    target.mEdit = finder.castView(view, R.id.et_feedback, "field 'mEdit'");
  }

  /**
   * Clears the eight view fields so the target no longer refers to the bound views.
   */
  @Override
  public void unbind(T target) {
    target.titleBar = null;
    target.mNeoVertion = null;
    target.mMobelNum = null;
    target.mOSVersion = null;
    target.mTime = null;
    target.mCheck = null;
    target.mImageRecycler = null;
    target.mEdit = null;
  }
}
