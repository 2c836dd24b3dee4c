/*
 * Generated ButterKnife binder for EmojiAdapter: bind finds the txt_emoji view in the given
 * source, casts it and stores it in mEmoji, and unbind clears that field again.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

public class EmojiAdapter$$ViewBinder<T extends cn.ixtelix.niuniu.adapter.EmojiAdapter> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_emoji, "field 'mEmoji'");
    target.mEmoji = finder.castView(view, R.id.txt_emoji, "field 'mEmoji'");
  }

  @Override
  public void unbind(T target) {
    target.mEmoji = null;
  }
}
