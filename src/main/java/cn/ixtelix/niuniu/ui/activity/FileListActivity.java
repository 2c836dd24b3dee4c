/*
 * Lists the user's PDF files from the server and lets the user open, delete or add them. onCreate
 * wires a PdfUtils helper whose download and upload callbacks come back to this activity, builds
 * the recycler adapter on pdfList, and starts GetFileListTask to fetch the list. Opening a row
 * reuses a copy already in the public Downloads folder or downloads one, then shows it in
 * PdfViewActivity. A delete reported back from that viewer removes the row here. Adding picks a
 * local pdf and uploads it, and a finished upload refetches the whole list.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.PdfListAdapter;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.model.FileModel;
import cn.ixtelix.niuniu.content.model.FileRequestModel;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.ui.widget.dialog.FileChooserDialog;
import cn.ixtelix.niuniu.utils.FileSizeUtils;
import cn.ixtelix.niuniu.utils.PdfUtils;
import cn.ixtelix.niuniu.utils.oss.OSSFileNameHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class FileListActivity extends BaseActivity implements PdfListAdapter.IonSlidingViewClickListener, PdfUtils.DownLoadListener, PdfUtils.UploadListener {

    @Bind(R.id.titleBar)
    TitleBar titleBar;
    @Bind(R.id.recyclerview)
    RecyclerView mRecyclerView;
    @Bind(R.id.bg_default)
    LinearLayout defaultLayout;

    private PdfListAdapter mAdapter;
    private PdfUtils pdfUtils;
    /**
     * Starts empty; each GetFileListTask run replaces the reference with the server's list rather
     * than filling it.
     */
    private List<FileModel> pdfList = new ArrayList<>();
    /**
     * Loading dialog shown while a row is being opened; showPdf, downloadError, onResume and
     * onDestroy each dismiss it if set.
     */
    private MaterialDialog mDialog;
    /**
     * Title and row index of the file being opened are kept here because a download finishes later
     * in downloadCallBack, which calls showPdf without them.
     */
    private String mTitle;
    private int mPosition;
    /**
     * Holds the chooser so its file listener can dismiss it after starting the upload.
     */
    private AlertDialog dialog;
    /**
     * Request code tying the PdfViewActivity launch in showPdf to the check in onActivityResult.
     */
    private static final int REQUEST_PDF = 256;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        ButterKnife.bind(this);
        // pdfUtils must exist before the add button can fire. The fetch starts after setAdpater:
        // it replaces pdfList on its own thread, and the adapter must be built on the first list.
        initPdfUtils();
        initViews();
        setAdpater();
        new GetFileListTask().execute();
    }

    private void initPdfUtils() {
        pdfUtils = new PdfUtils();
        pdfUtils.setDownLoadListener(this);
        pdfUtils.setUploadListener(this);
    }

    private void setAdpater() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter = new PdfListAdapter(this, pdfList));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void initViews() {
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getString(R.string.file_manage));
        titleBar.addText("添加", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open sliding row menu is closed before the chooser, which only lists files
                // with the pdf extension.
                mAdapter.closeMenu();
                dialog = new FileChooserDialog.FileChooserBuilder(FileListActivity.this)
                        .setExtension("pdf")
                        .setFileListener(new FileChooserDialog.FileSelectedListener() {
                            @Override
                            public void fileSelected(File file) {
                                String userId = AccountManager.getUserId(FileListActivity.this);
                                // The upload name comes from the user id; the request model
                                // carries it with the size from FileSizeUtils and the local file
                                // name, so a picked report.pdf keeps report.pdf as its name in the
                                // request.
                                String fileName = OSSFileNameHelper.createPdfFileName(userId);
                                FileRequestModel fileRequestModel = new FileRequestModel(fileName, userId, FileSizeUtils.getAutoFileOrFilesSize(file.getPath()), file.getName());
                                pdfUtils.uploadBP(FileListActivity.this, file.getAbsolutePath(), fileName, fileRequestModel);
                                // dialog was set from show() before any file can be picked, so it
                                // is already assigned when this runs.
                                dialog.dismiss();
                            }
                        })
                        .show();

            }
        });
    }


    @Override
    public void onItemClick(View view, int position, FileModel fileModel) {
        // An indeterminate spinner that stays up through a download and is closed in showPdf or
        // downloadError.
        mDialog = new MaterialDialog.Builder(FileListActivity.this)
                .progress(true, 0)
                .content("加载中").show();
        mTitle = fileModel.getName();
        mPosition = position;
        // The local copy path is the Downloads folder plus id and name run together, e.g. id 42
        // and name a.pdf give <Downloads>/42a.pdf; onDeleteBtnCilck builds the same path.
        String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileModel.getId()+ fileModel.getName();
        File file = new File(fileName);
        if (file.exists()) {
            showPdf(fileName);
        } else {
            // No local copy, so the file is fetched by id; the outcome arrives through
            // downloadCallBack or downloadError.
            pdfUtils.downLoadBp(FileListActivity.this, fileModel.getId());
        }

    }

    private void showPdf(String path) {
        if (mDialog != null)
            mDialog.dismiss();
        Intent intent = new Intent(FileListActivity.this, PdfViewActivity.class);
        // The viewer gets the local path, title and row position; the position comes back with
        // RESULT_DELETE so onActivityResult can drop that row.
        intent.putExtra("pdf", path);
        intent.putExtra("title", mTitle);
        intent.putExtra("position", mPosition);
        startActivityForResult(intent, REQUEST_PDF);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Closes a loading dialog still open when the activity comes back to the foreground, such
        // as on return from the viewer.
        if (mDialog != null)
            mDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null)
            mDialog.dismiss();
    }

    @Override
    public void onDeleteBtnCilck(View view, int position, FileModel fileModel) {
        String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileModel.getId()+ fileModel.getName();
        File file = new File(fileName);
        // A missing local copy is not an error; the row is removed either way.
        if (file.exists())
            file.delete();
        mAdapter.removeData(position);
        // The placeholder shows only when no rows remain, e.g. deleting the last of one row makes
        // it visible.
        if (mAdapter.getDataNum() == 0)
            defaultLayout.setVisibility(View.VISIBLE);
        else
            defaultLayout.setVisibility(View.GONE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PDF && resultCode == PdfViewActivity.RESULT_DELETE) {
            // -1 means the viewer sent no position, and then nothing is removed.
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                mAdapter.removeData(position);
                if (mAdapter.getDataNum() == 0)
                    defaultLayout.setVisibility(View.VISIBLE);
                else
                    defaultLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void downloadCallBack(String path) {
        showPdf(path);
    }

    @Override
    public void downloadError() {
        if (mDialog != null)
            mDialog.dismiss();
        ActivityHelper.showToast(FileListActivity.this, "下载失败");
    }

    @Override
    public void uploadCallBack() {
        // Refetches the whole list so the new upload appears.
        new GetFileListTask().execute();
    }

    private class GetFileListTask extends RestAsyncTask {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer statusCode;
            try {
                // A RetrofitError carries an HTTP response only when the server answered.
                pdfList = RestClient.createFileService().getFileList(AccountManager.getToken(getApplicationContext()));
                statusCode = 200;
            } catch (RetrofitError e) {
               Logger.e(e,e.getMessage());
                // The status is the server's HTTP code, or 500 when no response came back, and
                // onPostExecute switches on it.
                statusCode = (e.getResponse() != null) ? e.getResponse().getStatus() : 500;
            }

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer status) {
            switch (status) {
                case 200: {
                    // An empty list shows the placeholder instead of rows.
                    if (pdfList.size() == 0) {
                        defaultLayout.setVisibility(View.VISIBLE);
                    }else{
                        defaultLayout.setVisibility(View.GONE);
                        mAdapter.changeAllandNotify(pdfList);
                    }
                    break;
                }
                case 401:{
                    // A 401 means the token was rejected, so the user is signed out.
                    ActivityHelper.signout(getApplicationContext(), true);
                    break;
                }
                // Any other status leaves the current rows and placeholder as they are.
                default:{

                }
            }

        }

    }
}
