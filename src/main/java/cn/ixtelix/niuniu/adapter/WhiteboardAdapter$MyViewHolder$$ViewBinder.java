/*
 * Looks up the delete button, content layout, name, date and photo views of a whiteboard row by
 * resource id, casts each to the type of its field in the holder and stores it there, and unbind
 * sets all five fields back to null.
 */
package cn.ixtelix.niuniu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

import com.makeramen.roundedimageview.RoundedImageView;

public class WhiteboardAdapter$MyViewHolder$$ViewBinder<T extends WhiteboardAdapter.MyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup throws when the row layout lacks that id, and the quoted string names the holder
    // field in the error.
    view = finder.findRequiredView(source, R.id.tv_delete, "field 'btn_Delete'");
    target.btn_Delete = finder.castView(view, R.id.tv_delete, "field 'btn_Delete'");
    view = finder.findRequiredView(source, R.id.layout_content, "field 'layout_content'");
    target.layout_content = finder.castView(view, R.id.layout_content, "field 'layout_content'");
    view = finder.findRequiredView(source, R.id.text_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.text_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.text_date, "field 'mDate'");
    target.mDate = finder.castView(view, R.id.text_date, "field 'mDate'");
    // The photo view must be a RoundedImageView, or the cast into the holder's field fails.
    view = finder.findRequiredView(source, R.id.img_photo, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.img_photo, "field 'imageView'");
  }

  /**
   * Clears every field bound above so that the holder stops keeping the row's views.
   */
  @Override public void unbind(T target) {
    target.btn_Delete = null;
    target.layout_content = null;
    target.mName = null;
    target.mDate = null;
    target.imageView = null;
  }
}
