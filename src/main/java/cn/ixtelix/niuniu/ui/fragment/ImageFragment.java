/*
 * Shows local images as pages of a swipeable pager, where each page is an ImgPaintView the user
 * can draw on, and sends drawing actions to a LeanCloud IM conversation. Each image is decoded
 * into a bitmap and wrapped in a paint view, kept in list with its bitmap at the same index in
 * bitmapList. The pager adapter serves those views by position. page holds the selected index that
 * every button handler and onPaint(Canvas) act on. The menu button toggles paint mode, which locks
 * paging and lets touches reach the current page.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseFragment;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.cache.WhiteBoardCache;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.ui.widget.CustomViewPager;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;
import cn.ixtelix.niuniu.video.DrawPath;
import cn.ixtelix.niuniu.video.ImgPaintView;
import cn.ixtelix.niuniu.video.TuyaModel;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.orhanobut.logger.Logger;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ImgPaintView.OnPaintListener, ImgPaintView.SendMessageListener {

    @Bind(R.id.viewPager)
    CustomViewPager viewPager;
    @Bind(R.id.guide_indicator)
    Indicator indicator;
    @Bind(R.id.pager_layout)
    RelativeLayout pagerLayout;
    @Bind(R.id.btn_menu)
    LinearLayout btnMenu;


    private String mConversationId;
    /**
     * True while paint mode is on. onPaint() flips it, and onPageScrolled checks it.
     */
    private boolean tuya=false;
    /**
     * Placeholder page size until onCreateView sets the full display width and half the display
     * height.
     */
    private int width=100;
    private int height=100;
    private float zoom=1;
    private float landZoom=1;
    private DrawPath drawPath=null;
    /**
     * Index into list and bitmapList of the page on screen, updated in onPageSelected.
     */
    private int page=0;
    /**
     * Sent as the count attribute by setAddMessage.
     */
    private int count=1;
    private boolean isPort=true;



    @OnClick(R.id.btn_menu)
    void onPaint(){
        // A fragment recreated by the platform has no pages to act on.
        if (list.isEmpty()) return;
        // Leaving paint mode resets the button, installs a listener that consumes every touch
        // before the page view sees it, and re-enables paging.
        if (tuya){
            btnMenu.setBackgroundResource(R.drawable.bg_paint_unselect);
            list.get(page).setOnTouchListener(new View.OnTouchListener() {    //设置触控监听
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            viewPager.setPagingEnabled(true);
            tuya=false;
        }else {
            btnMenu.setBackgroundResource(R.drawable.bg_paint_select);
            tuya=true;
            list.get(page).invalidate();
            // Returning false lets each touch fall through to the page view's own touch handling,
            // so the user can draw.
            list.get(page).setOnTouchListener(new View.OnTouchListener() {    //设置触控监听
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // Paging is locked so a stroke does not swipe to another page.
            viewPager.setPagingEnabled(false);
        }
    }

    @OnClick(R.id.btn_delete)
    void onDelete(){
        if (list.isEmpty()) return;
        list.get(page).removeAllPaint(page);
    }

    @OnClick(R.id.btn_next)
    void onNext(){
        if (list.isEmpty()) return;
        list.get(page).redo();
    }

    @OnClick(R.id.btn_back)
    void onBack(){
        if (list.isEmpty()) return;
        list.get(page).undo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        ButterKnife.bind(this, view);
        EventManager.register(this);
        // The deprecated Display sizes are in pixels. For example, a 1080x1920 display gives every
        // page a size of 1080x960.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight()/2;
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams (width,height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pagerLayout.setLayoutParams(params);
        // initViews must run after the width and height are set, because init passes them to each
        // page it builds.
        initViews();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cached page strokes that onPaint(Canvas) reads, and undoes the event
        // registration made in onCreateView.
        WhiteBoardCache.clearCache();
        EventManager.unregister(this);
    }

    /**
     * The platform recreates fragments with this constructor, so imgList stays empty and no pages
     * are built.
     */
    public ImageFragment(){}

    private List<String> imgList=new ArrayList<>();

    /**
     * Paths and the conversation id given here are not kept when the platform recreates the
     * fragment.
     */
    @SuppressLint("ValidFragment")
    public ImageFragment(List<String> imgPaths, String conversationId){

            // The list is kept by reference, not copied, and initData decodes pages from it later.
            this.imgList = imgPaths;
            this.mConversationId = conversationId;
            if (indicatorViewPager!=null) {
                initData();
                indicatorViewPager.notifyDataSetChanged();
            }
    }

    /**
     * Decodes each path and appends a new page, then refreshes the pager. With an empty list only
     * the refresh happens.
     */
    public void update(List<String> imgPaths){
        if(imgPaths.size()>0){
            for (String imgPath:imgPaths) {
                Bitmap desBitmap = null;
                try {
                    // decodeFile returns null for a path it cannot decode, and init still adds a
                    // page for that null bitmap.
                    desBitmap = BitmapFactory.decodeFile(imgPath, null);
                }catch (OutOfMemoryError e){
                    // On OutOfMemoryError the decode is repeated, after a garbage collection and
                    // finalization, until it returns a bitmap.
                    while (desBitmap== null){
                        System.gc();
                        System.runFinalization();
                        desBitmap = BitmapFactory.decodeFile(imgPath, null);
                    }
                }
                init(desBitmap);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private IndicatorViewPager indicatorViewPager;
    private LayoutInflater inflate;
    /**
     * init adds to list and bitmapList together, so index i in both refers to the same page, and
     * onPageSelected relies on this.
     */
    private List<ImgPaintView> list = new ArrayList<>();
    private List<Bitmap> bitmapList = new ArrayList<>();
    /**
     * Pen colour given to each page when it is created and again each time it is selected.
     */
    private int color = Color.parseColor("#e65d5d");

    /**
     * 初始化数据.
     */
    private void initViews() {
        // Pages are built before the adapter is attached, so the first getCount already counts
        // them.
        initData();
        viewPager.setOnPageChangeListener(this);
        // Ties the tab indicator to the pager; the adapter below supplies the views for both.
        indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        inflate = LayoutInflater.from(getContext());
        indicatorViewPager.setAdapter(adapter);
        btnMenu.setBackgroundResource(R.drawable.bg_paint_unselect);
    }
    /**
     * Starts true, so the first onPageSelected call only clears the flag, and every later
     * selection calls setPageMessage.
     */
    private boolean pageChange = true;
    private IndicatorViewPager.IndicatorPagerAdapter adapter = new IndicatorViewPager.IndicatorViewPagerAdapter() {
        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // A tab view is inflated only when the indicator has none to reuse.
            if (convertView == null) {
                convertView = inflate.inflate(R.layout.tab_guide, container, false);
            }
                return convertView;
            }

            @Override
            public View getViewForPage(int position, View convertView, ViewGroup container) {
                // Both branches return the same stored ImgPaintView for a position, so the pager
                // always shows the view held in list.
                if (convertView != null) {
                    return  list.get(position);
                }else {
                    convertView = new View(getContext());
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    return list.get(position);
                }

            }

            @Override
            public int getCount() {
                // The page count follows list, so pages added by update appear once
                // notifyDataSetChanged runs.
                return list.size();
            }
    };

    /**
     * 初始化画笔.
     */
    private void init(Bitmap desBitmap){
            // Each new page is sized to width and height and tagged with the current page index,
            // orientation and zoom. This fragment is its listener for both paint and send events.
            ImgPaintView imgChild = new ImgPaintView(getContext(), null);                                            //ImgPaintView自定义画笔控件
            imgChild.setScaleType(ImageView.ScaleType.FIT_XY);
            imgChild.setLocation(0,0,width,height,page,isPort,zoom,desBitmap);
            imgChild.changeColor(color);
            imgChild.setListener(this);
            imgChild.setOnPaintListener(this);
            // A listener that consumes every touch keeps a new page from drawing until paint mode
            // is switched on.
            imgChild.setOnTouchListener(new View.OnTouchListener() {    //设置触控监听
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        list.add(imgChild);
        bitmapList.add(desBitmap);

    }
    private void initData(){

        if(imgList.size()>0){
            for (String imgPath:imgList) {
                Bitmap desBitmap = null;
                try {
                    desBitmap = BitmapFactory.decodeFile(imgPath, null);
                }catch (OutOfMemoryError e){
                    while (desBitmap== null){
                        System.gc();
                        System.runFinalization();
                        desBitmap = BitmapFactory.decodeFile(imgPath, null);
                    }
                }
                init(desBitmap);
            }
        }

    }
    @Override
    public void onPaint(Canvas canvas) {
        // Replays the strokes cached for the current page onto the canvas, and draws nothing when
        // the cache has no model for that page.
        TuyaModel tuyaModel = WhiteBoardCache.getMessageByPage(page);
        if (tuyaModel != null) {
            // Both branches draw the same paths and differ only in the zoom first given to the
            // page: 1 in portrait, landZoom otherwise.
            if (isPort) {
                list.get(page).initMessageZoom(1);
                for (DrawPath loadPath : tuyaModel.getPath()) {
                    canvas.drawPath(loadPath.getPath(), loadPath.getPaint());
                }
            } else {
                list.get(page).initMessageZoom(landZoom);
                for (DrawPath loadPath : tuyaModel.getPath()) {
                    canvas.drawPath(loadPath.getPath(), loadPath.getPaint());
                  }
            }
        }
    }

    @Override
    public void sendMessage(int action, String paint) {

    }
    public void setPaintMessage(int action, String paint){
        // Puts the action code and the paint string into the message attributes under action and
        // sendDic.
        AVIMTextMessage msg=new AVIMTextMessage();
        Map<String, Object> attrs=new HashMap<>();
        attrs.put("action",action);
        attrs.put("sendDic",paint);
        msg.setAttrs(attrs);
        sendMessage(msg);
    }
    public void setPageMessage(int page){

    }
    public void setAddMessage(){
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attrs = new HashMap<>();
        // Announces an added whiteboard page and carries the current count.
        attrs.put("action", Constant.ACTION_ADD_PAGE_WB);
        attrs.put("count", count);
        msg.setAttrs(attrs);
        sendMessage(msg);
    }

    public void sendMessage(final AVIMMessage message) {
        // Opens the IM client for the current user when it is not open yet.
        if (!AVIMHelper.isOpen()) {
            AVIMHelper.open(AccountManager.getUserId(getContext()));
        }
        AVIMClient client = AVIMHelper.getClient();
        // If there is no client, or it has no conversation for mConversationId, the message is
        // dropped without any error.
        if (client != null) {
            AVIMConversation conversation = client.getConversation(mConversationId);
            if (conversation != null) {
                conversation.sendMessage(message, 0, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException exception) {
                        // A failed send is only logged, and the message object is marked as
                        // failed.
                        if (exception != null) {
                            Logger.e(exception, exception.getMessage());
                            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // In paint mode any scroll calls onPaint(), which turns paint mode off and unlocks paging.
        if (tuya){
            onPaint();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // page is updated first so the button handlers and onPaint(Canvas) act on the newly
        // selected page.
        page = position;
        Logger.e("PAGE" + page);
        list.get(position).setScaleType(ImageView.ScaleType.FIT_XY);
        // The selected page is laid out again at zoom 1 with its own bitmap from the same index,
        // then recoloured and redrawn.
        list.get(position).setLocation(0, 0, width, height, page, isPort, 1, bitmapList.get(position));
        list.get(position).changeColor(color);
        list.get(position).invalidate();
        list.get(position).getData();
        // For example, selecting pages 0, 2 and then 1: the first call only clears pageChange, and
        // the next two call setPageMessage.
        if (!pageChange){
            setPageMessage(page);
        }else {
            pageChange = false;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
