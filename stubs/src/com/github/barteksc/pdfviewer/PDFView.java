/*
 * Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView (2.x API as this app
 * calls it, plus the nested OnZoomListener the app's copy of the viewer had): a plain stand-in
 * for the renderer. It reads the page count (the /Type /Page objects) and the page shape (the
 * first /MediaBox) from the file, shows one plain numbered page at a time, fitted into the view,
 * turns pages on a swipe, and reports load, page change, draw and zoom to the listeners.
 * The pages lie side by side as in the real viewer, so getCurrentXOffset() is the shown page's
 * left edge minus the width of the pages before it.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)");
    /** A4 portrait, for a file that names no page size. */
    private static final float DEFAULT_RATIO = 842f / 595f;

    private int pageCount;
    private int currentPage;
    private float zoom = 1;
    /** Page height / page width. */
    private float ratio = DEFAULT_RATIO;
    private boolean swipeEnabled;
    private boolean swipeHorizontal;
    private boolean flung;
    private OnDrawListener onDrawListener;
    private OnPageChangeListener onPageChangeListener;
    private OnZoomListener zoomListener;
    private final Paint pagePaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
                if (horizontal != swipeHorizontal) {
                    return false;
                }
                int target = currentPage + ((horizontal ? velocityX : velocityY) < 0 ? 1 : -1);
                if (target < 0 || target >= pageCount) {
                    return false;
                }
                flung = true;
                jumpTo(target);
                return true;
            }
        });
    }

    public interface OnZoomListener {
        void onZoomChange(float zoom);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void setZoomListener(OnZoomListener listener) {
        zoomListener = listener;
    }

    /** Shows that page (0-based, kept within the document) and tells the page listener. */
    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    /** Sets the zoom (1 = the page fitted into the view) and tells the zoom listener. */
    public void zoomTo(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            invalidate();
        }
        if (zoomListener != null) {
            zoomListener.onZoomChange(zoom);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** The page's width at zoom 1: fitted into the view. */
    public float getOptimalPageWidth() {
        float width = getWidth();
        float height = getHeight();
        if (height > 0 && width * ratio > height) {
            return height / ratio;
        }
        return width;
    }

    public float getOptimalPageHeight() {
        return getOptimalPageWidth() * ratio;
    }

    public float getCurrentXOffset() {
        return pageLeft() - currentPage * getOptimalPageWidth() * zoom;
    }

    public float getCurrentYOffset() {
        return pageTop();
    }

    private float pageLeft() {
        return (getWidth() - getOptimalPageWidth() * zoom) / 2;
    }

    private float pageTop() {
        return Math.max(0, (getHeight() - getOptimalPageHeight() * zoom) / 2);
    }

    /** Without a fixed height the view is as high as the page at its width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (pageCount == 0 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (width * ratio), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (pageCount == 0) {
            return;
        }
        float width = getOptimalPageWidth() * zoom;
        float height = getOptimalPageHeight() * zoom;
        canvas.save();
        canvas.translate(pageLeft(), pageTop());
        canvas.drawRect(0, 0, width, height, pagePaint);
        canvas.drawText((currentPage + 1) + " / " + pageCount, width / 2, height / 2, textPaint);
        if (onDrawListener != null) {
            onDrawListener.onLayerDrawn(canvas, width, height, currentPage);
        }
        canvas.restore();
    }

    /** A swipe turns the page; a tap stays a click. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            flung = false;
        }
        boolean handled = swipeEnabled && gestures.onTouchEvent(event);
        if (flung && event.getActionMasked() == MotionEvent.ACTION_UP) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event) || handled;
    }

    private void load(final Configurator config) {
        final int pages;
        final float pageRatio;
        try {
            String text = read(config.file);
            int header = text.indexOf("%PDF");
            if (header < 0 || header > 1024) {
                throw new IOException("not a PDF file: " + config.file);
            }
            Matcher page = PAGE.matcher(text);
            int count = 0;
            while (page.find()) {
                count++;
            }
            // Pages hidden in compressed object streams can't be counted: one page then.
            pages = Math.max(count, 1);
            Matcher box = MEDIA_BOX.matcher(text);
            if (box.find()) {
                float w = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
                float h = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
                pageRatio = w > 0 && h > 0 ? h / w : DEFAULT_RATIO;
            } else {
                pageRatio = DEFAULT_RATIO;
            }
        } catch (IOException | NumberFormatException e) {
            Log.e("PDFView", "load pdf error", e);
            return;
        }
        // Reported after the caller's chain returns, as a viewer that loads in the background.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pageCount = pages;
                ratio = pageRatio;
                zoom = 1;
                swipeEnabled = config.enableSwipe;
                swipeHorizontal = config.swipeHorizontal;
                onDrawListener = config.onDrawListener;
                onPageChangeListener = config.onPageChangeListener;
                requestLayout();
                if (config.onLoadCompleteListener != null) {
                    config.onLoadCompleteListener.loadComplete(pages);
                }
                jumpTo(config.defaultPage);
            }
        });
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /** What fromFile(...) sets up; load() opens the file. */
    public class Configurator {

        private final File file;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private OnDrawListener onDrawListener;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            onDrawListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
