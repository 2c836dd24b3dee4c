/*
 * Lets the user pick members either to add or to remove, then returns the picked members to the
 * caller. The intent supplies an isAdd flag and a "members" list. In remove mode that list is
 * shown as is; in add mode the list is built from the user's conversations, which
 * GetConversationListTask fetches, leaving out anyone already in the supplied list.
 * MemberSelectAdapter renders the rows and holds the selection, and the title bar's done button
 * packs that selection into a "members" extra with RESULT_OK.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.MemberSelectAdapter;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

import com.orhanobut.logger.Logger;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class MemberSelectActivity extends BaseActivity implements MemberSelectAdapter.OnCheckListener {

    @Bind(R.id.titleBar) TitleBar titleBar;
    @Bind(R.id.recycler_members) RecyclerView mRecyclerView;
    @Bind(R.id.search_container) RelativeLayout searchContainer;
    private MemberSelectAdapter mAdapter;
    /**
     * The rows to display: it starts as the intent's list, and in add mode it is either extended
     * or replaced with conversation partners.
     */
    private ArrayList<AccountModel> memberList = new ArrayList<>();
    /**
     * Maps uid to member for the incoming members, so that existing members can be left out of the
     * add candidates.
     */
    private HashMap<String,AccountModel> map = new HashMap<>();
    private ArrayList<AccountModel> partnerList = new ArrayList<>();
    private boolean isAdd = true;
    /**
     * Size of the incoming list, passed to the adapter; it is taken before any fetched rows are
     * added.
     */
    private int count =0;

    @OnClick(R.id.edit_member)
    void onSearch(){
        new SearchActivity.Builder(this).start();
        // Finishing here ends the selection without setting a result.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_select);
        ButterKnife.bind(this);

        // In remove mode initData attaches the adapter at once; in add mode the adapter is
        // attached only when the task completes.
        initData();
        initViews();
    }

    private void initData(){
        isAdd = getIntent().getBooleanExtra("isAdd",true);
        memberList = getIntent().getParcelableArrayListExtra("members");
        count = memberList.size();
        if(isAdd){
            // If the incoming list is empty, every conversation partner is appended to it. If it
            // is not empty, its uids are indexed first so the task can filter them out.
            if(memberList.size()==0){
                new GetConversationListTask(true).execute();
            }else {
                for(AccountModel accountModel : memberList){
                    map.put(accountModel.getUid(),accountModel);
                }
                new GetConversationListTask(false).execute();
            }
        }else {
            // Remove mode makes no network call; the adapter shows only the members that were
            // passed in.
            mAdapter = new MemberSelectAdapter(this, memberList, count , isAdd ,this, getResources().getColor(R.color.black));
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }

    private void initViews(){
        titleBar.bindActivity(this, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if(isAdd) {
            titleBar.setTitle("添加成员");
        }else {
            titleBar.setTitle("删除成员");
        }
        titleBar.addText("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, or no list yet, no result is set and the caller receives
                // the default RESULT_CANCELED.
                if(mAdapter != null && mAdapter.getMembers().size()>0) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("members", mAdapter.getMembers());
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    Logger.e("SELECT size" + mAdapter.getMembers().size() +"  ");
                }
                finish();
            }
        });
        if(isAdd){
            searchContainer.setVisibility(View.VISIBLE);
        }else {
            searchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The selection is kept in the adapter, so these check callbacks do nothing here.
     */
    @Override
    public void onCheck(AccountModel member) {

    }

    @Override
    public void onUnCheck(AccountModel member) {

    }

    private class GetConversationListTask extends RestAsyncTask {
        private List<ConversationModel> conversationList = new ArrayList<>();
        /**
         * Chooses between appending all partners (empty incoming list) and filtering the partners
         * against map.
         */
        private boolean isInit = true;

        public GetConversationListTask(boolean isInit){
            this.isInit = isInit;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                conversationList = RestClient.createChatService().getConversationList(AccountManager.getToken(getApplicationContext()));
                return HttpStatus.SC_OK;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // A RetrofitError with no response is mapped to 500, so onPostExecute always
                // receives a code.
                return e.getResponse() != null ?
                        e.getResponse().getStatus() : HttpStatus.SC_INTERNAL_SERVER_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Only 200 is handled; for any other code no adapter is attached, and the done button
            // then returns no result.
            switch (code) {
                case HttpStatus.SC_OK:
                    if(isInit){
                        for(ConversationModel c : conversationList){
                            UserModel user = c.getUser();
                            AccountModel account = new AccountModel(user.getUid(),user.getNickname(),user.getPhotoUrl());
                            memberList.add(account);
                        }
                    }else {
                        for(ConversationModel c : conversationList){
                            UserModel user = c.getUser();
                            AccountModel account = new AccountModel(user.getUid(),user.getNickname(),user.getPhotoUrl());
                            partnerList.add(account);
                        }
                        // memberList is replaced here, so incoming members drop out of the
                        // display: with incoming uid a and partners a, b and c, the rows shown are
                        // b and c.
                        memberList = new ArrayList<>();
                        for (AccountModel accountModel : partnerList){
                            if(!map.containsKey(accountModel.getUid())){
                                memberList.add(accountModel);
                            }
                        }
                    }
                    mAdapter = new MemberSelectAdapter(MemberSelectActivity.this,memberList, count, isAdd ,MemberSelectActivity.this, getResources().getColor(R.color.black));
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(MemberSelectActivity.this));
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    // An empty list after loading prompts the user to search for friends instead.
                    if(memberList.size()==0){
                        ActivityHelper.showToast(MemberSelectActivity.this,"请搜索添加好友");
                    }
                    break;
            }
        }
    }
}
