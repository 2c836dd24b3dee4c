/*
 * Shows one conversation's messages, read by position straight from MessageCache, as sent or
 * received rows; the choice comes from comparing each sender with the signed-in user's id. Binding
 * fills the avatar and a time header, hiding the header when the message is less than a minute
 * after the one before it, then chooses a body by message type, with a send-status indicator on
 * sent rows. Image bodies load in the background. Tapping a failed message marks it as sending,
 * refreshes the list and passes it to the caller's OnSendMessageListener to send again.
 */
package cn.ixtelix.niuniu.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.ui.activity.ImageDisplayActivity;
import cn.ixtelix.niuniu.utils.DateParser;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;
import cn.ixtelix.niuniu.utils.image.PhotoUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.orhanobut.logger.Logger;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;

/**
 * The adapter keeps no list of its own; counts and rows come from MessageCache on every call, so
 * cache changes only show after a notify call.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private static final int TYPE_MESSAGE_SEND = 0x10;
    private static final int TYPE_MESSAGE_RECEIVE = 0x20;
    /**
     * The signed-in user's id, read once in the constructor and matched against each message's
     * sender.
     */
    private String clientId;
    private Activity mContext;
    private String mConversationId;
    private OnSendMessageListener sendListener;

    public MessageAdapter(Activity context, String conversationId, String photo, OnSendMessageListener listener) {
        this.mContext = context;
        this.mConversationId = conversationId;
        this.clientId = AccountManager.getUserId(context);
        this.sendListener = listener;
    }

    /**
     * A message with no sender counts as sent, so it gets the send layout and its status
     * indicator.
     */
    @Override
    public int getItemViewType(int position) {
        AVIMMessage message = MessageCache.get(mConversationId, position);
        return message.getFrom() == null || message.getFrom().equals(String.valueOf(clientId))
                ? TYPE_MESSAGE_SEND : TYPE_MESSAGE_RECEIVE;
    }

    /**
     * Both layouts share one holder class, so each must contain every view the holder binds.
     */
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder holder;
        if (viewType == TYPE_MESSAGE_SEND) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_message_send, parent, false);
            holder = new MessageViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_message_receive, parent, false);
            holder = new MessageViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        final AVIMMessage message = MessageCache.get(mConversationId, position);

        // Received rows take the sender's avatar from UserCache and fall back to the default icon
        // when the user is unknown or has no photo URL. The sender name is always hidden.
        if (holder.getItemViewType() == TYPE_MESSAGE_RECEIVE) {
            UserModel user = UserCache.findById(mContext,message.getFrom());
            if(user != null){
                if(TextUtils.isEmpty(user.getPhotoUrl())){
                    holder.photo.setImageResource(R.mipmap.ic_personphotot);
                }else{
                    ImageLoaderHelper.build().fromUrl(user.getPhotoUrl()).display(holder.photo);
                }
            }else {
                holder.photo.setImageResource(R.mipmap.ic_personphotot);
            }
            holder.sender.setVisibility(View.GONE);
            // Stored so that onClickMessage can fetch the message again when the text is tapped.
            holder.cachePosition = position;

        } else if (holder.getItemViewType() == TYPE_MESSAGE_SEND) {
            // Only sent rows show send status; received rows never call this.
            setProgressWheel(holder,message);

            holder.userId = clientId;
            holder.cachePosition = position;
            if(TextUtils.isEmpty(AccountManager.getPhoto(mContext))){
                holder.photo.setImageResource(R.mipmap.ic_personphotot);
            }else{
                ImageLoaderHelper.build().fromUrl(AccountManager.getPhoto(mContext)).display(holder.photo);
            }
        }
        // Timestamps are in milliseconds, and DateParser is given seconds.
        holder.time.setText(DateParser.parseChatDate(message.getTimestamp() / 1000));
        holder.time.setVisibility(View.VISIBLE);

        // The first row always keeps its header. For example, a previous message at 10:00:00 and
        // this one at 10:00:45 differ by 45000 ms, under 60000, so the header is hidden; at
        // 10:01:30 the gap is 90000 and the header shows.
        if (position - 1 >= 0 && position - 1 < MessageCache.size(mConversationId)) {
            AVIMMessage messageBefore = MessageCache.get(mConversationId, position - 1);
            if (message.getTimestamp() - messageBefore.getTimestamp() < 1 * 60 * 1000) {
                holder.time.setVisibility(View.GONE);
            } else {
                holder.time.setVisibility(View.VISIBLE);
            }
        }

        if (message instanceof AVIMTypedMessage) {
            AVIMTypedMessage typedMessage = (AVIMTypedMessage) message;
            // Each typed message first resets to the plain text view with the call notice and
            // image container hidden; the image and call-notice branches then switch these again.
            holder.message.setVisibility(View.VISIBLE);
            holder.videoMessage.setVisibility(View.GONE);
            holder.imageMessageContainer.setVisibility(View.GONE);
            switch (typedMessage.getMessageType()) {
                case -3: {  //语音
                    holder.message.setText("[语音]");
                    break;
                }
                case -4: {  //视频
                    holder.message.setText("[视频]");
                    break;
                }
                case -5: {  //位置
                    holder.message.setText("[位置]");
                    break;
                }

                case -6: { //文件
                    holder.message.setText("[文件]");
                    break;
                }
                case -2: {  //图片
                    final AVIMImageMessage imageMessage = (AVIMImageMessage) message;
                    // The image file is fetched in the background, and the callback writes into
                    // the holder captured at bind time, only while it still shows this message.
                    // Until then the holder shows no earlier row's image and takes no tap.
                    holder.imageMessage.setImageDrawable(null);
                    holder.imageMessage.setOnClickListener(null);
                    holder.imageMessage.setTag(imageMessage);
                    imageMessage.getAVFile().getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] bytes, AVException e) {
                            // A failed download leaves the image empty and not clickable.
                            if (bytes != null && holder.imageMessage.getTag() == imageMessage) {
                                final Bitmap imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                holder.imageMessage.setImageBitmap(imageBitmap);
                                holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // On tap, the message at the bound position is read again:
                                        // if it failed, it is sent again; otherwise the bitmap is
                                        // saved to a file and opened full screen, and a failure to
                                        // save is only logged.
                                        try {
                                            AVIMMessage message = MessageCache.get(mConversationId, position);
                                            if(message.getMessageStatus() == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed){
                                                message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
                                                MessageAdapter.this.notifyDataSetChanged();
                                                sendListener.sendMessage(message);
                                            }else {
                                                String filename = PhotoUtils.saveBitmapToFile(mContext, imageBitmap);
                                                new ImageDisplayActivity.Builder(mContext).fromFile(filename).start();
                                            }
                                        } catch (IOException e) {
                                            Logger.e(e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The placeholder text is set even though the text view is hidden, so it is
                    // not shown in this row.
                    holder.imageMessageContainer.setVisibility(View.VISIBLE);
                    holder.message.setVisibility(View.GONE);
                    holder.imageMessage.setVisibility(View.VISIBLE);
                    holder.message.setText("[图片]");
                    break;
                }
                case -1: { //文本
                    AVIMTextMessage textMessage = (AVIMTextMessage) message;
                    // The two directions differ only in the label for a cancelled call: a received
                    // one names the other party.
                    if (getItemViewType(position) == TYPE_MESSAGE_RECEIVE) {
                        if (textMessage.getAttrs() != null) {
                            holder.videoMessage.setVisibility(View.VISIBLE);
                            holder.message.setVisibility(View.GONE);
                            // A text message with attrs is a call notice: ACTION_CALL means a call
                            // started, ACTION_END_CALL that it was cancelled.
                            int action = (int) textMessage.getAttrs().get("action");
                            if (action == Constant.ACTION_CALL) {
                                holder.videoMessage.setText("[开始通话]");
                            } else if (action == Constant.ACTION_END_CALL) {
                                holder.videoMessage.setText("[对方取消通话]");
                            }
                        } else {
                            holder.message.setText(textMessage.getText());
                        }
                    } else {

                        if (textMessage.getAttrs() != null) {
                            holder.videoMessage.setVisibility(View.VISIBLE);
                            holder.message.setVisibility(View.GONE);
                            int action = (int) textMessage.getAttrs().get("action");
                            if (action == Constant.ACTION_CALL) {
                                holder.videoMessage.setText("[开始通话]");
                            } else if (action == Constant.ACTION_END_CALL) {
                                holder.videoMessage.setText("[取消通话]");
                            }
                        } else {
                            holder.message.setText(textMessage.getText());
                        }
                    }
                    break;
                }
                // Any other type code falls back to a generic label.
                default: {//未知类型
                    holder.message.setText("[未知消息类型]");
                    break;
                }
            }
        }
    }

    /**
     * The failure marker is hidden first, so only the Failed status shows it. Sending shows the
     * wheel, and every other status hides it.
     */
    private void setProgressWheel(MessageViewHolder holder,AVIMMessage message){
        holder.mSendFailed.setVisibility(View.GONE);
        switch (message.getMessageStatus()) {

            case AVIMMessageStatusSending: {
                holder.mProgressWheel.setVisibility(View.VISIBLE);

                break;
            }
            case AVIMMessageStatusSent: {
                holder.mProgressWheel.setVisibility(View.GONE);

                break;
            }
            case AVIMMessageStatusFailed:{
                holder.mProgressWheel.setVisibility(View.GONE);
                holder.mSendFailed.setVisibility(View.VISIBLE);
                break;
            }
            default:
                holder.mProgressWheel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return MessageCache.size(mConversationId);
    }


    /**
     * Inner class so that click handlers can reach the conversation id, the context and the send
     * listener.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        String userId;
        /**
         * Position of the latest bind, used to fetch the message again on tap.
         */
        int cachePosition;

        @Bind(R.id.txt_time)
        TextView time;
        @Bind(R.id.txt_sender)
        TextView sender;
        @Bind(R.id.img_photo)
        ImageView photo;
        @Bind(R.id.txt_message)
        TextView message;
        @Bind(R.id.txt_message_video)
        TextView videoMessage;
        @Bind(R.id.img_message)
        ImageView imageMessage;
        @Bind(R.id.img_messageContainer)
        ViewGroup imageMessageContainer;
        @Bind(R.id.progressWheel)
        ProgressWheel mProgressWheel;
        @Bind(R.id.img_send_failed)
        ImageView mSendFailed;

        @OnClick(R.id.img_photo)
        void onClickPhoto(){
        }

        /**
         * Status is set to Sending before the refresh, so the rebind shows the wheel in place of
         * the failure marker while the listener sends.
         */
        @OnClick(R.id.txt_message)
        void onClickMessage(){
            AVIMMessage message = MessageCache.get(mConversationId, cachePosition);
            if(message.getMessageStatus() == AVIMMessage.AVIMMessageStatus.AVIMMessageStatusFailed){
                message.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
                MessageAdapter.this.notifyDataSetChanged();
                sendListener.sendMessage(message);
            }
        }

        @OnClick(R.id.txt_message_video)
        void onClickVideo(){

        }

        /**
         * Tapping the row outside the child views that have their own click handlers hides the
         * soft keyboard.
         */
        public MessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.hideSoftInput(mContext);
                }
            });
        }
    }

    /**
     * Receives a message already marked Sending, with the list refreshed, for the caller to send
     * again.
     */
    public interface OnSendMessageListener{
        public void sendMessage(AVIMMessage message);
    }
}
