/*
 * Wires up the app's process-wide services at startup: analytics, a check for a call still pending
 * on the server, the IM message router, the video engine's callback handler and the image loader.
 * Every incoming typed IM message goes through one default handler. Text messages that carry
 * attributes are call and drawing signals; they become activity launches or EventManager posts.
 * Other messages become chat records in ConversationCache and MessageCache, and an uncached sender
 * is fetched first with LoadUserTask. State is shared across these steps: timeStamp filters stale
 * signals, callList holds the pending-call result, and rtcEngine is created once and shared with
 * messageHandler.
 */
package cn.ixtelix.niuniu.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.VideoChatManager;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.event.EndCallEvent;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.GetPdfEvent;
import cn.ixtelix.niuniu.content.event.PageEvent;
import cn.ixtelix.niuniu.content.event.PaintEvent;
import cn.ixtelix.niuniu.content.event.WBAddEvent;
import cn.ixtelix.niuniu.content.event.WBPageEvent;
import cn.ixtelix.niuniu.content.event.WhiteBoardEvent;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.CallModel;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.utils.NotificationUtils;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;
import cn.ixtelix.niuniu.utils.leancloud.AVOSHelper;
import cn.ixtelix.niuniu.video.BaseEngineEventHandlerActivity;
import cn.ixtelix.niuniu.video.ChannelActivity;
import cn.ixtelix.niuniu.video.GroupVideoActivity;
import cn.ixtelix.niuniu.video.MessageHandler;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Registered as the app's Application, so one instance lives for the whole process and is
 * reachable from activities, for example to reach the shared RtcEngine.
 */
public class BaseApplication extends Application {

    /**
     * Built in onCreate before any engine exists, because setRtcEngine passes it to
     * RtcEngine.create as the callback target.
     */
    private MessageHandler messageHandler;
    /**
     * Null until the first setRtcEngine call; getRtcEngine returns null before that.
     */
    private RtcEngine rtcEngine;
    /**
     * Launch time in milliseconds; signaling messages stamped earlier than this are ignored by the
     * message handler.
     */
    private long timeStamp;
    /**
     * Starts empty and is replaced wholesale by GetCallTask with the server's list.
     */
    private List<CallModel> callList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files at the earliest hook, after the base context is
        // attached, so classes packed outside the main dex can load in onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initUmeng();
        // Runs before initAVIM so timeStamp is already set when the message handler can first
        // receive messages.
        initCall();
        initAVIM();
        initAgora();
        ImageLoaderHelper.init(getApplicationContext());
    }

    private void initUmeng() {
        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);
    }

    private void initCall() {
        // Example: with the app launched at 1000 ms, a call signal stamped 900 ms is skipped, but
        // one stamped 1000 ms or later is handled.
        timeStamp = System.currentTimeMillis();
        // Runs asynchronously; the result is acted on in onPostExecute on the main thread.
        new GetCallTask().execute();
    }

    /**
     * Sends an end-call signal with no text body, only the action and conversationId attributes,
     * which receivers route to their ACTION_END_CALL branch.
     */
    public void setRefuseMessage(String mConversationId) {
        AVIMTextMessage msg = new AVIMTextMessage();
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("action", Constant.ACTION_END_CALL);
        attributes.put("conversationId", mConversationId);
        msg.setAttrs(attributes);
        sendMessage(msg, mConversationId);
    }

    /**
     * Sends with no retry. It does nothing when there is no logged-in client or the conversation
     * cannot be resolved, and a failed send is only logged.
     */
    public void sendMessage(final AVIMMessage message, String mConversationId) {
        AVIMClient client = AVIMHelper.getClient();
        if (client != null) {
            final AVIMConversation conversation = client.getConversation(mConversationId);
            if (conversation != null) {
                conversation.sendMessage(message, 0, new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        if (e != null) {
                            Logger.e(e, e.getMessage());
                            // Marks the passed message object as failed, so any view holding that
                            // same object can show the failure.
                            message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed);
                        }
                    }
                });
            }
        }
    }

    private void initAVIM() {
        AVOSHelper.init(getApplicationContext());
        AVOSHelper.setShowLog(true);
        // Handles messages that have no type-specific handler registered.
        AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
            @Override
            public void onMessage(final AVIMMessage message, final AVIMConversation conversation, AVIMClient client) {

                // Looks up the sender before branching; a null cached user later means a network
                // lookup is needed before storing the message.
                final String uid = message.getFrom();
                UserModel user = UserCache.findById(getApplicationContext(), uid);
                // Messages that are not typed messages are dropped without any handling.
                if (message instanceof AVIMTypedMessage) {
                    AVIMTypedMessage typedMessage = (AVIMTypedMessage) message;
                    switch (typedMessage.getMessageType()) {
                        // Type -1 is handled as a text message via the cast; only such messages
                        // can carry signaling attributes.
                        case -1:
                            AVIMTextMessage textMessage = (AVIMTextMessage) message;
                            // Text messages without attributes skip this block and fall through to
                            // the default branch, so ordinary chat text is stored like any other
                            // message.
                            if (textMessage.getAttrs() != null) {
                                // The action attribute must be an Integer; it is unboxed directly.
                                int action = (int) textMessage.getAttrs().get("action");
                                Logger.e("ACTION " + action);
                                // Signals older than app launch are neither acted on nor stored,
                                // because the break after this block ends the outer switch.
                                if (timeStamp <= message.getTimestamp()) {
                                    switch (action) {
                                        case Constant.ACTION_CALL:
                                            // An incoming call is ignored while this device is
                                            // already in a call.
                                            if (!VideoChatManager.isInCall(getApplicationContext())) {
                                                // The call is accepted only when the uid attribute
                                                // equals the actual sender id. That check also makes
                                                // userId and uid equal in both branches below.
                                                if (textMessage.getAttrs().get("uid") != null && uid != null && uid.equals(textMessage.getAttrs().get("uid"))) {
                                                    String userId = (String) textMessage.getAttrs().get("uid");
                                                    String photoUrl = (String) textMessage.getAttrs().get("photoUrl");
                                                    String nickname = (String) textMessage.getAttrs().get("nickname");
                                                    String mConversationId = (String) textMessage.getAttrs().get("conversationId");
                                                    boolean isGroup = false;
                                                    // A missing isGroup attribute means a one-to-one
                                                    // call.
                                                    if (textMessage.getAttrs().get("isGroup") != null) {
                                                        isGroup = (boolean) textMessage.getAttrs().get("isGroup");
                                                    }
                                                    if (isGroup) {
                                                        // Group calls open GroupVideoActivity, with the
                                                        // caller's id as the channel id.
                                                        Intent intent = new Intent(getApplicationContext(), GroupVideoActivity.class);
                                                        intent.putExtra("EXTRA_REMOTE_ID", userId);
                                                        intent.putExtra("EXTRA_REMOTE_PHOTO", photoUrl);
                                                        intent.putExtra("EXTRA_REMOTE_NAME", nickname);
                                                        intent.putExtra("EXTRA_CHANNEL_ID", userId);
                                                        intent.putExtra("EXTRA_CONVERSATION_ID", mConversationId);
                                                        // NEW_TASK is required because the activity is
                                                        // started from the Application context, which has no
                                                        // task of its own.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    } else {
                                                        Intent intent = new Intent(getApplicationContext(), ChannelActivity.class);
                                                        intent.putExtra("EXTRA_REMOTE_ID", userId);
                                                        intent.putExtra("EXTRA_REMOTE_PHOTO", photoUrl);
                                                        intent.putExtra("EXTRA_REMOTE_NAME", nickname);
                                                        intent.putExtra("EXTRA_CHANNEL_ID", uid);
                                                        intent.putExtra("EXTRA_CONVERSATION_ID", mConversationId);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                    }
                                                    // A notification is posted alongside the launched
                                                    // screen, built from the offer's attributes rather
                                                    // than the cached user.
                                                    UserModel userModel = new UserModel(null, userId, nickname, photoUrl);
                                                    NotificationUtils.notifyVideoChat(getApplicationContext(), userModel, mConversationId);
                                                }
                                            }
                                            break;
                                        case Constant.ACTION_END_CALL:
                                            // Each in-call branch below uses the same guard: the
                                            // device is in a call and the message belongs to the
                                            // call's stored conversation; otherwise the signal is
                                            // dropped.
                                            if (VideoChatManager.isInCall(getApplicationContext()) && VideoChatManager.getKeyConversationId(getApplicationContext()).equals(textMessage.getConversationId())) {
                                                if (textMessage.getAttrs().get("conversationId") != null) {
                                                    String s = (String) textMessage.getAttrs().get("conversationId");
                                                    // Subscribers receive the sender's uid, not the
                                                    // conversation id.
                                                    EventManager.post(new EndCallEvent(uid));
                                                }
                                            }
                                            break;
                                        // The four line-drawing actions share one path; the action
                                        // value travels inside PaintEvent so subscribers can tell
                                        // them apart.
                                        case Constant.ACTION_DRAW_LINE:
                                        case Constant.ACTION_DELETE_ALL:
                                        case Constant.ACTION_DELETE_LINE:
                                        case Constant.ACTION_ADD_LINE:
                                            if (VideoChatManager.isInCall(getApplicationContext()) && VideoChatManager.getKeyConversationId(getApplicationContext()).equals(textMessage.getConversationId())) {
                                                if (textMessage.getAttrs().get("sendDic") != null) {
                                                    // The sendDic payload is forwarded as a raw string;
                                                    // parsing is left to the event's subscribers.
                                                    String paint = (String) textMessage.getAttrs().get("sendDic");
                                                    Logger.e(paint);
                                                    EventManager.post(new PaintEvent(action, paint));
                                                }
                                            }
                                            break;
                                        case Constant.ACTION_SHOW_PAGE:
                                            if (VideoChatManager.isInCall(getApplicationContext()) && VideoChatManager.getKeyConversationId(getApplicationContext()).equals(textMessage.getConversationId())) {
                                                if (textMessage.getAttrs().get("page") != null) {
                                                    // The page number must arrive as an Integer
                                                    // attribute.
                                                    int page = (int) textMessage.getAttrs().get("page");
                                                    EventManager.post(new PageEvent(page));
                                                }
                                            }
                                            break;
                                        case Constant.ACTION_SEND_PDF:
                                            if (VideoChatManager.isInCall(getApplicationContext()) && VideoChatManager.getKeyConversationId(getApplicationContext()).equals(textMessage.getConversationId())) {
                                                if (textMessage.getAttrs().get("pdfId") != null) {
                                                    Logger.e("GET PDF  " + textMessage.getAttrs().get("pdfId").toString());
                                                    // String.valueOf accepts a pdfId sent as either a
                                                    // number or a string.
                                                    String pdfId = String.valueOf(textMessage.getAttrs().get("pdfId"));
                                                    EventManager.post(new GetPdfEvent(pdfId));
                                                }
                                            }
                                            break;
                                        // These are the whiteboard counterparts of the drawing
                                        // actions above and go to WhiteBoardEvent instead of
                                        // PaintEvent.
                                        case Constant.ACTION_DRAW_LINE_WB:
                                        case Constant.ACTION_DELETE_ALL_WB:
                                        case Constant.ACTION_DELETE_LINE_WB:
                                        case Constant.ACTION_ADD_LINE_WB:
                                            if (VideoChatManager.isInCall(getApplicationContext()) && VideoChatManager.getKeyConversationId(getApplicationContext()).equals(textMessage.getConversationId())) {
                                                if (textMessage.getAttrs().get("sendDic") != null) {
                                                    String paint = (String) textMessage.getAttrs().get("sendDic");
                                                    Logger.e(paint);
                                                    EventManager.post(new WhiteBoardEvent(action, paint));
                                                }
                                            }
                                            break;
                                        case Constant.ACTION_SHOW_PAGE_WB:
                                            if (VideoChatManager.isInCall(getApplicationContext()) && VideoChatManager.getKeyConversationId(getApplicationContext()).equals(textMessage.getConversationId())) {
                                                if (textMessage.getAttrs().get("page") != null) {
                                                    // The whiteboard page number is handled the same way
                                                    // as the document page, but posted as WBPageEvent.
                                                    int page = (int) textMessage.getAttrs().get("page");
                                                    Logger.e("PAGE  wb" + page);
                                                    EventManager.post(new WBPageEvent(page));
                                                }
                                            }
                                            break;
                                        case Constant.ACTION_ADD_PAGE_WB:
                                            if (VideoChatManager.isInCall(getApplicationContext()) && VideoChatManager.getKeyConversationId(getApplicationContext()).equals(textMessage.getConversationId())) {
                                                if (textMessage.getAttrs().get("count") != null) {
                                                    // The count attribute must be an Integer; it is
                                                    // forwarded unchanged in WBAddEvent.
                                                    int count = (int) textMessage.getAttrs().get("count");
                                                    Logger.e("ADD wb" + count);
                                                    EventManager.post(new WBAddEvent(count));
                                                }
                                            }
                                            break;

                                    }
                                }
                                // Ends handling for every text message with attributes, whether or
                                // not its action matched a case, so signaling never enters chat
                                // history.
                                break;
                            }
                        // Reached by non-text typed messages and by text messages with no
                        // attributes.
                        default:
                            if (user != null) {
                                addUserConversation(conversation, message, user);
                            } else {
                                // The message is stored only if the background user lookup
                                // succeeds.
                                new LoadUserTask(conversation, message, uid).execute();
                            }
                            break;
                    }
                }
            }
        });
    }

    //添加聊天记录
    private void addUserConversation(AVIMConversation avimConversation, AVIMMessage message, UserModel user) {
        // The conversation entry is added to ConversationCache before the message is recorded
        // under its conversation id.
        ConversationModel conversation = new ConversationModel(avimConversation, message, user);
        ConversationCache.add(getApplicationContext(), conversation);
        String conversationId = conversation.getConversationId();
        MessageCache.receiveMessage(conversationId, message);
        // Example: while conversation A is open, a message for B adds a notice for B and posts a
        // notification; a message for A does neither.
        if (!ConversationCache.getActiveConversation().equals(conversationId)) {
            ConversationCache.addNotice(conversationId);
            NotificationUtils.notifyUserConversation(getApplicationContext(), conversationId, user, message);
        }
    }

    private void initAgora() {
        // No engine is created here; the first setRtcEngine call creates it, using this handler.
        messageHandler = new MessageHandler();
    }

    public void setRtcEngine(String vendorKey) {
        // Only the first vendorKey takes effect; later calls with a different key keep the
        // existing engine.
        if (rtcEngine == null) {
            rtcEngine = RtcEngine.create(getApplicationContext(), vendorKey, messageHandler);
        }
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public void setEngineEventHandlerActivity(BaseEngineEventHandlerActivity engineEventHandlerActivity) {
        // Sends engine callbacks to the given activity through the shared handler.
        messageHandler.setActivity(engineEventHandlerActivity);
    }

    /*********************    LoadUserTask   **********************/
    private class LoadUserTask extends RestAsyncTask {

        private AVIMConversation conversation;
        private AVIMMessage message;
        private String userId;
        /**
         * Filled on the background thread and read in onPostExecute only after a 200 result.
         */
        private UserModel user;

        public LoadUserTask(AVIMConversation conversation, AVIMMessage message, String userId) {
            this.conversation = conversation;
            this.message = message;
            this.userId = userId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Blocking network call using the current account token, run on the background
                // thread.
                user = RestClient.createAccountService().searchUser(AccountManager.getToken(getApplicationContext()), userId);
                return 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // Reports the HTTP status when the server answered, and 500 for failures with no
                // response, such as a network error.
                return e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Only 200 is handled; on any other status the incoming message is not stored.
            switch (status) {
                case 200:
                    Logger.e("USER" + user.getNickname());
                    // Caching the user lets later messages from the same sender skip the network
                    // lookup.
                    UserCache.putUser(getApplicationContext(), user);
                    addUserConversation(conversation, message, user);
                    break;
            }
        }
    }

    //获取通话列表
    private class GetCallTask extends RestAsyncTask {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Replaces the field with the server's list of calls for this account.
                callList = RestClient.createAgoraService().getCall(AccountManager.getToken(getApplicationContext()));
                return 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                return e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case 200:
                    Logger.e("CALL LIST " + callList.size());
                    // Only the first pending call is considered, and nothing happens when the list
                    // is empty.
                    if (callList.size() > 0) {
                        AccountModel user = callList.get(0).getUser();
                        String conversationId = callList.get(0).getConversationId();
                        if (user != null) {
                            // If this account started the pending call, an end-call signal is sent
                            // for it. Otherwise ChannelActivity opens to rejoin it, with the
                            // caller's uid as channel id, as in the one-to-one incoming-call
                            // branch.
                            if (user.getUid().equals(AccountManager.getUserId(getApplicationContext()))) {
                                setRefuseMessage(conversationId);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), ChannelActivity.class);
                                intent.putExtra("EXTRA_REMOTE_ID", user.getUid());
                                intent.putExtra("EXTRA_REMOTE_PHOTO", user.getPhotoUrl());
                                intent.putExtra("EXTRA_REMOTE_NAME", user.getNickname());
                                intent.putExtra("EXTRA_CHANNEL_ID", user.getUid());
                                intent.putExtra("EXTRA_CONVERSATION_ID", conversationId);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }
                    break;
            }
        }
    }

}
