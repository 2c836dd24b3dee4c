package cn.ixtelix.niuniu.video;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.orhanobut.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One stroke. Its points are kept at zoom 1 and the Path is built from them at the stroke's
 * current zoom, so onZoomChange can be repeated without scaling twice. width and height are the
 * page size at zoom 1 that the points belong to; a receiver scales the points by its own width.
 */
public class DrawPath {
    private int color;
    private int lineWidth;
    private float zoom;
    private int width;
    private int height;
    private ArrayList<PointF> points = new ArrayList<>();
    private Path path = new Path();
    private Paint paint;

    public DrawPath(int color, int lineWidth, float zoom, int width, int height) {
        this.color = color;
        this.lineWidth = lineWidth;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(lineWidth);
    }

    /**
     * down, move and up take touch points at the stroke's current zoom.
     */
    public void down(float x, float y) {
        points.clear();
        addPoint(x / zoom, y / zoom);
        buildPath();
    }

    public void move(float x, float y) {
        addPoint(x / zoom, y / zoom);
        buildPath();
    }

    public void up(float x, float y) {
        addPoint(x / zoom, y / zoom);
        buildPath();
    }

    /**
     * A point at zoom 1, e.g. one of a received stroke. buildPath makes it part of the Path.
     */
    public void addPoint(float x, float y) {
        points.add(new PointF(x, y));
    }

    /**
     * Curves through the midpoints between points (as TuyaView draws a live stroke), ending with a
     * line to the last point.
     */
    public void buildPath() {
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            if (i == 0) {
                path.moveTo(point.x * zoom, point.y * zoom);
            } else {
                PointF prev = points.get(i - 1);
                path.quadTo(prev.x * zoom, prev.y * zoom, (prev.x + point.x) / 2 * zoom, (prev.y + point.y) / 2 * zoom);
            }
        }
        if (points.size() > 1) {
            PointF last = points.get(points.size() - 1);
            path.lineTo(last.x * zoom, last.y * zoom);
        }
    }

    /**
     * Rebuilds the Path at the given zoom from the zoom 1 points.
     */
    public void onZoomChange(float zoom) {
        this.zoom = zoom;
        buildPath();
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * {"tag": page, "data": {"color": "#RRGGBB", "width", "height", "lineWidth", "path": [{"x", "y"}]}}
     * with the points at zoom 1.
     */
    public String getDrawPathStr(int page) {
        try {
            JSONArray array = new JSONArray();
            for (PointF point : points) {
                JSONObject json = new JSONObject();
                json.put("x", point.x);
                json.put("y", point.y);
                array.put(json);
            }
            JSONObject data = new JSONObject();
            data.put("color", String.format("#%06X", 0xFFFFFF & color));
            data.put("width", width);
            data.put("height", height);
            data.put("lineWidth", lineWidth);
            data.put("path", array);
            JSONObject object = new JSONObject();
            object.put("tag", page);
            object.put("data", data);
            return object.toString();
        } catch (JSONException e) {
            Logger.e(e, e.getMessage());
            return null;
        }
    }
}
