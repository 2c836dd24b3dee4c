/*
 * Pull-to-refresh layout that puts a GearHeader in place in every constructor and offers
 * doRefresh() to start a refresh from code.
 */
package cn.ixtelix.niuniu.ui.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class CustomPtrFrameLayout extends PtrFrameLayout {

    public CustomPtrFrameLayout(Context context) {
        super(context);
        init();
    }

    public CustomPtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomPtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // header
        setDurationToCloseHeader(500);
        GearHeader header = new GearHeader(getContext());
        setHeaderView(header);
        // The header is registered as a UI handler as well as set as the header view, so it
        // receives the pull and refresh callbacks that drive it.
        addPtrUIHandler(header);
    }

    public void doRefresh() {
        // autoRefresh() is posted to the view's queue instead of being called directly, so it runs
        // after the current UI pass.
        post(new Runnable() {
            @Override
            public void run() {
                autoRefresh();
            }
        });
    }

}
