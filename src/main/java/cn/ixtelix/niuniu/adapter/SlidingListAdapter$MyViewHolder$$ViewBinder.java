/*
 * Connects the nine views of a conversation row to the matching fields of its holder and releases
 * them again. bind looks each view up by resource id as a required view and casts it to the
 * field's declared type; the quoted field name is the description reported if an id is absent.
 * unbind nulls the same nine fields, so afterwards no view of the row stays reachable through the
 * holder.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

import com.makeramen.roundedimageview.RoundedImageView;

public class SlidingListAdapter$MyViewHolder$$ViewBinder<T extends SlidingListAdapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_delete, "field 'btn_Delete'");
    target.btn_Delete = finder.castView(view, R.id.tv_delete, "field 'btn_Delete'");
    view = finder.findRequiredView(source, R.id.layout_content, "field 'layout_content'");
    target.layout_content = finder.castView(view, R.id.layout_content, "field 'layout_content'");
    // img_photo goes into image and bg_img into imgBg; the adapter hides image for group rows and
    // sets imgBg's colour there.
    view = finder.findRequiredView(source, R.id.img_photo, "field 'image'");
    target.image = finder.castView(view, R.id.img_photo, "field 'image'");
    view = finder.findRequiredView(source, R.id.text_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.text_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.text_tips, "field 'mTips'");
    target.mTips = finder.castView(view, R.id.text_tips, "field 'mTips'");
    view = finder.findRequiredView(source, R.id.text_date, "field 'mDate'");
    target.mDate = finder.castView(view, R.id.text_date, "field 'mDate'");
    // tipContainer and tip are the pair the adapter hands to ConversationHelper.updateNotice on
    // each bind.
    view = finder.findRequiredView(source, R.id.vg_tipContainer, "field 'tipContainer'");
    target.tipContainer = finder.castView(view, R.id.vg_tipContainer, "field 'tipContainer'");
    view = finder.findRequiredView(source, R.id.txt_tip, "field 'tip'");
    target.tip = finder.castView(view, R.id.txt_tip, "field 'tip'");
    view = finder.findRequiredView(source, R.id.bg_img, "field 'imgBg'");
    target.imgBg = finder.castView(view, R.id.bg_img, "field 'imgBg'");
  }

  @Override public void unbind(T target) {
    target.btn_Delete = null;
    target.layout_content = null;
    target.image = null;
    target.mName = null;
    target.mTips = null;
    target.mDate = null;
    target.tipContainer = null;
    target.tip = null;
    target.imgBg = null;
  }
}
