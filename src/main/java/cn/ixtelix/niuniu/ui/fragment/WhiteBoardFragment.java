/*
 * Runs a shared whiteboard for one conversation as a pager of PaintView pages, with drawing mode,
 * undo, redo, clear and save acting on the current page. Local strokes, page additions and page
 * switches are sent as text messages whose attributes carry an action code. Incoming strokes, new
 * pages and page switches arrive as bus events. Remote strokes are stored in WhiteBoardCache by
 * page and drawn back when a PaintView calls onPaint. The fields page, count, list and tuya are
 * shared by every path, and list index always equals page number. The pageChange flag keeps page
 * switches that came from a remote event or an add from being sent back out.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.GuideManager;
import cn.ixtelix.niuniu.content.cache.WhiteBoardCache;
import cn.ixtelix.niuniu.content.event.ChangeColorEvent;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.WBAddEvent;
import cn.ixtelix.niuniu.content.event.WBPageEvent;
import cn.ixtelix.niuniu.content.event.WhiteBoardEvent;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.ui.widget.CustomViewPager;
import cn.ixtelix.niuniu.utils.MeasureUtils;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;
import cn.ixtelix.niuniu.video.DrawPath;
import cn.ixtelix.niuniu.video.TuyaModel;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.orhanobut.logger.Logger;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoardFragment extends Fragment implements PaintView.OnPaintListener, PaintView.SendMessageListener, ViewPager.OnPageChangeListener {

    @Bind(R.id.guide_viewPager)
    CustomViewPager viewPager;
    @Bind(R.id.guide_indicator)
    Indicator indicator;
    @Bind(R.id.pager_layout)
    RelativeLayout pagerLayout;
    @Bind(R.id.txt_page)
    TextView pageTips;
    @Bind(R.id.txt_page2)
    TextView pageTips2;
    @Bind(R.id.btn_menu)
    LinearLayout btnMenu;
    @Bind(R.id.button_containter)
    LinearLayout buttonContainer;
    /**
     * Built in initViews; the handler and the add paths use it to move the pager.
     */
    private IndicatorViewPager indicatorViewPager;
    private LayoutInflater inflate;
    /**
     * When isGroup is set and isCaller is not, the user is a group receiver, and every edit action
     * refuses with a toast.
     */
    private boolean isCaller = false;
    private boolean isGroup = false;
    /**
     * True while drawing mode is on; paging is disabled during that time so swipes become strokes.
     */
    private boolean tuya = false;
    /**
     * Display size in pixels, read in onCreateView; width also scales incoming strokes.
     */
    private int width = 100;
    private int height = 100;
    /**
     * Portrait paint height at 16:9, for example 1080 * 9 / 16 = 607 with integer division.
     */
    private int mPaintHeight = 100;
    /**
     * Landscape paint size and its scale against the portrait width, set in
     * onConfigurationChanged.
     */
    private int landWidth =100;
    private int landHeight = 100;
    /**
     * Stays 1 in this class and is passed into every remote DrawPath.
     */
    private float zoom = 1;
    private float landZoom = 1;
    /**
     * The most recent path parsed in handlePaintEvent; the draw-line action stores it in the
     * cache.
     */
    private DrawPath drawPath = null;
    /**
     * Index of the visible page, used both into list and as the cache key.
     */
    private int page = 0;
    /**
     * Number of pages; it matches list.size() after each add.
     */
    private int count = 1;
    private boolean isPort = true;
    /**
     * While true, the next onPageSelected does not send a page message and resets the flag
     * instead.
     */
    private boolean pageChange = true;
    /**
     * The current stroke color; it is applied to each new page in init.
     */
    private int color =Color.parseColor("#e65d5d");
    /**
     * Holds one PaintView per page, and the adapter serves pages straight from it.
     */
    private List<PaintView> list = new ArrayList<>();
    private String mConversationId;
    /**
     * In landscape, taps toggle the button bar; this records whether it is hidden.
     */
    private boolean isHide =false;
    /**
     * Bound to the looper of the constructing thread, so page moves and redraws run from its queue
     * in the order they were posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Must be set before setCurrentItem, which calls onPageSelected synchronously
                    // when the page actually changes; when it does not, it is cleared here.
                    pageChange = true;
                    indicatorViewPager.setCurrentItem(page, true);
                    pageChange = false;
                    break;
                case 2:
                    // This guard skips the redraw if page is past the pages that exist.
                    if (list.size() > page) {
                        list.get(page).invalidate();
                    }
                    break;
            }
        }
    };

    /**
     * The one-time paint guide popup; it is dismissed on landscape and on destroy.
     */
    PopupWindow mPopWindow;
    Handler mHandler = new Handler();

    /**
     * This empty constructor is used when the system re-creates the fragment, leaving the
     * conversation id null and both role flags false.
     */
    public WhiteBoardFragment() {
        // Required empty public constructor
    }

    /**
     * The role flags and conversation id exist only on instances built here, which is why the lint
     * warning about fragment constructors is suppressed.
     */
    @SuppressLint("ValidFragment")
    public WhiteBoardFragment(String conversationId, boolean isCaller, boolean isGroup) {
        this.mConversationId = conversationId;
        this.isCaller = isCaller;
        this.isGroup = isGroup;

    }

    /**
     * Toggles drawing mode on the current page only. Turning it on gives that page a touch
     * listener that returns false, so touches reach PaintView's own handling and draw, and it also
     * stops paging. Turning it off puts back a listener that consumes every touch and only shows
     * or hides the buttons, so nothing can be drawn. Because only list.get(page) changes, any code
     * that changes page first calls this to leave drawing mode.
     */
    @OnClick(R.id.btn_menu)
    void onPaint() {
        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }

        if (tuya) {
            btnMenu.setBackgroundResource(R.drawable.bg_paint_unselect);
            if (isCaller || !isGroup) {
                list.get(page).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On finger up in landscape, the first tap hides the bar and the next one
                        // shows it. In portrait the bar stays visible. Group receivers never see
                        // it.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!isHide){
                                if (!isPort){
                                    isHide =true;
                                    buttonContainer.setVisibility(View.GONE);
                                    return true;
                                }
                                isHide =false;
                                buttonContainer.setVisibility(View.VISIBLE);
                                if (!isCaller&&isGroup){
                                    buttonContainer.setVisibility(View.GONE);
                                }
                            }else {
                                if (buttonContainer.getVisibility()== View.GONE){
                                    buttonContainer.setVisibility(View.VISIBLE);
                                    isHide=false;
                                }
                                if (!isCaller&&isGroup){
                                    buttonContainer.setVisibility(View.GONE);
                                }
                            }
                        }
                        return true;
                    }
                });
            }
            viewPager.setPagingEnabled(true);
            tuya = false;
        } else {
            // The guide popup is only offered outside group sessions, and is posted to run after
            // this click returns.
            if (!isGroup && GuideManager.guidePaint(getContext())) {
                mHandler.post(showPaintWindow);
            }
            btnMenu.setBackgroundResource(R.drawable.bg_paint_select);
            tuya = true;
            list.get(page).invalidate();
            // Returning false here lets the event reach the PaintView's onTouchEvent, where the
            // stroke is drawn.
            list.get(page).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            viewPager.setPagingEnabled(false);
        }
    }

    /**
     * The popup height: the screen height minus the status bar, set in onCreateView.
     */
    private int app_height = 100;
    /**
     * Shows a full-width guide at the bottom edge that closes on any tap, then records through
     * GuideManager that it was shown.
     */
    Runnable showPaintWindow = new Runnable() {
        @Override
        public void run() {
            View popView = LayoutInflater.from(getContext()).inflate(R.layout.layout_guide_paint, null, false);
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopWindow.dismiss();
                }
            });
            mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, app_height);
            mPopWindow.showAtLocation(btnMenu, Gravity.BOTTOM, 0, 0);
            GuideManager.setKeyPaint(getContext());
        }
    };

    @OnClick(R.id.btn_delete)
    void onDelete() {
        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }
        // Clears every stroke on the visible page; the page index is passed along with the call.
        list.get(page).removeAllPaint(page);
    }

    @OnClick(R.id.btn_next)
    void onNext() {
        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }
        // The next button calls redo, and the back button below calls undo.
        list.get(page).redo();
    }

    @OnClick(R.id.btn_back)
    void onBack() {
        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }
        list.get(page).undo();
    }

    /**
     * Only the caller can add pages. The message is sent before count grows, so it carries the old
     * count (count 2 is sent, then it becomes 3). Drawing mode is left first so the old page gets
     * its normal listener back. page is set before init so the new view gets index count - 1.
     * pageChange stops the resulting selection from being sent as well.
     */
    @OnClick(R.id.btn_add)
    void onAdd() {
        if (isCaller) {
            pageChange = true;
            setAddMessage();
            if (tuya) {
                onPaint();
            }
            count++;
            page = count - 1;
            init();
            indicatorViewPager.notifyDataSetChanged();
            indicatorViewPager.setCurrentItem(count - 1, true);

        } else {
            ActivityHelper.showToast(getContext(), "您是接收方，不能添加白板");
        }
    }

    @OnClick(R.id.btn_save)
    void onSave() {
        // Saves the visible page only after the user confirms.
        new MaterialDialog.Builder(getContext())
                .title("保存白板")
                .content("是否将白板保存在本地")
                .positiveText(R.string.action_confirm)
                .negativeText(R.string.action_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        list.get(page).save();
                    }
                })
                .show();
    }

    /**
     * Recolors every existing page and stores the color so pages added later in init get it too.
     */
    @Subscribe
    public void handleColorEvent(ChangeColorEvent event) {
        color=Color.parseColor(event.getColor());
        for (PaintView p : list) {
            p.changeColor(color);
        }
    }

    /**
     * Mirrors onAdd for the receiving side without sending anything; each event adds exactly one
     * page, whatever the event holds.
     */
    @Subscribe
    public void handleAddPageEvent(WBAddEvent event) {
        if (tuya) {
            onPaint();
        }
        pageChange = true;
        count++;
        page = count - 1;
        init();
        indicatorViewPager.notifyDataSetChanged();
        indicatorViewPager.setCurrentItem(count - 1, true);
    }

    /**
     * Drawing mode is left first, and the redraw is queued after the page move so it paints the
     * new page.
     */
    @Subscribe
    public void handleChangePageEvent(WBPageEvent event) {
        if (tuya) {
            onPaint();
        }
        // A page not created here yet stands for the last one, as the pager shows it.
        page = Math.min(event.getPage(), list.size() - 1);
        Message message = handler.obtainMessage(1);
        message.arg1 = page;
        handler.sendMessage(message);
        sendInvalidateMsg();
    }

    /**
     * Parses a remote stroke of the form tag (page), then data with color, width, lineWidth and a
     * path of x/y points. Each point is scaled by local width over the sender's width, so with
     * 1080 over 720 = 1.5, (100, 40) becomes (150, 60). If the message is null or parsing fails
     * before tag, mPage stays 0. The action code then picks the cache operation for that page, and
     * a redraw is queued for any action.
     */
    @Subscribe
    public void handlePaintEvent(WhiteBoardEvent event) {
        int action = event.getAction();
        String message = event.getMsg();
        int mPage = 0;
        if (message != null) {
            try {
                JSONObject paint = new JSONObject(message);
                // tag为WhiteBoard里面的位置标示
                mPage = paint.getInt("tag");
                JSONObject paintData = paint.getJSONObject("data");
                // 颜色
                int mColor = Color.parseColor(paintData.getString("color"));
                //屏幕宽度
                int mWidth = paintData.getInt("width");
                //屏幕高度
                int mHeight = paintData.getInt("height");
                //绘图宽度
                int lineWidth = paintData.getInt("lineWidth");
                //对方的绘图倍率乘自己的绘图宽度等于自己画的绘图宽度
                float scale = width / (float) mWidth;
                drawPath = new DrawPath(mColor, lineWidth, zoom, width, height);
                JSONArray points = paintData.getJSONArray("path");
                for (int i = 0; i < points.length(); i++) {
                    JSONObject tempJson = points.optJSONObject(i);
                    float x = (float) tempJson.getDouble("x");
                    float y = (float) tempJson.getDouble("y");
                    //把屏幕倍率乘绘图的点算出真实点
                    drawPath.addPoint(x * scale, y * scale);
                }
                drawPath.buildPath();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        switch (action) {
            case Constant.ACTION_DRAW_LINE_WB:
                WhiteBoardCache.addSavePath(mPage, drawPath);
                break;
            case Constant.ACTION_DELETE_ALL_WB:
                WhiteBoardCache.removeTuya(mPage);
                break;
            case Constant.ACTION_DELETE_LINE_WB:
                WhiteBoardCache.deletePath(mPage);
                break;
            case Constant.ACTION_ADD_LINE_WB:
                WhiteBoardCache.backPath(mPage);
                break;
        }
        sendInvalidateMsg();
    }

    /**
     * The redraw goes through the queue, so it runs after any page move posted earlier.
     */
    private void sendInvalidateMsg() {
        Message message = handler.obtainMessage(2);
        handler.sendMessage(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wb, container, false);
        // The views must be bound before EventManager.register, since handlers touch them; sizes
        // must be set before initViews, because init uses width and mPaintHeight.
        ButterKnife.bind(this, view);
        EventManager.register(this);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        app_height = height - getStatusBarHeight();
        mPaintHeight = width * 9 / 16;
        // The pager is full width and 16:9 tall, centered vertically.
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, mPaintHeight);
        params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        pagerLayout.setLayoutParams(params2);
        initViews();
        return view;
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is cleared here, so remote strokes do not carry over into the next whiteboard.
        WhiteBoardCache.clearCache();
        EventManager.unregister(this);
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
    }

    /**
     * init runs before the adapter is set, so the pager starts with one page. Group sessions show
     * the second page counter instead of the first.
     */
    private void initViews() {
        init();
        viewPager.setOnPageChangeListener(this);
        indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        inflate = LayoutInflater.from(getContext());
        indicatorViewPager.setAdapter(adapter);
        btnMenu.setBackgroundResource(R.drawable.bg_paint_unselect);
        if (isGroup) {
            pageTips.setVisibility(View.GONE);
            pageTips2.setVisibility(View.VISIBLE);
        } else {
            pageTips.setVisibility(View.VISIBLE);
            pageTips2.setVisibility(View.GONE);
        }
        if (!isCaller && isGroup) {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the view for index page and appends it, so callers must set page to list.size()
     * first. For example, in onAdd page becomes 2 while the list holds two views, and the new view
     * lands at index 2. It is placed for the current orientation and given the current color and
     * both callbacks.
     */
    private void init() {
        PaintView p = new PaintView(getContext(), null);
        if (isPort) {
            p.setLocation(0, 0, width, mPaintHeight, page, isPort, 1);
        } else {
            p.setLocation((height - width) / 2, 0, width, mPaintHeight, page, isPort, landZoom);
        }
        p.changeColor(color);
        p.setListener(this);
        p.setOnPaintListener(this);
        // This is the same tap-to-toggle listener that onPaint restores, so new pages start
        // outside drawing mode.
        p.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isHide){
                        if (!isPort){
                            isHide =true;
                            buttonContainer.setVisibility(View.GONE);
                            return true;
                        }
                        isHide =false;
                        buttonContainer.setVisibility(View.VISIBLE);
                        if (!isCaller&&isGroup){
                            buttonContainer.setVisibility(View.GONE);
                        }
                    }else {
                        if (buttonContainer.getVisibility()== View.GONE){
                            buttonContainer.setVisibility(View.VISIBLE);
                            isHide=false;
                        }
                        if (!isCaller&&isGroup){
                            buttonContainer.setVisibility(View.GONE);
                        }
                    }
                }
                return true;
            }
        });
        list.add(p);

    }

    /**
     * Callback from PaintView to draw the remote strokes. The strokes come from the cache under
     * the fragment's current page, not the calling view's index. The message zoom is set to 1 in
     * portrait and landZoom in landscape before drawing.
     */
    @Override
    public void onPaint(Canvas canvas) {
        TuyaModel tuyaModel = WhiteBoardCache.getMessageByPage(page);
        if (tuyaModel != null) {
            List<DrawPath> drawPaths = tuyaModel.getPath();
            if (isPort) {
                list.get(page).initMessageZoom(1);
                for (DrawPath drawPath : drawPaths) {
                    canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                }
            } else {
                list.get(page).initMessageZoom(landZoom);
                for (DrawPath drawPath : drawPaths) {
                    canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                }
            }
        }
    }

    /**
     * Callback from PaintView with a local stroke, passed on as a text message.
     */
    @Override
    public void sendMessage(int action, String paint) {
        setPaintMessage(action, paint);
    }

    /**
     * The stroke goes in the attributes as action and sendDic, and the message text is left unset.
     */
    public void setPaintMessage(int action, String paint) {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", action);
        attributes.put("sendDic", paint);
        msg.setAttrs(attributes);
        sendMessage(msg);
    }

    /**
     * count is read before onAdd increments it.
     */
    public void setAddMessage() {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", Constant.ACTION_ADD_PAGE_WB);
        attributes.put("count", count);
        msg.setAttrs(attributes);
        sendMessage(msg);
    }

    public void setPageMessage(int page) {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", Constant.ACTION_SHOW_PAGE_WB);
        attributes.put("page", page);
        msg.setAttrs(attributes);
        sendMessage(msg);
    }


    /**
     * Opens the messaging client for the current user if needed. If no client or conversation is
     * available, the message is dropped without notice. A send failure is logged and marked failed
     * but not retried.
     */
    public void sendMessage(final AVIMMessage message) {
        if (!AVIMHelper.isOpen()) {
            AVIMHelper.open(AccountManager.getUserId(getContext()));
        }
        AVIMClient client = AVIMHelper.getClient();
        if (client != null) {
            AVIMConversation conversation = client.getConversation(mConversationId);
            if (conversation != null) {
                conversation.sendMessage(message, 0, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        if (e != null) {
                            Logger.e(e, e.getMessage());
                            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the orientation from the resources and re-lays out the pager and every page for it.
     * Drawing mode is left at the end, so each page is back to tap-only touches.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isCaller || !isGroup) {
                buttonContainer.setVisibility(View.VISIBLE);
            }
            if (isGroup) {
                pageTips.setVisibility(View.GONE);
                pageTips2.setVisibility(View.VISIBLE);
            } else {
                pageTips.setVisibility(View.VISIBLE);
                pageTips2.setVisibility(View.GONE);
            }
            // Returning to portrait always shows the bar again, so the hidden state is reset.
            isHide =false;
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, mPaintHeight);
            params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            pagerLayout.setLayoutParams(params2);
            isPort = true;
            for (PaintView p : list) {
                p.setLocation(0, 0, width, mPaintHeight, page, isPort, 1);
                p.changeColor(color);
                p.invalidate();
                p.getData();
            }
            Logger.e("PP  width  " + width + "  height  " + height);
            if (tuya) {
                onPaint();
            }

        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mPopWindow != null) {
                mPopWindow.dismiss();
            }
            if (isGroup) {
                pageTips.setVisibility(View.GONE);
                pageTips2.setVisibility(View.VISIBLE);
            } else {
                pageTips.setVisibility(View.GONE);
                pageTips2.setVisibility(View.VISIBLE);
            }
            // The portrait width serves as the landscape height minus a 50dp margin. With width
            // 1080 at density 3, landHeight is 930 and landWidth is 930 * 16 / 9 = 1653, so
            // landZoom is 1653 / 1080 ≈ 1.53.
            landHeight = width - MeasureUtils.dp2px(getContext(),50);
            landWidth = landHeight * 16 / 9;
            landZoom = landWidth / (float) width;
            Logger.e("landZoom " + landZoom);
            // height is the long side, so the pager spans it, and each page is centered with x
            // offset (height - landWidth) / 2, for example (1920 - 1653) / 2 = 133.
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(height, landHeight);
            params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            pagerLayout.setLayoutParams(params2);
            isPort = false;
            for (PaintView p : list) {
                p.setLocation((height - landWidth) / 2, 0, landWidth, landHeight, page, isPort, landZoom);
                p.changeColor(color);
                p.invalidate();
                p.getData();
            }
            Logger.e("LL  width  " + width + "  height  " + height);
            if (tuya) {
                onPaint();
            }

        }
    }

    /**
     * Pages come straight from list whatever convertView holds; each tab is inflated once and
     * reused after that.
     */
    private IndicatorViewPager.IndicatorPagerAdapter adapter = new IndicatorViewPager.IndicatorViewPagerAdapter() {

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            return convertView == null ? inflate.inflate(R.layout.tab_guide, container, false) : convertView;
        }

        @Override
        public View getViewForPage(int position, View convertView, ViewGroup container) {
            if (convertView == null) {
                convertView = new View(getContext());
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            convertView = list.get(position);
            return convertView;
        }

        @Override
        public int getCount() {
            return list.size();
        }

    };


    /**
     * Any scroll leaves drawing mode, so paging is enabled again and the page being left goes back
     * to its tap listener.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (tuya) {
            onPaint();
        }
    }

    /**
     * Moves page to the new position and refreshes that view with the current geometry, color and
     * data. A selection is sent to the other side only when pageChange is false and the user is
     * not a group receiver; otherwise the flag is consumed. The counter reads page + 1 over count,
     * for example "2/3".
     */
    @Override
    public void onPageSelected(int position) {
        page = position;
        Logger.e("PAGE" + page);
        if (isPort) {
            list.get(position).setLocation(0, 0, width, mPaintHeight, page, isPort, 1);
        } else {
            list.get(position).setLocation((height - landWidth) / 2, 0, landWidth, landHeight, page, isPort, landZoom);
        }
        list.get(position).changeColor(color);
        list.get(position).invalidate();
        list.get(position).getData();

        if (!pageChange) {
            if (isGroup) {
                if (isCaller) {
                    setPageMessage(page);
                }
            } else {
                setPageMessage(page);
            }
        } else {
            pageChange = false;
        }

        String txt=(page + 1) + "/" + count;

        pageTips.setText(txt);
        pageTips2.setText(txt);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


}
