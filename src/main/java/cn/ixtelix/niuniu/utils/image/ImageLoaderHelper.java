/*
 * Loads images into views or as bitmaps through the shared Universal Image Loader singleton and
 * builds sized image URLs from OSS object paths. init configures the loader and stores the screen
 * density, and it must run before display or getBitmap. build returns a fresh Builder: one from*
 * call fills its path and placeholder, optional setters adjust it, and display or getBitmap starts
 * the load. getOSSUrl turns a type key into pixel sizes scaled by the stored density, and fromOSS
 * sends the OSS path through it.
 */
package cn.ixtelix.niuniu.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.ixtelix.niuniu.R;
import cn.ixtelix.niuniu.utils.oss.OSSHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.orhanobut.logger.Logger;

import java.io.File;

/**
 * Util for {@link ImageLoader}
 *
 */
public class ImageLoaderHelper {

    /**
     * Type keys matched by the switches in getOSSUrl and fromOSS; a string that is none of these
     * takes their default branches.
     */
    public static final String TYPE_SIZE_70DP = "type.70dp";
    public static final String TYPE_SIZE_POST = "type.post";
    public static final String TYPE_SIZE_POST_SINGLE = "type.postSingle";
    public static final String TYPE_SIZE_ORIGIN = "type.origin";
    public static final String TYPE_W180DP_H100DP = "type.w180h100";
    public static final String TYPE_W360DP_H150DP = "type.w360h150";

    /**
     * 帖子的大小
     */
    private static final int SIZE_POST = 120;
    /**
     * 单张帖子图片的宽度
     */
    private static final int WIDTH_POST_SINGLE = 320;
    /**
     * 单张帖子图片的高度
     */
    private static final int HEIGHT_POST_SINGLE = 180;
    /**
     * Unlike the other sizes, the origin size is fixed in pixels and is never multiplied by dpi.
     */
    private static final int WIDTH_ORIGIN = 1080;
    private static final int HEIGHT_ORIGIN = 1920;

    /**
     * Stays 1 until init runs, so URLs built before init ask for 1x pixel sizes.
     */
    private static int dpi = 1;

    public static void init(Context context) {
        // Memory and disk caching become the defaults for every request. The LIFO queue runs the
        // most recently queued request first, so images just scrolled into view start before older
        // queued ones.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);

        // Rounded up, so a fractional density never asks for too few pixels: 2.75 becomes 3, so a
        // 70dp crop requests 210 px, and 0.75 becomes 1.
        dpi = (int) Math.ceil(context.getResources().getDisplayMetrics().density);
    }

    /**
     * Each call returns a new Builder with its own path and options, so one Builder serves one
     * image source.
     */
    public static Builder build() {
        return new Builder();
    }

    /**
     * Maps a type to crop or reduce sizes in pixels, dp times dpi. With dpi 3, TYPE_SIZE_POST asks
     * for a 360 px crop and TYPE_SIZE_POST_SINGLE reduces to 960 by 540.
     */
    public static String getOSSUrl(String path, String type) {
        String result;
        switch (type) {
            case TYPE_SIZE_70DP:
                result = OSSHelper.getImgUrlCropped(path, dpi * 70);
                break;
            case TYPE_SIZE_POST:
                result = OSSHelper.getImgUrlCropped(path, dpi * SIZE_POST);
                break;
            case TYPE_SIZE_POST_SINGLE:
                result = OSSHelper.getImgUrlReduced(path, dpi * WIDTH_POST_SINGLE, dpi * HEIGHT_POST_SINGLE);
                break;

            case TYPE_W180DP_H100DP:
                result = OSSHelper.getImgUrlReduced(path, dpi * 180, dpi * 100);
                break;

            case TYPE_W360DP_H150DP:
                result = OSSHelper.getImgUrlReduced(path, dpi * 360, dpi * 150);
                break;

            // Any unrecognised type shares this branch and gets the fixed 1080 by 1920 reduction.
            case TYPE_SIZE_ORIGIN:
            default:
                result = OSSHelper.getImgUrlReduced(path, WIDTH_ORIGIN, HEIGHT_ORIGIN);
                break;
        }
        return result;
    }

    public interface LoadingCallback {
        void onLoadingStarted();
        void onLoadingCancelled();
        void onLoadingComplete(Bitmap bitmap);
        void onLoadingFailed(Throwable t);
    }

    public interface ProgressCallback {
        void onProgressUpdate(int current, int total);
    }

    public interface BitmapCallback {
        void onGetBitmap(Bitmap bitmap);
    }

    /**
     * fromOSS and fromFile overwrite placeHolderRes, so a custom placeholder must be set after
     * them. fromUrl leaves the gray default in place.
     */
    public static class Builder {
        private String path;
        private boolean showPlaceHolder = true;
        private int placeHolderRes = R.color.gray_10;

        /**
         * Kept across calls: display adds showImageOnLoading to this builder, and it stays set for
         * later display calls on the same Builder.
         */
        private DisplayImageOptions.Builder options =
                new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true);

        public Builder fromUrl(String path) {
            this.path = path;
            return this;
        }

        public Builder setShowPlaceHolder(boolean showPlaceHolder) {
            this.showPlaceHolder = showPlaceHolder;
            return this;
        }

        public Builder fromOSS(String path) {
            return fromOSS(path, TYPE_SIZE_ORIGIN);
        }

        /**
         * The placeholder follows the type: the launcher icon for 70dp crops, black for origin
         * size, gray for the rest, including both fixed-size banner types. A null type throws
         * NullPointerException in the string switch inside getOSSUrl.
         */
        public Builder fromOSS(String path, String type) {
            this.path = getOSSUrl(path, type);
            int placeHolderRes;
            switch (type) {
                case TYPE_SIZE_70DP:
                    placeHolderRes = R.mipmap.ic_launcher;
                    break;
                case TYPE_SIZE_POST:
                    placeHolderRes = R.color.gray_10;
                    break;
                case TYPE_SIZE_POST_SINGLE:
                    placeHolderRes = R.color.gray_10;
                    break;
                case TYPE_SIZE_ORIGIN:
                    placeHolderRes = R.color.black;
                    break;

                default:
                    placeHolderRes = R.color.gray_10;
                    break;

            }
            setPlaceHolder(placeHolderRes);
            return this;
        }

        /**
         * 从本地文件读取图片
         *
         * @param path 图片的路径，如 /sdcard/xx.jpg
         */
        public Builder fromFile(String path) {
            return fromFile(new File(path));
        }

        /**
         * 从本地文件读取图片
         *
         */
        public Builder fromFile(File file) {
            this.path = Uri.fromFile(file).toString();
            Logger.i("path : %s", path);
            setPlaceHolder(R.color.gray_10);
            return this;
        }

        /**
         * 设置占位符
         *
         */
        public Builder setPlaceHolder(int placeHolderRes) {
            this.placeHolderRes = placeHolderRes;
            return this;
        }

        public void display(ImageView imageView) {
            display(imageView, null, null);
        }

        public void display(ImageView imageView, LoadingCallback callback) {
            display(imageView, callback, null);
        }

        /**
         * 加载图片并显示
         *
         * @param callback 可以为 null
         */
        public void display(final ImageView imageView, final LoadingCallback callback,
                            final ProgressCallback progressCallback) {
            // When showPlaceHolder is false, no loading image is shown, but an empty path still
            // gets placeHolderRes below.
            if (showPlaceHolder) {
                options.showImageOnLoading(placeHolderRes);
            }
            // A null or empty path sets the placeholder directly and returns, so the loader is
            // never called and no callback fires.
            if (!isPathValid()) {
                imageView.setImageResource(placeHolderRes);
                return;
            }

            // The adapters drop the URL and view arguments. A null callback passes a null listener
            // to the loader.
            ImageLoadingListener listener;
            if (callback == null) {
                listener = null;
            } else {
                listener = new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUrl, View view) {
                        callback.onLoadingStarted();
                    }

                    @Override
                    public void onLoadingFailed(String imageUrl, View view, FailReason failReason) {
                        // Only the cause inside the FailReason reaches the callback; the failure
                        // type itself is dropped.
                        callback.onLoadingFailed(failReason.getCause());
                    }

                    @Override
                    public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                        callback.onLoadingComplete(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUrl, View view) {
                        callback.onLoadingCancelled();
                    }
                };

            }

            ImageLoadingProgressListener progressListener;
            if (progressCallback == null) {
                progressListener = null;
            } else {
                progressListener = new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        progressCallback.onProgressUpdate(current, total);
                    }
                };
            }

            ImageLoader.getInstance().displayImage(path, imageView,
                    options.build(), listener, progressListener);
        }

        /**
         * Uses the configuration's default options, not this Builder's. The callback fires only on
         * success, so an empty path, a failure or a cancellation never calls it.
         */
        public void getBitmap(final BitmapCallback callback) {
            if (!isPathValid()) {
                return;
            }

            ImageLoader.getInstance().loadImage(path, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    callback.onGetBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        /**
         * Treats both null and "" as no source.
         */
        private boolean isPathValid() {
            return !TextUtils.isEmpty(path);
        }

    }
}
