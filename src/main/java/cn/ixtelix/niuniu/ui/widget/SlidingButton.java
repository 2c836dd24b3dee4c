package cn.ixtelix.niuniu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Swipe-to-delete row. Its one child holds the row content, as wide as the screen, followed by the
 * delete area; dragging left past half the delete area's width opens it, anything less snaps back.
 */
public class SlidingButton extends HorizontalScrollView {

    private IonSlidingButtonListener mListener;
    private boolean isOpen = false;

    public SlidingButton(Context context) {
        this(context, null);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setHorizontalScrollBarEnabled(false);
    }

    public void setSlidingButtonListener(IonSlidingButtonListener listener) {
        mListener = listener;
    }

    /**
     * Width of the delete area, the last view of the row.
     */
    private int getMenuWidth() {
        if (getChildCount() == 0) {
            return 0;
        }
        ViewGroup row = (ViewGroup) getChildAt(0);
        return row.getChildCount() > 1 ? row.getChildAt(row.getChildCount() - 1).getWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A recycled row is shown closed.
        if (changed && !isOpen) {
            scrollTo(0, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch on the row, also on its content and delete area, lets the listener close
        // another open row.
        int action = ev.getActionMasked();
        if (mListener != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            mListener.onDownOrMove(this);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int menuWidth = getMenuWidth();
            boolean open = menuWidth > 0 && getScrollX() >= menuWidth / 2;
            // Ends the drag as usual; the snap below replaces any fling.
            super.onTouchEvent(ev);
            if (open) {
                smoothScrollTo(menuWidth, 0);
                isOpen = true;
                if (mListener != null) {
                    mListener.onMenuIsOpen(this);
                }
            } else {
                smoothScrollTo(0, 0);
                isOpen = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void closeMenu() {
        smoothScrollTo(0, 0);
        isOpen = false;
    }

    public interface IonSlidingButtonListener {
        void onMenuIsOpen(View view);

        void onDownOrMove(SlidingButton slidingButton);
    }
}
