/*
 * Shows one image full screen with zoom, a progress wheel while it loads, and optional delete and
 * share actions. A caller builds the launching Intent with Builder, which fills up to three
 * extras; init reads them, configures the zoom view and starts loading. When an origin URL is
 * given, that image loads first, and only after it completes is mUrl loaded over it, with this
 * activity receiving the loading and progress callbacks for that second load. Delete only reports
 * result code 4 and closes, while share fetches the bitmap for mUrl again and writes it to a file.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.ActivityBuilder;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.utils.image.ImageLoaderHelper;

import com.orhanobut.logger.Logger;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDisplayActivity extends BaseActivity implements ImageLoaderHelper.LoadingCallback, ImageLoaderHelper.ProgressCallback {
    private final static String EXTRA_URL = "extra.url";
    private final static String EXTRA_ORIGIN_URL = "extra.originUrl";
    private final static String EXTRA_SHOW_DELETE = "extra.showDelete";
    @Bind(R.id.ivt_image) ImageViewTouch mImage;
    @Bind(R.id.vg_progressContainer) ViewGroup mProgressContainer;
    @Bind(R.id.progressWheel) ProgressWheel mProgressWheel;
    @Bind(R.id.vg_delete) ViewGroup mDelete;
    private String mUrl;
    /**
     * Read from the intent in init; it controls both the delete button's visibility and whether
     * confirming the dialog sets a result.
     */
    private boolean mShowDelete;

    @OnClick(R.id.vg_back)
    void onClickBack() {
        finish();
    }

    @OnClick(R.id.vg_delete)
    void onClickDelete() {
        new AlertDialog.Builder(this)
                .setMessage("你真的要删除这张图片吗")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button checks mShowDelete again, so when delete was not
                        // enabled, confirming just dismisses the dialog without setting a result
                        // or finishing.
                        if(mShowDelete){
                            // Result code 4 is the only signal of a deletion; nothing is removed
                            // here, so the caller has to act on it.
                            setResult(4);
                            finish();
                        }
                    }
                })
                .show();
    }

    @OnClick(R.id.txt_share)
    void onClickShare(){
        localShare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        // bind has to follow setContentView so the views exist, and init has to follow bind
        // because it uses mImage and mDelete.
        ButterKnife.bind(this);
        init();
    }

    private void init(){
        String originUrl = getIntent().getStringExtra(EXTRA_ORIGIN_URL);
        mUrl = getIntent().getStringExtra(EXTRA_URL);
        mShowDelete = getIntent().getBooleanExtra(EXTRA_SHOW_DELETE,false);

        // A single tap closes the viewer, and double-tap zoom is switched off just below.
        mImage.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                finish();
            }
        });
        mImage.setDoubleTapEnabled(false);
        mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mDelete.setVisibility(mShowDelete ? View.VISIBLE : View.GONE);

        // With an origin URL, loading is a two-step chain: originUrl is shown with callbacks that
        // do nothing except start the mUrl load on completion. If originUrl fails or is cancelled,
        // mUrl is never loaded. The first load passes no ProgressCallback, so it reports no
        // progress.
        if(!TextUtils.isEmpty(originUrl)){
            ImageLoaderHelper.build()
                    .fromUrl(originUrl)
                    .display(mImage, new ImageLoaderHelper.LoadingCallback() {
                        @Override
                        public void onLoadingStarted() {
                        }

                        @Override
                        public void onLoadingFailed(Throwable e) {
                        }

                        @Override
                        public void onLoadingComplete(Bitmap loadedImage) {
                            ImageLoaderHelper.build()
                                    .fromUrl(mUrl)
                                    .setShowPlaceHolder(false)
                                    .display(mImage, ImageDisplayActivity.this, ImageDisplayActivity.this);
                        }

                        @Override
                        public void onLoadingCancelled() {
                        }
                    });
        }else{
            // Without an origin URL, mUrl is loaded directly, with this activity as both the
            // loading and the progress callback.
            ImageLoaderHelper.build()
                    .fromUrl(mUrl)
                    .setShowPlaceHolder(false)
                    .display(mImage, this, this);
        }
    }

    /**
     * Writes the bitmap for mUrl as JPEG at quality 90 to temp.jpg in the app's external pictures
     * directory, then offers it through a share chooser. The same file name is reused, so each
     * share overwrites the previous one. A null bitmap does nothing. An IOException is only
     * logged, and no chooser appears.
     */
    private void localShare(){
        ImageLoaderHelper.build()
                .fromUrl(mUrl)
                .getBitmap(new ImageLoaderHelper.BitmapCallback() {
                    @Override
                    public void onGetBitmap(Bitmap bitmap) {
                        if(bitmap!=null) {
                            try {
                                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
                                FileOutputStream out = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                // out is closed before the Intent is built, so the JPEG is fully
                                // written when the receiving app reads it.
                                out.close();
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                startActivity(Intent.createChooser(intent, "分享"));
                            }catch (IOException e){
                                Logger.e(e.getMessage(), e);
                            }
                        }
                    }
                });
    }

    /**
     * reset progress wheel
     */
    @Override
    public void onLoadingStarted() {
        // Only the wheel is reset; the container keeps its visibility until the first progress
        // update shows it.
        mProgressWheel.setInstantProgress(0.0f);
    }

    /**
     * hide progress wheel
     */
    @Override
    public void onLoadingFailed(Throwable e) {
        // Failure, completion and cancellation all end the same way: onLoadingCancelled hides the
        // progress container.
        onLoadingCancelled();
    }

    /**
     * hide progress wheel
     */
    @Override
    public void onLoadingComplete(Bitmap loadedImage) {
        onLoadingCancelled();
    }

    /**
     * hide progress wheel
     */
    @Override
    public void onLoadingCancelled() {
        mProgressContainer.setVisibility(View.GONE);
    }

    /**
     * update progress wheel
     */
    @Override
    public void onProgressUpdate(int current, int total) {
        // The container is shown on the first progress report, so a load that never reports
        // progress leaves it as it was.
        if(mProgressContainer.getVisibility() != View.VISIBLE){
            mProgressContainer.setVisibility(View.VISIBLE);
        }
        // Progress is the float fraction current/total: 512 of 2048 gives 0.25.
        mProgressWheel.setInstantProgress(current * 1.0f / total);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so this exit animation replaces the default one; back, single
        // tap and delete all call this override.
        overridePendingTransition(R.anim.activity_parent_enter, R.anim.zoom_out);
    }

    public static class Builder extends ActivityBuilder{
        private String originUrl;
        private String url;
        private boolean showDelete;

        public Builder(Context context){
            super(context);
        }

        @Override
        public Intent create() {
            Intent intent = new Intent(getContext(), ImageDisplayActivity.class);
            intent.putExtra(EXTRA_ORIGIN_URL, originUrl);
            intent.putExtra(EXTRA_URL, url);
            intent.putExtra(EXTRA_SHOW_DELETE, showDelete);
            return intent;
        }

        /**
         * originUrl uses the given type and url uses "type.origin" for the same path, so init
         * shows the first and then replaces it with the second.
         */
        public Builder fromOSS(String ossPath, String type){
            originUrl = ImageLoaderHelper.getOSSUrl(ossPath, type);
            url = ImageLoaderHelper.getOSSUrl(ossPath, "type.origin");
            return this;
        }

        public Builder fromFile(String filePath){
            return fromFile(new File(filePath));
        }

        /**
         * Sets only url and leaves originUrl null, so init loads the file in a single step.
         */
        public Builder fromFile(File file){
            url = Uri.fromFile(file).toString();
            return this;
        }

        public Builder setShowDelete(boolean showDelete){
            this.showDelete = showDelete;
            return this;
        }
    }
}
