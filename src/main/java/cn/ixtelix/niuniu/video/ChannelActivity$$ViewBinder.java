/*
 * Binds the views and click handlers of a ChannelActivity to the layout found through source. bind
 * looks up each id with findRequiredView, which throws if the id is absent, and casts the view
 * into the matching activity field. For ids that carry a handler, it attaches a debouncing
 * listener that calls the activity method. unbind nulls the same 23 fields that bind assigns, so
 * the activity no longer holds the views. bind has to run after the layout is set.
 */
package cn.ixtelix.niuniu.video;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Generic over T, so a subclass of ChannelActivity reuses these bindings; every field and method
 * it touches must stay non-private in ChannelActivity.
 */
public class ChannelActivity$$ViewBinder<T extends ChannelActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the activity or view searched, and finder hides how the lookup is done. The text
   * argument of each call appears only in the exception message when an id is missing or has the
   * wrong type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local variable is reused for every lookup; each listener reaches the activity through
    // the captured target, not through this variable.
    View view;
    view = finder.findRequiredView(source, R.id.view_container, "field 'viewContainer'");
    target.viewContainer = finder.castView(view, R.id.view_container, "field 'viewContainer'");
    view = finder.findRequiredView(source, R.id.user_local_view, "field 'localViewContainer'");
    target.localViewContainer = finder.castView(view, R.id.user_local_view, "field 'localViewContainer'");
    view = finder.findRequiredView(source, R.id.user_remote_views, "field 'mRemoteUserContainer'");
    target.mRemoteUserContainer = finder.castView(view, R.id.user_remote_views, "field 'mRemoteUserContainer'");
    view = finder.findRequiredView(source, R.id.title_container, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title_container, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.titleBar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.titleBar, "field 'titleBar'");
    // The description names both the field and the method because this id feeds a field and a
    // click handler.
    view = finder.findRequiredView(source, R.id.action_hung_up, "field 'mHungBtn' and method 'onHungUp'");
    target.mHungBtn = finder.castView(view, R.id.action_hung_up, "field 'mHungBtn'");
    // DebouncingOnClickListener collapses rapid repeat clicks into one, so a double tap on hang-up
    // calls onHungUp once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onHungUp();
        }
      });
    view = finder.findRequiredView(source, R.id.switch_container, "field 'switchContainer'");
    target.switchContainer = finder.castView(view, R.id.switch_container, "field 'switchContainer'");
    view = finder.findRequiredView(source, R.id.bottom_bar_container, "field 'bottomContainer'");
    target.bottomContainer = finder.castView(view, R.id.bottom_bar_container, "field 'bottomContainer'");
    view = finder.findRequiredView(source, R.id.tabHost, "field 'mTabHost'");
    target.mTabHost = finder.castView(view, R.id.tabHost, "field 'mTabHost'");
    view = finder.findRequiredView(source, R.id.wait_container, "field 'waitContainer'");
    target.waitContainer = finder.castView(view, R.id.wait_container, "field 'waitContainer'");
    view = finder.findRequiredView(source, R.id.call_btn_container, "field 'buttonContainter'");
    target.buttonContainter = finder.castView(view, R.id.call_btn_container, "field 'buttonContainter'");
    view = finder.findRequiredView(source, R.id.id_content, "field 'mseeageLayout'");
    target.mseeageLayout = finder.castView(view, R.id.id_content, "field 'mseeageLayout'");
    view = finder.findRequiredView(source, R.id.btn_empty, "field 'mEmpty'");
    target.mEmpty = finder.castView(view, R.id.btn_empty, "field 'mEmpty'");
    // Bottom-bar tabs such as back, sign-out, message, image, whiteboard and PDF each get both a
    // field, used for visibility and selection, and a click handler.
    view = finder.findRequiredView(source, R.id.btn_back, "field 'mBackTab' and method 'onBack'");
    target.mBackTab = finder.castView(view, R.id.btn_back, "field 'mBackTab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onBack();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_sign_out, "field 'mSignOutTab' and method 'onSignOut'");
    target.mSignOutTab = finder.castView(view, R.id.btn_sign_out, "field 'mSignOutTab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onSignOut();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_send_message, "field 'msgTab' and method 'onSendMessage'");
    target.msgTab = finder.castView(view, R.id.btn_send_message, "field 'msgTab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onSendMessage();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_add_image, "field 'imgTab' and method 'onAddImage'");
    target.imgTab = finder.castView(view, R.id.btn_add_image, "field 'imgTab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onAddImage();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_whiteboard, "field 'wbTab' and method 'onWhiteboard'");
    target.wbTab = finder.castView(view, R.id.btn_whiteboard, "field 'wbTab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onWhiteboard();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_add_pdf, "field 'pdfTab' and method 'onAddPdf'");
    target.pdfTab = finder.castView(view, R.id.btn_add_pdf, "field 'pdfTab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onAddPdf();
        }
      });
    // The brush swatch is declared as a plain View, so the found view is stored directly, with no
    // castView.
    view = finder.findRequiredView(source, R.id.brush_color, "field 'mColor'");
    target.mColor = view;
    // The waiting-screen photo and message and the collapsed-video placeholder are fields only;
    // they have no click handler here.
    view = finder.findRequiredView(source, R.id.remote_photo, "field 'remotePhoto'");
    target.remotePhoto = finder.castView(view, R.id.remote_photo, "field 'remotePhoto'");
    view = finder.findRequiredView(source, R.id.remote_wait_message, "field 'remoteMessage'");
    target.remoteMessage = finder.castView(view, R.id.remote_wait_message, "field 'remoteMessage'");
    view = finder.findRequiredView(source, R.id.hide_remote_view, "field 'hideView'");
    target.hideView = finder.castView(view, R.id.hide_remote_view, "field 'hideView'");
    // From here on, the ids bind only a click handler and never a field, so unbind has nothing of
    // theirs to clear.
    view = finder.findRequiredView(source, R.id.action_cancel, "method 'onCancel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onCancel();
        }
      });
    view = finder.findRequiredView(source, R.id.action_ok, "method 'onCall'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onCall();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_message_switch, "method 'onClickMessage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickMessage();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_pic_switch, "method 'onClickPic'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickPic();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_brush, "method 'onBrush'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onBrush();
        }
      });
  }

  /**
   * Only the fields are nulled; the listeners stay attached to the views and keep the target
   * reachable for as long as those views live.
   */
  @Override public void unbind(T target) {
    target.viewContainer = null;
    target.localViewContainer = null;
    target.mRemoteUserContainer = null;
    target.mTitle = null;
    target.titleBar = null;
    target.mHungBtn = null;
    target.switchContainer = null;
    target.bottomContainer = null;
    target.mTabHost = null;
    target.waitContainer = null;
    target.buttonContainter = null;
    target.mseeageLayout = null;
    target.mEmpty = null;
    target.mBackTab = null;
    target.mSignOutTab = null;
    target.msgTab = null;
    target.imgTab = null;
    target.wbTab = null;
    target.pdfTab = null;
    target.mColor = null;
    target.remotePhoto = null;
    target.remoteMessage = null;
    target.hideView = null;
  }
}
