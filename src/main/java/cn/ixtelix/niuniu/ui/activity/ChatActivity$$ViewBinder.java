/*
 * Connects ChatActivity's fields and handlers to its inflated layout. bind looks up each view by
 * resource id in the source and casts it into the matching target field. It also attaches
 * listeners that forward touch, editor-action, text-change and click events to the activity's
 * methods. unbind clears those fields again. bind must run after the layout is set, since every
 * lookup is required and the description strings name the field or method it was meant for.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;

public class ChatActivity$$ViewBinder<T extends ChatActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleBar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.titleBar, "field 'mTitleBar'");
    view = finder.findRequiredView(source, R.id.vg_root, "field 'mRoot'");
    target.mRoot = finder.castView(view, R.id.vg_root, "field 'mRoot'");
    view = finder.findRequiredView(source, R.id.cpfl_message, "field 'mPullRefresh'");
    target.mPullRefresh = finder.castView(view, R.id.cpfl_message, "field 'mPullRefresh'");
    view = finder.findRequiredView(source, R.id.recycler_message, "field 'mMessageRecycler' and method 'onTouchRecycler'");
    target.mMessageRecycler = finder.castView(view, R.id.recycler_message, "field 'mMessageRecycler'");
    // Returns the activity's own result, so its false lets the recycler go on handling the touch.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchRecycler();
      }
    });
    // One view carries three bindings: the field, an editor-action listener and a text watcher.
    view = finder.findRequiredView(source, R.id.et_message, "field 'mMessage', method 'onEditorActionMessage', and method 'onTextChangedMessage'");
    target.mMessage = finder.castView(view, R.id.et_message, "field 'mMessage'");
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Only the action id is forwarded; the view and key event are dropped.
        return target.onEditorActionMessage(p1);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Runs on every edit, so the send button state follows the text as it is typed.
        target.onTextChangedMessage();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.txt_btn_send, "field 'mSend' and method 'onClickSend'");
    target.mSend = finder.castView(view, R.id.txt_btn_send, "field 'mSend'");
    // The debouncing base class filters rapid repeated clicks, so a quick double tap yields a
    // single onClickSend.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSend();
      }
    });
    // This button is bound by method only, which is why unbind has no field to clear for it.
    view = finder.findRequiredView(source, R.id.img_send_image, "method 'onClickSendImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendImage();
      }
    });
  }

  /**
   * Nulls only the field references; listeners set in bind stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mTitleBar = null;
    target.mRoot = null;
    target.mPullRefresh = null;
    target.mMessageRecycler = null;
    target.mMessage = null;
    target.mSend = null;
  }
}
