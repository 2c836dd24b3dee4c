/*
 * Searches for a user by the text entered in the title bar's search layer. TitleBar calls
 * onSearch, which runs SearchUserTask in the background. On success the user is cached,
 * SearchResultActivity opens and this screen closes; a 401 signs the user out, and a 404 shows a
 * not-found toast. The search layer opens as soon as the views are set up, and the add button
 * toggles it.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.ActivityBuilder;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.model.UserModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

import com.orhanobut.logger.Logger;

import org.apache.http.HttpStatus;

import retrofit.RetrofitError;

public class SearchActivity extends BaseActivity implements TitleBar.SearchBarListener{

    @Bind(R.id.titleBar) TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bar);
        ButterKnife.bind(this);

        initViews();
    }

    private void initViews(){
        titleBar.bindActivity(this, true);
        titleBar.setTitle("搜索用户");
        // The button checks titleBar.isSearch, so each tap flips the layer between open and
        // closed.
        titleBar.addButton(R.mipmap.ic_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleBar.isSearch()) {
                    titleBar.closePostLayer();
                } else {
                    titleBar.openPostLayer(SearchActivity.this);
                }
            }
        });
        // Opening the layer at start leaves the input ready without a tap on the button.
        if (!titleBar.isSearch()) {
            titleBar.openPostLayer(this);
        }
    }

    @Override
    public void onEditChange(String s) {

    }

    @Override
    public void onSearch(String search) {
        // Each submitted search starts a new task and earlier tasks are not cancelled, so several
        // can finish one after another.
        new SearchUserTask(search).execute();
    }

    @Override
    public void onCloseInput() {

    }

    private class SearchUserTask extends RestAsyncTask {
        private String id;
        private UserModel user;

        public SearchUserTask(String id) {
            this.id = id;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                user = RestClient.createAccountService().searchUser(
                        AccountManager.getToken(SearchActivity.this), id);
                // The user is cached only when the call succeeds; a RetrofitError skips the cache
                // write.
                UserCache.putUser(getApplicationContext(),user);
                return HttpStatus.SC_OK;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // With no HTTP response the code becomes 500, which onPostExecute has no case for,
                // so a network failure shows nothing.
                return e.getResponse() != null ?
                        e.getResponse().getStatus() : HttpStatus.SC_INTERNAL_SERVER_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            switch (code){
                case HttpStatus.SC_OK:
                    ActivityHelper.showToast(SearchActivity.this,"搜索成功");
                    new SearchResultActivity.Builder(SearchActivity.this,user,true).start();
                    finish();
                    break;
                case HttpStatus.SC_UNAUTHORIZED :
                    ActivityHelper.signout(SearchActivity.this,true);
                    break;
                case HttpStatus.SC_NOT_FOUND :
                    ActivityHelper.showToast(SearchActivity.this,"未查找到该好友/群组");
            }
        }
    }

    public static class Builder extends ActivityBuilder{

        public Builder(Context context){
            super(context);
        }

        @Override
        public Intent create() {
            return new Intent(getContext(), SearchActivity.class);
        }
    }
}
