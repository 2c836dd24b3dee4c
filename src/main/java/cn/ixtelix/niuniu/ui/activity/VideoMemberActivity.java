/*
 * Lets the user pick members for a group video call. initData reads the "begin" flag and any
 * members already chosen, then builds a fixed list of three candidate accounts. initViews sets up
 * the title bar action and both lists. Check changes in VideoMemberAdapter come back through
 * onCheck and onUnCheck, which keep the horizontal MembersAdapter strip in step. With begin true,
 * the action starts GroupVideoActivity with the selected members. Otherwise it returns the newly
 * added members as the activity result.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.MembersAdapter;
import cn.ixtelix.niuniu.adapter.VideoMemberAdapter;
import cn.ixtelix.niuniu.base.ActivityBuilder;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.video.GroupVideoActivity;

import java.util.ArrayList;

public class VideoMemberActivity extends BaseActivity implements VideoMemberAdapter.OnCheckListener{

    @Bind(R.id.recycler_select)
    RecyclerView mRecyclerView;
    @Bind(R.id.recycler_member)
    RecyclerView mMember;
    @Bind(R.id.titleBar)
    TitleBar titleBar;

    private VideoMemberAdapter mAdapter;
    private MembersAdapter membersAdapter;
    /**
     * The candidate accounts shown in the checkable list; initData fills it with exactly three
     * entries.
     */
    private ArrayList<AccountModel> memberList = new ArrayList<AccountModel>();
    /**
     * Members already chosen when the screen opened; it stays empty if no "members" list was
     * passed.
     */
    private ArrayList<AccountModel> hasList = new ArrayList<AccountModel>();

    /**
     * When true the title action starts the call; when false it returns the additions to the
     * caller.
     */
    private boolean isBegin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_member);
        ButterKnife.bind(this);
        // initData must run before initViews, which reads isBegin, hasList and memberList.
        initData();
        initViews();
    }

    private void initData() {

        // A missing "begin" extra counts as starting a new call.
        isBegin = getIntent().getBooleanExtra("begin",true);
        //已经选择的
        ArrayList<AccountModel> result = getIntent().getExtras().getParcelableArrayList("members");
        if (result != null) {
            hasList = result;
        }
        // The loop runs for i = 1, 2 and 3, looking up one fixed uid on each pass. A cached user
        // supplies the nickname and photo. Otherwise a placeholder is used, so an uncached second
        // uid gives the nickname "User2" and a null photo URL.
        for (int i = 1; i < 4;i++) {
            if (i == 1) {
                UserModel userModel = UserCache.findById(this, "207648");
                if (userModel != null) {
                    AccountModel accountModel = new AccountModel(userModel.getUid(), userModel.getNickname(), userModel.getPhotoUrl());
                    memberList.add(accountModel);
                } else {
                    AccountModel accountModel = new AccountModel("207648", "User" + i, null);
                    memberList.add(accountModel);
                }
            } else if (i == 2) {
                UserModel userModel = UserCache.findById(this, "712854");
                if (userModel != null) {
                    AccountModel accountModel = new AccountModel(userModel.getUid(), userModel.getNickname(), userModel.getPhotoUrl());
                    memberList.add(accountModel);
                }  else {
                    AccountModel accountModel = new AccountModel("712854", "User" + i, null);
                    memberList.add(accountModel);
                }
            }  else {
                UserModel userModel = UserCache.findById(this, "863975");
                if (userModel != null) {
                    AccountModel accountModel = new AccountModel(userModel.getUid(), userModel.getNickname(), userModel.getPhotoUrl());
                    memberList.add(accountModel);
                } else {
                    AccountModel accountModel = new AccountModel("863975", "User" + i, null);
                    memberList.add(accountModel);
                }
            }
        }
    }

    private void initViews() {
        titleBar.bindActivity(this,true);
        titleBar.setBackgroundResource(R.color.gray_60);
        titleBar.setTitle("选择成员");
        titleBar.setTitleTextColor(getResources().getColor(R.color.white));

        if (isBegin) {
            titleBar.addText("视频", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least one member must be selected; the selection is passed as "members"
                    // to GroupVideoActivity, and this screen finishes.
                    if (mAdapter.getMembers().size() > 0) {
                        Intent intent = new Intent(VideoMemberActivity.this, GroupVideoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("members", mAdapter.getMembers());
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    } else {
                        ActivityHelper.showToast(VideoMemberActivity.this,"请至少选择一位成员");
                    }
                }
            }, getResources().getColor(R.color.green_button));


        } else {
            titleBar.addText("完成", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the members added on this screen are returned. If none were added, the
                    // screen finishes without setResult, so the caller gets the default
                    // RESULT_CANCELED.
                    if (mAdapter.getAddMembers().size() > 0) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("members", mAdapter.getAddMembers());
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        finish();
                    }
                }
            }, getResources().getColor(R.color.green_button));
        }

        initRecyclerViews();
    }

    /**
     * The strip is seeded with hasList before any check happens, so members chosen earlier appear
     * at once. The list adapter gets this activity as its OnCheckListener.
     */
    private void initRecyclerViews() {
        membersAdapter = new MembersAdapter(this);
        mMember.setLayoutManager(new LinearLayoutManager(VideoMemberActivity.this, LinearLayoutManager.HORIZONTAL, false));
        mMember.setAdapter(membersAdapter);
        mMember.setItemAnimator(new DefaultItemAnimator());
        if (hasList.size() > 0) {
            membersAdapter.resetAllAndNotify(hasList);
        }

        mAdapter = new VideoMemberAdapter(this, memberList, hasList, this, getResources().getColor(R.color.white));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onCheck(AccountModel accountModel) {
        // A check appends a single account to the strip.
        membersAdapter.addAndNotify(accountModel);
    }

    @Override
    public void onUnCheck(AccountModel accountModel) {
        // An uncheck rebuilds the whole strip from the adapter's current selection rather than
        // removing one entry.
        membersAdapter.resetAllAndNotify(mAdapter.getMembers());
    }

    /**
     * If setData is never called, the intent carries an empty list and begin set to true.
     */
    public static class Builder extends ActivityBuilder {

        private ArrayList<AccountModel> list = new ArrayList<AccountModel>();
        private boolean isBegin = true;

        public Builder(Context context) {
            super(context);
        }

        public Builder setData(ArrayList<AccountModel> list,boolean isBegin) {
            this.list = list;
            this.isBegin = isBegin;
            return this;
        }

        @Override
        public Intent create() {
            Intent intent = new Intent(getContext(), VideoMemberActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("members", list);
            intent.putExtras(bundle);
            intent.putExtra("begin",isBegin);
            return intent;
        }
    }
}
