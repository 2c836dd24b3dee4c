/*
 * Wires the views of a MessageFragment layout into its fields and routes their events to its
 * handler methods. bind looks up each id in source through the finder, which fails if a required
 * view is absent, and casts the view into the matching field. It then attaches listeners that call
 * the target: touch on the message list, editor action and text change on the input, and clicks on
 * the send and image buttons. unbind nulls the six view fields but leaves the listeners on the
 * views.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.ptr.CustomPtrFrameLayout;

public class MessageFragment$$ViewBinder<T extends cn.ixtelix.niuniu.ui.fragment.MessageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vg_root, "field 'mRoot'");
    target.mRoot = finder.castView(view, R.id.vg_root, "field 'mRoot'");
    view = finder.findRequiredView(source, R.id.cpfl_message, "field 'mPullRefresh'");
    target.mPullRefresh = finder.castView(view, R.id.cpfl_message, "field 'mPullRefresh'");
    view = finder.findRequiredView(source, R.id.recycler_message, "field 'mMessageRecycler' and method 'onTouchRecycler'");
    target.mMessageRecycler = finder.castView(view, R.id.recycler_message, "field 'mMessageRecycler'");
    // Returns what onTouchRecycler returns, and that is always false, so the touch is not consumed
    // and the list still scrolls.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchRecycler();
      }
    });
    view = finder.findRequiredView(source, R.id.et_message, "field 'mMessage', method 'onEditorActionMessage', and method 'onTextChangedMessage'");
    target.mMessage = finder.castView(view, R.id.et_message, "field 'mMessage'");
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Only the action id is forwarded; the TextView and KeyEvent arguments are dropped.
        return target.onEditorActionMessage(p1);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Only this callback forwards, so the send button state is recomputed once per edit; the
        // before and after callbacks do nothing.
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
    // A debouncing listener ignores a second click that arrives before the first has been handled,
    // so a quick double tap sends once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSend();
      }
    });
    view = finder.findRequiredView(source, R.id.vg_inputGroup, "field 'inputLayout'");
    target.inputLayout = finder.castView(view, R.id.vg_inputGroup, "field 'inputLayout'");
    // This view is looked up only for its click handler and has no field, so unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.img_send_image, "method 'onClickSendImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSendImage();
      }
    });
  }

  /**
   * Drops the field references so the fragment stops holding the old view tree; the listeners set
   * in bind stay on those views.
   */
  @Override public void unbind(T target) {
    target.mRoot = null;
    target.mPullRefresh = null;
    target.mMessageRecycler = null;
    target.mMessage = null;
    target.mSend = null;
    target.inputLayout = null;
  }
}
