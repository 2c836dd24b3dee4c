/*
 * Runs a group video call screen on top of an RTC engine and an instant-messaging conversation.
 * onCreate reads the channel, caller id and conversation from the Intent, builds the local
 * preview, and either dials out when the local user is the caller or waits for OnOK to accept.
 * Engine callbacks add and remove one tile per remote uid in remoteContainer, and updateView with
 * windowSwitch resizes the tiles from the child count and the screen size. A tab host switches
 * between whiteboard and PDF fragments; picking images, PDFs and brush colours goes through the
 * caller, whose PDF choice is announced by a conversation message that receivers turn into a
 * download. Leaving posts an end-call request, leaves the channel on a background thread and
 * finishes in onLeaveChannel, while a one-minute timer sends the end-call message if nobody has
 * joined by then.
 */
package cn.ixtelix.niuniu.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cn.ixtelix.niuniu.content.VideoChatManager;
import cn.ixtelix.niuniu.content.database.NewConversationManager;
import cn.ixtelix.niuniu.content.event.ChangeColorEvent;
import cn.ixtelix.niuniu.content.event.EndCallEvent;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.GetPdfEvent;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.GroupCallModel;
import cn.ixtelix.niuniu.content.model.GroupMembersModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class GroupVideoActivity extends BaseEngineEventHandlerActivity implements TabHost.OnTabChangeListener,
        MessageFragment.SendTextListener, PdfFragment.OrientationChangeListener, PdfUtils.DownLoadListener {
    /**
     * Request code for FileSelectActivity; onActivityResult matches it only after handing every
     * result to a photo selector first.
     */
    private static final int PDF_REQUEST = 512;
    /**
     * The same value is given to BaseApplication to create the engine and passed again as the
     * first argument of joinChannel.
     */
    private static String vendorKey = "YOUR_AGORA_VENDOR_KEY";

    /**
     * These fields are filled by the binder in onCreate and set back to null when it unbinds, so
     * they are only usable between those two points.
     */
    @Bind(R.id.titleBar)
    TitleBar titleBar;
    @Bind(R.id.grid_remote_users)
    GridLayout remoteContainer;
    @Bind(R.id.top_container)
    RelativeLayout topContainer;
    @Bind(R.id.btn_message_switch)
    ImageView btnMessage;
    @Bind(R.id.btn_pic_switch)
    ImageView btnPic;
    @Bind(R.id.bottom_bar_container)
    LinearLayout bottomContainer;
    @Bind(R.id.tabHost)
    TabHost mTabHost;
    @Bind(R.id.id_content)
    FrameLayout messageLayout;
    @Bind(R.id.wait_container)
    RelativeLayout waitContainter;
    @Bind(R.id.user_local_view)
    FrameLayout localContainer;
    @Bind(R.id.okContainer)
    LinearLayout btnOk;
    @Bind(R.id.remote_wait_message)
    TextView remoteTitle;
    @Bind(R.id.remote_photo)
    RoundedImageView remotePhoto;
    @Bind(R.id.video_container)
    RelativeLayout videoContainer;
    @Bind(R.id.btn_add_image)
    LinearLayout mImgTab;
    @Bind(R.id.btn_send_message)
    LinearLayout msgTab;
    @Bind(R.id.btn_whiteboard)
    LinearLayout wbTab;
    @Bind(R.id.btn_add_pdf)
    LinearLayout pdfTab;
    @Bind(R.id.btn_brush)
    LinearLayout brushTab;
    @Bind(R.id.brush_color)
    View mColor;
    @Bind(R.id.hide_remote_view)
    RelativeLayout hideView;
    @Bind(R.id.hide_view)
    RelativeLayout hide;

    /**
     * TAB_WB and TAB_PDF are the tags registered in initFragment and switched in onTabChanged.
     */
    private static final String TAB_WB = "whiteboard";
    private static final String TAB_PDF = "pdf";
    private static final String TAB_IMAGE = "image";
    /**
     * Caps one image batch: the picker is allowed IMG_MAX minus what is already held, e.g. 9 - 4 =
     * 5 more images.
     */
    private static final int IMG_MAX = 9;
    /**
     * LONG_WAIT is 60000 ms, how long initVideo waits for a first joiner before giving up;
     * SHORT_WAIT is 1000 ms, the pause before leaving when the server reports a busy member.
     */
    private static final long LONG_WAIT = 1000 * 60;
    private static final long SHORT_WAIT = 1000 * 1;
    private static final int REQUEST_ADD = 256;
    private RtcEngine rtcEngine;
    private ArrayList<AccountModel> members = new ArrayList<>();
    private ImageFragment imageFragment;
    private PhotoSelector mPhotoSelector;
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Placeholder sizes; onCreate overwrites them with the display size in pixels before
     * windowSwitch first uses them.
     */
    private int width = 200;
    private int height = 200;
    private String mConversationId = "";
    private String channelId = "";
    private String callId = "";
    private SurfaceView mLocalView;
    private String remoteName = "";
    private String photoUrl = "";
    /**
     * isInImg and isInPdf track the visible tab and are set in onTabChanged; resetImage marks a
     * replace so the next selection does not set changeImage.
     */
    private boolean isInImg = false;
    private boolean changeImage = false;
    private boolean resetImage = false;
    private MessageFragment messageFragment;
    /**
     * Decides which PhotoSelector gets activity and permission results: the message fragment's
     * while in message mode, this screen's own otherwise.
     */
    private boolean isInMessage = true;
    private String pdfId = "";
    private String pdfName = "";
    private PdfFragment pdfFragment;
    /**
     * When true, the next switch to TAB_PDF rebuilds the PdfFragment with the current pdfId and
     * pdfName, then clears the flag.
     */
    private boolean changePdf = false;
    private boolean isInPdf = false;
    /**
     * Tile size computed by windowSwitch from the current child count; new tiles and relayouts
     * copy it into GridLayout.LayoutParams.
     */
    private RelativeLayout.LayoutParams mParam = null;
    /**
     * True only when the local user id equals EXTRA_REMOTE_ID, i.e. this device started the call;
     * it gates dialing, image and PDF picking and the brush.
     */
    private boolean isCaller = false;
    private PaintPopupWindow mPaintWindow;
    /**
     * enableLandscape decides in onConfigurationChanged whether the screen may follow the sensor
     * or is forced back to portrait; port keeps the PdfFragment's last reported orientation so
     * onAddPdf can restore the matching lock.
     */
    private boolean enableLandscape = false;
    private boolean port = true;

    private Handler handler = new Handler();
    /**
     * Timeout fired LONG_WAIT after initVideo unless onUserJoined cancels it first; the caller
     * also gets a toast, and both sides send the end-call message, whose send callback then closes
     * the screen.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isCaller) {
                ActivityHelper.showToast(GroupVideoActivity.this, "群组成员不在线");
            }
            setRefuseMessage();
        }
    };

    private Handler delayedHandler = new Handler();
    /**
     * Runs the full leave path of onBackPressed: end-call request, leaving the channel and,
     * through onLeaveChannel, finish.
     */
    Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    /**
     * Receiver's accept: moves the local preview from localContainer into the grid, then joins the
     * channel; the caller reaches the same join from initVideo instead.
     */
    @OnClick(R.id.action_ok)
    void OnOK() {
        initRemoteViews();
        setupChannel();
    }

    /**
     * The screen closes once the refuse message is sent, or its send failed.
     */
    @OnClick(R.id.action_cancel)
    void OnCancel() {
        setRefuseMessage();
    }

    /**
     * Chat mode: hides the top video area and both switch buttons, shows the bottom bar with the
     * message layout and opens its input, then lays the remaining tiles out again; enableLandscape
     * false locks portrait on the next rotation.
     */
    @OnClick(R.id.btn_message_switch)
    void OnClickMessage() {
        enableLandscape = false;
        isInMessage = true;
        topContainer.setVisibility(View.GONE);
        btnMessage.setVisibility(View.GONE);
        btnPic.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.VISIBLE);
        mTabHost.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        messageFragment.showInput();
        updateView();
    }

    /**
     * Board mode: shows the tab host and shrinks every tile to a quarter of the screen width minus
     * 20dp by 100dp in a four-column grid. For a 1080px wide screen at 3px per dp that is 1080 / 4
     * - 60 = 210px by 300px. changeColumnCount runs first so the old cell positions are cleared
     * before the new sizes are applied, and the whiteboard is opened last.
     */
    @OnClick(R.id.btn_pic_switch)
    void OnClickPic() {
        isInMessage = false;
        topContainer.setVisibility(View.GONE);
        btnMessage.setVisibility(View.GONE);
        btnPic.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.VISIBLE);
        mTabHost.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.GONE);
        changeColumnCount(4);
        for (int i = 0; i < remoteContainer.getChildCount(); i++) {
            View view = remoteContainer.getChildAt(i);
            if (view != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 4 - MeasureUtils.dp2px(this, 20), MeasureUtils.dp2px(this,
                        100));
                params.setMarginStart(10);
                GridLayout.LayoutParams g = new GridLayout.LayoutParams(params);
                remoteContainer.updateViewLayout(view, g);
            }
        }
        onWhiteboard();
    }

    /**
     * Restores the call layout: top area and switch buttons visible, bottom bar and tab host
     * hidden, message layout shown, then tiles resized for message mode.
     */
    @OnClick(R.id.btn_back)
    void OnBack() {
        enableLandscape = false;
        isInMessage = true;
        topContainer.setVisibility(View.VISIBLE);
        btnMessage.setVisibility(View.VISIBLE);
        btnPic.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.GONE);
        mTabHost.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        updateView();
    }

    /**
     * Only acts when the count really changes. Every child first gets default LayoutParams so none
     * keeps a cell position from the previous column count; this also drops their sizes, which
     * callers restore afterwards with updateViewLayout.
     */
    private void changeColumnCount(int columnCount) {
        if (remoteContainer.getColumnCount() != columnCount) {
            int viewsCount = remoteContainer.getChildCount();

            for (int i = 0; i < viewsCount; i++) {
                View view = remoteContainer.getChildAt(i);
                if (view != null) {
                    view.setLayoutParams(new GridLayout.LayoutParams());
                }
            }

            remoteContainer.setColumnCount(columnCount);
        }
    }

    /**
     * Sign-out takes the same leave path as the back key and the hang-up button.
     */
    @OnClick(R.id.btn_sign_out)
    void OnSignOut() {
        onBackPressed();
    }

    /**
     * Same layout as OnBack except that enableLandscape is left as it was.
     */
    @OnClick(R.id.btn_send_message)
    void onMessage() {
        isInMessage = true;
        topContainer.setVisibility(View.VISIBLE);
        btnMessage.setVisibility(View.VISIBLE);
        btnPic.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.GONE);
        mTabHost.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        updateView();
    }

    /**
     * Allows sensor rotation and selects the whiteboard tab; onTabChanged then clears isInPdf and
     * isInImg.
     */
    @OnClick(R.id.btn_whiteboard)
    void onWhiteboard() {
        enableLandscape = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mTabHost.setCurrentTabByTag(TAB_WB);
    }

    /**
     * With no images yet, the caller opens the picker for up to IMG_MAX and a receiver just
     * switches tab. With images held and the image tab showing, a caller below the cap picks the
     * remainder, e.g. 6 held gives 3 more, while a caller at exactly IMG_MAX is first asked to
     * replace the whole set. Any other case only switches tab.
     */
    @OnClick(R.id.btn_add_image)
    void OnAddImage() {
        if (imagePaths.size() == 0) {
            if (isCaller) {
                mPhotoSelector.setMultiMode(IMG_MAX);
                mPhotoSelector.startPickerActivity();
            } else {
                mTabHost.setCurrentTabByTag(TAB_IMAGE);
            }
        } else {
            if (isInImg) {
                if (isCaller) {
                    if (imagePaths.size() == IMG_MAX) {
                        new MaterialDialog.Builder(this)
                                .title("替换图片")
                                .content("在替换新图片时，当前您的图片将被清空")
                                .positiveText(R.string.action_confirm)
                                .negativeText(R.string.action_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // resetImage stops onPhotoSelected from setting
                                        // changeImage for this replacement batch; the list is
                                        // emptied so the picker below allows the full IMG_MAX.
                                        resetImage = true;
                                        imagePaths = new ArrayList<>();
                                        mPhotoSelector.setMultiMode(IMG_MAX - imagePaths.size());
                                        mPhotoSelector.startPickerActivity();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        mPhotoSelector.setMultiMode(IMG_MAX - imagePaths.size());
                        mPhotoSelector.startPickerActivity();
                    }
                } else {
                    mTabHost.setCurrentTabByTag(TAB_IMAGE);
                }
            } else {
                mTabHost.setCurrentTabByTag(TAB_IMAGE);
            }
        }
    }

    /**
     * An empty pdfName means no file is loaded yet: only the caller may then pick one through
     * FileSelectActivity. With a file loaded, the orientation lock follows the PdfFragment's last
     * report in port; a caller already on the PDF tab must confirm replacing it, and anyone else
     * just switches to the PDF tab.
     */
    @OnClick(R.id.btn_add_pdf)
    void onAddPdf() {
        if (pdfName.equals("")) {
            enableLandscape = false;
            if (isCaller) {
                startActivityForResult(new Intent(this, FileSelectActivity.class), PDF_REQUEST);
            } else {
                ActivityHelper.showToast(this, "您是接收方，不能添加文件");
            }
        } else {
            if (port) {
                enableLandscape = false;
            }else {
                enableLandscape = true;
            }
            if (isCaller) {
                if (isInPdf) {
                    new MaterialDialog.Builder(this)
                            .title("文件切换")
                            .content("在切换新文件时，当前您的文件将被清空")
                            .positiveText(R.string.action_confirm)
                            .negativeText(R.string.action_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The chosen file returns to onActivityResult under
                                    // PDF_REQUEST, which stores it and announces it.
                                    startActivityForResult(new Intent(GroupVideoActivity.this, FileSelectActivity.class), PDF_REQUEST);

                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    mTabHost.setCurrentTabByTag(TAB_PDF);
                }
            } else {
                mTabHost.setCurrentTabByTag(TAB_PDF);
            }
        }
    }

    /**
     * Each press builds a fresh popup whose colour buttons are handled by itemsOnClick, which
     * dismisses through mPaintWindow, so the field must point to the popup being shown.
     */
    @OnClick(R.id.btn_brush)
    void onBrush() {
        if (isCaller) {
            mPaintWindow = new PaintPopupWindow(this, itemsOnClick);
            mPaintWindow.showUp(bottomContainer);
        } else {
            ActivityHelper.showToast(this, "您是接收方，不能进行操作");
        }
    }

    /**
     * Event-bus handler: a uid equal to callId means the caller hung up; any other uid is looked
     * up among members for a refusal toast, and an unknown uid shows nothing.
     */
    @Subscribe
    public void handleEndCall(EndCallEvent endCallEvent) {
        String uid = endCallEvent.getUid();
        if (uid.equals(callId)) {
            ActivityHelper.showToast(this, remoteName + "取消了通话");
        } else {
            for (AccountModel accountModel : members) {
                if (accountModel.getUid().equals(uid)) {
                    ActivityHelper.showToast(this, accountModel.getNickname() + "拒绝了通话");
                }
            }
        }
    }

    /**
     * Both sides store the announced id, but only receivers download it; success arrives in
     * downloadCallBack and failure in downloadError.
     */
    @Subscribe
    public void handlePdf(GetPdfEvent event) {
        pdfId = event.getPdfId();
        if (!isCaller) {
            PdfUtils pdfUtils = new PdfUtils();
            pdfUtils.setDownLoadListener(this);
            pdfUtils.downLoadBp(GroupVideoActivity.this, pdfId);
        }
    }

    /**
     * The order matters: fields are bound before initData writes remoteTitle, the display size is
     * read before windowSwitch uses it, and setupRtcEngine creates the engine before initVideo and
     * the title-bar buttons call it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_video);
        ButterKnife.bind(this);
        EventManager.register(GroupVideoActivity.this);

        // Without a network only the network toast of onError is shown; setup carries on
        // regardless.
        if (!NetworkConnectivityUtils.isConnectedToNetwork(getApplicationContext())) {
            onError(104);
        }

        // Opens the messaging session under the local user id when it is not already open;
        // sendMessage does nothing without a client.
        if (!AVIMHelper.isOpen()) {
            AVIMHelper.open(AccountManager.getUserId(this));
        }

        // Read once here in pixels, so tile sizes stay based on the orientation the screen was
        // created in.
        WindowManager wm = this.getWindowManager();
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();

        initData();
        windowSwitch();
        setupRtcEngine();
        initVideo();
        initViews();
        initFragment();
        setDefaultFragment();
    }

    /**
     * Members exclude the local user; a null member list leaves members empty, so tiles get no
     * photo and events no nickname. A receiver shows the inviter's name and photo while waiting.
     * setCall is paired with outCall in onDestroy.
     */
    private void initData() {
        channelId = getIntent().getStringExtra("EXTRA_CHANNEL_ID");
        callId = getIntent().getStringExtra("EXTRA_REMOTE_ID");
        if (AccountManager.getUserId(this).equals(callId)) {
            isCaller = true;
        }
        if (isCaller) {
            remoteTitle.setText("连接中...");
        } else {
            remoteName = getIntent().getStringExtra("EXTRA_REMOTE_NAME");
            photoUrl = getIntent().getStringExtra("EXTRA_REMOTE_PHOTO");
            String text = remoteName + "邀请你进行群聊...";
            remoteTitle.setText(text);
            ImageLoaderHelper.build().fromUrl(photoUrl).display(remotePhoto);
        }
        mConversationId = getIntent().getStringExtra("EXTRA_CONVERSATION_ID");

        List<MemberModel> list = NewConversationManager.createInstance().getMembers(this, mConversationId);
        if (list != null) {
            for (MemberModel memberModel : list) {
                if (!AccountManager.getUserId(this).equals(memberModel.getUserModel().getUid())) {
                    members.add(memberModel.getUserModel());
                }
            }
        }

        VideoChatManager.setCall(this, mConversationId);
    }

    /**
     * Picks the tile size from the current child count. For a 1080x1920 screen at 3px per dp: 0 to
     * 2 children give 540 - 60 = 480 by 640 - 60 = 580; 3 children give 360 - 30 = 330 by 580; 4
     * or more switch to two columns with 360 - 60 = 300 by 360.
     */
    private void windowSwitch() {
        int count = remoteContainer.getChildCount();
        if (count == 0 || count == 1 || count == 2) {
            changeColumnCount(4);
            mParam = new RelativeLayout.LayoutParams(width / 2 - MeasureUtils.dp2px(this, 20), height / 3 - MeasureUtils.dp2px(this, 20));
        } else if (count == 3) {
            changeColumnCount(4);
            mParam = new RelativeLayout.LayoutParams(width / 3 - MeasureUtils.dp2px(this, 10), height / 3 - MeasureUtils.dp2px(this, 20));
        } else {
            changeColumnCount(2);
            mParam = new RelativeLayout.LayoutParams(width / 3 - MeasureUtils.dp2px(this, 20), width / 3);
        }
    }

    /**
     * The engine is kept by BaseApplication; registering this activity routes engine callbacks
     * such as onUserJoined and onLeaveChannel here until onDestroy clears the registration.
     */
    void setupRtcEngine() {
        ((BaseApplication) getApplication()).setRtcEngine(vendorKey);
        rtcEngine = ((BaseApplication) getApplication()).getRtcEngine();
        ((BaseApplication) getApplication()).setEngineEventHandlerActivity(this);
        rtcEngine.enableVideo();
    }

    /**
     * Unmutes local and remote audio and video and turns the speaker on. The caller hides the
     * accept buttons, asks the server to ring the members and joins at once; a receiver only
     * previews until OnOK and loses the brush tab. The timeout starts on both sides.
     */
    void initVideo() {
        ensureLocalViewIsCreated();
        rtcEngine.enableVideo();
        rtcEngine.muteLocalVideoStream(false);
        rtcEngine.muteAllRemoteVideoStreams(false);
        rtcEngine.setEnableSpeakerphone(true);
        rtcEngine.muteLocalAudioStream(false);
        if (isCaller) {
            btnOk.setVisibility(View.GONE);
            new AskForGroupCallTask().execute();
            setupChannel();
        } else {
            rtcEngine.startPreview();
            brushTab.setVisibility(View.GONE);
        }
        handler.postDelayed(runnable, LONG_WAIT);
    }

    void ensureLocalViewIsCreated() {
        // The local user id must parse as an int; Integer.valueOf throws NumberFormatException
        // otherwise. The same number becomes the preview's view id and the uid given to
        // joinChannel.
        int id = Integer.valueOf(AccountManager.getUserId(this));
        // The preview is created only once and then reused; initRemoteViews later moves this same
        // view into the grid.
        if (mLocalView == null) {
            SurfaceView localView = RtcEngine.CreateRendererView(getApplicationContext());
            localView.setId(id);
            mLocalView = localView;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            localContainer.addView(localView, params);
            rtcEngine.enableVideo();
            rtcEngine.setupLocalVideo(new VideoCanvas(mLocalView));
        }
    }

    /**
     * Joins with the numeric local uid and an empty info string; remote tiles use each peer's uid,
     * made positive with Math.abs, as their view id.
     */
    void setupChannel() {
        rtcEngine.joinChannel(vendorKey, channelId, "", Integer.valueOf(AccountManager.getUserId(this)));
    }

    /**
     * hasInitRemote stops onUserJoined from moving the preview again for the caller; the preview
     * is taken out of localContainer first because a view can have only one parent.
     */
    private void initRemoteViews() {
        hasInitRemote = true;
        localContainer.removeAllViews();
        waitContainter.setVisibility(View.GONE);
        remoteContainer.addView(mLocalView, mParam);
    }

    private boolean hasInitRemote = false;

    /**
     * The popup is dismissed first; each colour button then recolours the swatch and posts a
     * ChangeColorEvent with that colour's string, and unknown ids only dismiss.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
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
     * Exactly four tiles form a 2x2 grid where the first row gets a 5dp bottom margin; any other
     * count uses the four-column path. windowSwitch recomputes mParam from the current count, so
     * this must run after a tile is added or removed. At 3px per dp, four tiles on a 1080px screen
     * become 300x360px with a 15px left margin.
     */
    private void updateView() {
        int size = remoteContainer.getChildCount();
        if (size == 4) {
            changeColumnCount(2);
            windowSwitch();
            for (int i = 0; i < size; i++) {
                View view = remoteContainer.getChildAt(i);
                if (view != null) {
                    GridLayout.LayoutParams g = new GridLayout.LayoutParams(mParam);
                    if (i < 2) {
                        g.setMargins(MeasureUtils.dp2px(this, 5), 0, 0, MeasureUtils.dp2px(this, 5));
                    } else {
                        g.setMargins(MeasureUtils.dp2px(this, 5), 0, 0, 0);
                    }
                    remoteContainer.updateViewLayout(view, g);
                }
            }
        } else {
            changeColumnCount(4);
            windowSwitch();
            for (int i = 0; i < size; i++) {
                View view = remoteContainer.getChildAt(i);
                if (view != null) {
                    GridLayout.LayoutParams g = new GridLayout.LayoutParams(mParam);
                    g.setMargins(MeasureUtils.dp2px(this, 5), 0, 0, 0);
                    remoteContainer.updateViewLayout(view, g);
                }
            }
        }
    }

    /**
     * Adds a camera-switch button and a hang-up button to the title bar; the bottom bar and the
     * image tab start hidden.
     */
    private void initViews() {
        titleBar.bindActivity(this, false);
        titleBar.setTitle("群聊");
        titleBar.addButton(R.mipmap.ic_white_turncam, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rtcEngine.switchCamera();
            }
        }, true);
        titleBar.addButton(R.mipmap.btn_red_hangup, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupVideoActivity.this.onBackPressed();
            }
        });

        bottomContainer.setVisibility(View.GONE);
        mImgTab.setVisibility(View.GONE);
    }

    /**
     * Fragments are placed into the tab containers by tag before mTabHost.setup, so each tab's
     * content id already holds its fragment. The PdfFragment starts with an empty id and name, and
     * pdfFragment stays null here, so the first switch to TAB_PDF in onTabChanged builds a new
     * one.
     */
    private void initFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.tab_whiteboard, new WhiteBoardFragment(mConversationId, isCaller, true), TAB_WB);
        transaction.replace(R.id.tab_pdf, new PdfFragment(pdfId, pdfName, isCaller, mConversationId, this, true), TAB_PDF);
        transaction.commit();

        mTabHost.setup();

        mTabHost.addTab(mTabHost.newTabSpec(TAB_WB).setIndicator("").setContent(R.id.tab_whiteboard));
        mTabHost.addTab(mTabHost.newTabSpec(TAB_PDF).setIndicator("").setContent(R.id.tab_pdf));

        mTabHost.setOnTabChangedListener(this);
        mTabHost.setCurrentTabByTag(TAB_WB);

        // Appends a non-empty selection to imagePaths and remembers it in changePath; changeImage
        // is set unless the batch replaces the old set, and an empty selection changes no state.
        mPhotoSelector = new PhotoSelector(this, new PhotoSelector.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(List<String> pathList) {
                changePath = new ArrayList<String>();
                if (pathList.size() > 0) {
                    for (String path : pathList) {
                        imagePaths.add(path);
                    }
                    if (!resetImage) {
                        changeImage = true;
                    }
                    changePath = pathList;
                    mTabHost.setCurrentTabByTag(TAB_WB);
                }
                mTabHost.setCurrentTabByTag(TAB_IMAGE);
            }
        });
    }

    /**
     * The message fragment is created once and stays in id_content; message mode, with the tab
     * host hidden, is the starting layout.
     */
    private void setDefaultFragment() {
        if (messageFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            messageFragment = new MessageFragment(this, mConversationId, "", this);
            transaction.replace(R.id.id_content, messageFragment);
            transaction.commit();
        }
        mTabHost.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the timeout once anyone joins. The existence check runs on the callback thread and
     * is repeated on the UI thread, because onFirstRemoteVideoDecoded may add the same tile in
     * between. For the caller, the first joiner moves the local preview into the grid.
     */
    @Override
    public synchronized void onUserJoined(final int uid, int elapsed) {
        handler.removeCallbacks(runnable);
        Logger.e("onUserJoined: uid: " + uid);
        // Do nothing if a view for this user already exists
        View existedUser = remoteContainer.findViewById(Math.abs(uid));
        if (existedUser != null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (isCaller && !hasInitRemote) {
                    initRemoteViews();
                }

                View remoteUserView = remoteContainer.findViewById(Math.abs(uid));
                if (remoteUserView == null) {
                    Logger.e("remote  null");
                    // remote view does not exist yet
                    remoteUserView = getLayoutInflater().inflate(R.layout.layout_video_container, null);
                    remoteUserView.setId(Math.abs(uid));

                    ImageView photo = (ImageView) remoteUserView.findViewById(R.id.remote_img);
                    if (members != null) {
                        String id = String.valueOf(uid);
                        for (AccountModel accountModel : members) {
                            if (id.equals(accountModel.getUid())) {
                                if (accountModel.getPhotoUrl() != null) {
                                    ImageLoaderHelper.build()
                                            .fromUrl(accountModel.getPhotoUrl())
                                            .display(photo);
                                }
                            }
                        }
                    }
                    ImageView loading = (ImageView) remoteUserView.findViewById(R.id.remote_user_voice_icon);
                    final AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_watting);
                    loading.setImageDrawable(drawable);
                    drawable.start();
                    GridLayout.LayoutParams g = new GridLayout.LayoutParams(mParam);
                    remoteContainer.addView(remoteUserView, g);
                    updateView();
                } else {
                    Logger.e("remote  not  null");
                }
            }
        });

    }

    /**
     * Makes sure the uid has a tile, built the same way as in onUserJoined, then replaces its
     * video frame with a new renderer bound to that uid; a negative result from setupRemoteVideo
     * is retried once after 500 ms. Finally the waiting overlay is hidden.
     */
    @Override
    public synchronized void onFirstRemoteVideoDecoded(final int uid, int w, int h, int elapsed) {
        Logger.e("onFirstRemoteVideoDecoded: uid: " + uid + ", width: " + w + ", height: " + h);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View remoteUserView = remoteContainer.findViewById(Math.abs(uid));
                if (remoteUserView == null) {
                    Logger.e("remote  null");
                    // remote view does not exist yet
                    remoteUserView = getLayoutInflater().inflate(R.layout.layout_video_container, null);
                    remoteUserView.setId(Math.abs(uid));

                    ImageView photo = (ImageView) remoteUserView.findViewById(R.id.remote_img);
                    if (members != null) {
                        String id = String.valueOf(uid);
                        for (AccountModel accountModel : members) {
                            if (id.equals(accountModel.getUid())) {
                                if (accountModel.getPhotoUrl() != null) {
                                    ImageLoaderHelper.build()
                                            .fromUrl(accountModel.getPhotoUrl())
                                            .display(photo);
                                }
                            }
                        }
                    }
                    ImageView loading = (ImageView) remoteUserView.findViewById(R.id.remote_user_voice_icon);
                    final AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_watting);
                    loading.setImageDrawable(drawable);
                    drawable.start();
                    GridLayout.LayoutParams g = new GridLayout.LayoutParams(mParam);
                    remoteContainer.addView(remoteUserView, g);
                    updateView();
                } else {
                    Logger.e("remote  not  null");
                }
                FrameLayout remoteVideoUser = (FrameLayout) remoteUserView.findViewById(R.id.viewlet_remote_video_user);
                remoteVideoUser.removeAllViews();
                remoteVideoUser.setTag(uid);
                final SurfaceView remoteView = RtcEngine.CreateRendererView(getApplicationContext());
                remoteVideoUser.addView(remoteView, new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                // Both z-order calls keep this surface above the rest of the window so the video
                // is not drawn underneath the tile.
                remoteView.setZOrderOnTop(true);
                remoteView.setZOrderMediaOverlay(true);
                rtcEngine.enableVideo();
                int successCode = rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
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
                    remoteUserView.findViewById(R.id.remote_user_voice_container).setVisibility(View.GONE);
                } else {
                    remoteUserView.findViewById(R.id.remote_user_voice_container).setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Skips all work while finishing or after the fields were cleared. The tile is removed and the
     * matching member's nickname shown; message mode relays out through updateView, while board
     * mode reapplies the quarter-width 100dp tiles used by OnClickPic.
     */
    @Override
    public void onUserOffline(final int uid, int reason) {
        Logger.e("onUserOffline: uid: " + uid);
        if (isFinishing()) {
            return;
        }

        if (remoteContainer == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View userViewToRemove = remoteContainer.findViewById(Math.abs(uid));
                if (userViewToRemove != null) {
                    remoteContainer.removeView(userViewToRemove);
                }
                for (AccountModel accountModel : members) {
                    if (accountModel.getUid().equals(String.valueOf(uid))) {
                        ActivityHelper.showToast(GroupVideoActivity.this, accountModel.getNickname() + "结束了通话");
                    }
                }
                if (isInMessage) {
                    updateView();
                } else {
                    changeColumnCount(4);
                    for (int i = 0; i < remoteContainer.getChildCount(); i++) {
                        View view = remoteContainer.getChildAt(i);
                        if (view != null) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 4 - MeasureUtils.dp2px(GroupVideoActivity.this, 20),
                                    MeasureUtils.dp2px(GroupVideoActivity.this, 100));
                            params.setMarginStart(10);
                            GridLayout.LayoutParams g = new GridLayout.LayoutParams(params);
                            remoteContainer.updateViewLayout(view, g);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {
        super.onUpdateSessionStats(stats);
    }

    /**
     * Does not call the superclass, so the activity is not closed here: the end-call request is
     * posted, leaveChannel runs off the UI thread, and finish happens later in onLeaveChannel.
     */
    @Override
    public void onBackPressed() {
        new EndGroupCallTask().execute();
        new Thread(new Runnable() {

            @Override
            public void run() {
                rtcEngine.leaveChannel();

            }
        }).start();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called by the engine once the channel is left; this is where leaving actually closes the
     * screen.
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
     * Unregisters from the event bus, ends the call state set in initData, cancels the timeout and
     * detaches engine callbacks so later engine events no longer reach this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventManager.unregister(this);
        VideoChatManager.outCall(this);
        handler.removeCallbacks(runnable);
        ((BaseApplication) getApplication()).setEngineEventHandlerActivity(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return dealKeyEvent(keyCode, event);
    }

    /**
     * The back key is consumed and routed to the leave path; every other key gets the default
     * handling.
     */
    private boolean dealKeyEvent(int keyCode, KeyEvent event) {

        boolean isConsumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onKeyDown(keyCode, event);
                break;
        }

        return isConsumed;
    }

    /**
     * Only error 104 is acted on, with a network toast on the UI thread; other codes and errors
     * arriving while finishing are ignored. onCreate also calls this directly.
     */
    @Override
    public synchronized void onError(final int err) {
        if (isFinishing()) {
            return;
        }
        if (104 == err) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityHelper.showToast(getApplicationContext(), R.string.network_error);
                }
            });
        }
    }

    /**
     * Holds the most recent non-empty image selection from the picker.
     */
    private List<String> changePath = new ArrayList<>();

    /**
     * Every result first goes to one photo selector chosen by isInMessage. For a picked PDF with a
     * new id, the id and name are stored, the file is announced and a rebuild is forced; switching
     * to the whiteboard and back to the PDF tab makes onTabChanged fire even when the PDF tab was
     * already showing, since TabHost skips the callback for the current tab. The same id clears
     * changePdf instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isInMessage) {
            messageFragment.mPhotoSelector.handlePhotoActivityResult(requestCode, resultCode, data);
        } else {
            mPhotoSelector.handlePhotoActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case PDF_REQUEST:
                if (resultCode == RESULT_OK) {
                    Logger.e(data.getStringExtra("pdfId"));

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


                }
                break;
            default:
                break;
        }
    }

    /**
     * Permission results follow the same routing as activity results so the selector that asked
     * receives them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (isInMessage) {
            messageFragment.mPhotoSelector.handlePermissionsResult(requestCode, permissions, grantResults);
        } else {
            mPhotoSelector.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Keeps isInPdf and isInImg in step with the visible tab; the PDF fragment is rebuilt only
     * when none exists yet or changePdf is set, and the flag is cleared after the rebuild.
     */
    @Override
    public void onTabChanged(String tabId) {
        switch (tabId) {
            case TAB_WB:
                isInPdf = false;
                isInImg = false;
                break;
            case TAB_PDF:
                isInPdf = true;
                isInImg = false;
                if (pdfFragment == null || changePdf) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    pdfFragment = new PdfFragment(pdfId, pdfName, isCaller, mConversationId, this, true);
                    transaction.replace(R.id.tab_pdf, pdfFragment, TAB_PDF);
                    transaction.commit();
                    changePdf = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * PdfFragment callbacks: onHide clears the bars for a full-screen view and resizes the tiles,
     * and onShow returns to the call layout through OnBack.
     */
    @Override
    public void onHide() {
        topContainer.setVisibility(View.GONE);
        btnMessage.setVisibility(View.GONE);
        btnPic.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        updateView();
    }

    @Override
    public void onShow() {
        OnBack();
    }

    /**
     * onPort and onLand record the PdfFragment's orientation; onLand also frees rotation right
     * away.
     */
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
     * These two handlers toggle between hideView and hide, so exactly one of the pair is visible
     * after either click.
     */
    @OnClick(R.id.hide_view)
    void OnClickVideo() {
        hideView.setVisibility(View.VISIBLE);
        hide.setVisibility(View.GONE);
    }

    @OnClick(R.id.hide_remote_view)
    void OnClickRemote() {
        hideView.setVisibility(View.GONE);
        hide.setVisibility(View.VISIBLE);
    }

    /**
     * When rotation is allowed, the layout is rebuilt for the new orientation and the sensor keeps
     * control; otherwise portrait is requested again, so the screen snaps back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (enableLandscape) {
                port();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (enableLandscape) {
                land();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Shows the video grid again and rebinds the caller's tile to a fresh renderer, with the same
     * single 500 ms retry; callId must parse as an int and match the caller's tile id.
     */
    private void port() {
        videoContainer.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
        hide.setVisibility(View.GONE);

        View remoteUserView = remoteContainer.findViewById(Integer.valueOf(callId));
        if (remoteUserView != null) {
            FrameLayout remoteVideoUser = (FrameLayout) remoteUserView.findViewById(R.id.viewlet_remote_video_user);
            if (remoteVideoUser != null) {
                remoteVideoUser.removeAllViews();
                remoteVideoUser.setTag(Integer.valueOf(callId));
                final SurfaceView remoteView = RtcEngine.CreateRendererView(getApplicationContext());
                remoteVideoUser.addView(remoteView, new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                remoteView.setZOrderOnTop(true);
                remoteView.setZOrderMediaOverlay(true);
                rtcEngine.enableVideo();
                int successCode = rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, Integer.valueOf(callId)));
                if (successCode < 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, Integer.valueOf(callId)));
                            remoteView.invalidate();
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Hides the grid; a receiver gets a 100x150dp renderer of the caller's video in hideView. The
     * same params object is given to hide and to the renderer, so the right-align rule added
     * afterwards applies to both.
     */
    private void land() {
        videoContainer.setVisibility(View.GONE);
        if (!isCaller) {
            hideView.setVisibility(View.VISIBLE);
            hideView.removeAllViews();
            final SurfaceView remote = RtcEngine.CreateRendererView(getApplicationContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MeasureUtils.dp2px(getApplicationContext(), 100),
                    MeasureUtils.dp2px(getApplicationContext(), 150));
            hide.setLayoutParams(params);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            hideView.addView(remote, params);
            remote.setZOrderOnTop(true);
            remote.setZOrderMediaOverlay(true);
            rtcEngine.enableVideo();
            int successCode = rtcEngine.setupRemoteVideo(new VideoCanvas(remote, VideoCanvas.RENDER_MODE_HIDDEN, Integer.valueOf(callId)));
            if (successCode < 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rtcEngine.setupRemoteVideo(new VideoCanvas(remote, VideoCanvas.RENDER_MODE_HIDDEN, Integer.valueOf(callId)));
                        remote.invalidate();
                    }
                }, 500);
            }
        }
    }

    /**
     * After a receiver's download the name is set and a rebuild forced, board mode is opened and
     * the tab is switched to the whiteboard and then to PDF so onTabChanged builds the new
     * fragment.
     */
    @Override
    public void downloadCallBack(String fileName) {
        pdfName = fileName;
        changePdf = true;
        mTabHost.setCurrentTabByTag(TAB_WB);
        OnClickPic();
        mTabHost.setCurrentTabByTag(TAB_PDF);
    }

    @Override
    public void downloadError() {
        ActivityHelper.showToast(this, "下载失败");
    }

    /**
     * Posts the group end-call request with the user's token; the result is 200, the HTTP status
     * of a failed response, or 500 when there is none, and nothing acts on it.
     */
    private class EndGroupCallTask extends RestAsyncTask {

        @Override
        protected Integer doInBackground(Void... params) {
            int status = 200;
            try {
                RestClient.createAgoraService().groupEndCall(AccountManager.getToken(getApplicationContext()));
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            switch (integer) {
                default:
                    break;
            }
        }

    }

    /**
     * Invitation carrying the caller's uid, nickname, photo and conversation marked as a group;
     * call=true keeps the screen open after sending.
     */
    public void setCallMessage() {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("action", Constant.ACTION_CALL);
        attributes.put("uid", AccountManager.getUserId(this));
        attributes.put("nickname", AccountManager.getUserName(this));
        attributes.put("photoUrl", AccountManager.getPhoto(this));
        attributes.put("conversationId", mConversationId);
        attributes.put("isGroup", true);
        msg.setAttrs(attributes);
        sendMessage(msg, true);
    }

    /**
     * End-call message; call=false makes sendMessage close the screen once the send finishes,
     * whether or not it succeeded.
     */
    public void setRefuseMessage() {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("action", Constant.ACTION_END_CALL);
        attributes.put("conversationId", mConversationId);
        msg.setAttrs(attributes);
        sendMessage(msg, false);
    }

    /**
     * Announces the caller's chosen PDF id in the conversation; call=true keeps the screen open.
     */
    public void setPdfMessage(String pdfId) {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("action", Constant.ACTION_SEND_PDF);
        attributes.put("pdfId", pdfId);
        msg.setAttrs(attributes);
        sendMessage(msg, true);
    }

    /**
     * Does nothing when there is no client or conversation. A failed send marks the message failed.
     * A send with call=false closes the screen once it ends, delivered or failed.
     */
    public void sendMessage(final AVIMMessage message, final boolean call) {
        AVIMClient client = AVIMHelper.getClient();
        if (client != null) {
            AVIMConversation conversation = client.getConversation(mConversationId);
            if (null != conversation) {
                conversation.sendMessage(message, 0, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        if (e != null) {
                            Logger.e(e, e.getMessage());
                            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        }
                        // A receiver posts the leave path and finishes at once; the caller leaves
                        // through onBackPressed and finishes later in onLeaveChannel.
                        if (!isCaller) {
                            if (!call) {
                                delayedHandler.post(delayedRunnable);
                                GroupVideoActivity.this.finish();
                            }
                        } else {
                            if (!call) {
                                onBackPressed();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks the server to ring every member and only sends the invitation when none is busy.
     */
    private class AskForGroupCallTask extends RestAsyncTask {

        /**
         * Stays empty if the request fails, so the busy check below only sees the server's answer
         * on a 200.
         */
        private List<GroupCallModel> list = new ArrayList<>();

        @Override
        protected Integer doInBackground(Void... params) {
            int status = 200;
            try {
                String s = "";
                // Joins member uids with dots in reverse order: members A, B, C give "C.B.A"; with
                // no members the string stays empty.
                for (int i = 0; i < members.size(); i++) {
                    if (i == 0) {
                        s = members.get(i).getUid();
                    } else {
                        s = members.get(i).getUid() + "." + s;
                    }
                }
                GroupMembersModel membersModel = new GroupMembersModel(s, mConversationId);
                Logger.e(mConversationId);
                list = RestClient.createAgoraService().groupCall(AccountManager.getToken(getApplicationContext()), membersModel);
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return status;
        }

        /**
         * Any busy member cancels the invitation: a toast is shown and the screen leaves after
         * SHORT_WAIT. A non-200 status does nothing, so the call stays open until the timeout.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            switch (integer) {
                case 200:
                    boolean isBusy = false;
                    for (GroupCallModel callModel : list) {
                        if (callModel.isBusy()) {
                            isBusy = true;
                        }
                    }
                    if (!isBusy) {
                        setCallMessage();
                    } else {
                        ActivityHelper.showToast(GroupVideoActivity.this, "成员在忙，请稍后再拨");
                        delayedHandler.postDelayed(delayedRunnable, SHORT_WAIT);
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
