/*
 * Looks up the Builder's EditText and EditTextCounter by id in the inflated dialog view, requiring
 * each one and casting it to its field type; unbind clears both.
 */
package cn.ixtelix.niuniu.ui.widget.dialog;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.EditTextCounter;

public class EditTextDialog$Builder$$ViewBinder<T extends EditTextDialog.Builder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_text, "field 'mEditText'");
    target.mEditText = finder.castView(view, R.id.edit_text, "field 'mEditText'");
    view = finder.findRequiredView(source, R.id.etc_counter, "field 'mCounter'");
    target.mCounter = finder.castView(view, R.id.etc_counter, "field 'mCounter'");
  }

  /**
   * After this both fields are null, so Builder setters that use them would throw until bind runs
   * again.
   */
  @Override public void unbind(T target) {
    target.mEditText = null;
    target.mCounter = null;
  }
}
