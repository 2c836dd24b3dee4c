/*
 * A screen where the user writes feedback. It shows the app version, device model, OS release and
 * today's date, and lets the user attach images. The title-bar commit action sends the typed text
 * through FeedbackTask. On success the task thanks the user and closes, and on 401 it signs the
 * user out. Attached images sit in a horizontal ImageSlideAdapter. The footer opens PhotoSelector
 * limited to the remaining slots, and tapping an image opens ImageDisplayActivity with a delete
 * option, whose result removes that image. Activity and permission results are forwarded to
 * PhotoSelector.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.adapter.ImageSlideAdapter;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.content.AccountManager;
import cn.ixtelix.niuniu.content.net.RestAsyncTask;
import cn.ixtelix.niuniu.content.net.RestClient;
import cn.ixtelix.niuniu.ui.widget.TitleBar;
import cn.ixtelix.niuniu.utils.image.PhotoSelector;

import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

public class FeedbackActivity extends BaseActivity {

    private static final int REQUEST_DELETE_IMAGE = 0x0100;
    @Bind(R.id.titleBar)
    TitleBar titleBar;
    @Bind(R.id.txt_version)
    TextView mNeoVertion;
    @Bind(R.id.txt_model)
    TextView mMobelNum;
    @Bind(R.id.txt_os_version)
    TextView mOSVersion;
    @Bind(R.id.txt_time)
    TextView mTime;
    @Bind(R.id.checkbox_add_log)
    CheckBox mCheck;
    @Bind(R.id.recycler_images)
    RecyclerView mImageRecycler;
    @Bind(R.id.et_feedback)
    EditText mEdit;

    private ImageSlideAdapter mImageAdapter;
    private PhotoSelector mPhotoSelector;

    /**
     * Kept in step with the checkbox by onCheck.
     */
    private boolean addLog = false;

    /**
     * The path last opened in the image viewer, remembered so the delete result knows which image
     * to remove.
     */
    private String mSelectedPath;

    @OnCheckedChanged(R.id.checkbox_add_log)
    void onCheck() {
        if (mCheck.isChecked())
            addLog = true;
        else
            addLog = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getString(R.string.feedback));
        titleBar.addText(getString(R.string.action_commit), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text is refused with a toast, but text made only of whitespace counts as
                // content.
                if(mEdit.getText().toString().length() > 0)
                    new FeedbackTask(mEdit.getText().toString()).execute();
                else
                    ActivityHelper.showToast(FeedbackActivity.this,"内容不能为空");
            }
        });
        mNeoVertion.setText(getAppVersionName(this));
        mMobelNum.setText(Build.MODEL);
        mOSVersion.setText(Build.VERSION.RELEASE);
        mTime.setText(getDate());
        mCheck.setChecked(true);
        initRecycler();
    }

    /**
     * Reads versionName for the fixed package id and prefixes it with "V", so "2.3" becomes
     * "V2.3". An empty name or any exception from the lookup gives "V1.0".
     */
    private String getAppVersionName(Context context) {
        String versionName = "V1.0";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo("cn.ixtelix.niuniu", 0);
            versionName = info.versionName;
            if (TextUtils.isEmpty(versionName)) {
                versionName = "V1.0";
            } else {
                versionName = "V" + versionName;
            }
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private String getDate() {
        // Date only, formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());

    }

    private void initRecycler() {
        // Picked paths are appended to the adapter.
        mPhotoSelector = new PhotoSelector(this,new PhotoSelector.OnPhotoSelectedListener() {
            @Override
            public void onPhotoSelected(List<String> path) {
                mImageAdapter.addAllAndNotify(path);
            }
        });
        mImageRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        mImageAdapter = new ImageSlideAdapter(this, new ImageSlideAdapter.OnClickImageListener() {
            @Override
            public void onClickImage(String path) {
                mSelectedPath = path;
                new ImageDisplayActivity.Builder(FeedbackActivity.this)
                        .setShowDelete(true).fromFile(mSelectedPath)
                        .startForResult(FeedbackActivity.this, REQUEST_DELETE_IMAGE);
            }
        }, new ImageSlideAdapter.OnClickFooterListener() {
            @Override
            public void onClickFooter() {
                // The picker may return only as many photos as there are free slots. For example,
                // with a cap of 5 and 2 images already attached it allows 3.
                mPhotoSelector.setMultiMode(ImageSlideAdapter.MAX_ITEM_COUNT - mImageAdapter.getItems().size());
                mPhotoSelector.startPickerActivity();
            }
        });
        mImageAdapter.setLoadFromDisk();
        mImageRecycler.setAdapter(mImageAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DELETE_IMAGE:
                // result code 4: the image was deleted in the display screen
                if (resultCode == 4)
                    mImageAdapter.removeAndNotify(mSelectedPath);
                break;
        }
        // Every result is passed on, whatever its request code, so that photo picker results reach
        // PhotoSelector.
        mPhotoSelector.handlePhotoActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PhotoSelector gets the permission outcome so it can carry on after the user answers.
        mPhotoSelector.handlePermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sends only the message with the user's token. Retrofit failures are mapped to their HTTP
     * status, or to 500 when there is no response.
     */
    private class FeedbackTask extends RestAsyncTask {

        private String message;

        public FeedbackTask(String message) {
            this.message = message;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                RestClient.createAccountService().feedback(AccountManager.getToken(getApplicationContext()), message);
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
            switch (status) {
                case 200:
                    ActivityHelper.showToast(getApplicationContext(), "谢谢您的反馈");
                    finish();
                    break;
                // 401 signs the user out and then falls through to default. Other failures finish
                // silently, with no toast.
                case 401:
                    ActivityHelper.signout(getApplicationContext(), true);
                default:
                    break;
            }
        }
    }
}
