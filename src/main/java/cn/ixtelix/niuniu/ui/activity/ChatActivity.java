/*
 * Runs one chat screen over an IM conversation whose id, remote users and group flag arrive as
 * intent extras. onCreate binds the views, registers for events and calls init. init reads the
 * extras and opens the IM client if needed, then sets up widgets, the first page of history and
 * pull-to-refresh in that order, because initWidget assigns the conversation id that the later
 * steps use. Messages live in the shared MessageCache: older pages are prepended by
 * LoadMessageCallback, while outgoing ones are appended, sent and redrawn when the send callback
 * reports back. On destroy the cache is trimmed and the stored conversation gets the newest
 * message.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.MessageAdapter;
import cn.ixtelix.niuniu.base.ActivityBuilder;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.ReceiveMessageEvent;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.ui.widget.ptr.CustomPtrFrameLayout;
import cn.ixtelix.niuniu.utils.NotificationUtils;
import cn.ixtelix.niuniu.utils.image.PhotoSelector;
import cn.ixtelix.niuniu.utils.image.PhotoUtils;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;
import cn.ixtelix.niuniu.utils.leancloud.AVIMMessageHelper;
import cn.ixtelix.niuniu.video.ChannelActivity;
import cn.ixtelix.niuniu.video.GroupVideoActivity;
import cn.ixtelix.niuniu.video.NetworkConnectivityUtils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the adapter's OnSendMessageListener, so sendMessage can be reached from
 * MessageAdapter as well as from this screen.
 */
public class ChatActivity extends BaseActivity implements MessageAdapter.OnSendMessageListener {

    /**
     * Extra keys written by Builder and read back in init and initWidget; the remote users travel
     * as a parcelable list under CHAT_REMOTE_USER.
     */
    public static final String CHAT_CONVERSATION_ID = "conversationId";
    public final static String CHAT_REMOTE_USER = "chat_remote_user";
    public final static String CHAT_IS_GROUP = "is_group";

    @Bind(R.id.et_message)
    EditText mMessage;
    @Bind(R.id.txt_btn_send)
    ImageView mSend;
    @Bind(R.id.titleBar)
    TitleBar mTitleBar;
    @Bind(R.id.recycler_message)
    RecyclerView mMessageRecycler;

    @Bind(R.id.cpfl_message)
    CustomPtrFrameLayout mPullRefresh;
    @Bind(R.id.vg_root)
    ViewGroup mRoot;

    private String mConversationId;

    //消息接收者
    private String nickname;
    private String photoUrl;
    private String clientId;
    private String remoteId;

    /**
     * One page of history: the target size of the first load, the amount fetched per
     * pull-to-refresh, and the threshold for trimming in onDestroy.
     */
    private int PAGE_SIZE = 10;
    /**
     * Last seen height gap between the window's root view and mRoot, compared on each layout pass
     * to notice the content area shrinking.
     */
    private int offset;
    /**
     * Set false once a history query returns nothing and never reset, so later loads return at
     * once.
     */
    private boolean hasEarlier = true;

    private LinearLayoutManager mMessageLayout;
    private MessageAdapter mMessageAdapter;
    private PhotoSelector mPhotoSelector;
    /**
     * Remote users from the caller; a one-to-one chat uses only the first entry for title, avatar
     * and video call target.
     */
    private ArrayList<AccountModel> list = new ArrayList<AccountModel>();
    private boolean isGroup = false;

    /**
     * Keeps the send button enabled only while the input holds at least one character; also called
     * once at the end of initWidget to set the starting state.
     */
    @OnTextChanged(R.id.et_message)
    void onTextChangedMessage() {
        if (mMessage.length() == 0) {
            mSend.setEnabled(false);
        } else {
            mSend.setEnabled(true);
        }
    }

    /**
     * Returns false so the touch is not consumed and the list still scrolls while the keyboard is
     * hidden.
     */
    @OnTouch(R.id.recycler_message)
    boolean onTouchRecycler() {
        // 隐藏软件盘
        ActivityHelper.hideSoftInput(ChatActivity.this);
        return false;
    }

    /**
     * Single-image mode; the chosen file comes back through onActivityResult to the listener
     * created in initWidget.
     */
    @OnClick(R.id.img_send_image)
    void onClickSendImage() {
        mPhotoSelector.setSingleMode();
        mPhotoSelector.startPickerActivity();
    }

    /**
     * Empty input only shows a toast. Non-empty text is wrapped in a text message, queued through
     * addMessageToCache, and the field is cleared. The keyboard is hidden in both cases.
     */
    @OnClick(R.id.txt_btn_send)
    void onClickSend() {
        if (mMessage.length() > 0) {
            AVIMTextMessage message = new AVIMTextMessage();
            message.setText(mMessage.getText().toString());
            addMessageToCache(message);
            mMessage.setText(null);
        } else {
            ActivityHelper.showToast(ChatActivity.this, "内容不能为空");
        }
        hideKeyBoard();
    }

    /**
     * Treats the keyboard's send action like the send button. Returning true for it stops the
     * editor's default handling, while any other action returns false.
     */
    @OnEditorAction(R.id.et_message)
    boolean onEditorActionMessage(int actionId) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            onClickSend();
            handled = true;
        }
        return handled;
    }

    /**
     * Otto delivers this while the screen is registered, from onCreate to onDestroy, including
     * events this screen posts after its own successful send; it jumps to the last row and redraws
     * from the cache.
     */
    @Subscribe
    public void handleReceiveMessage(ReceiveMessageEvent event) {
        mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() - 1);
        mMessageAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so PhotoSelector can finish a pick started by onClickSendImage.
        mPhotoSelector.handlePhotoActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets PhotoSelector continue after a permission prompt it raised.
        mPhotoSelector.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);
        EventManager.register(this);
        // Must follow ButterKnife.bind, since init and the methods it calls use the bound views.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Messages of the chat on screen are neither counted as unread nor notified.
        ConversationCache.setActiveConversation(mConversationId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: once the screen is hidden, no conversation is marked active.
        ConversationCache.clearActiveConversation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.unregister(this);
        // Trims the cached history only when it holds more than one page, passing PAGE_SIZE to
        // removeFirst.
        if (MessageCache.size(mConversationId) > PAGE_SIZE) {
            MessageCache.removeFirst(mConversationId, PAGE_SIZE);
        }
        // Copies the newest cached message, which may be one sent here, into the stored
        // conversation; skipped if either the conversation or the message is missing.
        ConversationModel conversationNow = ConversationCache.findById(this, mConversationId);
        AVIMMessage lastMessage = MessageCache.getLast(mConversationId);
        if (conversationNow != null && lastMessage != null) {
            conversationNow.setLastMessage(lastMessage);
            ConversationCache.add(this, conversationNow);
        }
    }

    private void init() {

        list = getIntent().getExtras().getParcelableArrayList(CHAT_REMOTE_USER);
        isGroup = getIntent().getBooleanExtra(CHAT_IS_GROUP, false);

        // A group chat gets a fixed title and an empty remote id and photo; the user list is not
        // used for display.
        if (isGroup) {
            nickname = "群聊";
            remoteId = "";
            photoUrl = "";
        } else {
            // A one-to-one chat takes name, uid and avatar from the first user; with a null list
            // these stay null.
            if (list != null) {
                nickname = list.get(0).getNickname();
                remoteId = list.get(0).getUid();
                photoUrl = list.get(0).getPhotoUrl();
            }
        }

        clientId = AccountManager.getUserId(this);
        // Opens the IM session under the current user's id only if it is not open yet; loading and
        // sending fetch the client from AVIMHelper and do nothing when it is null.
        if (!AVIMHelper.isOpen()) {
            AVIMHelper.open(clientId);
        }
        initWidget();
        initMessage();
        initEvent();
    }

    protected void initWidget() {
        mTitleBar.bindActivity(this, true);
        mTitleBar.setTitle(nickname);
        mTitleBar.addButton(R.mipmap.ic_videochat, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkConnectivityUtils.isConnectedToNetwork(ChatActivity.this)) {
                    if (isGroup) {
                        Intent intent = new Intent(ChatActivity.this, GroupVideoActivity.class);
                        intent.putExtra("EXTRA_REMOTE_ID", AccountManager.getUserId(ChatActivity.this));
                        intent.putExtra("EXTRA_CHANNEL_ID", AccountManager.getUserId(ChatActivity.this));
                        intent.putExtra("EXTRA_CONVERSATION_ID", mConversationId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ChatActivity.this, ChannelActivity.class);
                        intent.putExtra("EXTRA_REMOTE_ID", remoteId);
                        intent.putExtra("EXTRA_REMOTE_PHOTO", photoUrl);
                        intent.putExtra("EXTRA_REMOTE_NAME", nickname);
                        intent.putExtra("EXTRA_CHANNEL_ID", AccountManager.getUserId(ChatActivity.this));
                        intent.putExtra("EXTRA_CONVERSATION_ID", mConversationId);
                        startActivity(intent);
                    }
                } else {
                    ActivityHelper.showToast(ChatActivity.this, "视频连接失败，请先检查网络");
                }

            }
        }, false);

        // The conversation id is set here, before the adapter, initMessage and onResume use it.
        mConversationId = getIntent().getStringExtra(ChatActivity.CHAT_CONVERSATION_ID);
        Logger.d("mConversationId" + mConversationId);
        mMessageLayout = new LinearLayoutManager(this);
        mMessageRecycler.setLayoutManager(mMessageLayout);
        // The adapter gets the remote avatar url and this activity as its send listener.
        mMessageAdapter = new MessageAdapter(this, mConversationId, photoUrl, this);
        mMessageRecycler.setAdapter(mMessageAdapter);

        // Starting gap between the full window height and this layout's height; a later increase
        // means mRoot shrank, as when a soft keyboard appears in a resizing window.
        offset = mRoot.getRootView().getHeight() - mRoot.getHeight();
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int offsetNow = mRoot.getRootView().getHeight() - mRoot.getHeight();
                if (offsetNow != offset) {
                    // Only a growing gap with rows present scrolls to the newest message: a gap
                    // going from 0 to 800 pixels scrolls, while 800 back to 0 just updates offset.
                    if (offsetNow > offset && mMessageLayout.getItemCount() > 0) {
                        mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() - 1);
                    }
                    offset = offsetNow;
                }
            }
        });
        mPhotoSelector = new PhotoSelector(this, new PhotoSelector.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(List<String> pathList) {
                // Single mode means only the first path is used.
                String path = pathList.get(0);
                Logger.i("photo selected : %s", path);
                try {
                    // Compresses into a temporary file, with 250 passed as PhotoUtils' size
                    // argument; an IOException is logged and nothing is sent.
                    String tmpPath = PhotoUtils.saveCompressImageToFile(ChatActivity.this, path, 250);
                    AVIMImageMessage message = new AVIMImageMessage(tmpPath);
                    addMessageToCache(message);
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                }
            }
        });

        // 初始化发送按钮状态
        onTextChangedMessage();
    }

    protected void initMessage() {
        // Fills the cache up to one page. With 4 cached messages, 6 earlier ones are requested,
        // and the view scrolls to the bottom when they arrive. A full cache just scrolls to the
        // last row.
        if (MessageCache.size(mConversationId) < PAGE_SIZE) {
            loadEarlierMessages(PAGE_SIZE - MessageCache.size(mConversationId), true);
        } else {
            mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() - 1);
        }
        // Opening the chat clears its unread count and its status-bar notification.
        ConversationCache.clearNotice(mConversationId);
        NotificationUtils.clearNotification(this, mConversationId);
    }

    protected void initEvent() {
        // Each pull asks for one more page before the oldest cached message.
        mPullRefresh.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadEarlierMessages(PAGE_SIZE, false);
            }
        });
    }

    /**
     * Queries the server asynchronously; caching, scrolling and ending the refresh spinner happen
     * in LoadMessageCallback.
     */
    protected void loadEarlierMessages(int limit, boolean scrollBottom) {
        // Once history is known to be exhausted, an active pull-refresh is just ended with a "no
        // more" toast.
        if (!hasEarlier) {
            if (mPullRefresh.isRefreshing()) {
                ActivityHelper.showToast(this, "没有更多了");
                mPullRefresh.refreshComplete();
            }
            return;
        }
        AVIMMessage firstMessage = MessageCache.getFirst(mConversationId);
        AVIMClient client = AVIMHelper.getClient();
        if (client != null) {
            // An empty cache asks for the newest limit messages; otherwise the query is anchored
            // at the oldest cached message's id and timestamp to fetch the ones before it.
            if (null == firstMessage) {
                client.getConversation(mConversationId).queryMessages(limit, new LoadMessageCallback(scrollBottom));
            } else {
                client.getConversation(mConversationId).queryMessages(firstMessage.getMessageId(), firstMessage.getTimestamp(),
                        limit, new LoadMessageCallback(scrollBottom));
            }
        }
    }

    /**
     * Shows the message as sending at the end of the list before the network call; the send
     * callback later changes the status of this same cached object.
     */
    private void addMessageToCache(AVIMMessage message) {
        message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
        MessageCache.addLast(mConversationId, message);
        mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() - 1);
        mMessageAdapter.notifyDataSetChanged();
        sendMessage(message);
    }

    /**
     * Sends over the conversation looked up by id. A null client or conversation sends nothing,
     * and the status stays sending. On failure the message is marked failed, on success the
     * conversation entry is updated, and either way the adapter redraws.
     */
    @Override
    public void sendMessage(final AVIMMessage message) {
        AVIMClient client = AVIMHelper.getClient();
        if (client != null) {
            AVIMConversation conversation = client.getConversation(mConversationId);
            if (conversation != null) {
                conversation.sendMessage(message, new AVIMConversationCallback() {

                    @Override
                    public void done(AVIMException e) {

                        if (e != null) {
                            Logger.e(e, e.getMessage());
                            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        } else {
                            addUserConversation(message);
                        }
                        mMessageAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Stores a conversation entry built from the current user's account data, a short form of the
     * message and its timestamp. It then posts ReceiveMessageEvent so subscribers, this screen
     * included, refresh.
     */
    private void addUserConversation(AVIMMessage message) {
        ConversationModel conversation = new ConversationModel(mConversationId, AccountManager.getMyUser(this),
                AccountManager.getUserName(this), 0L, AVIMMessageHelper.toSimpleMessage(message), message.getTimestamp());
        ConversationCache.add(getApplicationContext(), conversation);
        EventManager.post(new ReceiveMessageEvent(mConversationId));
    }

    /**
     * Hides the keyboard only when the input method manager reports itself active, using the
     * message field's window token.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);//隐藏键盘
        }
    }

    /**
     * Carries whether the result should end at the bottom, which tells the first load apart from a
     * pull-refresh.
     */
    protected class LoadMessageCallback extends AVIMMessagesQueryCallback {
        private boolean scrollBottom;

        public LoadMessageCallback(boolean scrollBottom) {
            this.scrollBottom = scrollBottom;
        }

        @Override
        public void done(List<AVIMMessage> messages, AVIMException e) {
            if (null == e) {
                // An empty page marks history exhausted for the rest of this screen's life.
                if (messages.isEmpty()) {
                    hasEarlier = false;
                    if (mPullRefresh.isRefreshing()) {
                        ActivityHelper.showToast(ChatActivity.this, "没有更多了");
                        mPullRefresh.refreshComplete();
                    }
                } else {
                    // position to show once the earlier messages are prepended
                    int position;
                    // The row is counted in the list before prepending, then shifted by the number
                    // prepended. A first load with 0 rows and 10 fetched gives -1 + 10 = 9, the
                    // last row. A refresh with row 5 last visible and 10 fetched gives 4 + 10 =
                    // 14, so the view stays near the same message.
                    if (this.scrollBottom) {
                        position = mMessageLayout.getItemCount() - 1;
                    } else {
                        position = mMessageLayout.findLastVisibleItemPosition() - 1;
                    }
                    position += messages.size();
                    MessageCache.addFirst(mConversationId, messages);
                    mMessageAdapter.notifyDataSetChanged();
                    // move to necessary message position
                    if ((position >= 0) && (position < mMessageLayout.getItemCount())) {
                        // The bounds check above skips scrolling when the computed row does not
                        // exist.
                        mMessageRecycler.scrollToPosition(position);
                    }

                    // Ends the spinner only when a pull started this load.
                    if (mPullRefresh.isRefreshing()) {
                        mPullRefresh.refreshComplete();
                    }
                }
            } else {
                // Errors are only logged; hasEarlier stays true, so a later pull can try again.
                Logger.e(e, e.getMessage());
                if (mPullRefresh.isRefreshing()) {
                    mPullRefresh.refreshComplete();
                }
            }
        }
    }

    /**
     * Builds the intent that init reads: the conversation id, the remote user list inside a
     * bundle, and the group flag.
     */
    public static class Builder extends ActivityBuilder {

        Intent intent;

        public Builder(Context context, final String conversationId, final ArrayList<AccountModel> list, boolean isGroup) {
            super(context);
            intent = new Intent(context, ChatActivity.class);
            intent.putExtra(CHAT_CONVERSATION_ID, conversationId);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(CHAT_REMOTE_USER, list);
            intent.putExtras(bundle);
            intent.putExtra(CHAT_IS_GROUP, isGroup);
            // If a ChatActivity is already in the task, the activities above it are cleared rather
            // than another copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        @Override
        public Intent create() {
            return intent;
        }
    }

}
