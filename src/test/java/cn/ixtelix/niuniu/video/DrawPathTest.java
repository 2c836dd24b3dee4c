/*
 * Checks DrawPath's geometry under Robolectric. A stroke is turned into JSON and rebuilt at
 * another page width, and it must land on the same points. Repeated zoom changes must scale from
 * the stored points and not from the last result.
 */
package cn.ixtelix.niuniu.video;

import android.graphics.Color;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DrawPathTest {

    /**
     * Measures the bounds of the built path exactly, which for these straight strokes are the
     * lowest and highest drawn coordinates.
     */
    private static RectF bounds(DrawPath drawPath) {
        RectF rect = new RectF();
        drawPath.getPath().computeBounds(rect, true);
        return rect;
    }

    /**
     * A landscape stroke (TuyaView: zoom = landZoom, width at zoom 1) sent after onZoomChange(1),
     * read back as PdfFragment.handlePaintEvent reads it on a page twice as wide.
     */
    @Test
    public void strokeJsonReadBackByReceiver() throws Exception {
        int color = Color.parseColor("#e65d5d");
        DrawPath sent = new DrawPath(color, 5, 2f, 500, 800);
        sent.down(100, 40);
        sent.move(200, 80);
        sent.up(300, 120);
        sent.onZoomChange(1);

        JSONObject object = new JSONObject(sent.getDrawPathStr(3));
        JSONObject data = object.getJSONObject("data");
        float portWidth = 1000f;
        float scale = portWidth / data.getInt("width");
        DrawPath received = new DrawPath(Color.parseColor(data.getString("color")), data.getInt("lineWidth"), 1,
                data.getInt("width"), data.getInt("height"));
        JSONArray points = data.getJSONArray("path");
        for (int i = 0; i < points.length(); i++) {
            received.addPoint((float) points.getJSONObject(i).getDouble("x") * scale,
                    (float) points.getJSONObject(i).getDouble("y") * scale);
        }
        received.buildPath();

        assertEquals(3, object.getInt("tag"));
        assertEquals(color, received.getPaint().getColor());
        assertEquals(5f, received.getPaint().getStrokeWidth(), 0f);
        assertEquals(800, data.getInt("height"));
        assertEquals(3, points.length());
        // The sender's zoom of 2 halves the drawn points in the JSON, so x 100 becomes 50 and y
        // 120 becomes 60.
        assertEquals(50.0, points.getJSONObject(0).getDouble("x"), 1e-3);
        assertEquals(60.0, points.getJSONObject(2).getDouble("y"), 1e-3);
        // The scale is 1000 over the sent width. It comes to 2 only if the width reads back as
        // 500. Then 50 * 2 = 100 and 60 * 2 = 120 restore the drawn stroke exactly.
        assertEquals(new RectF(100, 40, 300, 120), bounds(received));
    }

    @Test
    public void zoomDoesNotCompound() {
        DrawPath drawPath = new DrawPath(Color.RED, 5, 1f, 500, 800);
        drawPath.addPoint(10, 20);
        drawPath.addPoint(30, 40);
        drawPath.buildPath();

        // Each zoom applies to the points added at zoom 1. So 1.5 twice gives 10 * 1.5 = 15, not
        // 22.5.
        drawPath.onZoomChange(1.5f);
        drawPath.onZoomChange(1.5f);
        assertEquals(new RectF(15, 30, 45, 60), bounds(drawPath));

        // Zoom 1 brings the path back to the points as added.
        drawPath.onZoomChange(1);
        assertEquals(new RectF(10, 20, 30, 40), bounds(drawPath));
    }
}
