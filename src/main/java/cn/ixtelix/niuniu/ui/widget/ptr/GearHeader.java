/*
 * Pull-to-refresh header that shows a gear image and a hint text, driven by PtrFrameLayout
 * callbacks. While the user pulls, onUIPositionChange maps the pull percent to one of 60 still
 * frames. At a full pull it switches to a ready animation. The refresh-begin callback starts the
 * loading animation, and the complete callback returns to the first frame. drawableRes records the
 * resource on screen, so the image is replaced only when it changes.
 */
package cn.ixtelix.niuniu.ui.widget.ptr;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

public class GearHeader extends FrameLayout implements PtrUIHandler{
    @Bind(R.id.img_anim)
    ImageView mAnim;
    @Bind(R.id.txt_hint)
    TextView mHint;

    /**
     * Six frames repeated ten times, 60 in all, so a full pull turns the gear through ten cycles.
     */
    private List<Integer> mAnimResIdList;

    /**
     * Set by the refresh callbacks and compared in onUIPositionChange to skip redundant image
     * loads.
     */
    int drawableRes; // 当前动画

    public GearHeader(Context context) {
        super(context);
        initView();
    }

    public GearHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GearHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mAnimResIdList = new ArrayList<>();
        // 重复10次
        for (int i = 0; i < 10; i++) {
            mAnimResIdList.add(R.mipmap.anim_gear_1);
            mAnimResIdList.add(R.mipmap.anim_gear_2);
            mAnimResIdList.add(R.mipmap.anim_gear_3);
            mAnimResIdList.add(R.mipmap.anim_gear_4);
            mAnimResIdList.add(R.mipmap.anim_gear_5);
            mAnimResIdList.add(R.mipmap.anim_gear_6);
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.ptr_header_gear, this);
        ButterKnife.bind(this, view);
    }

    @Override
    public void onUIReset(PtrFrameLayout ptrFrameLayout) {
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout ptrFrameLayout) {
        mHint.setText("");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        drawableRes = R.drawable.anim_loading_gear;
        AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(drawableRes);
        mAnim.setImageDrawable(drawable);
        drawable.start();
        mHint.setText(R.string.ptr_refreshing);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout ptrFrameLayout) {
        drawableRes = mAnimResIdList.get(0);
        mAnim.setImageResource(drawableRes);
        mHint.setText(R.string.ptr_refresh_complete);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout ptrFrameLayout, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        if (status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            // Acts only in the prepare state, with the percent capped at 1. For example, a percent
            // of 0.25 gives index 15, which is anim_gear_4 because 15 mod 6 is 3.
            float percent = Math.min(1f, ptrIndicator.getCurrentPercent()); // percetn不能大于1
            int index = (int) (mAnimResIdList.size() * percent);
            // Clamps a negative percent to index 0 and the capped percent of 1, whose index of 60
            // would overrun, to 59.
            if (index < 0) {
                index = 0;
            }
            if (index >= mAnimResIdList.size()) {
                index = mAnimResIdList.size() - 1;
            }
            int newDrawableRes;
            boolean isAnim;
            // At exactly a full pull the ready animation replaces the still frames and the hint
            // changes to release.
            if (percent == 1f) {
                newDrawableRes = R.drawable.anim_loading_gear_ready;
                isAnim = true;
                mHint.setText(R.string.ptr_release);
            } else {
                newDrawableRes = mAnimResIdList.get(index);
                isAnim = false;
                mHint.setText(R.string.ptr_pull_down);
            }
            // Skipping an unchanged resource avoids reloading the drawable and restarting the
            // ready animation on every move event.
            if (drawableRes != newDrawableRes) {
                drawableRes = newDrawableRes;
                if (isAnim) {
                    AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(drawableRes);
                    mAnim.setImageDrawable(drawable);
                    drawable.start();
                } else {
                    Drawable drawable = getResources().getDrawable(drawableRes);
                    mAnim.setImageDrawable(drawable);
                }
            }
        }
    }
}
