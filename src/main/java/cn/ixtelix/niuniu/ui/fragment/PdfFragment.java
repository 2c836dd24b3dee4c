/*
 * Shows a shared PDF in a conversation and lets the user draw over it, keeping page turns and
 * strokes in step with the other side. onCreateView binds views, registers for events and, given
 * an id and name, shows the file from Downloads or downloads it first through PdfUtils. Local page
 * turns and strokes go out as text-message attributes, while handlePaintEvent and
 * handleChangePageEvent apply remote ones through the main-thread handler. Strokes sit in
 * TuyaCache by page and are painted onto the PDF when drawing mode is off; rotation and zoom
 * update portWidth, landWidth and landZoom to rescale them.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseFragment;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.event.ChangeColorEvent;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.PageEvent;
import cn.ixtelix.niuniu.content.event.PaintEvent;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.utils.MeasureUtils;
import cn.ixtelix.niuniu.utils.PdfUtils;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;
import cn.ixtelix.niuniu.video.DrawPath;
import cn.ixtelix.niuniu.video.TuyaCache;
import cn.ixtelix.niuniu.video.TuyaModel;
import cn.ixtelix.niuniu.video.TuyaView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PDF zoom listener, the download listener and both TuyaView listeners, so each
 * collaborator calls back into this one object.
 */
public class PdfFragment extends BaseFragment implements PDFView.OnZoomListener, PdfUtils.DownLoadListener, TuyaView.SendMessageListener, TuyaView.OnPaintListener {


    @Bind(R.id.pdf_container)
    RelativeLayout pdfLayout;
    @Bind(R.id.pdfview)
    PDFView pdfView;
    @Bind(R.id.tuyaView)
    TuyaView tuyaView;
    @Bind(R.id.btn_menu)
    LinearLayout btnMenu;

    @Bind(R.id.bg_default)
    RelativeLayout mDefaultView;

    @Bind(R.id.button_containter)
    LinearLayout buttonContainer;

    @Bind(R.id.txt_page)
    TextView pageTips;
    @Bind(R.id.txt_page2)
    TextView pageTips2;

    private MaterialDialog dialog;

    /**
     * True while drawing mode is on: TuyaView is visible and onDraw stops painting cached strokes
     * onto the PDF.
     */
    private boolean tuya = false;

    // Empty, not null, when the platform recreates the fragment: it then shows the placeholder.
    private String pdfId = "";
    private String pdfName = "";
    private String mConversationId;
    /**
     * In a group only the caller may draw, clear, undo, redo and broadcast page turns; one-to-one,
     * both sides may.
     */
    private boolean isCaller = false;
    private boolean isGroup = false;
    /**
     * Updated in onPageChanged and read by onPaint(Canvas) to choose which received strokes to
     * draw.
     */
    private int currentPage = 0;
    // 当前缩放比例
    private float zoom = 1;

    //需要保存的涂鸦
    private DrawPath drawPath = null;
    //竖屏宽度(涂鸦)
    private float portWidth = 1.0f;
    //横屏宽度(涂鸦)
    private float landWidth = 1.0f;
    //横竖屏比例(涂鸦)
    private float landZoom = 1.0f;

    //判断横竖屏
    private boolean isPort = true;

    //判断是否是切换翻页
    private boolean pageChange = false;

    //判断是否隐藏工具栏
    private boolean isHide = false;

    /**
     * Leaves mConversationId and listener null and both role flags false.
     */
    public PdfFragment() {

    }

    /**
     * Stores the file identity, conversation, role flags and orientation listener in fields read
     * later by onCreateView and the handlers.
     */
    @SuppressLint("ValidFragment")
    public PdfFragment(String pdfId, String pdfName, boolean isCaller, String mConversationId, OrientationChangeListener listener, boolean isGroup) {
        this.pdfId = pdfId;
        this.pdfName = pdfName;
        this.mConversationId = mConversationId;
        this.isCaller = isCaller;
        this.listener = listener;
        this.isGroup = isGroup;
    }

    /**
     * Toggles drawing mode. Turning it off hides TuyaView and saves its strokes; turning it on
     * shows TuyaView, passes the orientation, the PDF's current offsets, page size and page,
     * registers this fragment for painting and loads that page's strokes. Group receivers get a
     * toast, as does anyone before the PDF view is shown.
     */
    @OnClick(R.id.btn_menu)
    void onPaint() {
        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }
        if (pdfView != null) {
            if (pdfView.isShown()) {
                if (tuya) {
                    btnMenu.setBackgroundResource(R.drawable.bg_paint_unselect);
                    tuya = false;
                    tuyaView.setVisibility(View.GONE);
                    tuyaView.saveTuyaHashMap();
                } else {
                    btnMenu.setBackgroundResource(R.drawable.bg_paint_select);
                    tuya = true;
                    tuyaView.setVisibility(View.VISIBLE);
                    tuyaView.setOrientation(isPort);
                    tuyaView.setLocation((int) pdfView.getCurrentXOffset(), (int) pdfView.getCurrentYOffset(), pdfView.getOptimalPageWidth(), pdfView.getOptimalPageHeight(), pdfView.getCurrentPage(), pdfView.getOptimalPageWidth());
                    tuyaView.setOnPaintListener(this);
                    tuyaView.getData(pdfView.getCurrentPage());
                    // Redraws the PDF so onDraw now sees tuya true and skips painting the cached
                    // strokes itself.
                    pdfView.invalidate();
                }
            } else {
                ActivityHelper.showToast(getContext(), "文件还没有加载或上传");
            }
        } else {
            ActivityHelper.showToast(getContext(), "文件还没有加载或上传");
        }
    }

    @OnClick(R.id.btn_delete)
    void onDelete() {

        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }
        // Clears the strokes of the page on screen; nothing happens while the PDF view is not
        // shown.
        if (pdfView.isShown()) {
            currentPage = pdfView.getCurrentPage();
            tuyaView.removeAllPaint(currentPage);
            pdfView.invalidate();
        }
    }

    @OnClick(R.id.btn_next)
    void onNext() {
        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }
        // The redo and undo steps happen inside TuyaView; invalidating the PDF repaints whatever
        // onDraw draws from the cache.
        tuyaView.redo();
        pdfView.invalidate();
    }

    @OnClick(R.id.btn_back)
    void onBack() {
        if (isGroup && !isCaller) {
            ActivityHelper.showToast(getContext(), "您是接受方，不能进行操作");
            return;
        }
        tuyaView.undo();
        pdfView.invalidate();
    }

    /**
     * Otto calls subscribers on the posting thread, so view work is funnelled through this
     * handler, bound to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 跳转到 arg1 页
                case 1:
                    // Set before the jump so onPageChanged recognises the turn as remote and does
                    // not send it back out.
                    pageChange = true;
                    pdfView.jumpTo(msg.arg1);
                    break;
                // 重绘
                case 2:
                    // postInvalidate can be called from any thread; both views redraw so cached
                    // strokes show on the PDF and on the overlay.
                    pdfView.postInvalidate();
                    if (tuyaView != null) {
                        tuyaView.invalidate();
                    }
                    break;
            }
        }
    };

    /**
     * Queued after any earlier message, so in handleChangePageEvent the redraw follows the jump.
     */
    private void sendInvalidateMsg() {
        Message message = handler.obtainMessage(2);
        handler.sendMessage(message);
    }

    @Subscribe
    public void handlePaintEvent(PaintEvent event) {
        Log.e("TUYA_FRAGMENT", "RECEIVE_SUCCESS");
        int action = event.getAction();
        String message = event.getMsg();
        // Stays 0 when there is no message or the tag cannot be read, so the cache calls below
        // then target page 0.
        int mPage = 0;
        if (message != null) {
            try {
                JSONObject object = new JSONObject(message);
                mPage = object.getInt("tag");
                JSONObject data = object.getJSONObject("data");
                int mColor = Color.parseColor(data.getString("color"));
                int mWidth = data.getInt("width");
                int mHeight = data.getInt("height");
                // Points come in the sender's width; scale maps them onto the local portrait page
                // width, e.g. x=300 from a 600-wide sender on a 900-wide page becomes 450. Both x
                // and y use this ratio, keeping the stroke's shape.
                float scale = portWidth / mWidth;
                drawPath = new DrawPath(mColor, data.getInt("lineWidth"), zoom, mWidth, mHeight);
                JSONArray points = data.getJSONArray("path");
                for (int i = 0; i < points.length(); i++) {
                    JSONObject tempJson = points.optJSONObject(i);
                    float x = (float) tempJson.getDouble("x");
                    float y = (float) tempJson.getDouble("y");
                    drawPath.addPoint(x * scale, y * scale);
                }
                drawPath.buildPath();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Any action not listed leaves the cache untouched but still triggers a redraw.
        switch (action) {
            case Constant.ACTION_DRAW_LINE:
                TuyaCache.addSavePath(mPage, drawPath);
                break;
            case Constant.ACTION_DELETE_ALL:
                TuyaCache.removeTuya(mPage);
                break;
            case Constant.ACTION_DELETE_LINE:
                TuyaCache.deletePath(mPage);
                break;
            case Constant.ACTION_ADD_LINE:
                TuyaCache.backPath(mPage);
                break;
        }
        sendInvalidateMsg();
    }

    @Subscribe
    public void handleChangePageEvent(PageEvent event) {
        if (tuya) {
            onPaint();
        }
        int mPage = event.getPage();
        if (pdfView.isShown()) {
            Message message = handler.obtainMessage(1);
            message.arg1 = mPage;

            handler.sendMessage(message);
            sendInvalidateMsg();
        }
    }

    @Subscribe
    public void handleColorEvent(ChangeColorEvent event) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        tuyaView.changeColor(Color.parseColor(event.getColor()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pdf, container,
                false);
        // Binding has to precede initViews, which touches the bound views; this registration pairs
        // with the unregister in onDestroy.
        ButterKnife.bind(this, view);
        EventManager.register(this);
        initViews();
        // Either value empty shows the placeholder and skips loading entirely, so no dialog is
        // opened.
        if (pdfId.equals("") || pdfName.equals("")) {
            mDefaultView.setVisibility(View.VISIBLE);
        } else {
            Log.e("PDF", "fileId : " + pdfId + "  fileName : " + pdfName);
            mDefaultView.setVisibility(View.GONE);
            // This dialog is dismissed in loadComplete, downloadError or onDestroy.
            dialog = new MaterialDialog.Builder(getContext()).progress(true, 0).content("加载中").show();
            init();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // TuyaCache is used through static calls, so its strokes outlive this view; clearing here
        // keeps them from appearing on the next document.
        TuyaCache.clearCache();
        EventManager.unregister(this);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the page counter that suits the role, then looks for the file in the public Downloads
     * folder under the id followed directly by the name, e.g. id abc and name doc.pdf give
     * abcdoc.pdf. An existing file is shown at once; otherwise it is downloaded by id and the
     * result arrives through the listener set here.
     */
    private void init() {
        if (isGroup) {
            pageTips.setVisibility(View.GONE);
            pageTips2.setVisibility(View.VISIBLE);
        } else {
            pageTips.setVisibility(View.VISIBLE);
            pageTips2.setVisibility(View.GONE);
        }
        PdfUtils pdfUtils = new PdfUtils();
        pdfUtils.setDownLoadListener(this);
        String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + pdfId + pdfName;
        File file1 = new File(fileName);
        if (file1.exists()) {
            showPdf(fileName);
        } else {
            // Only the id of this model is read.
            FileModel fileModel = new FileModel(pdfId, "", "", "", pdfName, 0);
            pdfUtils.downLoadBp(getActivity(), fileModel.getId());
        }
    }

    private void initViews() {
        tuyaView.setListener(this);
        btnMenu.setBackgroundResource(R.drawable.bg_paint_unselect);
        tuyaView.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);

        // Only group receivers lose the button row; callers and one-to-one users keep it.
        if (!isCaller) {
            if (isGroup) {
                buttonContainer.setVisibility(View.GONE);
            }
        }

        pdfView.setZoomListener(this);

    }

    /**
     * Loads the file into PDFView from page 0 with horizontal swiping and hooks layer drawing,
     * page changes and load completion; reached for an existing file and after a download.
     */
    private void showPdf(String fileName) {
        mDefaultView.setVisibility(View.GONE);
        File file = new File(fileName);
        pdfView.fromFile(file)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(true)
                .onDraw(new OnDrawListener() {
                    @Override
                    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
                        // Cached strokes, own and received, are painted onto the page only while
                        // drawing mode is off; in drawing mode this listener only asks for another
                        // redraw.
                        if (!tuya) {
                            TuyaModel ownTuya = TuyaCache.getTuyaByPage(displayedPage);
                            TuyaModel receivedTuya = TuyaCache.getMessageByPage(displayedPage);
                            if (isPort) {
                                // In portrait the current page width becomes portWidth, the base
                                // that remote points and landZoom are measured against.
                                portWidth = pdfView.getOptimalPageWidth();
                                // Resets the PDF to zoom 1 on each layer draw, in both
                                // orientations.
                                pdfView.zoomTo(1f);
                                if (ownTuya != null) {
                                    tuyaView.initZoom(1);
                                    for (DrawPath drawPath : ownTuya.getPath()) {
                                        canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                                    }
                                }
                                if (receivedTuya != null) {
                                    tuyaView.initMessageZoom(1);
                                    for (DrawPath drawPath : receivedTuya.getPath()) {
                                        canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                                    }
                                }
                            } else {
                                pdfView.zoomTo(1f);
                                if (ownTuya != null) {
                                    // Landscape strokes are scaled by landZoom, the ratio of
                                    // landscape to portrait page width.
                                    tuyaView.initZoom(landZoom);
                                    for (DrawPath drawPath : ownTuya.getPath()) {
                                        canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                                    }
                                }
                                if (receivedTuya != null) {
                                    tuyaView.initMessageZoom(landZoom);
                                    for (DrawPath drawPath : receivedTuya.getPath()) {
                                        canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                                    }
                                }
                            }
                        } else {
                            pdfView.invalidate();
                        }
                    }
                })
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                        currentPage = page;
                        tuyaView.getData(page);
                        // Shows the page one-based, e.g. index 2 of 10 pages reads 3/10.
                        String txt = page + 1 + "/" + pdfView.getPageCount();
                        pageTips.setText(txt);
                        pageTips2.setText(txt);
                        // A turn caused by a remote jump only clears the flag; otherwise group
                        // callers and all one-to-one users broadcast the new page.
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
                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                        // Closes the loading dialog, sets the counter to the first page and
                        // centres the container at full width with wrapped height, the same layout
                        // portrait uses.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String txt = "1/" + pdfView.getPageCount();
                        pageTips.setText(txt);
                        pageTips2.setText(txt);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        pdfLayout.setLayoutParams(params);
                    }
                })
                .load();
        // Only users allowed to operate get the tap that shows or hides the button row.
        if (isCaller || !isGroup) {
            pdfView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In portrait a tap keeps the row visible; in landscape the first tap hides it
                    // and the next one shows it again.
                    if (!isHide) {
                        if (!isPort) {
                            isHide = true;
                            buttonContainer.setVisibility(View.GONE);
                        } else {
                            isHide = false;
                            buttonContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (buttonContainer.getVisibility() == View.GONE) {
                            buttonContainer.setVisibility(View.VISIBLE);
                            isHide = false;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void downloadCallBack(String fileName) {
        showPdf(fileName);
    }

    @Override
    public void downloadError() {
        // Closes the loading dialog and reports the failure; the placeholder was already hidden in
        // onCreateView.
        if (dialog != null) {
            dialog.dismiss();
        }
        ActivityHelper.showToast(getContext(), "下载失败");
    }

    /**
     * Sends the zero-based page index from onPageChanged as attributes on an otherwise empty text
     * message.
     */
    public void setPageMessage(int page) {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", Constant.ACTION_SHOW_PAGE);     // action:7表示发送PDF翻页信息
        attributes.put("page", page);
        msg.setAttrs(attributes);
        sendMessage(msg);
    }

    /**
     * Carries the serialised stroke from TuyaView under sendDic together with its action.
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
     * Opens the client for the current user if it is closed, then sends to the stored
     * conversation. If the client or conversation is null the message is not sent; a failed send
     * is logged and the message marked failed.
     */
    public void sendMessage(AVIMMessage message) {
        if (!AVIMHelper.isOpen()) {
            AVIMHelper.open(AccountManager.getUserId(getContext()));
        }
        AVIMClient client = AVIMHelper.getClient();
        if (client != null) {
            final AVIMConversation conversation = client.getConversation(mConversationId);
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

    @Override
    public void sendMessage(int action, String paint) {
        setPaintMessage(action, paint);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            pdfLayout.setLayoutParams(params);
            if (isGroup) {
                pageTips.setVisibility(View.GONE);
                pageTips2.setVisibility(View.VISIBLE);
            } else {
                pageTips.setVisibility(View.VISIBLE);
                pageTips2.setVisibility(View.GONE);
            }
            if (isCaller || !isGroup) {
                buttonContainer.setVisibility(View.VISIBLE);
            }
            isHide = false;
            Logger.e(pdfView.getOptimalPageWidth() + " width");
            landWidth = pdfView.getOptimalPageWidth();
            landZoom = landWidth / portWidth;
            tuyaView.setLandZoom(landZoom);
            isPort = true;
            if (tuya) {
                onPaint();
            }
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isGroup) {
                pageTips.setVisibility(View.GONE);
                pageTips2.setVisibility(View.VISIBLE);
            } else {
                pageTips.setVisibility(View.GONE);
                pageTips2.setVisibility(View.VISIBLE);
            }
            Logger.e(pdfView.getOptimalPageWidth() + " aaa width");
            // Read before the container is resized below, so it holds the width from the previous
            // layout.
            portWidth = pdfView.getOptimalPageWidth();
            isPort = false;
            if (tuya) {
                onPaint();
            }
            // Keeps the page's aspect in landscape: s is the available height, screen minus 75dp,
            // over page height, and w = portWidth * s; e.g. 1000 over 1500 gives s≈0.667, and 900
            // × s gives w=600.
            float  height = MeasureUtils.getScreenHeight(getContext()) - MeasureUtils.dp2px(getContext(), 75);
            float s = height / pdfView.getOptimalPageHeight();
            int w = (int) (portWidth * s);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    w,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pdfLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onPaint(Canvas canvas) {
        TuyaModel receivedTuya = TuyaCache.getMessageByPage(currentPage);
        if (receivedTuya != null) {
            if (isPort) {
                tuyaView.initMessageZoom(1);
                for (DrawPath drawPath : receivedTuya.getPath()) {
                    canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                }
            } else {
                tuyaView.initMessageZoom(landZoom);
                for (DrawPath drawPath : receivedTuya.getPath()) {
                    canvas.drawPath(drawPath.getPath(), drawPath.getPaint());
                }
            }
        }
    }

    @Override
    public void onZoomChange(float zoom) {
        this.zoom = zoom;
        if (pdfView.getOptimalPageWidth() > portWidth) {
            landWidth = pdfView.getOptimalPageWidth();
            landZoom = landWidth / portWidth;
            Logger.e("landZoom  " + landZoom);
            tuyaView.setLandZoom(landZoom);
        }
        if (pdfView.getOptimalPageWidth() < pdfView.getOptimalPageHeight()) {
            listener.onPort();
        } else {
            listener.onLand();
        }
        tuyaView.ZoomChange(zoom, pdfView.getCurrentPage());
    }

    /**
     * Assigned only through the argument constructor.
     */
    public OrientationChangeListener listener;

    /**
     * Lets the host react when the page shape turns portrait or landscape after a zoom.
     */
    public interface OrientationChangeListener {
        void onPort();

        void onLand();
    }
}
