package cn.ixtelix.niuniu.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import cn.ixtelix.niuniu.ui.fragment.PaintView;

/**
 * An image page to draw on: the whiteboard page (PaintView) with the image shown under the
 * strokes.
 */
public class ImgPaintView extends PaintView {

    public ImgPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocation(int x, int y, int width, int height, int page, boolean isPort, float zoom, Bitmap bitmap) {
        // Set first, so the strokes layer made by setLocation stays clear over the image.
        setImageBitmap(bitmap);
        setLocation(x, y, width, height, page, isPort, zoom);
    }
}
