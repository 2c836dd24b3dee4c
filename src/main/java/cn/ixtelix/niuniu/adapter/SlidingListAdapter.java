/*
 * Feeds a RecyclerView from a list of NewConversationModel entries, each shown as a swipeable
 * SlidingButton row with a delete button. Binding a row seeds the local member store from the
 * conversation's users when it has none. It then picks a preview text and date from
 * ConversationCache, or else from the last cached message, and draws either a group tile coloured
 * from the conversation id or the other user's name and photo. One open row is tracked in mMenu.
 * Clicks, delete confirmations, server delete results and search closing are reported to the
 * hosting Context.
 */
package cn.ixtelix.niuniu.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.database.NewConversationManager;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
import cn.ixtelix.niuniu.content.model.NewConversationModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.SlidingButton;
import cn.ixtelix.niuniu.utils.ConversationHelper;
import cn.ixtelix.niuniu.utils.DateUtils;
import cn.ixtelix.niuniu.utils.MeasureUtils;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.makeramen.roundedimageview.RoundedImageView;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class SlidingListAdapter extends RecyclerView.Adapter<SlidingListAdapter.MyViewHolder> implements SlidingButton.IonSlidingButtonListener {

    private Context mContext;
    /**
     * The constructor overwrites this with the caller's list, which the adapter then shares.
     */
    private List<NewConversationModel> mDatas = new ArrayList<>();
    private SlidingButton mMenu = null;
    private IonSlidingViewClickListener mIDeleteBtnClickListener;

    /**
     * Six group tile colours; a conversation's id picks one by its last hex digit modulo 6.
     */
    private int[] mColor = {R.color.bg_blue,
            R.color.bg_red,
            R.color.bg_green,
            R.color.bg_orange,
            R.color.bg_yellow,
            R.color.bg_purple};

    public SlidingListAdapter(Context mContext, List<NewConversationModel> datas) {
        this.mContext = mContext;
        this.mDatas = datas;
        // The cast throws ClassCastException at once if the Context does not implement
        // IonSlidingViewClickListener.
        mIDeleteBtnClickListener = (IonSlidingViewClickListener) mContext;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final NewConversationModel conversationModel = mDatas.get(position);
        // members keeps the result of this lookup, taken before any seeding below. The delete
        // handler tests it for null, so a row bound while no members were stored offers no confirm
        // dialog from that bind.
        final List<MemberModel> members = NewConversationManager.createInstance().getMembers(mContext, conversationModel.getConversationId());
        // With no stored members, each user becomes a MemberModel under this conversation id and
        // is added, so later binds find them.
        if (members == null || members.size() == 0) {
            List<UserModel> users = conversationModel.getUsers();
            for (UserModel user : users) {
                AccountModel accountModel = new AccountModel(user.getUid(),user.getNickname(),user.getPhotoUrl());
                MemberModel member = new MemberModel(conversationModel.getConversationId(), accountModel);
                NewConversationManager.createInstance().add(mContext, member);
            }
        }

        String lastMessage;
        String date;

        ConversationModel lastConversation = ConversationCache.findById(mContext, conversationModel.getConversationId());
        if (lastConversation != null) {
            // A cached conversation takes priority: a null last message shows a fixed placeholder
            // label, and a time of 0 falls back to the current time.
            lastMessage = lastConversation.getLastMessage() == null ? "[视频通话]": lastConversation.getLastMessage();
            date = lastConversation.getLastMessageTime() == 0 ? DateUtils.getDate(System.currentTimeMillis()) : DateUtils.getDate(lastConversation.getLastMessageTime());
        } else {
            AVIMMessage lastMsg = MessageCache.getLast(conversationModel.getConversationId());
            if (lastMsg != null) {
                if (lastMsg instanceof AVIMTypedMessage) {
                    AVIMTypedMessage typedMessage = (AVIMTypedMessage) lastMsg;
                    // By the casts below, type -1 is handled as a text message and -2 as an image
                    // message; any other typed message gets a generic label.
                    switch (typedMessage.getMessageType()) {
                        case -1:
                            AVIMTextMessage textMessage = (AVIMTextMessage) lastMsg;
                            lastMessage = textMessage.getText();
                            date = DateUtils.getDate(textMessage.getTimestamp());
                            break;
                        case -2:
                            AVIMImageMessage imageMessage = (AVIMImageMessage) lastMsg;
                            lastMessage = "[图片]";
                            date = DateUtils.getDate(imageMessage.getTimestamp());
                            break;
                        default:
                            lastMessage = "[未知文件类型]";
                            date = DateUtils.getDate(typedMessage.getTimestamp());
                            break;
                    }
                } else {
                    // An untyped message gives an empty preview but keeps its own timestamp.
                    lastMessage = "";
                    date = DateUtils.getDate(lastMsg.getTimestamp());
                }
            } else {
                // With no cached message at all, the preview is empty and the date is now.
                lastMessage = "";
                date = DateUtils.getDate(System.currentTimeMillis());
            }
        }


        // More than two users counts as a group. Each nickname goes in front of the name so far,
        // followed by the separator, so users A, B, C give 'C、B、A、'.
        if (conversationModel.getUsers().size() > 2) {
            String name = "";
            for (UserModel user : conversationModel.getUsers()) {
                name = user.getNickname() + "、" + name;
            }
            holder.mName.setText(name);
            // Visibility is set in both branches because holders are reused across rows of either
            // kind.
            holder.image.setVisibility(View.GONE);
            // 以会话 id 的最后一位十六进制字符选择群聊背景色
            String id = conversationModel.getConversationId();
            // Only the last character is parsed, as hex: an id ending in 'b' gives 11, and 11 % 6
            // = 5 selects bg_purple. A last character that is not a hex digit makes parseInt throw
            // NumberFormatException, and an empty id makes substring throw.
            id = id.substring(id.length()-1);
            int color = Integer.parseInt(id, 16);
            holder.imgBg.setImageResource(mColor[color%6]);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            String name = "";
            String photoUrl = "";
            for (UserModel user : conversationModel.getUsers()) {
                // The shown user is the last one whose uid differs from the signed-in user's. If
                // there is none, name and photo stay empty and the default picture is used.
                if (!AccountManager.getUserId(mContext).equals(user.getUid())) {
                    name = user.getNickname();
                    photoUrl = user.getPhotoUrl();
                }
            }
            holder.mName.setText(name);
            if (TextUtils.isEmpty(photoUrl)) {
                holder.image.setImageResource(R.mipmap.ic_personphotot);
            }else {
                ImageLoaderHelper.build().fromUrl(photoUrl).display(holder.image);
            }
        }

        holder.mTips.setText(lastMessage);
        holder.mDate.setText(date);
        holder.layout_content.getLayoutParams().width = MeasureUtils.getScreenWidth(mContext);
        holder.layout_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //如果菜单打开则关闭菜单，否则触发点击事件
                if (menuIsOpen()) {
                    closeMenu();
                } else {
                    int n = holder.getLayoutPosition();
                    mIDeleteBtnClickListener.onItemClick(v, n, conversationModel);
                }
            }
        });

        holder.btn_Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int n = holder.getLayoutPosition();
                // The confirm dialog appears only for a one-to-one conversation (the users include
                // the signed-in one). Otherwise, tapping delete just closes the menu.
                if (members != null) {
                    // Because members holds the lookup from before seeding, a null there closes
                    // the menu without a dialog, even for a conversation of two users.
                    if (conversationModel.getUsers().size() <= 2) {
                        new MaterialDialog.Builder(mContext)
                                .title("删除对话")
                                .content("删除对话后，要重新搜索该用户才能进行聊天")
                                .positiveText(R.string.action_confirm)
                                .negativeText(R.string.action_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    // The third argument is the last index of the whole
                                                    // list, not this row's index: with five
                                                    // conversations it is 4. The row's own position goes
                                                    // in n.
                                                    mIDeleteBtnClickListener.onDeleteBtnCilck(v, n, mDatas.size()-1);
                                                    closeMenu();
                                                }
                                            }
                                )
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    closeMenu();
                                                }
                                            }
                                )
                                .show();
                    } else {
                        closeMenu();
                    }
                } else {
                    closeMenu();
                }

            }
        });

        // The notice for this conversation is read from ConversationCache and applied to the tip
        // views on every bind.
        ConversationHelper.updateNotice(holder.tip, holder.tipContainer, ConversationCache.getNotice(conversationModel.getConversationId()));
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    public void removeData(int position) {
        // 删除数据
        NewConversationModel conversationModel = mDatas.get(position);
        // The server delete starts before the local removal and runs in the background; the row is
        // gone at once, whatever the result.
        new DeleteConversationTask(conversationModel.getConversationId()).execute();
        mDatas.remove(position);
        notifyItemRemoved(position);
    }

    public void changeAllandNotify(List<NewConversationModel> datas) {
        if (mDatas != datas) mDatas.clear();
        // The old list object is emptied, unless it is the one handed in, and the adapter then
        // shares the caller's list.
        mDatas = datas;
        notifyDataSetChanged();
    }

    /**
     * Finds the conversation with this id, copies its latest message and time from
     * ConversationCache into it when the cache has it, moves it to index 0 and redraws every row.
     * With ids a, b, c, refreshView("c") leaves c, a, b. An unknown id moves nothing but still
     * redraws. If the id occurs more than once, the last match is the one moved.
     */
    public void refreshView(String id) {
        int position = -1;
        NewConversationModel match = null;
        for (NewConversationModel conversation : mDatas) {
            if (conversation.getConversationId().equals(id)) {
                position = mDatas.indexOf(conversation);
                match = conversation;
                ConversationModel model = ConversationCache.findById(mContext,id);
                if (model != null){
                    mDatas.get(mDatas.indexOf(conversation)).setLastMessage(model.getLastMessage());
                    mDatas.get(mDatas.indexOf(conversation)).setLastMessageTime(model.getLastMessageTime());
                }
            }
        }

        // The move happens after the loop, because removing from mDatas inside the for-each would
        // break the iteration.
        if (position != -1) {
            mDatas.remove(position);
            mDatas.add(0, match);
        }
        notifyDataSetChanged();
    }


    @Override
    public void onMenuIsOpen(View view) {
        mMenu = (SlidingButton) view;
    }

    @Override
    public void onDownOrMove(SlidingButton slidingButton) {
        if (menuIsOpen()) {
            if (mMenu != slidingButton) {
                closeMenu();
            }
        }
        // Every down or move on any row asks the listener to close the search, whether or not a
        // menu was open.
        mIDeleteBtnClickListener.onCloseSearch();
    }

    public void closeMenu() {
        if (menuIsOpen()) {
            mMenu.closeMenu();
            mMenu = null;
        }
    }

    public Boolean menuIsOpen() {
        return mMenu != null ? true : false;
    }

    private class DeleteConversationTask extends RestAsyncTask {

        private String conversationId;

        public DeleteConversationTask(String conversationId) {
            this.conversationId = conversationId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer result;
            try {
                RestClient.createChatService().deleteConversation(AccountManager.getToken(mContext), conversationId);
                // Any call that returns without throwing counts as 200.
                result = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // No response, as in a network failure, maps to 500; otherwise the HTTP status is
                // kept.
                result = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only 200 is reported, with the conversation id; any other status is dropped, and the
            // row stays removed locally.
            switch (result) {
                case 200:
                    mIDeleteBtnClickListener.onDeleteSuccess(conversationId);
                    break;
                default:
                    break;
            }
        }
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.txt_tip)
        TextView tip;

        @Bind(R.id.img_photo)
        RoundedImageView image;

        @Bind(R.id.bg_img)
        RoundedImageView imgBg;

        @Bind(R.id.tv_delete)
        RelativeLayout btn_Delete;

        @Bind(R.id.vg_tipContainer)
        ViewGroup tipContainer;

        @Bind(R.id.layout_content)
        ViewGroup layout_content;

        @Bind(R.id.text_name)
        TextView mName;

        @Bind(R.id.text_tips)
        TextView mTips;

        @Bind(R.id.text_date)
        TextView mDate;

        public MyViewHolder(View itemView) {
            super(itemView);
            // The row view must be a SlidingButton because it is cast. Registering this adapter is
            // how mMenu hears of opened rows and how touches reach onDownOrMove.
            ButterKnife.bind(this, itemView);
            ((SlidingButton) itemView).setSlidingButtonListener(SlidingListAdapter.this);
        }
    }

    /**
     * The hosting Context implements this. onDeleteBtnCilck gets the row position and the
     * last-index value from the dialog, and onDeleteSuccess gets the id of a conversation the
     * server deleted.
     */
    public interface IonSlidingViewClickListener {
        void onItemClick(View view, int position, NewConversationModel conversation);
        void onDeleteBtnCilck(View view, int position, int index);
        void onDeleteSuccess(String id);
        void onCloseSearch();
    }

}
