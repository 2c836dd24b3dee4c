/*
 * Lets the user choose members and then opens a conversation with them on the server. Chosen
 * accounts come back from MemberSelectActivity through onActivityResult, or arrive as an
 * AddMemberEvent on the event bus. They are kept in two places: members, an ordered list, and map,
 * keyed by uid. After each change the adapter is reset from members. The title-bar done action
 * starts GetConversationTask, guarded by lock. With one member the task asks for a one-to-one
 * conversation, and with more it creates a group. It then caches the results, opens ChatActivity
 * and finishes; on failure it clears lock so the user can retry.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.MembersAdapter;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.database.NewConversationManager;
import cn.ixtelix.niuniu.content.event.AddMemberEvent;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.NewConversationEvent;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.GroupMembersModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
import cn.ixtelix.niuniu.content.model.MembersModel;
import cn.ixtelix.niuniu.content.model.NewConversationModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

import com.orhanobut.logger.Logger;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;

public class CreateGroupActivity extends BaseActivity {

    /**
     * Request codes that tell onActivityResult whether the selector was opened to add members or
     * to remove them.
     */
    private static final int REQUEST_SELECT = 0x0100;
    private static final int REQUEST_REMOVE = 0x0200;

    @Bind(R.id.titleBar) TitleBar titleBar;
    @Bind(R.id.recycler_members) RecyclerView mRecyclerView;

    private MembersAdapter mAdapter;

    /**
     * members gives the display order, while map indexes the same accounts by uid so duplicates
     * can be detected and members can be rebuilt after removals.
     */
    private ArrayList<AccountModel> members = new ArrayList<>();
    private HashMap<String,AccountModel> map = new HashMap<>();

    /**
     * Set when a GetConversationTask starts and cleared only when it fails, so a second tap cannot
     * start a parallel request.
     */
    private boolean lock = false;

    /**
     * Receives accounts posted on the event bus while the activity is registered (from onCreate to
     * onDestroy). A null account is ignored, and a uid already in map only shows a toast.
     */
    @Subscribe
    public void handleAddMember(AddMemberEvent event) {
        AccountModel accountModel = event.getAccountModel();
        if (accountModel != null) {
            if(!map.containsKey(accountModel.getUid())) {
                map.put(accountModel.getUid(),accountModel);
                members.add(accountModel);
                mAdapter.resetAllAndNotify(members);
            } else {
                ActivityHelper.showToast(this,"已添加");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        ButterKnife.bind(this);
        // Registration is what makes handleAddMember receive events, and the matching unregister
        // in onDestroy stops the bus from delivering to a destroyed activity.
        EventManager.register(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.unregister(this);
    }

    private void initViews() {
        titleBar.bindActivity(this, true);
        titleBar.setTitle("创建群组");
        titleBar.addText("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one other member is needed, because the task always adds the current
                // user itself.
                if(members.size() < 1) {
                    ActivityHelper.showToast(getApplicationContext(),"请至少添加一人");
                    return;
                }
                if(!lock) {
                    lock = true;
                    new GetConversationTask().execute();
                }
            }
        });

        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        // The adapter callbacks gate the selector: it opens for adding only while fewer than three
        // members are chosen, and for removing only when there is at least one member.
        mRecyclerView.setAdapter(mAdapter = new MembersAdapter(this, new MembersAdapter.OnClickAddListener() {
            @Override
            public void onAdd() {
                if(members.size() < 3)
                    intoSelect(true);
                else
                    ActivityHelper.showToast(getApplicationContext(), "群组添加人数已上限！");
            }
        }, new MembersAdapter.OnClickRemoveListener() {
            @Override
            public void onRemove() {
                if(members.size() > 0)
                    intoSelect(false);
                else
                    ActivityHelper.showToast(getApplicationContext(), "还没有添加成员");
            }
        }, true));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Passes the current members so the selector can show them, and isAdd picks the request code
     * that routes the result to the add or remove branch.
     */
    private void intoSelect(boolean isAdd) {
        Intent intent = new Intent(this, MemberSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("members",members);
        intent.putExtras(bundle);
        intent.putExtra("isAdd",isAdd);
        if(isAdd)
            startActivityForResult(intent,REQUEST_SELECT);
        else
            startActivityForResult(intent,REQUEST_REMOVE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT:
                if (resultCode == RESULT_OK) {
                    // Returned accounts are put into map (the same uid overwrites) and appended to
                    // members without a duplicate check. The adapter is reset even when the list
                    // is empty.
                    ArrayList<AccountModel> list = data.getExtras().getParcelableArrayList("members");
                    if(list != null && list.size() > 0) {
                        for(AccountModel accountModel : list) {
                            map.put(accountModel.getUid(),accountModel);
                        }
                        for(AccountModel accountModel : list) {
                            members.add(accountModel);
                        }
                    }
                    mAdapter.resetAllAndNotify(members);
                }
                break;
            case REQUEST_REMOVE:
                if (resultCode == RESULT_OK) {
                    // The returned list holds the accounts to drop. Their uids are removed from
                    // map, and members is rebuilt from what is left in map. For example, members
                    // [A, B, C] with B returned leaves map {A, C}, and members is refilled in
                    // HashMap key order, so the display order can change. An empty or null list
                    // leaves everything as it was.
                    ArrayList<AccountModel> list = data.getExtras().getParcelableArrayList("members");
                    if(list != null && list.size() > 0) {
                        members = new ArrayList<>();
                        for(AccountModel accountModel : list) {
                            if(map.containsKey(accountModel.getUid()))
                                map.remove(accountModel.getUid());
                        }
                        for(String key : map.keySet()) {
                            if(map.containsKey(key))
                                members.add(map.get(key));
                        }
                        mAdapter.resetAllAndNotify(members);
                    }
                }
                break;
        }
    }

    /**
     * Does the network work off the UI thread and returns an HTTP-like status. onPostExecute then
     * acts on that status on the UI thread.
     */
    private class GetConversationTask extends RestAsyncTask {

        private NewConversationModel conversation;
        private ConversationModel mConversation;
        private String conversationId;
        /**
         * Accounts that are handed to ChatActivity: the single partner in the one-to-one case, or
         * every user the server returns for a group.
         */
        private ArrayList<AccountModel> list = new ArrayList<>();

        public GetConversationTask() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Each uid is prepended with a trailing dot, and the current user id goes last.
                // For members [a, b] this gives "a." and then "b.a.", and finally "b.a.<self>".
                // The string is used only for the group request.
                String memberIds = "";
                for(AccountModel accountModel : members) {
                    memberIds = accountModel.getUid()+ "."+ memberIds;
                }
                memberIds += AccountManager.getUserId(CreateGroupActivity.this);
                Logger.e(memberIds);
                // With exactly one member, the conversation id is requested for the pair (that
                // member and the current user), and the returned conversation is cached.
                if(members.size() == 1) {
                    MembersModel membersModel = new MembersModel();
                    membersModel.addMember(members.get(0).getUid());
                    membersModel.addMember(AccountManager.getUserId(getApplicationContext()));
                    list.add(members.get(0));
                    mConversation = RestClient.createChatService().getConversationId
                            (AccountManager.getToken(CreateGroupActivity.this.getApplicationContext()),membersModel);
                    conversationId = mConversation.getConversationId();
                    ConversationCache.add(getApplicationContext(),mConversation);
                } else {
                    // With two or more members a group is created. Each user in the response
                    // becomes an AccountModel, which is added to list and stored locally as a
                    // member of the new conversation, and the users are also put in UserCache.
                    GroupMembersModel membersModel = new GroupMembersModel(memberIds);
                    conversation = RestClient.createChatService().createGroup(AccountManager.getToken(CreateGroupActivity.this),membersModel);
                    conversationId = conversation.getConversationId();
                    for(UserModel userModel : conversation.getUsers()) {
                        AccountModel accountModel = new AccountModel(userModel.getUid(),userModel.getNickname(),userModel.getPhotoUrl());
                        list.add(accountModel);
                        MemberModel memberModel = new MemberModel(conversation.getConversationId(),accountModel);
                        NewConversationManager.createInstance().add(CreateGroupActivity.this.getApplicationContext(),memberModel);
                    }
                    UserCache.putUsers(getApplicationContext(),conversation.getUsers());
                }
                return 200;
            } catch (RetrofitError error) {
                Logger.e(error, error.getMessage());
                return error.getResponse() != null
                        ? error.getResponse().getStatus()
                        : 500;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // On success this posts NewConversationEvent, opens ChatActivity (with the group flag
            // set when there was more than one member) and closes this screen. Any other status
            // releases lock and shows a failure toast.
            switch (status) {
                case 200:
                    EventManager.post(new NewConversationEvent());
                    ActivityHelper.showToast(getApplicationContext(),"创建成功");
                    if(members.size() == 1) {
                        new ChatActivity.Builder(CreateGroupActivity.this,conversationId,list,false).start();
                    } else {
                        new ChatActivity.Builder(CreateGroupActivity.this,conversationId,list,true).start();
                    }
                    finish();
                    break;
                default:
                    lock = false;
                    ActivityHelper.showToast(getApplicationContext(),"创建失败");
                    break;
            }
        }
    }
}
