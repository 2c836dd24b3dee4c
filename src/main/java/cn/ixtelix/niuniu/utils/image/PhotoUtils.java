package cn.ixtelix.niuniu.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image files: temp paths in the app's cache, scaled decoding, and saving bitmaps as JPEG.
 */
public class PhotoUtils {

    /**
     * Longest edge, in px, of an image compressed for sending.
     */
    private static final int MAX_EDGE_SEND = 1280;

    /**
     * A new file path in the cache for the cropper to write to.
     */
    public static String generateTempCroppedImageUri(Context context) {
        return new File(context.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * Decodes the image at path, halved as often as needed for its longest edge to fit in size px.
     * Null when the file is not an image.
     */
    public static Bitmap getCompressedBitmap(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > size) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveBitmapToFile(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /**
     * Saves the bitmap to a new file in the cache and returns its path.
     */
    public static String saveBitmapToFile(Context context, Bitmap bitmap) throws IOException {
        String path = createTempImageFile(context, "img_").getAbsolutePath();
        saveBitmapToFile(bitmap, path);
        return path;
    }

    /**
     * Writes a copy of the image at srcPath, lowering the JPEG quality until it is at most size KB
     * (or the quality reaches 10), and returns the copy's path.
     */
    public static String saveCompressImageToFile(Context context, String srcPath, int size) throws IOException {
        Bitmap bitmap = getCompressedBitmap(srcPath, MAX_EDGE_SEND);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + srcPath);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > size * 1024 && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        File file = createTempImageFile(context, "send_");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private static File createTempImageFile(Context context, String prefix) throws IOException {
        return File.createTempFile(prefix, ".jpg", context.getCacheDir());
    }
}
