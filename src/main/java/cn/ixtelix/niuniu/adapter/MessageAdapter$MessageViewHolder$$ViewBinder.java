/*
 * Butter Knife binder for MessageAdapter.MessageViewHolder: bind finds nine views of a chat row by
 * id, stores each in the holder, and wires the photo, text and call-notice views to the holder's
 * onClickPhoto, onClickMessage and onClickVideo methods. MessageAdapter puts both the send and the
 * receive layout into this one holder class, so both layouts must contain every id, since
 * findRequiredView fails with the quoted text when one is missing.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;

import com.pnikosis.materialishprogress.ProgressWheel;

// Generated code from Butter Knife. Do not modify!
public class MessageAdapter$MessageViewHolder$$ViewBinder<T extends MessageAdapter.MessageViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_time, "field 'time'");
    target.time = finder.castView(view, R.id.txt_time, "field 'time'");
    view = finder.findRequiredView(source, R.id.txt_sender, "field 'sender'");
    target.sender = finder.castView(view, R.id.txt_sender, "field 'sender'");
    view = finder.findRequiredView(source, R.id.img_photo, "field 'photo' and method 'onClickPhoto'");
    target.photo = finder.castView(view, R.id.img_photo, "field 'photo'");
    // The debouncing listener ignores a repeat click that arrives before the earlier one has been
    // handled, so a quick double tap reaches the holder method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickPhoto();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_message, "field 'message' and method 'onClickMessage'");
    target.message = finder.castView(view, R.id.txt_message, "field 'message'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickMessage();
      }
    });
    view = finder.findRequiredView(source, R.id.txt_message_video, "field 'videoMessage' and method 'onClickVideo'");
    target.videoMessage = finder.castView(view, R.id.txt_message_video, "field 'videoMessage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickVideo();
      }
    });
    view = finder.findRequiredView(source, R.id.img_message, "field 'imageMessage'");
    target.imageMessage = finder.castView(view, R.id.img_message, "field 'imageMessage'");
    view = finder.findRequiredView(source, R.id.img_messageContainer, "field 'imageMessageContainer'");
    target.imageMessageContainer = finder.castView(view, R.id.img_messageContainer, "field 'imageMessageContainer'");
    view = finder.findRequiredView(source, R.id.progressWheel, "field 'mProgressWheel'");
    target.mProgressWheel = finder.castView(view, R.id.progressWheel, "field 'mProgressWheel'");
    view = finder.findRequiredView(source, R.id.img_send_failed, "field 'mSendFailed'");
    target.mSendFailed = finder.castView(view, R.id.img_send_failed, "field 'mSendFailed'");
  }

  /**
   * Only the field references are cleared; the click listeners set in bind stay on the views and
   * still refer to the target.
   */
  @Override
  public void unbind(T target) {
    target.time = null;
    target.sender = null;
    target.photo = null;
    target.message = null;
    target.videoMessage = null;
    target.imageMessage = null;
    target.imageMessageContainer = null;
    target.mProgressWheel = null;
    target.mSendFailed = null;
  }
}
