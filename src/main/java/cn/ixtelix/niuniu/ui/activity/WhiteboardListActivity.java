/*
 * Shows the user's whiteboard files in a vertical list. onCreate binds the views, sets up the
 * title bar, attaches an adapter over an empty list and then starts a background task that fetches
 * the file list with the stored token. On success the adapter gets the fetched list, and a 401
 * reply signs the user out. Tapping a row opens that file's image from its URL, and a delete tap
 * passes the row position to the adapter.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.WhiteboardAdapter;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class WhiteboardListActivity extends BaseActivity implements WhiteboardAdapter.IonSlidingViewClickListener {

    @Bind(R.id.titleBar)
    TitleBar titleBar;
    @Bind(R.id.recyclerview)
    RecyclerView mRecyclerView;

    private WhiteboardAdapter mAdapter;
    private List<FileModel> pdfList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wblist);
        // Binding must come before initViews and setAdpater, because both dereference titleBar and
        // mRecyclerView.
        ButterKnife.bind(this);
        initViews();
        setAdpater();
        // The task starts only after the adapter exists, because onPostExecute calls mAdapter.
        new GetFileListTask().execute();
    }

    private void initViews() {
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getString(R.string.wb_manage));
    }

    private void setAdpater(){

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty pdfList. The fetched list reaches it through
        // changeAllandNotify, because the task assigns a new object to pdfList instead of filling
        // this one.
        mAdapter = new WhiteboardAdapter(this, pdfList);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }


    @Override
    public void onItemClick(View view, int position, FileModel fileModel) {
        new ImageDisplayActivity.Builder(this).fromOSS(fileModel.getFile_url(), "type.origin").start();
    }

    @Override
    public void onDeleteBtnCilck(View view, int position) {
        // The adapter drops the row and deletes the file on the server.
        mAdapter.removeData(position);
    }

    private class GetFileListTask extends RestAsyncTask {
        @Override
        protected Integer doInBackground(Void... params) {
            int responseCode;
            try {
                pdfList = RestClient.createFileService().getFileList(AccountManager.getToken(getApplicationContext()));
                responseCode = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // A RetrofitError with no response, such as a network failure, becomes 500. The
                // switch below has no case for it, so 500 and every code other than 200 and 401
                // cause no action.
                responseCode = e.getResponse() != null ? e.getResponse().getStatus() : 500; // network error start from 500!
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            switch (responseCode) {
                case 200:
                    // onPostExecute runs on the main thread, so the adapter can be updated here.
                    mAdapter.changeAllandNotify(pdfList);
                    break;
                case 401:
                    ActivityHelper.signout(getApplicationContext(), true);
                    break;
            }
        }
    }
}
