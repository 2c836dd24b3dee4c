/*
 * Connects SearchResultActivity's views to its fields. bind finds each required view by id in the
 * source and casts it into the matching field. It also attaches click listeners that forward the
 * two action buttons to onSendMessage and onSendJoin. unbind clears the same six fields
 * afterwards.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

import com.makeramen.roundedimageview.RoundedImageView;

public class SearchResultActivity$$ViewBinder<T extends cn.ixtelix.niuniu.ui.activity.SearchResultActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the layout, and the description string
    // names the field in that error.
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.img_photo, "field 'roundedImageView'");
    target.roundedImageView = finder.castView(view, R.id.img_photo, "field 'roundedImageView'");
    view = finder.findRequiredView(source, R.id.text_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.text_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.text_id, "field 'mId'");
    target.mId = finder.castView(view, R.id.text_id, "field 'mId'");
    // The description names both the field and the click handler, because this one view serves
    // both.
    view = finder.findRequiredView(source, R.id.btn_send_msg, "field 'mSendMessage' and method 'onSendMessage'");
    target.mSendMessage = finder.castView(view, R.id.btn_send_msg, "field 'mSendMessage'");
    // DebouncingOnClickListener ignores a click that follows too closely on the previous one, so a
    // quick double tap calls onSendMessage only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessage();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_send_join, "field 'mSendJoin' and method 'onSendJoin'");
    target.mSendJoin = finder.castView(view, R.id.btn_send_join, "field 'mSendJoin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendJoin();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the field references are dropped here; the click listeners set in bind stay on the
    // views themselves.
    target.titleBar = null;
    target.roundedImageView = null;
    target.mName = null;
    target.mId = null;
    target.mSendMessage = null;
    target.mSendJoin = null;
  }
}
