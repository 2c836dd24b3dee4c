/*
 * Lets the user draw freehand strokes onto an offscreen bitmap placed at (bitmapX, bitmapY) inside
 * the view. Touch points are shifted into bitmap coordinates and clamped. ACTION_DOWN starts a
 * DrawPath, ACTION_MOVE extends it and a preview Path in view coordinates, and ACTION_UP draws the
 * stroke into the bitmap, stores it in savePath and sends it through SendMessageListener. undo and
 * redo move strokes between savePath and deletePath and send matching actions. setLocation or
 * initCanvas must run before any drawing or onDraw, because those create mBitmap and mCanvas.
 */
package cn.ixtelix.niuniu.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.ixtelix.niuniu.content.Constant;

import java.util.ArrayList;
import java.util.List;

public class TuyaView extends View{
    private int bitmapX;
    private int bitmapY;
    private int bitmapHeight;
    private int bitmapWidth;

    private Canvas mCanvas;
    private Path viewPath;

    private Bitmap mBitmap;
    private Paint mPaint;
    private Paint mBitmapPaint;
    private int color = Color.parseColor("#e65d5d");
    private int strokeWidth = 5;
    /**
     * Used for new strokes in portrait and in the bitmapX offset; landZoom takes its place for new
     * strokes in landscape.
     */
    private float zoom = 1;
    private boolean isPort = true;
    private float landZoom = 1;

    /**
     * Minimum move in pixels along either axis before a new point is added to the stroke.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * savePath holds the shown strokes in drawing order; the last entry of deletePath is the next
     * one redo brings back.
     */
    private ArrayList<DrawPath> savePath = new ArrayList<>();
    private ArrayList<DrawPath> deletePath = new ArrayList<>();
    /**
     * Stroke being drawn. It stays set after ACTION_UP, so removeAllPaint serialises the most
     * recent stroke.
     */
    private DrawPath dp;
    private float mX, mY;

    private SendMessageListener listener;
    private int page;

    /**
     * The context is cast to Activity, so constructing this view from any other Context throws
     * ClassCastException.
     */
    public TuyaView(Context c, AttributeSet attrs) {
        super(c, attrs);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(dm);
    }

    /**
     * The model gets references to the live savePath and deletePath lists, so later undo, redo and
     * clear calls in this view also show up in the cached model. It replaces any model stored
     * earlier for the page.
     */
    public void saveTuyaHashMap(){
        TuyaModel tuya = new TuyaModel();
        tuya.setPage(page);
        tuya.setPath(savePath);
        tuya.setDeletePath(deletePath);
        tuya.setZoom(zoom);
        tuya.setWidth(bitmapWidth);
        tuya.setHeight(bitmapHeight);
        TuyaCache.addTuyaPath(page,tuya);
    }

    public void setLandZoom(float landZoom) {
        this.landZoom = landZoom;
    }

    /**
     * Cached strokes are rescaled only when the model's stored zoom differs from the new one, so
     * repeat calls do not scale twice. For example, with a cached zoom of 1 and a new zoom of 1.5,
     * each path gets onZoomChange(1.5) and the model records 1.5; a second call with 1.5 does
     * nothing.
     */
    public void ZoomChange(float zoom,int page) {
        this.zoom = zoom;
        this.page = page;

        TuyaModel tuya = TuyaCache.getTuyaByPage(page);
        if(tuya != null) {
            if (tuya.getZoom() != zoom) {
                tuya.setZoom(zoom);
                List<DrawPath> paths = tuya.getPath();
                for (DrawPath path : paths) {
                    path.onZoomChange(zoom);
                }
            }
        }

        TuyaModel receivedTuya = TuyaCache.getMessageByPage(page);
        if(receivedTuya != null) {
            if(receivedTuya.getZoom() != zoom) {
                receivedTuya.setZoom(zoom);
                List<DrawPath> paths = receivedTuya.getPath();
                for (DrawPath path : paths) {
                    path.onZoomChange(zoom);
                }
            }
        }
    }

    /**
     * Unlike ZoomChange, this rescales with no zoom comparison and leaves the model's stored zoom
     * unchanged, using the current page field.
     */
    public void initZoom(float zoom) {
        TuyaModel tuya = TuyaCache.getTuyaByPage(page);
        if(tuya != null) {
            List<DrawPath> paths = tuya.getPath();
            for(DrawPath path : paths) {
                path.onZoomChange(zoom);
            }
        }
    }

    public void initMessageZoom(float zoom) {
        TuyaModel tuya = TuyaCache.getMessageByPage(page);
        if(tuya != null) {
            List<DrawPath> paths = tuya.getPath();
            for(DrawPath path : paths) {
                path.onZoomChange(zoom);
            }
        }
    }

    public void setOrientation(boolean isPort) {
        this.isPort = isPort;
    }

    /**
     * The page offset is added to x. For example, x=10, page=2, pageWidth=300 and zoom=1.5 give
     * bitmapX = 10 + 900 = 910. initCanvas then starts a blank bitmap, so strokes stay hidden
     * until getData or a redraw paints them again.
     */
    public void setLocation(int x, int y, float width, float height, int page ,float pageWidth) {
        bitmapX = (int) (x + (page) * pageWidth * zoom);
        bitmapY = y;
        bitmapWidth = (int) width;
        bitmapHeight = (int) height;
        this.page = page;
        initCanvas();
    }

    /**
     * Replaces the bitmap and canvas with blank ones, which is how undo and removeAllPaint wipe
     * the drawing. bitmapWidth and bitmapHeight must be positive, or Bitmap.createBitmap throws.
     */
    public void initCanvas() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    /**
     * Builds a fresh Paint from the current color and stroke width on every call, and also
     * replaces mPaint.
     */
    public Paint getmPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        return mPaint;
    }

    /**
     * Takes effect at the next ACTION_DOWN, where the color is passed to the new DrawPath.
     */
    public void changeColor(int paintColor) {
        color = paintColor;
    }

    public void changeStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Switches savePath and deletePath to the cached model's lists, so redo only brings back
     * strokes of this page. mCanvas must already exist, so initCanvas or setLocation has to run
     * first.
     */
    public void getData(int page) {
        // Resetting first means a page with no cached model starts with empty lists rather than
        // the previous page's strokes.
        savePath = new ArrayList<>();
        deletePath = new ArrayList<>();
        TuyaModel tuyaModel = TuyaCache.getTuyaByPage(page);
        if (tuyaModel != null) {
            savePath = tuyaModel.getPath();
            deletePath = tuyaModel.getDeletePath();
            // Strokes are painted over whatever the bitmap already holds, without clearing it.
            for (DrawPath path : savePath) {
                if(path != null) {
                    mCanvas.drawPath(path.getPath(), path.getPaint());
                }
            }
        }
    }

    public interface OnPaintListener{
        void onPaint(Canvas canvas);
    }

    public OnPaintListener paintListener;

    public void setOnPaintListener(OnPaintListener listener){
        this.paintListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is drawn at its offset, and the preview path is already in view coordinates.
        // The translate comes after both, so only the listener draws in bitmap coordinates.
        canvas.drawBitmap(mBitmap, bitmapX, bitmapY, mBitmapPaint);
        if (viewPath != null) {
            canvas.drawPath(viewPath, getmPaint());
        }
        if(paintListener != null){
            canvas.translate(bitmapX, bitmapY);
            paintListener.onPaint(canvas);
        }
    }

    /**
     * Bitmap pixels cannot remove a single stroke, so undo starts a blank canvas and redraws every
     * remaining stroke. The removed stroke is serialised with the current page field.
     */
    public void undo() {
        if (savePath != null && savePath.size() > 0) {
            initCanvas();
            DrawPath drawPath = savePath.get(savePath.size() - 1);
            deletePath.add(drawPath);
            savePath.remove(savePath.size() - 1);
            for (DrawPath dp : savePath) {
                mCanvas.drawPath(dp.getPath(), dp.getPaint());
            }
            invalidate();
            // listener must be set before any message is sent.
            listener.sendMessage(Constant.ACTION_DELETE_LINE, drawPath.getDrawPathStr(page));
        }
    }

    /**
     * The restored stroke is the newest, so drawing it on top of the existing bitmap keeps the
     * right order and no rebuild is needed.
     */
    public void redo() {
        if (deletePath.size() > 0) {
            DrawPath dp = deletePath.get(deletePath.size() - 1);
            savePath.add(dp);
            mCanvas.drawPath(dp.getPath(), dp.getPaint());
            deletePath.remove(deletePath.size() - 1);
            invalidate();
            listener.sendMessage(Constant.ACTION_ADD_LINE, dp.getDrawPathStr(page));
        }
    }

    /**
     * The lists are cleared in place, so a cached model sharing them through saveTuyaHashMap or
     * getData is emptied too. The message is sent only after at least one ACTION_DOWN, and it uses
     * the page parameter rather than the field.
     */
    public void removeAllPaint(int page) {
        if (savePath != null && savePath.size() > 0) {
            initCanvas();
            invalidate();
            savePath.clear();
            deletePath.clear();
            if (dp != null) {
                listener.sendMessage(Constant.ACTION_DELETE_ALL, dp.getDrawPathStr(page));
            }

        }
    }

    /**
     * dp receives bitmap coordinates, while viewPath gets the offset added because onDraw draws it
     * directly on the view.
     */
    private void touch_start(float x, float y) {
        dp.down(x, y);
        viewPath.reset();
        viewPath.moveTo(bitmapX + x, bitmapY + y);
        mX = x;
        mY = y;
    }

    /**
     * Each quad uses the previous point as control and the midpoint as end, which smooths the
     * curve. With previous point (0,0), new point (10,6) and zero offset, the control is (0,0) and
     * the end is (5,3). A move of 3 pixels on both axes is ignored.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            dp.move(x, y);
            float mX1 = mX + bitmapX;
            float mY1 = mY + bitmapY;
            float x1 = x + bitmapX;
            float y1 = y + bitmapY;
            viewPath.quadTo(mX1, mY1, (x1 + mX1) / 2, (y1 + mY1) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * The preview is dropped because the stroke now lives in the bitmap. In landscape,
     * dp.onZoomChange(1) runs after the stroke is drawn and stored but before it is serialised.
     */
    private void touch_up() {
        dp.up(mX, mY);
        mCanvas.drawPath(dp.getPath(), getmPaint());
        savePath.add(dp);
        viewPath = null;
        if (!isPort) {
            dp.onZoomChange(1);
        }
        listener.sendMessage(Constant.ACTION_DRAW_LINE, dp.getDrawPathStr(page));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping keeps a finger that leaves the bitmap drawing along its edge, and returning
        // true keeps the rest of the gesture coming to this view.
        float x = event.getX() - bitmapX;
        float y = event.getY() - bitmapY;
        if (y < 0) {
            y = 0;
        }
        if (y > bitmapHeight) {
            y = bitmapHeight;
        }
        if (x < 0) {
            x = 0;
        }
        if (x > bitmapWidth) {
            x = bitmapWidth;
        }
        if (y >= 0 && y <= bitmapHeight && x >= 0 && x <= bitmapWidth) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    viewPath = new Path();
                    if (isPort) {
                        dp = new DrawPath(color, strokeWidth, zoom, bitmapWidth, bitmapHeight);
                    } else {
                        // In landscape the bitmap size is divided by landZoom, so a 1200x800
                        // bitmap with landZoom 2 gives the DrawPath 600x400.
                        dp = new DrawPath(color, strokeWidth, landZoom, (int) (bitmapWidth / landZoom), (int) (bitmapHeight / landZoom));
                    }
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
        }
        return true;
    }

    public void setListener(SendMessageListener listener) {
        this.listener = listener;
    }

    public interface SendMessageListener {
        void sendMessage(int func, String json);
    }
}
