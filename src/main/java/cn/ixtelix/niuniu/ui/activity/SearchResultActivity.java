/*
 * Shows a user passed in by Builder, with photo, nickname and ID, plus exactly one action button
 * chosen by the isAdd extra. The message button runs GetConversationTask, which asks the chat
 * service for a conversation between that user and the signed-in account and caches it. On success
 * the task posts NewConversationEvent and opens ChatActivity; a 401 status signs the user out. The
 * invite button posts an AddMemberEvent for the user and closes the screen. When GuideManager says
 * the chat guide is due, a full-screen guide popup appears shortly after creation, and onDestroy
 * cancels or dismisses it.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.ActivityBuilder;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.GuideManager;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.event.AddMemberEvent;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.NewConversationEvent;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.MembersModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;

import com.makeramen.roundedimageview.RoundedImageView;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import retrofit.RetrofitError;

public class SearchResultActivity extends BaseActivity {

    @Bind(R.id.img_photo)
    RoundedImageView roundedImageView;

    @Bind(R.id.text_name)
    TextView    mName;
    @Bind(R.id.text_id)
    TextView  mId;
    @Bind(R.id.btn_send_msg)
    TextView mSendMessage;
    @Bind(R.id.btn_send_join)
    TextView mSendJoin;
    @Bind(R.id.titleBar)
    TitleBar titleBar;
    /**
     * Filled from the "user" extra; when it is null the header stays blank and both button
     * handlers do nothing.
     */
    private UserModel userModel;
    /**
     * Chooses the single visible action: true shows the invite button, false shows the message
     * button.
     */
    private boolean isAdd = false;
    /**
     * The guide popup; it stays null until showChatWindow first runs, which is why onDestroy
     * checks it.
     */
    PopupWindow mPopWindow;
    /**
     * Created on the main thread, so showChatWindow runs there after its delay.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);
        initViews();

        // The 300 ms delay lets the layout attach to its window first, which showAtLocation needs
        // for its anchor view.
        if (GuideManager.guideBeginChat(this)) {
            mHandler.postDelayed(showChatWindow, 300 );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the guide popup from outliving the activity's window; a guide
        // not yet due is dropped.
        mHandler.removeCallbacks(showChatWindow);
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
    }

    private void initViews() {

        titleBar.bindActivity(this,true);
        titleBar.setTitle("查找结果");

        // getExtras() must return a bundle; Builder always supplies one with the "user" key.
        userModel = getIntent().getExtras().getParcelable("user");
        if (userModel != null) {
            mName.setText(userModel.getNickname());
            // For a uid of 42 the label reads "ID : 42".
            mId.setText("ID : " + userModel.getUid());
            ImageLoaderHelper.build().fromUrl(userModel.getPhotoUrl()).display(roundedImageView);
        }

        // When the extra is absent this defaults to false, so the message button is shown.
        isAdd = getIntent().getBooleanExtra("isAdd",false);
        if (isAdd) {
            mSendMessage.setVisibility(View.GONE);
            mSendJoin.setVisibility(View.VISIBLE);
        } else {
            mSendMessage.setVisibility(View.VISIBLE);
            mSendJoin.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btn_send_msg)
    void onSendMessage() {
        if (userModel != null) {
            // Messaging yourself is refused with a toast; otherwise the conversation lookup runs
            // off the main thread.
            if (userModel.getUid().equals(AccountManager.getUserId(this))) {
                ActivityHelper.showToast(this,"不能和自己通话");
            } else {
                new GetConversationTask().execute();
            }
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btn_send_join)
    void onSendJoin() {
        if (userModel != null) {
            if (userModel.getUid().equals(AccountManager.getUserId(this))) {
                ActivityHelper.showToast(this,"不能邀请自己");
            } else {
                // The event carries only the uid, nickname and photo URL, and the screen closes
                // right after posting it.
                AccountModel accountModel = new AccountModel(userModel.getUid(), userModel.getNickname(), userModel.getPhotoUrl());
                EventManager.post(new AddMemberEvent(accountModel));
                finish();
            }
        }
    }

    /**
     * Fetches or creates the two-person conversation in the background, then acts on the result on
     * the main thread.
     */
    private class GetConversationTask extends RestAsyncTask {

        /**
         * Assigned only when the request succeeds; onPostExecute reads it only in the 200 case.
         */
        private ConversationModel conversation;

        @Override
        protected Integer doInBackground(Void... params) {
            // The status is 200 once both the request and the cache write complete. If Retrofit
            // fails with a response, its real code is used, for example 401. If it fails with no
            // response, such as a network error, the status becomes 500.
            int httpStatus;
            try {
                MembersModel model = new MembersModel();
                model.addMember(userModel.getUid());
                model.addMember(AccountManager.getUserId(SearchResultActivity.this));
                conversation = RestClient.createChatService().getConversationId(AccountManager.getToken(SearchResultActivity.this), model);
                // The cache write happens on this background thread before success is reported.
                ConversationCache.add(SearchResultActivity.this, conversation);
                httpStatus = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                httpStatus = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return httpStatus;
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case 200:
                    EventManager.post(new NewConversationEvent());//刷新conversation

                    // ChatActivity receives a one-element list built from the user the server
                    // returned in the conversation; this local userModel shadows the field.
                    ArrayList<AccountModel> users = new ArrayList<AccountModel>();
                    UserModel userModel = conversation.getUser();
                    AccountModel accountModel = new AccountModel(userModel.getUid(), userModel.getNickname(), userModel.getPhotoUrl());
                    users.add(accountModel);

                    new ChatActivity.Builder(SearchResultActivity.this, conversation.getConversationId(), users, false).start();
                    // Finishing here takes this search result screen out of the back stack once
                    // the chat opens.
                    SearchResultActivity.this.finish();
                    Logger.d("conversationId   " + conversation.getConversationId());
                    break;

                case 401:
                    // A 401 is treated as an invalid session and triggers sign-out.
                    ActivityHelper.signout(SearchResultActivity.this, true);
                    break;

                // Any other status, including the 500 used when there is no response, is only
                // logged.
                default:
                    Logger.e("can't get conversationId   ");
                    break;
            }

        }

    }

    /**
     * Stores the user as a Parcelable under "user" and the flag under "isAdd", the two keys
     * initViews reads back.
     */
    public static class Builder extends ActivityBuilder {

        private Intent intent;

        public Builder(Context context, UserModel user,boolean isAdd) {
            super(context);
            this.intent = new Intent(context, SearchResultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", user);
            intent.putExtras(bundle);
            intent.putExtra("isAdd", isAdd);
        }

        @Override
        public Intent create() {
            return this.intent;
        }
    }

    /**
     * Any earlier popup is dismissed first so repeated runs do not stack windows. The popup covers
     * the whole screen and closes on any tap. mName only serves as the anchor that supplies the
     * window. The guide is recorded through setKeyBeginChat after it is shown.
     */
    Runnable showChatWindow = new Runnable() {
        @Override
        public void run() {
            if (mPopWindow != null) {
                mPopWindow.dismiss();
            }
            View root = LayoutInflater.from(SearchResultActivity.this).inflate(R.layout.layout_guide_chat, null, false);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopWindow.dismiss();
                }
            });
            mPopWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopWindow.showAtLocation(mName, Gravity.BOTTOM, 0, 0);
            GuideManager.setKeyBeginChat(SearchResultActivity.this);
        }
    };

}
