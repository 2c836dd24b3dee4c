/*
 * Shows an image for square cropping and writes the crop to a file. createIntent puts source and
 * destination paths into the intent; init reads them back, loads a compressed copy of the source
 * into the crop view and fixes the frame to a 10:10 ratio. Confirm saves the crop to the
 * destination and returns that path, while cancel or a failed save returns RESULT_CANCELED.
 */
package cn.ixtelix.niuniu.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.base.BaseActivity;
import cn.ixtelix.niuniu.utils.image.PhotoUtils;

import com.edmodo.cropper.CropImageView;
import com.orhanobut.logger.Logger;

import java.io.IOException;

public class ImageCropperActivity extends BaseActivity {

    public static final String EXTRA_FROM_PATH = "extra.fromPath";
    public static final String EXTRA_TO_PATH = "extra.toPath";
    /**
     * Key under which a successful result carries the destination path.
     */
    public static final String EXTRA_RESULT = "extra.result";

    /**
     * Passed to PhotoUtils.getCompressedBitmap when the source is loaded.
     */
    private static final int BITMAP_SIZE = 1000;

    @Bind(R.id.cropImageView)
    CropImageView mCropImageView;

    private String mFromPath; // 图片来源
    private String mToPath; // 剪切后输出路径

    @OnClick(R.id.txt_cancel)
    void onClickCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @OnClick(R.id.txt_confirm)
    void onClickConfirm() {
        try {
            // The crop is written to the path the caller supplied, and that same path is returned.
            PhotoUtils.saveBitmapToFile(mCropImageView.getCroppedImage(), mToPath);
            Intent result = new Intent();
            result.putExtra(EXTRA_RESULT, mToPath);
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            Logger.e(e, e.getMessage());
            setResult(RESULT_CANCELED);
        } finally {
            // finish runs after either branch, so a failed save still closes the screen.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        mFromPath = getIntent().getStringExtra(EXTRA_FROM_PATH);
        mToPath = getIntent().getStringExtra(EXTRA_TO_PATH);
        Logger.i("fromPath:%s\ntoPath:%s", mFromPath, mToPath);
        // Equal sides with a fixed ratio keep the crop frame square.
        mCropImageView.setAspectRatio(10, 10);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setImageBitmap(PhotoUtils.getCompressedBitmap(mFromPath, BITMAP_SIZE));
    }

    public static Intent createIntent(Context context, String fromPath, String toPath) {
        Intent intent = new Intent(context, ImageCropperActivity.class);
        intent.putExtra(EXTRA_FROM_PATH, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }
}
