package cn.ixtelix.niuniu.ui.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.ixtelix.niuniu.R;

/**
 * Brush colour palette: six colour buttons, each handed to the caller's listener, which tells them
 * apart by id (btn_red, btn_blue, btn_green, btn_yellow, btn_orange, btn_black).
 */
public class PaintPopupWindow extends PopupWindow {

    private View mContent;

    public PaintPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        mContent = LayoutInflater.from(context).inflate(R.layout.popup_paint, null);
        int[] ids = {R.id.btn_red, R.id.btn_blue, R.id.btn_green, R.id.btn_yellow, R.id.btn_orange, R.id.btn_black};
        for (int id : ids) {
            mContent.findViewById(id).setOnClickListener(itemsOnClick);
        }
        setContentView(mContent);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A touch outside closes the palette.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the palette just above anchor (the bottom toolbar), centred on it.
     */
    public void showUp(View anchor) {
        mContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + (anchor.getWidth() - mContent.getMeasuredWidth()) / 2,
                location[1] - mContent.getMeasuredHeight());
    }
}
