package cn.ixtelix.niuniu.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.ixtelix.niuniu.content.Constant;
import cn.ixtelix.niuniu.content.cache.WhiteBoardCache;
import cn.ixtelix.niuniu.ui.activity.ActivityHelper;
import cn.ixtelix.niuniu.video.DrawPath;
import cn.ixtelix.niuniu.video.TuyaModel;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One whiteboard page: a white board of width x height drawn at (x, y), on which the user draws
 * strokes (DrawPath). Its own strokes are kept in WhiteBoardCache under its page, so they survive a
 * new layout; each stroke, clear, undo and redo is reported through SendMessageListener with the
 * whiteboard action codes 10-13. The peer's strokes are drawn by the OnPaintListener.
 */
public class PaintView extends ImageView {
    private int bitmapX;
    private int bitmapY;
    private int bitmapWidth;
    private int bitmapHeight;
    private int page;
    /**
     * 1 in portrait, the landscape zoom in landscape. Strokes are kept and sent at zoom 1.
     */
    private float zoom = 1;

    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    private Path viewPath;
    private int color = Color.parseColor("#e65d5d");
    private int strokeWidth = 5;

    private static final float TOUCH_TOLERANCE = 4;
    private ArrayList<DrawPath> savePath = new ArrayList<>();
    private ArrayList<DrawPath> deletePath = new ArrayList<>();
    private DrawPath dp;
    private float mX, mY;

    private SendMessageListener listener;
    private OnPaintListener paintListener;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places the page and makes a blank drawing surface; getData() draws the page's strokes on it
     * again. isPort is implied by zoom (1 in portrait).
     */
    public void setLocation(int x, int y, int width, int height, int page, boolean isPort, float zoom) {
        bitmapX = x;
        bitmapY = y;
        bitmapWidth = width;
        bitmapHeight = height;
        this.page = page;
        this.zoom = zoom;
        // The cached model holds this view's own lists, so strokes drawn later are cached too.
        TuyaModel tuya = WhiteBoardCache.getTuyaByPage(page);
        if (tuya == null) {
            tuya = new TuyaModel();
            tuya.setPage(page);
            WhiteBoardCache.addTuyaPath(page, tuya);
        }
        tuya.setZoom(zoom);
        tuya.setWidth(width);
        tuya.setHeight(height);
        savePath = tuya.getPath();
        deletePath = tuya.getDeletePath();
        initCanvas();
    }

    /**
     * A page without an image is a white board; on an image the strokes layer stays clear.
     */
    private void initCanvas() {
        mBitmap = Bitmap.createBitmap(Math.max(bitmapWidth, 1), Math.max(bitmapHeight, 1), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (getDrawable() == null) {
            mCanvas.drawColor(Color.WHITE);
        }
    }

    /**
     * Draws a stored stroke at the current zoom.
     */
    private void drawStroke(DrawPath path) {
        path.onZoomChange(zoom);
        mCanvas.drawPath(path.getPath(), path.getPaint());
    }

    /**
     * Draws this page's cached strokes again after setLocation.
     */
    public void getData() {
        for (DrawPath path : savePath) {
            if (path != null) {
                drawStroke(path);
            }
        }
    }

    public void changeColor(int paintColor) {
        color = paintColor;
    }

    /**
     * Rescales the peer's strokes of this page, which the OnPaintListener draws.
     */
    public void initMessageZoom(float zoom) {
        TuyaModel tuya = WhiteBoardCache.getMessageByPage(page);
        if (tuya != null) {
            for (DrawPath path : tuya.getPath()) {
                path.onZoomChange(zoom);
            }
        }
    }

    public interface OnPaintListener {
        void onPaint(Canvas canvas);
    }

    public void setOnPaintListener(OnPaintListener listener) {
        this.paintListener = listener;
    }

    public interface SendMessageListener {
        void sendMessage(int action, String json);
    }

    public void setListener(SendMessageListener listener) {
        this.listener = listener;
    }

    private void send(int action, DrawPath path) {
        if (listener != null) {
            listener.sendMessage(action, path.getDrawPathStr(page));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, bitmapX, bitmapY, mBitmapPaint);
        if (viewPath != null) {
            canvas.drawPath(viewPath, dp.getPaint());
        }
        if (paintListener != null) {
            // The listener draws in board coordinates.
            canvas.save();
            canvas.translate(bitmapX, bitmapY);
            paintListener.onPaint(canvas);
            canvas.restore();
        }
    }

    /**
     * A single stroke cannot be erased from the bitmap, so the board is cleared and the remaining
     * strokes are drawn again.
     */
    public void undo() {
        if (savePath.size() > 0) {
            DrawPath drawPath = savePath.remove(savePath.size() - 1);
            deletePath.add(drawPath);
            initCanvas();
            getData();
            invalidate();
            send(Constant.ACTION_DELETE_LINE_WB, drawPath);
        }
    }

    public void redo() {
        if (deletePath.size() > 0) {
            DrawPath drawPath = deletePath.remove(deletePath.size() - 1);
            savePath.add(drawPath);
            drawStroke(drawPath);
            invalidate();
            send(Constant.ACTION_ADD_LINE_WB, drawPath);
        }
    }

    public void removeAllPaint(int page) {
        if (savePath.size() > 0) {
            DrawPath drawPath = savePath.get(0);
            savePath.clear();
            deletePath.clear();
            initCanvas();
            invalidate();
            if (listener != null) {
                listener.sendMessage(Constant.ACTION_DELETE_ALL_WB, drawPath.getDrawPathStr(page));
            }
        }
    }

    /**
     * Writes the page with both sides' strokes as a PNG into the public Pictures folder.
     */
    public void save() {
        Bitmap board = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(board);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        if (paintListener != null) {
            paintListener.onPaint(canvas);
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, "whiteboard_" + System.currentTimeMillis() + ".png");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            board.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            ActivityHelper.showToast(getContext(), "已保存到" + file.getPath());
        } catch (IOException e) {
            Logger.e(e, e.getMessage());
            ActivityHelper.showToast(getContext(), "保存失败");
        }
    }

    private void touch_start(float x, float y) {
        dp.down(x, y);
        viewPath = new Path();
        viewPath.moveTo(bitmapX + x, bitmapY + y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            dp.move(x, y);
            float mX1 = mX + bitmapX;
            float mY1 = mY + bitmapY;
            viewPath.quadTo(mX1, mY1, (x + bitmapX + mX1) / 2, (y + bitmapY + mY1) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        dp.up(mX, mY);
        mCanvas.drawPath(dp.getPath(), dp.getPaint());
        savePath.add(dp);
        viewPath = null;
        // Sent at zoom 1; drawStroke scales it back when the page is drawn again.
        dp.onZoomChange(1);
        send(Constant.ACTION_DRAW_LINE_WB, dp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the board are pinned to its nearest edge.
        float x = Math.min(Math.max(event.getX() - bitmapX, 0), bitmapWidth);
        float y = Math.min(Math.max(event.getY() - bitmapY, 0), bitmapHeight);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The stroke's reference size is the board at zoom 1.
                dp = new DrawPath(color, strokeWidth, zoom, (int) (bitmapWidth / zoom), (int) (bitmapHeight / zoom));
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (viewPath != null) {
                    touch_move(x, y);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (viewPath != null) {
                    touch_up();
                    invalidate();
                }
                break;
        }
        // Always consumes the event, so MOVE and UP keep arriving after DOWN.
        return true;
    }
}
