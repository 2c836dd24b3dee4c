/*
 * Connects WebViewActivity's title bar, WebView and progress bar to their fields by id. bind fails
 * if any of these views is missing, and unbind clears the three references. No listeners are
 * attached, because the activity installs its web clients itself.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

public class WebViewActivity$$ViewBinder<T extends cn.ixtelix.niuniu.ui.activity.WebViewActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleBar, "field 'mTitleBar'");
    target.mTitleBar = finder.castView(view, R.id.titleBar, "field 'mTitleBar'");
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  @Override
  public void unbind(T target) {
    target.mTitleBar = null;
    target.mWebView = null;
    target.mProgressBar = null;
  }
}
