/*
 * Runs the main conversation screen. It sends a user who is not signed in to SigninActivity, opens
 * the chat connection, registers the push installation and checks for an app update. The user's
 * conversations appear in a RecyclerView with pull-to-refresh, a navigation drawer and a title-bar
 * search. The conversation list field is shared state: background tasks replace it with a fresh
 * server copy, then hand it to SlidingListAdapter on the UI thread. onCreate must set the content
 * view and call ButterKnife.bind before computeScreenHeight, setAdpater and initViews, because
 * those touch the bound views; event handlers are registered in onCreate and unregistered in
 * onDestroy.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.SlidingListAdapter;
import cn.ixtelix.niuniu.base.ActivityBuilder;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.GuideManager;
import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.event.EventManager;
import cn.ixtelix.niuniu.content.event.NewConversationEvent;
import cn.ixtelix.niuniu.content.event.ReceiveMessageEvent;
import cn.ixtelix.niuniu.content.event.UpdateNoticeEvent;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.NewConversationModel;
import cn.ixtelix.niuniu.content.model.UpdateModel;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.ui.widget.ptr.CustomPtrFrameLayout;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;
import cn.ixtelix.niuniu.utils.leancloud.AVIMHelper;
import cn.ixtelix.niuniu.video.NetworkConnectivityUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.makeramen.roundedimageview.RoundedImageView;
import com.orhanobut.logger.Logger;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class MainActivity extends BaseActivity implements SlidingListAdapter.IonSlidingViewClickListener, TitleBar.SearchBarListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code that onActivityResult matches to recognise the return from SigninActivity.
     */
    private static final int REQUEST_SIGNIN = 1;
    @Bind(R.id.id_drawer_layout)
    DrawerLayout mDrawerLayout;
    @Bind(R.id.id_nv_menu)
    NavigationView mNavigationView;
    @Bind(R.id.titleBar)
    TitleBar titleBar;
    @Bind(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @Bind(R.id.cpfl_post)
    CustomPtrFrameLayout mPullRefresh;
    @Bind(R.id.bg_default)
    RelativeLayout defaultView;
    private SlidingListAdapter mAdapter;
    /**
     * Background tasks reassign this field to the list the server returned rather than editing it,
     * so the adapter sees the new contents only after changeAllandNotify.
     */
    private List<NewConversationModel> conversationList = new ArrayList<NewConversationModel>();
    /**
     * Drawer-header views, found in setupDrawerContent and refreshed in onActivityResult after a
     * sign-in.
     */
    private TextView mName;
    private TextView mTips;
    private RoundedImageView mPhoto;
    /**
     * Only one guide popup is kept; each guide runnable dismisses the previous one before building
     * its own.
     */
    PopupWindow mPopWindow;
    /**
     * Created during construction on the UI thread, so runnables posted to it, such as the guide
     * popups, run there too.
     */
    Handler mHandler = new Handler();

    /**
     * Shows the add-button guide as a full-width popup anchored at the bottom, sized by
     * app_height. The guide is marked as seen only when the window has focus and the popup is
     * really shown; otherwise it stays pending, and the next successful list load schedules it
     * again. Dismissing it chains to the search-bar guide if that one is still pending.
     */
    Runnable showAddWindow = new Runnable() {
        @Override
        public void run() {
            if (mPopWindow != null) {
                mPopWindow.dismiss();
            }
            final View popView = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_guide, null, false);
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissal also fires the listener set below, which may start the next guide.
                    mPopWindow.dismiss();
                }
            });
            mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, app_height);
            // showAtLocation needs the activity window, so the popup is shown only while the
            // window has focus.
            if (hasWindowFocus()) {
                mPopWindow.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, 0);
                GuideManager.setKeyAddButton(MainActivity.this);
            }
            mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Posted rather than run directly so the next popup is built after this
                    // dismissal has finished.
                    if (GuideManager.guideSearchBar(MainActivity.this)) {
                        mHandler.post(showSearchWindow);
                    }
                }
            });
        }
    };
    /**
     * Follows the same pattern as showAddWindow for the search-bar guide, but chains to nothing
     * when dismissed.
     */
    Runnable showSearchWindow = new Runnable() {
        @Override
        public void run() {
            if (mPopWindow != null) {
                mPopWindow.dismiss();
            }
            final View popView = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_search_guide, null, false);
            popView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopWindow.dismiss();
                }
            });
            mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, app_height);
            if (hasWindowFocus()) {
                mPopWindow.showAtLocation(mRecyclerView, Gravity.BOTTOM, 0, 0);
                GuideManager.setKeySearchBar(MainActivity.this);
            }
        }
    };

    /**
     * Reloads the whole conversation list whenever a new conversation is announced.
     */
    @Subscribe
    public void handleNewConversation(NewConversationEvent event) {
        new GetConversationListTask().execute();
    }

    /**
     * A received message always makes the list visible. If its conversation is already listed,
     * only that row is refreshed; otherwise the list is fetched again and the conversation is
     * moved to the top. Example: listed ids A and B with a message for C, so
     * GetNewConversationListTask(C) runs.
     */
    @Subscribe
    public void handleReceiveMessage(ReceiveMessageEvent event) {
        mRecyclerView.setVisibility(View.VISIBLE);
        defaultView.setVisibility(View.GONE);
        String id = event.getConversationId();
        boolean has = false;
        for (NewConversationModel c : conversationList) {
            if (c.getConversationId().equals(id)) {
                has = true;
            }
        }
        // Registration in onCreate happens before setAdpater, so an early event can find mAdapter
        // still null; it is then ignored after the visibility switch.
        if (mAdapter != null) {
            if (has) {
                mAdapter.refreshView(id);
            } else {
                new GetNewConversationListTask(id).execute();
            }
        }
    }

    /**
     * Redraws every row from the adapter's current data without fetching anything.
     */
    @Subscribe
    public void handleUpdateNotice(UpdateNoticeEvent event) {
        mAdapter.notifyDataSetChanged();

    }

    /**
     * If nobody is signed in, SigninActivity is started for a result but the rest of onCreate
     * still runs; onActivityResult then opens the chat connection and loads the list. The update
     * check runs in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AccountManager.isSignin(this)) {
            startActivityForResult(new Intent(this, SigninActivity.class), REQUEST_SIGNIN);
        } else {
            AVIMHelper.open(AccountManager.getUserId(this));
            initLeanCloud();
        }
        new NeedUpdateTask().execute();
        setContentView(R.layout.activity_main);
        // Must come before every use of the @Bind fields below.
        ButterKnife.bind(this);


        Logger.d("ClientID" + AccountManager.getUserId(this));

        // Registered before the adapter exists, which is why handleReceiveMessage checks mAdapter
        // for null.
        EventManager.register(this);
        computeScreenHeight();
        setAdpater();
        initViews();
    }

    /**
     * Guide popup height in pixels; it stays 100 until computeScreenHeight replaces it in
     * onCreate.
     */
    private int app_height = 100;

    /**
     * 计算可见窗口去掉状态栏后的高度
     */
    private void computeScreenHeight() {
        // Example: a 1794 px visible frame and a 63 px status bar give app_height 1731.
        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        app_height = outRect.height() - getStatusBarHeight();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when no
     * such resource exists, and the method then returns 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Makes MainActivity the default target opened from push notifications. The device
     * installation is re-saved only when a network is available; offline, a toast is shown and the
     * update is skipped.
     */
    private void initLeanCloud() {
        PushService.setDefaultPushCallback(this, MainActivity.class);
        if (NetworkConnectivityUtils.isConnectedToNetwork(this)) {
            updateDeviceToken();
        } else {
            ActivityHelper.showToast(this, "网络连接失败");
        }

    }

    /**
     * Saves the current push installation in the background. Only after a successful save is its
     * installation id sent to the account service; a failure is just logged.
     */
    public void updateDeviceToken() {
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e != null) {
                    Logger.e(e.getMessage(), e);
                } else {
                    new UpdateMyInstallationIdTask(AVInstallation.getCurrentInstallation().getInstallationId()).execute();
                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.unregister(this);
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return dealKeyEvent(keyCode, event);
    }

    /**
     * Back sends the user to the home screen with a HOME intent instead of finishing, so the
     * activity stays alive in the background. Every other key falls through to the default
     * handling.
     */
    private boolean dealKeyEvent(int keyCode, KeyEvent event) {
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                flag = true;
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;

    }


    /**
     * After a successful sign-in, this refreshes the drawer header, which showed the stored values
     * from before sign-in. It then opens the chat connection unless it is already open, registers
     * for push and loads the conversations. A cancelled sign-in changes nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGNIN && resultCode == RESULT_OK) {
            mName.setText(AccountManager.getUserName(this));
            mTips.setText("ID:" + AccountManager.getUserId(this));
            ImageLoaderHelper.build().fromUrl(AccountManager.getPhoto(this)).display(mPhoto);
            if (!AVIMHelper.isOpen()) {
                AVIMHelper.open(AccountManager.getUserId(this));
            }
            initLeanCloud();
            new GetConversationListTask().execute();
        }
    }

    /**
     * The adapter receives the list object that exists at this moment; later task results reach it
     * through changeAllandNotify.
     */
    private void setAdpater() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        mAdapter = new SlidingListAdapter(this, conversationList);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

    }


    /**
     * Both title-bar buttons close any open swipe menu in the list. The add button toggles the
     * title bar's post layer, and the menu button opens the drawer from the start edge.
     */
    private void initViews() {
        titleBar.setTitle(getString(R.string.app_name));
        titleBar.addButton(R.mipmap.ic_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (titleBar.isSearch()) {
                    titleBar.closePostLayer();
                } else {
                    titleBar.openPostLayer(MainActivity.this);
                }
                mAdapter.closeMenu();
            }
        });
        titleBar.addButton(R.mipmap.ic_meau, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(GravityCompat.START);
                mAdapter.closeMenu();
            }
        }, true);


        setupDrawerContent(mNavigationView);
        // With cached conversations, the list is shown at once instead of the empty placeholder,
        // before the server fetch below finishes.
        if (ConversationCache.getConversations(MainActivity.this).size() > 0) {
            defaultView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        // A pull gesture starts the same fetch as the initial load, and that task ends the refresh
        // animation when it is done.
        mPullRefresh.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                new GetConversationListTask().execute();
            }
        });
        new GetConversationListTask().execute();
    }

    /**
     * Stops the pull-to-refresh indicator; the fetch tasks call it on success, on failure and on
     * cancellation.
     */
    public void finishLoading() {
        mPullRefresh.refreshComplete();
    }

    /**
     * Fills the drawer header from the stored account and dispatches menu taps by comparing each
     * item's title text with string resources. A title that matches none of the five resources
     * signs the user out and finishes the activity, so a renamed title string would turn its item
     * into sign-out.
     */
    private void setupDrawerContent(NavigationView navigationView) {
        View headerLayout = navigationView.inflateHeaderView(R.layout.header_just_username);
        mName = (TextView) headerLayout.findViewById(R.id.id_username);
        mTips = (TextView) headerLayout.findViewById(R.id.id_intro);
        mPhoto = (RoundedImageView) headerLayout.findViewById(R.id.img_photo);
        mTips.setText("ID:" + AccountManager.getUserId(this));
        mName.setText(AccountManager.getUserName(this));
        ImageLoaderHelper.build().fromUrl(AccountManager.getPhoto(this)).display(mPhoto);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes first, whichever item was chosen.
                mDrawerLayout.closeDrawers();
                String title = menuItem.getTitle().toString();
                if (title.equals(getString(R.string.upload_pdf))) {
                    Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.wb_manage))) {
                    Intent intent = new Intent(getApplicationContext(), WhiteboardListActivity.class);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.about_niuniu))) {
                    Intent intent = new Intent(getApplicationContext(), AboutNeoActivity.class);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.feedback))) {
                    Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
                    startActivity(intent);
                } else if (title.equals(getString(R.string.create_group))) {
                    Intent intent = new Intent(getApplicationContext(), CreateGroupActivity.class);
                    startActivity(intent);
                } else {
                    ActivityHelper.signout(getApplicationContext());
                    finish();
                }
                return true;
            }
        });
    }


    /**
     * Converts each conversation member into an AccountModel and opens the chat. More than two
     * members marks the chat as a group: with three users isGroup is true, with two it stays
     * false.
     */
    @Override
    public void onItemClick(View view, int position, NewConversationModel conversationModel) {
        titleBar.closePostLayer();
        ArrayList<AccountModel> list = new ArrayList<AccountModel>();
        for (UserModel userModel : conversationModel.getUsers()) {
            AccountModel accountModel = new AccountModel(userModel.getUid(), userModel.getNickname(), userModel.getPhotoUrl());
            list.add(accountModel);
        }
        boolean isGroup = false;
        if (list.size() > 2) {
            isGroup = true;
        }
        new ChatActivity.Builder(MainActivity.this, conversationModel.getConversationId(), list, isGroup).start();
    }

    /**
     * When the adapter reports a count of 0, the placeholder replaces the list before the row at
     * position is removed.
     */
    @Override
    public void onDeleteBtnCilck(View view, int position, int count) {
        titleBar.closePostLayer();
        if (count == 0) {
            mRecyclerView.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
        }
        mAdapter.removeData(position);
    }

    @Override
    public void onCloseSearch() {
        titleBar.closePostLayer();
    }

    /**
     * Keeps the local conversation cache in step with a successful deletion, so the startup check
     * in initViews does not count the deleted conversation.
     */
    @Override
    public void onDeleteSuccess(String conversationId) {
        ConversationCache.removeById(this, conversationId);
    }

    @Override
    public void onEditChange(String edit) {
    }

    /**
     * An empty query only shows a toast; any other text is passed to SearchUserTask for a server
     * lookup.
     */
    @Override
    public void onSearch(String edit) {
        Log.d(TAG, "onSearch " + edit);
        if (edit.length() > 0) {
            new SearchUserTask(edit).execute();
        } else {
            ActivityHelper.showToast(MainActivity.this, "填写不能为空");
        }
    }

    @Override
    public void onCloseInput() {
        ActivityHelper.hideSoftInput(MainActivity.this);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity.
     */
    public static class Builder extends ActivityBuilder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public Intent create() {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    /**
     * Sends the push installation id to the account service. Like the other tasks here,
     * doInBackground returns 200 on success, the HTTP status of a RetrofitError that carries a
     * response, or 500 when it carries none; this task takes no action on the result.
     */
    private class UpdateMyInstallationIdTask extends RestAsyncTask {

        private String installationId;

        public UpdateMyInstallationIdTask(String installationId) {
            this.installationId = installationId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int status = 500;
            try {
                RestClient.createAccountService().updateMyInstallation(
                        AccountManager.getToken(getApplicationContext()), installationId);
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }
    }

    /**
     * Looks up a user by the search text. Status 200 opens SearchResultActivity, 401 signs out,
     * 404 shows a not-found toast, and any other status is ignored.
     */
    private class SearchUserTask extends RestAsyncTask {

        private String id;
        private UserModel user;

        public SearchUserTask(String id) {
            this.id = id;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int status = 500;
            try {
                user = RestClient.createAccountService().searchUser(AccountManager.getToken(MainActivity.this), id);
                // Cached on the worker thread, before onPostExecute opens the result screen.
                UserCache.putUser(getApplicationContext(), user);
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case 200:
                    new SearchResultActivity.Builder(MainActivity.this, user, false).start();
                    break;
                case 401:
                    ActivityHelper.signout(MainActivity.this, true);
                    break;
                case 404:
                    ActivityHelper.showToast(MainActivity.this, "未查找到该好友/群组");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks the account service whether this version needs an update. A dialog appears only when
     * the reply is not a back-door one and carries a changelog. It is not cancelable, so the user
     * must pick one of its buttons.
     */
    private class NeedUpdateTask extends RestAsyncTask {
        private UpdateModel updateModel;

        @Override
        protected Integer doInBackground(Void... params) {
            int status = 500;
            try {
                updateModel = RestClient.createAccountService().needUpdate(AccountManager.getToken(getApplicationContext()), "1.0.5");
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case 200:
                    if (!updateModel.isBackDoor() && updateModel.getChangelog() != null) {
                        // In a forced update the negative button finishes this activity, while in
                        // the optional update it only closes the dialog.
                        if (updateModel.isForceUpdate()) {
                            new MaterialDialog.Builder(MainActivity.this)
                                    .title("版本更新")
                                    .content(updateModel.getChangelog())
                                    .positiveText(R.string.action_confirm)
                                    .negativeText(R.string.action_shutdown)
                                    .cancelable(false)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                            // The download link opens in an external viewer only
                                            // when a non-empty URL was sent; otherwise the button
                                            // just closes the dialog.
                                            if (updateModel.getUrl() != null && !updateModel.getUrl().equals("")) {
                                                Uri uri = Uri.parse(updateModel.getUrl());
                                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(it);
                                            }
                                        }
                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                        } else {
                            new MaterialDialog.Builder(MainActivity.this)
                                    .title("版本更新")
                                    .content(updateModel.getChangelog())
                                    .positiveText(R.string.action_confirm)
                                    .negativeText(R.string.action_cancel)
                                    .cancelable(false)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                            if (updateModel.getUrl() != null && !updateModel.getUrl().equals("")) {
                                                Uri uri = Uri.parse(updateModel.getUrl());
                                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(it);
                                            }
                                        }
                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                    break;
                // A 401 signs the user out; every other failure leaves the screen as it is.
                case 401:
                    ActivityHelper.signout(getApplicationContext(), false);
                    break;
            }


        }
    }

    /**
     * Replaces the conversation list with the server's copy. On success it chooses between list
     * and placeholder by emptiness, hands the list to the adapter and stops the refresh indicator.
     * On any failure it only stops the indicator, so the existing rows stay.
     */
    private class GetConversationListTask extends RestAsyncTask {
        @Override
        protected Integer doInBackground(Void... params) {
            int status = 500;
            try {
                // Runs on the worker thread and reassigns the shared field, so a failed call
                // leaves the previous list in place.
                conversationList = RestClient.createChatService().getNewConversationList(AccountManager.getToken(getApplicationContext()));
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return status;
        }

        /**
         * A cancelled fetch still ends the refresh animation.
         */
        @Override
        protected void onCancelled() {
            finishLoading();
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case 200:
                    if (conversationList.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        defaultView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        defaultView.setVisibility(View.GONE);
                    }

                    mAdapter.changeAllandNotify(conversationList);
                    finishLoading();
                    // After each successful load, while the add-button guide is still pending, the
                    // guide is shown two seconds later.
                    if (GuideManager.guideAddButton(MainActivity.this)) {
                        mHandler.postDelayed(showAddWindow, 2000);
                    }
                    break;
                default:
                    finishLoading();
                    break;
            }
        }
    }


    /**
     * Fetches the list like GetConversationListTask, then moves the conversation that triggered
     * the fetch to the front. Example: server order A, B, C with conversationId C becomes C, A, B.
     * If the id is absent, the server order is kept, and the placeholder visibility is not
     * touched.
     */
    private class GetNewConversationListTask extends RestAsyncTask {
        private String conversationId = "";

        public GetNewConversationListTask(String conversationId) {
            this.conversationId = conversationId;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int status = 500;
            try {
                conversationList = RestClient.createChatService().getNewConversationList(AccountManager.getToken(getApplicationContext()));
                status = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                status = e.getResponse() != null ? e.getResponse().getStatus() : 500;
            }
            return status;
        }

        @Override
        protected void onCancelled() {
            finishLoading();
        }

        @Override
        protected void onPostExecute(Integer status) {
            // One list throughout: another fetch's worker may replace the field meanwhile.
            List<NewConversationModel> conversationList = MainActivity.this.conversationList;
            switch (status) {
                case 200:
                    NewConversationModel matched = null;
                    int index = -1;
                    // The scan does not stop at a match, so if an id appears twice the later entry
                    // is the one moved.
                    for (NewConversationModel conversationModel : conversationList) {
                        if (conversationModel.getConversationId().equals(conversationId)) {
                            index = conversationList.indexOf(conversationModel);
                            matched = conversationModel;
                        }
                    }
                    if (index != -1) {
                        // Removing before inserting at 0 keeps the element from appearing twice.
                        conversationList.remove(index);
                        conversationList.add(0, matched);
                    }
                    mAdapter.changeAllandNotify(conversationList);
                    finishLoading();
                    break;
                default:
                    finishLoading();
                    break;
            }
        }
    }
}
