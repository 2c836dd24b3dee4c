/*
 * Runs a one-to-one video call over an RTC engine and an IM conversation, with chat, whiteboard,
 * image and PDF panels. onCreate reads the ids from the intent, builds the views, and creates the
 * engine. initVideo makes the user whose id equals the channel id the caller: it joins at once,
 * asks the server to ring the other side and arms a 60-second timeout. The callee only previews
 * until it accepts or declines. Engine callbacks for the remote user move the screen from waiting
 * to the chat layout, which marks the call connected and builds the fragments. Call control
 * travels as IM messages, and hang-ups go through onBackPressed, with onLeaveChannel finishing the
 * activity.
 */
package cn.ixtelix.niuniu.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseApplication;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.GuideManager;
import cn.ixtelix.niuniu.content.VideoChatManager;
import cn.ixtelix.niuniu.content.event.ChangeColorEvent;
import cn.ixtelix.niuniu.content.event.EndCallEvent;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.GetPdfEvent;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.ui.activity.FileSelectActivity;
import cn.ixtelix.niuniu.ui.fragment.ImageFragment;
import cn.ixtelix.niuniu.ui.fragment.MessageFragment;
import cn.ixtelix.niuniu.ui.fragment.PdfFragment;
import cn.ixtelix.niuniu.ui.fragment.WhiteBoardFragment;
import cn.ixtelix.niuniu.ui.widget.PaintPopupWindow;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.utils.MeasureUtils;
import cn.ixtelix.niuniu.utils.NotificationUtils;
import cn.ixtelix.niuniu.utils.PdfUtils;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;
import cn.ixtelix.niuniu.utils.image.PhotoSelector;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.makeramen.roundedimageview.RoundedImageView;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Subscribe;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * The interfaces supply the tab-change, chat header hide/show, PDF download and PDF orientation
 * callbacks handled near the end of the class.
 */
public class ChannelActivity extends BaseEngineEventHandlerActivity implements TabHost.OnTabChangeListener, MessageFragment.SendTextListener, PdfUtils.DownLoadListener, PdfFragment.OrientationChangeListener {
    /**
     * getData reads all five extras; a missing extra leaves its field null, because getStringExtra
     * returns null for an absent key.
     */
    public static final String EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID";
    public static final String EXTRA_REMOTE_ID = "EXTRA_REMOTE_ID";
    public static final String EXTRA_REMOTE_NAME = "EXTRA_REMOTE_NAME";
    public static final String EXTRA_REMOTE_PHOTO = "EXTRA_REMOTE_PHOTO";
    public static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";
    /**
     * Request codes handled in onActivityResult, after the result has already been forwarded to
     * the current photo selector.
     */
    private static final int PDF_REQUEST = 256;
    private static final int SETTINGS_REQUEST = 512;
    /**
     * The tags name both the TabHost tabs and the fragments put into the tab containers; only the
     * whiteboard and PDF tabs are registered, in initFragments.
     */
    private static final String TAB_WB = "whiteboard";
    private static final String TAB_PDF = "pdfId";
    private static final String TAB_IMAGE = "image";
    /**
     * Passed both when the application creates the engine and to joinChannel.
     */
    private static String vendorKey = "YOUR_AGORA_VENDOR_KEY";
    /**
     * LONG_WAIT (60 000 ms) is how long the caller waits for a connection before giving up.
     * SHORT_WAIT (1 000 ms) is the pause before closing after an end-call event or a busy reply.
     */
    private static final long LONG_WAIT = 60 * 1000L;
    private static final long SHORT_WAIT = 1 * 1000L;

    /**
     * Filled by the generated ViewBinder in onCreate and set back to null by its unbind.
     */
    @Bind(R.id.view_container)
    RelativeLayout viewContainer;

    @Bind(R.id.user_local_view)
    FrameLayout localViewContainer;

    @Bind(R.id.user_remote_views)
    LinearLayout mRemoteUserContainer;

    @Bind(R.id.title_container)
    LinearLayout mTitle;

    @Bind(R.id.titleBar)
    TitleBar titleBar;

    @Bind(R.id.action_hung_up)
    Button mHungBtn;

    @Bind(R.id.switch_container)
    LinearLayout switchContainer;

    @Bind(R.id.bottom_bar_container)
    LinearLayout bottomContainer;

    @Bind(R.id.tabHost)
    TabHost mTabHost;

    @Bind(R.id.wait_container)
    RelativeLayout waitContainer;

    @Bind(R.id.call_btn_container)
    LinearLayout buttonContainter;

    @Bind(R.id.id_content)
    FrameLayout mseeageLayout;

    @Bind(R.id.btn_empty)
    LinearLayout mEmpty;

    @Bind(R.id.btn_back)
    LinearLayout mBackTab;

    @Bind(R.id.btn_sign_out)
    LinearLayout mSignOutTab;

    @Bind(R.id.btn_send_message)
    LinearLayout msgTab;

    @Bind(R.id.btn_add_image)
    LinearLayout imgTab;

    @Bind(R.id.btn_whiteboard)
    LinearLayout wbTab;

    @Bind(R.id.btn_add_pdf)
    LinearLayout pdfTab;

    @Bind(R.id.brush_color)
    View mColor;

    @Bind(R.id.remote_photo)
    RoundedImageView remotePhoto;

    @Bind(R.id.remote_wait_message)
    TextView remoteMessage;

    @Bind(R.id.hide_remote_view)
    RelativeLayout hideView;


    /**
     * The one-time guide popup; it is dismissed on rotation to landscape and in onDestroy.
     */
    PopupWindow mPopWindow;
    private RtcEngine rtcEngine;
    /**
     * These start as empty strings, but getData overwrites them with intent extras, which may be
     * null.
     */
    private String channelId = "";
    private String remoteName = "";
    private String photoUrl = "";
    private String remoteId = "";
    private String mConversationId = "";
    /**
     * pdfFragment is assigned only in onTabChanged, so the first switch to the PDF tab always
     * builds a fresh fragment.
     */
    private WhiteBoardFragment wbFragment;
    private PdfFragment pdfFragment;
    /**
     * Set by initFragments, so the tab and fragment setup runs once even though the chat layout is
     * entered many times.
     */
    private boolean initFragment = false;
    /**
     * An empty pdfName means no PDF has been chosen or downloaded yet; onAddPdf branches on this.
     */
    private String pdfId = "";
    private String pdfName = "";
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Set the first time the chat layout is shown. It picks the wording of the end-call toast and
     * stops the caller's timeout from being cancelled again.
     */
    private boolean isSuccessfulCall = false;
    private boolean isCaller = false;
    /**
     * changePdf forces onTabChanged to rebuild the PdfFragment with the current pdfId and pdfName.
     * changeImage records whether the last photo pick differs from the stored paths.
     */
    private boolean changePdf = false;
    private boolean changeImage = false;
    private ImageFragment imageFragment;
    private MessageFragment messageFragment;
    private PaintPopupWindow mPaintWindow;
    private PhotoSelector mPhotoSelector;
    private boolean isInImage = true;
    /**
     * isInMessage decides which photo selector gets activity and permission results: the
     * MessageFragment's while chatting, the activity's while in the whiteboard layout. isInPdf is
     * true while the PDF tab is current and triggers the switch confirmations.
     */
    private boolean isInMessage = true;
    private boolean isInPdf = false;
    /**
     * onConfigurationChanged allows sensor rotation only while this is true and otherwise forces
     * portrait. The whiteboard and the PDF landscape callback set it; the chat actions clear it.
     */
    private boolean enableLandscape = false;
    private SurfaceView mLocalView;
    /**
     * Replaced in onCreate by the screen height minus the status bar, and used as the guide popup
     * height.
     */
    private int app_height = 100;
    /**
     * Screen size read once in onCreate; the layouts below size themselves from these values and
     * do not re-read them after rotation.
     */
    private int width;
    private int height;
    /**
     * Palette handler: it dismisses the popup first, then sets the swatch colour and posts a
     * ChangeColorEvent carrying the colour string; an unknown id only dismisses.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            mPaintWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_red:
                    mColor.setBackgroundResource(R.color.paint_red);
                    EventManager.post(new ChangeColorEvent(getString(R.string.paint_red)));
                    break;
                case R.id.btn_blue:
                    mColor.setBackgroundResource(R.color.paint_blue);
                    EventManager.post(new ChangeColorEvent(getString(R.string.paint_blue)));
                    break;
                case R.id.btn_green:
                    mColor.setBackgroundResource(R.color.paint_green);
                    EventManager.post(new ChangeColorEvent(getString(R.string.paint_green)));
                    break;
                case R.id.btn_yellow:
                    mColor.setBackgroundResource(R.color.paint_yellow);
                    EventManager.post(new ChangeColorEvent(getString(R.string.paint_yellow)));
                    break;
                case R.id.btn_orange:
                    mColor.setBackgroundResource(R.color.paint_orange);
                    EventManager.post(new ChangeColorEvent(getString(R.string.paint_orange)));
                    break;
                case R.id.btn_black:
                    mColor.setBackgroundResource(R.color.paint_black);
                    EventManager.post(new ChangeColorEvent(getString(R.string.paint_black)));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends a decline with call=false, so this side leaves the channel once that message is
     * delivered or its send failed.
     */
    @OnClick(R.id.action_hung_up)
    void onHungUp() {
        setRefuseMessage();
    }

    @OnClick(R.id.btn_sign_out)
    void onSignOut() {
        // Sign-out ends the call through onBackPressed, which sends the end-call request and
        // leaves the channel; the activity then finishes in onLeaveChannel.
        onBackPressed();
    }

    @OnClick(R.id.action_cancel)
    void onCancel() {
        // The callee declines before answering. The notification, keyed by conversation id, is
        // cleared along with it.
        setRefuseMessage();
        NotificationUtils.clearNotification(this, mConversationId);
    }

    @OnClick(R.id.action_ok)
    void onCall() {
        // The callee joins the channel only on accept; the caller already joined in initVideo.
        setupChannel();
        NotificationUtils.clearNotification(this, mConversationId);
    }


    @OnClick(R.id.btn_message_switch)
    void onClickMessage() {
        enableLandscape = false;

        // Must run before showInput: entering the chat layout is what creates messageFragment,
        // through setDefaultFragment.
        setRemoteUserViewVisibility(true, true);
        messageFragment.showInput();
        isInMessage = true;

    }

    /**
     * Creates the chat fragment at most once; later calls keep the existing instance and its
     * state.
     */
    private void setDefaultFragment() {
        if (messageFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // 创建聊天Fragment
            messageFragment = new MessageFragment(this, mConversationId, photoUrl, this);
            // 将聊天界面显示出来
            transaction.replace(R.id.id_content, messageFragment);
            transaction.commit();

        }
    }

    @OnClick(R.id.btn_pic_switch)
    void onClickPic() {
        // Selects the whiteboard tab and allows sensor rotation first, then hides the chat and
        // switches to the whiteboard layout.
        onWhiteboard();
        mseeageLayout.setVisibility(View.GONE);
        setRemoteUserViewVisibility(true, false);
        isInMessage = false;
        // The guide is posted rather than shown directly, so it runs after this click has been
        // handled; the runnable still checks window focus.
        if (GuideManager.guideUnpaint(this)) {
            mHandler.post(showUnPaintWindow);
        }
    }

    @OnClick(R.id.btn_back)
    void onBack() {
        // Back and send-message do the same thing: lock orientation, return to the chat layout and
        // show the chat panel.
        enableLandscape = false;

        setRemoteUserViewVisibility(true, true);
        mseeageLayout.setVisibility(View.VISIBLE);
        isInMessage = true;
    }

    @OnClick(R.id.btn_send_message)
    void onSendMessage() {
        enableLandscape = false;

        setRemoteUserViewVisibility(true, true);
        mseeageLayout.setVisibility(View.VISIBLE);
        isInMessage = true;

    }

    @OnClick(R.id.btn_whiteboard)
    void onWhiteboard() {
        // Allows sensor rotation here, so turning the device into landscape takes the whiteboard
        // full screen through onConfigurationChanged.
        enableLandscape = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mTabHost.setCurrentTabByTag(TAB_WB);
        clearTabSelection();
        wbTab.setSelected(true);

    }


    @OnClick(R.id.btn_add_image)
    void onAddImage() {
        // With no images yet, the caller opens the multi-select picker, whose result lands in
        // onPhotoSelected from initFragments; the callee only switches tabs.
        if (imagePaths.size() == 0) {
            if (isCaller) {
                mPhotoSelector.setMultiMode(9);
                mPhotoSelector.startPickerActivity();
            } else {
                mTabHost.setCurrentTabByTag(TAB_IMAGE);
                clearTabSelection();
                imgTab.setSelected(true);
            }
        } else {
            // With images already chosen, leaving the PDF tab asks for confirmation first;
            // cancelling leaves isInPdf and the tab unchanged.
            if (isInPdf) {
                new MaterialDialog.Builder(this)
                        .title("文件切换")
                        .content("在切换到文件演示状态下您的图片文件将被清空")
                        .positiveText(R.string.action_confirm)
                        .negativeText(R.string.action_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                isInPdf = false;
                                mTabHost.setCurrentTabByTag(TAB_IMAGE);
                                clearTabSelection();
                                imgTab.setSelected(true);
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                        .show();
            } else {
                mTabHost.setCurrentTabByTag(TAB_IMAGE);
                clearTabSelection();
                imgTab.setSelected(true);
            }
        }
    }

    @OnClick(R.id.btn_add_pdf)
    void onAddPdf() {
        // No PDF yet: only the caller may pick one, through FileSelectActivity, whose result comes
        // back as PDF_REQUEST.
        if (pdfName.equals("")) {
            enableLandscape = false;

            if (isCaller) {
                startActivityForResult(new Intent(ChannelActivity.this, FileSelectActivity.class), PDF_REQUEST);
            } else {
                ActivityHelper.showToast(ChannelActivity.this, "您是接收方，不能添加文件");
            }
        } else {
            // port follows the PdfFragment's last orientation callback, so returning to a PDF
            // shown in landscape re-allows rotation.
            if (port) {
                enableLandscape = false;
            } else {
                enableLandscape = true;
            }
            if (isCaller) {
                // A caller already on the PDF tab is asked before picking a replacement; any other
                // case just selects the PDF tab.
                if (isInPdf) {
                    new MaterialDialog.Builder(this)
                            .title("文件切换")
                            .content("在切换新文件时，当前您的文件将被清空")
                            .positiveText(R.string.action_confirm)
                            .negativeText(R.string.action_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    startActivityForResult(new Intent(ChannelActivity.this, FileSelectActivity.class), PDF_REQUEST);
                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                } else {
                    mTabHost.setCurrentTabByTag(TAB_PDF);
                    clearTabSelection();
                    pdfTab.setSelected(true);

                }
            } else {
                mTabHost.setCurrentTabByTag(TAB_PDF);
                clearTabSelection();
                pdfTab.setSelected(true);

            }
        }
    }

    @OnClick(R.id.btn_brush)
    void onBrush() {
        // 实例化PaintPopupWindow
        mPaintWindow = new PaintPopupWindow(ChannelActivity.this,
                itemsOnClick);
        // 显示窗口
        mPaintWindow.showUp(bottomContainer);
    }

    /**
     * Caller no-answer timeout: armed in initVideo for LONG_WAIT, and cancelled on first
     * connection and in onDestroy. When it fires, it shows the remote-offline toast and sends a
     * decline, which leaves the channel.
     */
    private Handler handler = new Handler();
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            ActivityHelper.showToast(ChannelActivity.this, "对方不在线");
            setRefuseMessage();
        }
    };

    /**
     * Caller exit after a busy reply or a remote end: onBackPressed leaves the channel, and
     * onLeaveChannel finishes.
     */
    private Handler delayedHandler = new Handler();
    Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    /**
     * Callee exit path: leaves the channel (it may have answered already) and finishes, as a
     * delivered decline does.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
            finish();
        }
    };

    /**
     * The remote side ended or cancelled. isSuccessfulCall, set on both sides once the call
     * connected, picks the toast wording.
     */
    @Subscribe
    public void handleEndCall(EndCallEvent endCallEvent) {
        if (isSuccessfulCall) {
            ActivityHelper.showToast(ChannelActivity.this, "对方结束了通话");
        } else {
            ActivityHelper.showToast(ChannelActivity.this, "对方取消了通话");
        }

        if (isCaller) {
            delayedHandler.postDelayed(delayedRunnable, SHORT_WAIT);
        } else {
            // Swallows every touch on the accept and decline buttons, so the callee cannot answer
            // in the second before finishRunnable closes the screen.
            buttonContainter.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            delayedHandler.postDelayed(finishRunnable, SHORT_WAIT);
        }
    }

    @Subscribe
    public void handlePdf(GetPdfEvent event) {
        // Both roles record the shared id, but only the callee downloads it. The result arrives in
        // downloadCallBack or downloadError.
        pdfId = event.getPdfId();
        if (!isCaller) {
            PdfUtils pdfUtils = new PdfUtils();
            pdfUtils.setDownLoadListener(this);
            pdfUtils.downLoadBp(this, pdfId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_room);
        // The views must be bound before registering for events, because the event handlers touch
        // the bound views.
        ButterKnife.bind(this);
        EventManager.register(this);
        // With no network, only the error toast is shown (onError 104); setup still continues.
        if (!NetworkConnectivityUtils.isConnectedToNetwork(getApplicationContext())) {
            onError(104);
        }
        WindowManager wm = getWindowManager();

        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        // For example, a display 1920 px high with a 72 px status bar gives app_height 1848.
        app_height = height - getStatusBarHeight();
        // 连接leanCloud
        if (!AVIMHelper.isOpen()) {
            // Opens the IM client for the current user if it is not already open; sendMessage
            // needs it to send call messages.
            AVIMHelper.open(AccountManager.getUserId(this));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The order matters: initViews needs remoteName and photoUrl, and setupRtcEngine runs
        // initVideo, which compares channelId with the user id to pick the role.
        getData();
        initViews();
        setupRtcEngine();
    }

    /**
     * Reads the platform status-bar dimension by name; returns 0 when the resource does not exist.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    void getData() {
        channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        remoteId = getIntent().getStringExtra(EXTRA_REMOTE_ID);
        remoteName = getIntent().getStringExtra(EXTRA_REMOTE_NAME);
        photoUrl = getIntent().getStringExtra(EXTRA_REMOTE_PHOTO);
        mConversationId = getIntent().getStringExtra(EXTRA_CONVERSATION_ID);
        // Registered here with the conversation id and released in onDestroy through
        // VideoChatManager.outCall.
        VideoChatManager.setCall(this, mConversationId);

    }

    void setupChannel() {
        // The user id is parsed as an int, so a non-numeric id throws NumberFormatException here.
        rtcEngine.joinChannel(vendorKey, channelId, "", Integer.valueOf(AccountManager.getUserId(this)));
    }


    /**
     * Any exception during engine creation or video setup is handled as missing microphone or
     * camera permission. The app settings page opens, and the SETTINGS_REQUEST result retries the
     * same steps.
     */
    void setupRtcEngine() {
        try {
            ((BaseApplication) getApplication()).setRtcEngine(vendorKey);
            rtcEngine = ((BaseApplication) getApplication()).getRtcEngine();
            ((BaseApplication) getApplication()).setEngineEventHandlerActivity(this);
            initVideo();
        } catch (Exception e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, SETTINGS_REQUEST);
            ActivityHelper.showToast(ChannelActivity.this, "请打开麦克风和摄像头权限");
        }
    }

    /**
     * Builds the local renderer only once. The view is added to its container before
     * setupLocalVideo binds the engine's local stream to it.
     */
    void ensureLocalViewIsCreated() {
        if (mLocalView == null) {
            mLocalView = RtcEngine.CreateRendererView(getApplicationContext());
            localViewContainer.addView(mLocalView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            rtcEngine.enableVideo();
            rtcEngine.setupLocalVideo(new VideoCanvas(mLocalView));
        }
    }

    void initViews() {
        titleBar.bindActivity(this, false);

        titleBar.setTitle(remoteName);

        // The first title button flips between front and back camera; the second ends the call the
        // same way as the back key.
        titleBar.addButton(R.mipmap.ic_white_turncam, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rtcEngine.switchCamera();
            }
        }, true);

        titleBar.addButton(R.drawable.btn_hung_up1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTitle.setVisibility(View.GONE);
        if (photoUrl != null && !photoUrl.equals("")) {
            ImageLoaderHelper.build().fromUrl(photoUrl).display(remotePhoto);
        }

        // Starts in the waiting layout, with the full-screen local preview and the remote photo
        // and message. The image tab stays hidden for the whole call.
        setRemoteUserViewVisibility(false, false);
        imgTab.setVisibility(View.GONE);

    }

    void initVideo() {
        ensureLocalViewIsCreated();

        rtcEngine.enableVideo();
        rtcEngine.muteLocalVideoStream(false);
        rtcEngine.muteAllRemoteVideoStreams(false);

        rtcEngine.setEnableSpeakerphone(true);
        rtcEngine.muteLocalAudioStream(false);

        // The caller is the user whose id equals the channel id. The caller joins at once, asks
        // the server to ring remoteId, and starts the LONG_WAIT timeout; the callee previews and
        // shows accept and decline.
        if (AccountManager.getUserId(this).equals(channelId)) {
            isCaller = true;
            String msg = "连接中...";
            remoteMessage.setText(msg);
            mHungBtn.setVisibility(View.VISIBLE);
            buttonContainter.setVisibility(View.GONE);
            setupChannel();
            new AskForCallTask().execute();
            handler.postDelayed(runnable,LONG_WAIT);
        } else {
            isCaller = false;
            String msg = remoteName + "邀请你进行通话...";
            remoteMessage.setText(msg);
            mHungBtn.setVisibility(View.GONE);
            buttonContainter.setVisibility(View.VISIBLE);
            rtcEngine.startPreview();
        }
        // After 500 ms, it re-attaches renderers for any remote views already in the container;
        // with none yet, the loop does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRemoteUserViews();

            }
        }, 500);

    }

    /**
     * Three layouts. (true, false) is the whiteboard layout: a 150 dp video strip with two 90x130
     * dp tiles, and the TabHost filling the height below it. (true, true) is the chat layout.
     * false, with either value of message, is the full-screen waiting view. At density 3 and
     * height 1920, the strip is 450 px and the TabHost 1470 px.
     */
    void setRemoteUserViewVisibility(boolean isVisible, boolean message) {
        if (isVisible && !message) {
            mTitle.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.VISIBLE);
            mBackTab.setVisibility(View.VISIBLE);
            msgTab.setVisibility(View.VISIBLE);
            pdfTab.setVisibility(View.VISIBLE);
            mSignOutTab.setVisibility(View.VISIBLE);
            wbTab.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.GONE);

            switchContainer.setVisibility(View.GONE);
            mRemoteUserContainer.setVisibility(View.VISIBLE);
            waitContainer.setVisibility(View.GONE);
            mTabHost.setVisibility(View.VISIBLE);

            viewContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, MeasureUtils.dp2px(getApplicationContext(),150));

            viewContainer.setLayoutParams(params);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(),90), MeasureUtils.dp2px(getApplicationContext(),130));
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params2.setMargins(0, 0, MeasureUtils.dp2px(getApplicationContext(),90), 0);
            mRemoteUserContainer.setLayoutParams(params2);

            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(),90), MeasureUtils.dp2px(getApplicationContext(),130));
            params3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params3.setMargins(MeasureUtils.dp2px(getApplicationContext(),90), 0, 0, 0);
            localViewContainer.setLayoutParams(params3);

            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width, height - MeasureUtils.dp2px(getApplicationContext(),150));
            params4.setMargins(0, MeasureUtils.dp2px(getApplicationContext(),150), 0, 0);
            mTabHost.setLayoutParams(params4);


        } else if (isVisible && message) {
            // The first arrival in the chat layout means the call connected, on either side. The
            // caller's timeout is cancelled and never re-armed.
            if (!isSuccessfulCall) {
                if (isCaller) {
                    handler.removeCallbacks(runnable);
                }
                isSuccessfulCall = true;
            }
            // Runs on every entry to chat, but each helper creates its fragments only once.
            setDefaultFragment();
            if (!initFragment) {
                initFragments();
            }
            mTitle.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.GONE);
            switchContainer.setVisibility(View.VISIBLE);
            waitContainer.setVisibility(View.GONE);
            mTabHost.setVisibility(View.GONE);
            mHungBtn.setVisibility(View.GONE);
            buttonContainter.setVisibility(View.GONE);
            mRemoteUserContainer.setVisibility(View.VISIBLE);
            // Chat layout: a 250 dp strip 50 dp below the top, holding two 175x240 dp tiles 10 dp
            // from each edge; onShow and onHide keep this same strip height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, MeasureUtils.dp2px(getApplicationContext(),250));
            params.setMargins(0, MeasureUtils.dp2px(getApplicationContext(),50), 0, 0);
            viewContainer.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(),175), MeasureUtils.dp2px(getApplicationContext(),240));
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params2.setMargins(0, 0, MeasureUtils.dp2px(getApplicationContext(),10), 0);
            mRemoteUserContainer.setLayoutParams(params2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(),175), MeasureUtils.dp2px(getApplicationContext(),240));
            params3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params3.setMargins(MeasureUtils.dp2px(getApplicationContext(),10), 0, 0, 0);
            localViewContainer.setLayoutParams(params3);
        } else {
            // Waiting view: both the strip and the local preview take the full screen size, and
            // the remote tiles are hidden.
            mTitle.setVisibility(View.GONE);
            bottomContainer.setVisibility(View.GONE);
            switchContainer.setVisibility(View.GONE);
            waitContainer.setVisibility(View.VISIBLE);
            mTabHost.setVisibility(View.GONE);
            mHungBtn.setVisibility(View.VISIBLE);
            mRemoteUserContainer.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            viewContainer.setLayoutParams(params);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
            localViewContainer.setLayoutParams(params2);
        }
    }

    /**
     * The tag on each remote frame is the uid set in onFirstRemoteVideoDecoded before the renderer
     * was added, so a frame with a child always has a tag to unbox.
     */
    void updateRemoteUserViews() {
        final int size = mRemoteUserContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            FrameLayout remoteVideoUser = (FrameLayout) mRemoteUserContainer.getChildAt(i).findViewById(R.id.viewlet_remote_video_user);
            if (remoteVideoUser.getChildCount() > 0) {
                /* get single remote user surface view and set it on top of other surface views */
                SurfaceView remoteView = (SurfaceView) remoteVideoUser.getChildAt(0);
                if (remoteView != null) {
                    // Keeps the remote surface drawn above the local surface, which shares the
                    // window.
                    remoteView.setZOrderOnTop(true);
                    remoteView.setZOrderMediaOverlay(true);

                    int savedUid = (Integer) remoteVideoUser.getTag();

                    Logger.d("saved uid: " + savedUid);

                    rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, savedUid));
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports a menu with no items added.
        return true;
    }

    /**
     * Portrait: if rotation is allowed, the whiteboard layout returns with the video strip shown;
     * otherwise orientation is locked to portrait. Landscape without permission forces portrait
     * back, which causes another configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (enableLandscape) {
                setRemoteUserViewVisibility(true, false);
                viewContainer.setVisibility(View.VISIBLE);
                hideView.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (enableLandscape) {
                if (mPopWindow != null){
                    mPopWindow.dismiss();
                }
                // In landscape, tapping the small video collapses it into a 50 dp placeholder at
                // the right edge, and tapping the placeholder restores it. Both listeners are set
                // again on each rotation.
                viewContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewContainer.getVisibility() == View.VISIBLE){
                            viewContainer.setVisibility(View.GONE);
                            hideView.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(), 50), MeasureUtils.dp2px(getApplicationContext(), 50));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            hideView.setLayoutParams(params);
                        }
                    }
                });
                hideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hideView.getVisibility() == View.VISIBLE){
                            viewContainer.setVisibility(View.VISIBLE);
                            hideView.setVisibility(View.GONE);
                        }


                    }
                });

                land();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Landscape layout: the strip becomes a 90x130 dp tile in the top-right corner showing only
     * remote video, with the local view shrunk to 0x0. The TabHost fills the screen above a 50 dp
     * bottom bar, and only the empty placeholder tab stays.
     */
    private void land() {
        viewContainer.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(), 90), MeasureUtils.dp2px(getApplicationContext(), 130));
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params2.setMargins(0, MeasureUtils.dp2px(getApplicationContext(), 5), MeasureUtils.dp2px(getApplicationContext(), 5), 0);
        viewContainer.setLayoutParams(params2);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(), 90), MeasureUtils.dp2px(getApplicationContext(), 130));
        mRemoteUserContainer.setLayoutParams(params3);
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(0, 0);
        localViewContainer.setLayoutParams(params4);
        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params5.setMargins(0, 0, 0, MeasureUtils.dp2px(getApplicationContext(), 50));
        mTabHost.setLayoutParams(params5);
        mBackTab.setVisibility(View.GONE);
        msgTab.setVisibility(View.GONE);
        pdfTab.setVisibility(View.GONE);
        mSignOutTab.setVisibility(View.GONE);
        wbTab.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * The activity does not finish here. This method sends the end-call request and leaves the
     * channel off the UI thread, and onLeaveChannel finishes. Every exit path goes through here,
     * so each one sends its own end-call request.
     */
    @Override
    public void onBackPressed() {
        new EndCallTask().execute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                rtcEngine.leaveChannel();
                if (!isCaller) {
                    // Only the callee started a preview in initVideo, so only the callee stops it.
                    rtcEngine.stopPreview();
                }
            }
        }).start();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and routed to onBackPressed; other keys fall
        // through to the default handling.
        return dealKeyEvent(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private boolean dealKeyEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                onBackPressed();
                handled = true;
                break;
            }

        }
        return handled;
    }

    /**
     * Runs the start-call request off the UI thread. The status is 200 on success, the HTTP status
     * of an error response, or 500 when the error has no response, such as a network failure.
     */
    private class AskForCallTask extends RestAsyncTask {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                RestClient.createAgoraService().startCall(AccountManager.getToken(getApplicationContext()),
                        remoteId);
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                return e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return 200;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // 200 sends the call invitation over IM; 404 shows the busy toast and ends the call a
            // second later. Other statuses are ignored, so the caller waits until the 60 s timeout.
            switch (status) {
                case 200:
                    setCallMessage();
                    break;
                case 404:
                    ActivityHelper.showToast(ChannelActivity.this, "对方在忙，请稍后再拨");
                    delayedHandler.postDelayed(delayedRunnable, SHORT_WAIT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same status mapping as AskForCallTask, but no status is acted on; leaving the channel does
     * not wait for this request.
     */
    private class EndCallTask extends RestAsyncTask {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                RestClient.createAgoraService().endCall(AccountManager.getToken(getApplicationContext()),
                        remoteId);
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                return e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return 200;
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                default:
                    break;
            }
        }
    }

    /**
     * Comes from the engine thread, so all view work is posted to the UI thread. The view id is
     * the absolute uid; for example, uid -12345 looks up and creates id 12345.
     */
    @Override
    public synchronized void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
        Logger.d("onFirstRemoteVideoDecoded: uid: " + uid + ", width: " + width + ", height: " + height);


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View remoteUserView = mRemoteUserContainer.findViewById(Math.abs(uid));
                if (remoteUserView == null) {
                    View singleRemoteUser = getLayoutInflater().inflate(R.layout.layout_video_container, null);

                    singleRemoteUser.setId(Math.abs(uid));

                    ImageView photo = (ImageView) singleRemoteUser.findViewById(R.id.remote_img);
                    ImageLoaderHelper.build().fromUrl(photoUrl).display(photo);
                    ImageView loading = (ImageView)singleRemoteUser.findViewById(R.id.remote_user_voice_icon);
                    AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_watting);
                    loading.setImageDrawable(drawable);
                    drawable.start();
                    mRemoteUserContainer.addView(singleRemoteUser, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                    remoteUserView = singleRemoteUser;
                }

                FrameLayout remoteVideoUser = (FrameLayout) remoteUserView.findViewById(R.id.viewlet_remote_video_user);
                // Clears any earlier renderer, so a second decode for the same uid replaces the
                // surface instead of stacking another one.
                remoteVideoUser.removeAllViews();

                // Stores the raw uid, sign kept, because the engine needs the real uid when
                // updateRemoteUserViews re-binds the canvas.
                remoteVideoUser.setTag(uid);

                final SurfaceView remoteView = RtcEngine.CreateRendererView(getApplicationContext());
                remoteVideoUser.addView(remoteView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                remoteView.setZOrderOnTop(true);
                remoteView.setZOrderMediaOverlay(true);

                rtcEngine.enableVideo();

                int successCode = rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));

                // A negative result from setupRemoteVideo gets a single retry 500 ms later on the
                // same surface.
                if (successCode < 0) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                            remoteView.invalidate();
                        }
                    }, 500);
                }

                if (remoteUserView != null) {
                    // Hides the waiting animation over the tile now that video is arriving.
                    remoteUserView.findViewById(R.id.remote_user_voice_container).setVisibility(View.GONE);
                }
                // Entering the chat layout here marks the call connected and, for the caller,
                // cancels the timeout.
                setRemoteUserViewVisibility(true, true);
            }
        });
    }

    @Override
    public synchronized void onUserJoined(final int uid, int elapsed) {
        Logger.d("onUserJoined: uid: " + uid);
        // Checked on the engine thread and again on the UI thread, because a decode callback may
        // have created the tile in between.
        View existedUser = this.mRemoteUserContainer.findViewById(Math.abs(uid));
        if (existedUser == null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View singleRemoteUser = mRemoteUserContainer.findViewById(Math.abs(uid));
                    if (singleRemoteUser == null) {
                        singleRemoteUser = getLayoutInflater().inflate(R.layout.layout_video_container,
                                null);
                        singleRemoteUser.setId(Math.abs(uid));
                        ImageView photo = (ImageView) singleRemoteUser.findViewById(R.id.remote_img);
                        ImageLoaderHelper.build().fromUrl(photoUrl).display(photo);
                        ImageView loading = (ImageView)singleRemoteUser.findViewById(R.id.remote_user_voice_icon);
                        AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_watting);
                        loading.setImageDrawable(drawable);
                        drawable.start();
                        mRemoteUserContainer.addView(singleRemoteUser, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        setRemoteUserViewVisibility(true, true);
                    }
                }
            });
        }
    }

    /**
     * When the remote user leaves the channel, this side ends the call too, unless it is already
     * finishing.
     */
    @Override
    public void onUserOffline(final int uid, int reason) {
        Logger.d("onUserOffline: uid: " + uid);
        if (!isFinishing() && mRemoteUserContainer != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * The single place where a normal hang-up finishes the activity, after any path through
     * onBackPressed has left the channel.
     */
    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the tile's overlay while the remote user's video is muted and hides it when video
     * resumes.
     */
    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {
        Logger.d("onUserMuteVideo uid: " + uid + ", muted: " + muted);
        if (!isFinishing() && mRemoteUserContainer != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View remoteView = mRemoteUserContainer.findViewById(Math.abs(uid));
                    remoteView.findViewById(R.id.remote_user_voice_container).setVisibility(
                            muted ? View.VISIBLE : View.GONE);
                    remoteView.invalidate();
                }
            });
        }
    }

    @Override
    public synchronized void onError(int err) {
        if (!isFinishing()) {
            // 104 is the code onCreate passes when no network is found; it shows the network error
            // toast. 1003 shows a toast that the local camera failed to open. Other codes are
            // ignored.
            if (104 == err) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHelper.showToast(getApplicationContext(), R.string.network_error);
                    }
                });
            }

            if (err == 1003) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.e("本地摄像头打开失败");
                        ActivityHelper.showToast(getApplicationContext(), "本地摄像头打开失败");
                    }
                });
            }
        }
    }

    @Override
    public void onCameraReady() {
        super.onCameraReady();
        ActivityHelper.showToast(getApplicationContext(), "本地摄像头成功打开");
    }

    /**
     * Clears all four tab highlights; every caller then sets exactly one of them.
     */
    public void clearTabSelection() {
        wbTab.setSelected(false);
        msgTab.setSelected(false);
        imgTab.setSelected(false);
        pdfTab.setSelected(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
                if (mPaintWindow!=null){
            mPaintWindow.dismiss();
        }

        if (mPopWindow != null){
            mPopWindow.dismiss();
        }
        EventManager.unregister(this);
        VideoChatManager.outCall(this);
        // Removes the pending timeout and close runnables, so none of them fire after the activity
        // is destroyed.
        handler.removeCallbacks(runnable);
        delayedHandler.removeCallbacks(delayedRunnable);
        delayedHandler.removeCallbacks(finishRunnable);
        ((BaseApplication) getApplication()).setEngineEventHandlerActivity(null);

    }

    /**
     * The whiteboard and PDF fragments go into their tab containers under the tab tags. The tabs
     * are registered after the transaction, and the listener is attached before the whiteboard tab
     * is selected.
     */
    private void initFragments() {
        initFragment = true;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        //Create WhiteBoard Fragment
        transaction.replace(R.id.tab_whiteboard, new WhiteBoardFragment(mConversationId, isCaller, false), TAB_WB);
        //Create pdfId Fragment
        transaction.replace(R.id.tab_pdf, new PdfFragment(pdfId, pdfName, isCaller, mConversationId, this, false), TAB_PDF);
        transaction.commit();

        mTabHost.setup();
        mTabHost.addTab(mTabHost.newTabSpec(TAB_WB).setIndicator("").setContent(R.id.tab_whiteboard));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_PDF).setIndicator("").setContent(R.id.tab_pdf));
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTabByTag(TAB_WB);
        clearTabSelection();

        // Stores the new paths and sets changeImage only when the pick differs from the stored
        // list. A different size differs at once; the same size goes through compare.
        mPhotoSelector = new PhotoSelector(this, new PhotoSelector.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(List<String> pathList) {
                if (imagePaths.size() != pathList.size()) {
                    imagePaths = pathList;
                    changeImage = true;
                } else {
                    if (compare(imagePaths, pathList)) {
                        changeImage = false;
                    } else {
                        imagePaths = pathList;
                        changeImage = true;
                    }

                }
                mTabHost.setCurrentTabByTag(TAB_IMAGE);
                clearTabSelection();
                imgTab.setSelected(true);
            }

        });
    }

    /**
     * Sorts both lists in place, then compares them element by element. For example, [b, a] and
     * [a, b] both become [a, b] and return true; lists of different sizes return false, unsorted.
     */
    public static <T extends Comparable<T>> boolean compare(List<T> list1, List<T> list2) {
        if (list1.size() == list2.size()) {
            Collections.sort(list1);
            Collections.sort(list2);
            for (int i = 0; i < list1.size(); i++) {
                if (!list1.get(i).equals(list2.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTabChanged(String s) {
        switch (s) {
            case TAB_WB:
                isInPdf = false;


                break;
            case TAB_PDF:
                isInPdf = true;
                // The PDF fragment is rebuilt on the first visit or after changePdf. Then the flag
                // is cleared, so later visits keep the same fragment.
                if (pdfFragment == null || changePdf) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    pdfFragment = new PdfFragment(pdfId, pdfName, isCaller, mConversationId, this, false);
                    transaction.replace(R.id.tab_pdf, pdfFragment, TAB_PDF);
                    transaction.commit();

                    changePdf = false;
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go first to the photo selector for the current mode: the chat fragment's, once
        // fragments exist, or the activity's own.
        if (isInMessage) {
            if (initFragment) {
                messageFragment.mPhotoSelector.handlePhotoActivityResult(requestCode, resultCode,
                        data);
            }
        } else {
            mPhotoSelector.handlePhotoActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case PDF_REQUEST:
                if (resultCode == RESULT_OK) {
                    Logger.e(data.getStringExtra("pdfId"));
                    // For a new PDF, the caller stores it, tells the remote side, and moves to the
                    // whiteboard tab first. The following switch to the PDF tab is then a real tab
                    // change, so onTabChanged rebuilds the fragment. Picking the same id only
                    // selects the tab.
                    if (!pdfId.equals(data.getStringExtra("pdfId"))) {
                        pdfId = data.getStringExtra("pdfId");
                        pdfName = data.getStringExtra("pdfName");
                        changePdf = true;
                        setPdfMessage(pdfId);
                        mTabHost.setCurrentTabByTag(TAB_WB);
                    } else {
                        changePdf = false;
                    }
                    mTabHost.setCurrentTabByTag(TAB_PDF);
                    clearTabSelection();
                    pdfTab.setSelected(true);
                }
                break;
            case SETTINGS_REQUEST:
                // Retries the engine setup after the user returns from settings. If it fails
                // again, the callee declines without leaving through sendMessage, and the activity
                // finishes directly.
                try {
                    ((BaseApplication) getApplication()).setRtcEngine(vendorKey);
                    rtcEngine = ((BaseApplication) getApplication()).getRtcEngine();
                    ((BaseApplication) getApplication()).setEngineEventHandlerActivity(this);
                    initVideo();
                } catch (Exception e) {
                    ActivityHelper.showToast(this, "请重新查看麦克风和摄像头权限");
                    if (!isCaller) {
                        setRefuseMessage2();
                    }
                    ChannelActivity.this.finish();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results follow the same routing as activity results, but in chat mode they
        // use messageFragment without checking initFragment.
        if (isInMessage) {
            messageFragment.mPhotoSelector.handlePermissionsResult(requestCode, permissions, grantResults);
        } else {
            mPhotoSelector.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Hides the chat header and drops the strip's 50 dp top margin; onShow puts both back.
     */
    @Override
    public void onHide() {
        mTitle.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, MeasureUtils.dp2px(getApplicationContext(),250));

        viewContainer.setLayoutParams(params);
        switchContainer.setVisibility(View.GONE);
    }

    @Override
    public void onShow() {
        mTitle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, MeasureUtils.dp2px(getApplicationContext(),250));
        params.setMargins(0, MeasureUtils.dp2px(getApplicationContext(),50), 0, 0);
        viewContainer.setLayoutParams(params);
        switchContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The callee's PDF download finished. The whiteboard tab is selected first and onClickPic
     * enters the whiteboard layout; then switching to the PDF tab makes onTabChanged rebuild with
     * the downloaded file name.
     */
    @Override
    public void downloadCallBack(String fileName) {
        pdfName = fileName;
        changePdf = true;
        mTabHost.setCurrentTabByTag(TAB_WB);
        onClickPic();
        mTabHost.setCurrentTabByTag(TAB_PDF);
        clearTabSelection();
        pdfTab.setSelected(true);

    }

    @Override
    public void downloadError() {
        ActivityHelper.showToast(this, "下载失败");
    }

    /**
     * True while the PDF viewer is in portrait; read by onAddPdf when reopening an existing PDF.
     */
    private boolean port = true;

    @Override
    public void onPort() {
        enableLandscape = false;
        port = true;
    }

    @Override
    public void onLand() {
        enableLandscape = true;
        port = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Handler for the guide popup posted from onClickPic.
     */
    Handler mHandler = new Handler();

    /**
     * Builds a full-width popup of height app_height that closes on tap. The guide is marked as
     * seen only when the window has focus and the popup is actually shown.
     */
    Runnable showUnPaintWindow = new Runnable() {
        @Override
        public void run() {
            View popView = LayoutInflater.from(ChannelActivity.this).inflate(R.layout.layout_guide_unpaint, null, false);
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopWindow.dismiss();
                }
            });
            mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, app_height);
            if (ChannelActivity.this.hasWindowFocus()) {
                mPopWindow.showAtLocation(viewContainer, Gravity.BOTTOM, 0, 0);
                GuideManager.setKeyUnpaint(ChannelActivity.this);
            }
        }
    };

    /**
     * The invitation carries the caller's id, name and photo and the conversation id. It is sent
     * with call=true, so delivering it does not end the call.
     */
    public void setCallMessage() {
        AVIMTextMessage msg = new AVIMTextMessage();
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", Constant.ACTION_CALL);
        attributes.put("uid", AccountManager.getUserId(this));
        attributes.put("nickname", AccountManager.getUserName(this));
        attributes.put("photoUrl", AccountManager.getPhoto(this));
        attributes.put("conversationId",mConversationId);
        attributes.put("isGroup",false);
        msg.setAttrs(attributes);
        sendMessage(msg, true);
    }

    /**
     * Decline or hang-up message. With call=false, the send, delivered or failed, makes this side
     * leave the channel.
     */
    public void setRefuseMessage() {
        AVIMTextMessage msg = new AVIMTextMessage();
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", Constant.ACTION_END_CALL);
        attributes.put("conversationId",mConversationId);
        msg.setAttrs(attributes);
        sendMessage(msg, false);
    }

    /**
     * The same decline as setRefuseMessage, but with call=true, so the send does not leave the
     * channel; its caller finishes the activity itself.
     */
    public void setRefuseMessage2() {
        AVIMTextMessage msg = new AVIMTextMessage();
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", Constant.ACTION_END_CALL);
        attributes.put("conversationId",mConversationId);
        msg.setAttrs(attributes);
        sendMessage(msg, true);
    }

    /**
     * Tells the other side which PDF the caller chose; call=true keeps the call open.
     */
    public void setPdfMessage(String pdfId) {
        AVIMTextMessage msg = new AVIMTextMessage();
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put("action", Constant.ACTION_SEND_PDF);
        attributes.put("pdfId", pdfId);
        msg.setAttrs(attributes);
        sendMessage(msg, true);
    }

    /**
     * call=false means the screen should close. Once the send ends, delivered or failed (then the
     * message is marked failed), both roles leave the channel, and the callee also finishes at
     * once. With no IM client or no cached conversation nothing is sent, and nothing closes.
     */
    public void sendMessage(final AVIMMessage message, final boolean call) {
        AVIMClient client = AVIMHelper.getClient();
        if (client != null) {
            AVIMConversation conversation = client.getConversation(mConversationId);
            if (conversation != null) {
                conversation.sendMessage(message, 0, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        if (e != null) {
                            Logger.e(e, e.getMessage());
                            // A failed send is only logged and marked failed; the role handling
                            // below still runs, so a failed decline still ends the call.
                            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        }
                        if (!isCaller){
                            if (!call){
                                onBackPressed();
                                finish();
                            }
                        }else{
                            if (!call){
                                onBackPressed();

                            }
                        }
                    }
                });
            }
        }
    }


}
