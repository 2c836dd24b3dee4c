/*
 * Holds one page's drawing: the list of shown strokes, a list of removed strokes, plus zoom,
 * width, height and page number. Both list getters create an empty list when the field is null and
 * return the stored list itself, so changing the returned list changes the model directly. The
 * setters store the given list reference, so the caller and the model then share it.
 */
package cn.ixtelix.niuniu.video;

import java.util.ArrayList;

public class TuyaModel {

    private ArrayList<DrawPath> path;

    private float zoom;
    private int width;
    private int height;
    private int page;

    private ArrayList<DrawPath> deletePath;


    public void setPage(int page) {
        this.page = page;
    }

    public void setPath(ArrayList<DrawPath> savePath) {
        this.path = savePath;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPage() {
        return page;
    }

    /**
     * Never returns null, and once it has been called, later calls return the same list.
     */
    public ArrayList<DrawPath> getPath() {
        if (null == path) {
            path = new ArrayList<>();
        }
        return path;
    }

    public float getZoom() {
        return zoom;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<DrawPath> getDeletePath() {
        if (null == deletePath) {
            deletePath = new ArrayList<>();
        }
        return deletePath;
    }

    public void setDeletePath(ArrayList<DrawPath> deletePath) {
        this.deletePath = deletePath;
    }
}
