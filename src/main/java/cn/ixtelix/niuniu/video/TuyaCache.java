/*
 * Keeps drawings per page in two static maps keyed by "page" plus the page number, so page 3 uses
 * the key "page3". One map is written whole by addTuyaPath and read by getTuyaByPage. The other,
 * the message map, is changed stroke by stroke: addSavePath appends a stroke, deletePath moves the
 * last stroke onto the page's delete list, and backPath moves it back. Both maps are created on
 * first access and, being static, are shared by every caller in the process.
 */
package cn.ixtelix.niuniu.video;

import java.util.ArrayList;
import java.util.HashMap;

public class TuyaCache {

    /**
     * Filled only by addTuyaPath and emptied only by clearCache, so removeTuya and removeAllTuya
     * leave it untouched.
     */
    private static HashMap<String, TuyaModel> tuyaMap;
    private static HashMap<String, TuyaModel> messageMap;

    /**
     * Scratch references that every method reassigns before reading, so they carry nothing from
     * one call to the next.
     */
    private static ArrayList<DrawPath> savePath;
    private static ArrayList<DrawPath> deletePath;

    /**
     * Lazy creation lets every method skip a null check on the map.
     */
    private static HashMap<String, TuyaModel> getTuyaMap() {
        if (tuyaMap == null) {
            tuyaMap = new HashMap<>();
        }
        return tuyaMap;
    }

    private static HashMap<String, TuyaModel> getMessageMap() {
        if (messageMap == null) {
            messageMap = new HashMap<>();
        }
        return messageMap;
    }

    /**
     * Replaces any model already stored for that page.
     */
    public static void addTuyaPath(int page, TuyaModel tuya) {
        getTuyaMap().put("page" + page, tuya);
    }

    public static void addMessagePath(int page, TuyaModel tuya) {
        getMessageMap().put("page" + page, tuya);
    }

    /**
     * If the page has no message model yet, a new one is made with a one-element path list.
     * Because TuyaModel.getPath returns the model's own list, the add already changes the stored
     * model, and the setPath and put store the same objects again.
     */
    public static void addSavePath(int page, DrawPath dp) {
        if (getMessageMap().containsKey("page" + page)) {
            TuyaModel tuya = getMessageMap().get("page" + page);
            savePath = tuya.getPath();
            savePath.add(dp);
            tuya.setPath(savePath);
            addMessagePath(page, tuya);
        } else {
            TuyaModel tuya = new TuyaModel();
            savePath = new ArrayList<>();
            savePath.add(dp);
            tuya.setPath(savePath);
            addMessagePath(page, tuya);
        }
    }

    /**
     * Nothing happens if the page has no model or its path list is empty. With path [a, b] and an
     * empty delete list, the result is path [a] and delete list [b]. When only one stroke is left,
     * a new empty list replaces the path list instead of removing the element, so the page still
     * ends with no strokes.
     */
    public static void deletePath(int page) {
        if (getMessageMap().containsKey("page" + page)) {
            TuyaModel tuya = getMessageMap().get("page" + page);
            savePath = tuya.getPath();
            deletePath = tuya.getDeletePath();
            int count = savePath.size();
            if (count > 0) {
                DrawPath dp = savePath.get(count - 1);
                deletePath.add(dp);
                if (count == 1) {
                    savePath = new ArrayList<>();
                } else {
                    savePath.remove(count - 1);
                }
                tuya.setPath(savePath);
                tuya.setDeletePath(deletePath);
                addMessagePath(page, tuya);
            }
        }
    }

    /**
     * This is the reverse of deletePath. With path [a] and delete list [b], the result is path [a,
     * b] and an empty delete list. The last deleted stroke always comes back first.
     */
    public static void backPath(int page) {
        if (getMessageMap().containsKey("page" + page)) {
            TuyaModel tuya = getMessageMap().get("page" + page);
            savePath = tuya.getPath();
            deletePath = tuya.getDeletePath();
            int count = deletePath.size();
            if (count > 0) {
                DrawPath dp = deletePath.get(count - 1);
                savePath.add(dp);
                if (count == 1) {
                    deletePath = new ArrayList<>();
                } else {
                    deletePath.remove(count - 1);
                }
                tuya.setPath(savePath);
                tuya.setDeletePath(deletePath);
                addMessagePath(page, tuya);
            }
        }
    }

    public static void removeTuya(int page) {
        getMessageMap().remove("page" + page);
    }

    public static void removeAllTuya() {
        getMessageMap().clear();
    }

    public static void clearCache() {
        getTuyaMap().clear();
        getMessageMap().clear();
    }

    /**
     * Returns null when the page has no entry, so callers must check.
     */
    public static TuyaModel getMessageByPage(int page) {
        if (getMessageMap().containsKey("page" + page)) {
            return getMessageMap().get("page" + page);
        }
        return null;
    }

    public static TuyaModel getTuyaByPage(int page) {
        if (getTuyaMap().containsKey("page" + page)) {
            return getTuyaMap().get("page" + page);
        }
        return null;
    }
}
