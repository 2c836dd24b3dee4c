/*
 * Shows one chat conversation: it loads messages through MessageCache and the IM client, lets the
 * user send text or a picked image, and keeps the list scrolled to the newest entry. onCreateView
 * binds the views, registers with the event bus for incoming messages, then runs init, which opens
 * the client if needed and sets up the widgets, the first page of history and pull-to-refresh, in
 * that order. Older pages arrive through LoadMessageCallback and are prepended to the cache.
 * Outgoing messages are appended as sending and marked failed if the send errors. The input bar
 * starts hidden, and a SendTextListener is notified when it changes.
 */
package cn.ixtelix.niuniu.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;
import butterknife.OnTouch;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.MessageAdapter;
import cn.ixtelix.niuniu.base.BaseFragment;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.ReceiveMessageEvent;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.ui.widget.ptr.CustomPtrFrameLayout;
import cn.ixtelix.niuniu.utils.image.PhotoSelector;
import cn.ixtelix.niuniu.utils.image.PhotoUtils;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;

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
import java.util.List;

public class MessageFragment extends BaseFragment implements MessageAdapter.OnSendMessageListener {

    @Bind(R.id.vg_root)
    ViewGroup mRoot;

    @Bind(R.id.cpfl_message)
    CustomPtrFrameLayout mPullRefresh;

    @Bind(R.id.recycler_message)
    RecyclerView mMessageRecycler;

    @Bind(R.id.et_message)
    EditText mMessage;

    @Bind(R.id.txt_btn_send)
    ImageView mSend;

    @Bind(R.id.vg_inputGroup)
    LinearLayout inputLayout;

    /**
     * Its item count serves as the list length when scrolling to the last message.
     */
    private LinearLayoutManager mMessageLayout;

    private MessageAdapter mMessageAdapter;

    /**
     * Key for MessageCache and for client.getConversation; only the four-argument constructor sets
     * it.
     */
    private String mConversationId;

    private String clientId;

    /**
     * Pixel gap between the root view height and mRoot height at the last layout; a growing gap
     * means mRoot shrank, for example when the keyboard opens.
     */
    private int offset;

    /**
     * Context passed to the adapter, the photo selector and image compression, kept apart from
     * getActivity().
     */
    private Activity activity;

    private String photoUrl;

    /**
     * Dereferenced without a check in onTouchRecycler and showInput, so it must be set before
     * either runs.
     */
    private SendTextListener listener;

    /**
     * Leaves the conversation id, activity, photo URL and listener null.
     */
    public MessageFragment(){
    }

    /**
     * Stores the arguments for init; the lint suppression covers a fragment constructor that takes
     * arguments.
     */
    @SuppressLint("ValidFragment")
    public MessageFragment(Activity context,String mConversationId,String photoUrl,SendTextListener listener){
        this.activity = context;
        this.mConversationId = mConversationId;
        this.photoUrl = photoUrl;
        this.listener = listener;
    }

    @OnTextChanged(R.id.et_message)
    void onTextChangedMessage() {
        // Send is enabled only while the input holds text; initWidget also calls this once to set
        // the starting state.
        if (mMessage.length() == 0) {
            mSend.setEnabled(false);
        } else {
            mSend.setEnabled(true);
        }
    }

    @OnTouch(R.id.recycler_message)
    boolean onTouchRecycler(){
        // Touching the list closes the keyboard and the input bar, then notifies onShow.
        ActivityHelper.hideSoftInput(getActivity());
        hideInput();
        listener.onShow();
        return false;
    }


    @OnEditorAction(R.id.et_message)
    boolean onEditorActionMessage(int actionId) {
        boolean handle = false;
        if (actionId == EditorInfo.IME_ACTION_SEND){
            // Like the send button, which is disabled while the field is empty.
            if (mMessage.length() > 0) {
                onClickSend();
            }
            // The send action is reported as handled even when the field is empty; any other
            // action returns false and gets the editor's default handling.
            handle = true;
        }
        return handle;
    }


    @Subscribe
    public void handleReceiveMessage(ReceiveMessageEvent event){
        mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() - 1);
        mMessageAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        // Binding must come before init, because init uses the bound views.
        ButterKnife.bind(this,view);
        EventManager.register(this);
        init();
        return view;
    }

    /**
     * Messages requested per pull, and the count the first load tries to reach.
     */
    private int PAGE_SIZE = 10;

    /**
     * Set false once a query returns no messages; after that loadEarlierMessages returns without
     * querying.
     */
    private boolean hasEarlier = true;

    public PhotoSelector mPhotoSelector;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // mPhotoSelector is created in initWidget, so this depends on onCreateView having run.
        mPhotoSelector.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView.
        EventManager.unregister(this);
    }

    private void init(){
        clientId = AccountManager.getUserId(getActivity());
        if(!AVIMHelper.isOpen()) {
            AVIMHelper.open(clientId);
        }
        initWidget();
        initMessage();
        initEvent();
        // Runs last so the input bar starts hidden.
        hideInput();
    }

    protected void initWidget() {

        Logger.d("mConversationId"+mConversationId);
        mMessageLayout = new LinearLayoutManager(getActivity());
        mMessageRecycler.setLayoutManager(mMessageLayout);
        mMessageAdapter = new MessageAdapter(activity, mConversationId,photoUrl,null);
        mMessageRecycler.setAdapter(mMessageAdapter);
        // Before the first layout pass both heights are 0, so offset starts at 0 and the first
        // layout with a real gap scrolls to the bottom if the list has items.
        offset = mRoot.getRootView().getHeight() - mRoot.getHeight();
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int offsetNow = mRoot.getRootView().getHeight() - mRoot.getHeight();
                // Example: the root is 1920 and mRoot is 1800, so offset is 120; the keyboard
                // opens, mRoot drops to 1100, offsetNow is 820, which is larger, so the list
                // scrolls to the end. Closing the keyboard only updates offset.
                if(offsetNow != offset) {
                    if(offsetNow > offset && mMessageLayout.getItemCount() > 0) {
                        mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() - 1);
                    }
                    offset = offsetNow;
                }
            }
        });

        mPhotoSelector = new PhotoSelector(activity, new PhotoSelector.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(List<String> pathList) {
                // Only the first path is used; onClickSendImage puts the selector in single mode.
                String path = pathList.get(0);
                Logger.i("photo selected : %s", path);
                try {
                    // The compressed copy is what gets sent; if writing it throws, the photo is
                    // logged and dropped.
                    String tmpPath = PhotoUtils.saveCompressImageToFile(activity, path, 250);
                    AVIMImageMessage message = new AVIMImageMessage(tmpPath);
                    addMessageToCache(message);
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                }
            }
        });

        onTextChangedMessage();
    }

    protected void initMessage() {
        // 查询本地，
        if(MessageCache.size(mConversationId) < PAGE_SIZE) {
            loadEarlierMessages(PAGE_SIZE - MessageCache.size(mConversationId), true);
        } else {
            mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() - 1);
        }
    }

    protected void initEvent() {
        mPullRefresh.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull asks for a full page with init false, so the view stays near what the
                // user was reading.
                loadEarlierMessages(PAGE_SIZE, false);
            }
        });
    }

    protected void loadEarlierMessages(int size, final boolean init) {
        if(!hasEarlier) {

            // A refresh in progress is ended with a toast; the first load returns silently.
            if(mPullRefresh.isRefreshing()) {
                ActivityHelper.showToast(getActivity(), "没有更多了");
                mPullRefresh.refreshComplete();
            }
            return;
        }

        // The earliest cached message anchors the query. With an empty cache the latest size
        // messages are fetched; otherwise messages before that message's id and timestamp.
        AVIMMessage msg = MessageCache.getFirst(mConversationId);
        AVIMClient client = AVIMHelper.getClient();
        if(client != null) {
            if(msg == null) {
                client.getConversation(mConversationId).queryMessages(size, new LoadMessageCallback(init));
            } else {
                client.getConversation(mConversationId).queryMessages(msg.getMessageId(), msg.getTimestamp(), size, new LoadMessageCallback(init));
            }
        }

    }


    /**
     * Handles one history page; scrollBottom is true for the first load and false for a
     * pull-to-refresh.
     */
    protected class LoadMessageCallback extends AVIMMessagesQueryCallback {
        private boolean scrollBottom;
        public LoadMessageCallback(boolean scrollBottom) {
            this.scrollBottom = scrollBottom;
        }

        @Override
        public void done(List<AVIMMessage> list, AVIMException e) {
            if(e != null) {
                Logger.e(e, e.getMessage());
                if(mPullRefresh.isRefreshing()) {
                    mPullRefresh.refreshComplete();
                }
            } else {
                if(list.isEmpty()) {
                    hasEarlier = false;
                    if(mPullRefresh.isRefreshing()) {
                        ActivityHelper.showToast(getActivity(), "没有更多了");
                        mPullRefresh.refreshComplete();
                    }
                } else {
                    int position;
                    // The position is taken before addFirst, then shifted by the number of
                    // prepended items. First load with 3 items and 7 fetched: 2 + 7 = 9, the last
                    // of 10. Pull with last visible 5 and 10 fetched: 4 + 10 = 14, keeping the
                    // same messages in view.
                    if(scrollBottom) {
                        position = mMessageLayout.getItemCount() - 1;
                    } else {
                        position = mMessageLayout.findLastVisibleItemPosition() - 1;
                    }
                    position += list.size();
                    MessageCache.addFirst(mConversationId, list);
                    mMessageAdapter.notifyDataSetChanged();
                    // Positions outside the new list are skipped rather than scrolled to.
                    if(position >= 0 && position < mMessageLayout.getItemCount()) {
                        mMessageRecycler.scrollToPosition(position);
                    }
                    if(mPullRefresh.isRefreshing()) {
                        mPullRefresh.refreshComplete();
                    }
                }
            }

        }
    }

    @OnClick(R.id.img_send_image)
    void onClickSendImage() {
        // Limits the picker to one photo, matching onPhotoSelected, which reads only the first
        // path.
        mPhotoSelector.setSingleMode();
        mPhotoSelector.startPickerActivity();
    }

    @OnClick(R.id.txt_btn_send)
    void onClickSend() {
        AVIMTextMessage message = new AVIMTextMessage();
        // The text is copied before clearing; clearing the field triggers onTextChangedMessage,
        // which disables send.
        message.setText(mMessage.getText().toString());
        addMessageToCache(message);
        mMessage.setText(null);
        hideKeyBoard();
    }


    public void addMessageToCache(AVIMMessage message) {
        // The message is marked sending and appended before the network call, so it shows at once.
        message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
        MessageCache.addLast(mConversationId, message);
        mMessageRecycler.scrollToPosition(mMessageLayout.getItemCount() -1);
        mMessageAdapter.notifyDataSetChanged();
        sendMessage(message);
    }

    @Override
    public void sendMessage(final AVIMMessage message) {
        AVIMClient client = AVIMHelper.getClient();
        if(client != null) {
            AVIMConversation conversation = client.getConversation(mConversationId);
            if(conversation != null) {
                conversation.sendMessage(message, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        // On error the status becomes failed; the adapter is refreshed in both
                        // cases so the row's status redraws.
                        if(e != null) {
                            Logger.e(e, e.getMessage());
                            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        }
                        mMessageAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }


    public void hideInput(){
        inputLayout.setVisibility(View.GONE);
    }

    public void showInput(){
        inputLayout.setVisibility(View.VISIBLE);
        // Showing the bar notifies onHide, the counterpart of onShow in onTouchRecycler.
        listener.onHide();
    }

    private void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the input field's window token, and only while the input
        // method reports itself active.
        boolean isOpen=imm.isActive();
        if (isOpen) {
            imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
        }
    }

    /**
     * onHide is called when the input bar appears and onShow when a list touch hides it.
     */
    public interface SendTextListener{
        void onHide();
        void onShow();
    }
}
