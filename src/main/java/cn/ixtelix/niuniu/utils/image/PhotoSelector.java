/*
 * Runs photo picking for an Activity: it checks read-storage and camera permissions, opens the
 * multi-image selector and, if cropping is on, passes the first chosen image to the cropper before
 * reporting paths to the listener. The host Activity must forward its onRequestPermissionsResult
 * and onActivityResult calls to handlePermissionsResult and handlePhotoActivityResult, which
 * continue the flow. Mode setters must be called before startPickerActivity, because the picker
 * intent reads them when it is built. The temporary crop path is created when a pick result
 * arrives and is read back when the crop result returns.
 */
package cn.ixtelix.niuniu.utils.image;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.ixtelix.niuniu.ui.activity.ImageCropperActivity;
import cn.ixtelix.niuniu.ui.activity.MultiImageSelectorActivity;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class PhotoSelector {

    // These request codes route results back into the two handle methods. Other codes are ignored
    // there.
    private static final int REQUEST_CODE_PHOTO_PICKED_WITH_DATA = 1001;
    private static final int REQUEST_CROP_PHOTO = 1002;
    private static final int REQUEST_PERMISSION_READ_STORAGE_AND_CAMERA = 16;

    private static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    /**
     * 最终获得的单张图片
     */
    private String mCroppedPhotoPath;

    // Used to launch activities and check permissions; mContext holds the same object, and only
    // intent building and the temp-file call use it.
    private Activity mActivity;
    private final Context mContext;
    private OnPhotoSelectedListener mPhotoSelectedListener;

    // 1 为多选，0 为单选
    private int mSelectMode = 1;
    private int mSelectCount = 9;
    private boolean mDoCrop = false;

    public PhotoSelector(Activity activity, OnPhotoSelectedListener listener) {
        mActivity = activity;
        mContext = activity;
        mPhotoSelectedListener = listener;
    }

    // Cropping forces single selection. A later setMultiMode restores multi mode, but cropping
    // stays on and then uses only the first chosen path.
    public void setDoCrop() {
        mDoCrop = true;
        setSingleMode();
    }

    public void setSingleMode() {
        mSelectMode = 0;
    }

    public void setMultiMode(int maxSelectCount) {
        mSelectMode = 1;
        mSelectCount = maxSelectCount;
    }


    // Sets the crop target before the cropper starts; the crop result falls back to this path when
    // it returns no path.
    private void createTempFile() {
        mCroppedPhotoPath = PhotoUtils.generateTempCroppedImageUri(mContext);
    }

    // Returns true when the result was consumed. A cancelled pick or crop breaks out of the
    // switch, so it returns false like an unknown request code.
    public boolean handlePhotoActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_PHOTO_PICKED_WITH_DATA:
            // 调用相册后返回
            if (resultCode != Activity.RESULT_OK) {
                break;
            }

            // The selector returns its chosen paths under the "select_result" key.
            List<String> pathList = data.getStringArrayListExtra("select_result");
            if (mDoCrop) {
                final String path = pathList.get(0);
                createTempFile();
                File file = new File(path);
                // If the picked file is missing or is not a regular file, no crop starts and the
                // listener is not called, yet the method still returns true.
                if (file.exists() && file.isFile()) {
                    Logger.i("file path : %s", file);
                    startCropActivity(path, mCroppedPhotoPath);
                }
            } else {
                if (mPhotoSelectedListener != null) {
                    mPhotoSelectedListener.onPhotoSelected(pathList);
                }
            }

            return true;

        case REQUEST_CROP_PHOTO:
            // 从剪切图片返回的数据
            if (resultCode != Activity.RESULT_OK) {
                break;
            }
            // The cropper may return no path, in which case the temp path made at pick time is
            // reported.
            String result = data.getStringExtra("extra.result");
            // 有可能没有裁
            if (result == null) {
                result = mCroppedPhotoPath;
            }
            // An exception thrown by the listener is caught and turns the return value into false.
            try {
                if (mPhotoSelectedListener != null) {
                    List<String> croppedPathList = new ArrayList<>();
                    croppedPathList.add(result);
                    mPhotoSelectedListener.onPhotoSelected(croppedPathList);
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_READ_STORAGE_AND_CAMERA:
            // Any refused permission ends the flow silently. An empty result array passes this
            // loop and opens the picker.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            startActivity(createPickerIntent(), REQUEST_CODE_PHOTO_PICKED_WITH_DATA);
            break;
        }
    }

    private void startActivity(Intent intent, int requestCode) {
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 裁剪选中的图片
     */
    private void startCropActivity(String fromPath, String toPath) {
        try {
            startActivity(createCropperIntent(fromPath, toPath), REQUEST_CROP_PHOTO);
        } catch (Exception e) {
            Logger.e(e, "Cannot crop image");
        }
    }

    /**
     * 从相册或照相机挑选并按设定剪切图片
     */
    public void startPickerActivity() {
        // Both permissions must already be granted to open the picker now. Otherwise both are
        // requested, and handlePermissionsResult opens the picker once all are granted.
        if (ContextCompat.checkSelfPermission(mActivity, PERMISSION_READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mActivity, PERMISSION_CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startActivity(createPickerIntent(), REQUEST_CODE_PHOTO_PICKED_WITH_DATA);
        } else {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{PERMISSION_READ_EXTERNAL_STORAGE, PERMISSION_CAMERA},
                    REQUEST_PERMISSION_READ_STORAGE_AND_CAMERA);
        }
    }

    // The selector gets its camera option, maximum count and single or multi mode from these
    // extras, so the mode setters must run before this intent is built.
    private Intent createPickerIntent() {
        Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", mSelectCount);
        intent.putExtra("select_count_mode", mSelectMode);
        return intent;
    }

    private Intent createCropperIntent(String fromPath, String toPath) {
        return ImageCropperActivity.createIntent(mContext, fromPath, toPath);
    }

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(List<String> pathList);
    }
}
