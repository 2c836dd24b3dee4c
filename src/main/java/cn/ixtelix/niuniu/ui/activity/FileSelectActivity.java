/*
 * Lets the user pick one PDF from the server list and returns the choice to the caller. onCreate
 * binds views, sets up the confirm button and starts GetFileListTask, then builds
 * FileSelectAdapter over pdfList. The task swaps in the fetched list and hands it to the adapter.
 * Confirm returns the adapter's chosen id and name with RESULT_OK.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.FileSelectAdapter;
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

public class FileSelectActivity extends BaseActivity {

    @Bind(R.id.titleBar)
    TitleBar titleBar;
    @Bind(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @Bind(R.id.bg_default)
    LinearLayout defaultLayout;

    private FileSelectAdapter mAdapter;
    /**
     * Replaced by the fetched list; its size decides whether confirming without a choice cancels
     * or asks for one.
     */
    private List<FileModel> pdfList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);
        ButterKnife.bind(this);
        initViews();
        initAdapter();
    }

    private void initViews() {
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getString(R.string.file_select));
        titleBar.addText(getString(R.string.action_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty string from getFile means no row is selected yet.
                if (mAdapter.getFile().equals("")) {
                    // With no files to choose from, confirm closes with RESULT_CANCELED instead of
                    // asking for a choice.
                    if (pdfList.size() == 0) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else
                        ActivityHelper.showToast(FileSelectActivity.this, "请选择一个文件");
                } else {
                    Intent intent = new Intent();
                    // The caller reads the choice from the pdfId and pdfName extras.
                    intent.putExtra("pdfId", mAdapter.getFile());
                    intent.putExtra("pdfName", mAdapter.getName());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // Started before initAdapter, which still sets mAdapter within the same onCreate call.
        new GetFileListTask().execute();
    }

    private void initAdapter() {
        mAdapter = new FileSelectAdapter(this, pdfList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private class GetFileListTask extends RestAsyncTask {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer statusCode;
            try {
                pdfList = RestClient.createFileService().getFileList(AccountManager.getToken(getApplicationContext()));
                statusCode = 200;
            } catch (RetrofitError e) {
                Logger.e(e, e.getMessage());
                // Status is 200 on success, the HTTP code from the error's response, or 500 when
                // there is none.
                statusCode = (e.getResponse() != null) ? e.getResponse().getStatus() : 500;
            }

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case 200: {
                    if (pdfList.size() == 0) {
                        defaultLayout.setVisibility(View.VISIBLE);
                    } else {
                        defaultLayout.setVisibility(View.GONE);
                        // Only a non-empty list is handed to the adapter.
                        mAdapter.changeAllandNotify(pdfList);
                    }
                    break;
                }
                case 401: {
                    // A 401 signs the user out.
                    ActivityHelper.signout(getApplicationContext(), true);
                    break;
                }
                // Any other status leaves the screen unchanged.
                default: {

                }
            }

        }

    }


}
