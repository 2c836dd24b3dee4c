/*
 * Caches whiteboard drawings per page in two maps whose keys are "page" plus the page number, so
 * page 3 is "page3". tuyaMap is only set and read whole through addTuyaPath and getTuyaByPage.
 * messageMap holds each page's TuyaModel with a list of kept strokes and a list of undone strokes;
 * addSavePath, deletePath and backPath move strokes between them. savePath and deletePath are
 * static scratch references that each of these methods reassigns before use, so they carry nothing
 * from one call to the next.
 */
package cn.ixtelix.niuniu.content.cache;

import cn.ixtelix.niuniu.video.DrawPath;
import cn.ixtelix.niuniu.video.TuyaModel;

import java.util.ArrayList;
import java.util.HashMap;

public class WhiteBoardCache {

    private static HashMap<String, TuyaModel> tuyaMap;
    private static HashMap<String, TuyaModel> messageMap;
    private static ArrayList<DrawPath> savePath;
    private static ArrayList<DrawPath> deletePath;


    private static HashMap<String, TuyaModel> getTuyaMap(){
        if (tuyaMap == null){
            tuyaMap = new HashMap<>();
        }
        return tuyaMap;
    }

    private static HashMap<String, TuyaModel> getMessageMap(){
        if (messageMap == null){
            messageMap = new HashMap<>();
        }
        return messageMap;
    }

    public static void addTuyaPath(int page, TuyaModel tuyaModel){
        getTuyaMap().put("page" + page, tuyaModel);
    }

    public static void addMessagePath(int page, TuyaModel tuyaModel){
        getMessageMap().put("page" + page, tuyaModel);
    }

    public static void addSavePath(int page, DrawPath drawPath){
        // If the page already has a model, the stroke is appended to its list; otherwise a new
        // model is created that holds just this stroke.
        if (getMessageMap().containsKey("page"+page)){
            TuyaModel tuyaModel = getMessageMap().get("page"+page);
            savePath = tuyaModel.getPath();
            savePath.add(drawPath);
            tuyaModel.setPath(savePath);
            addMessagePath(page, tuyaModel);
        }else{
            TuyaModel tuyaModel = new TuyaModel();
            savePath = new ArrayList<DrawPath>();
            savePath.add(drawPath);
            tuyaModel.setPath(savePath);
            addMessagePath(page, tuyaModel);
        }
    }

    //可撤销最后一步
    public static void deletePath(int page){
        // Moves the last kept stroke onto the undone list. Example: kept [a, b, c] with undone []
        // becomes kept [a, b] with undone [c]. A page with no model, or no kept strokes, is left
        // unchanged.
        if (getMessageMap().containsKey("page"+page)){
            TuyaModel tuyaModel = getMessageMap().get("page"+page);
            savePath = tuyaModel.getPath();
            deletePath = tuyaModel.getDeletePath();
            int count = savePath.size();
            if (count > 0){
                DrawPath drawPath = savePath.get(count - 1);
                deletePath.add(drawPath);
                if (count == 1){
                    // When the last stroke is removed, the model gets a new empty list instead of
                    // the old list with its element taken out.
                    savePath = new ArrayList<>();
                }else{
                    savePath.remove(count - 1);
                }
                tuyaModel.setPath(savePath);
                tuyaModel.setDeletePath(deletePath);
                addMessagePath(page, tuyaModel);
            }
        }
    }

    //恢复最后一步
    public static void backPath(int page){
        // Redo mirrors undo: the last undone stroke goes back onto the end of the kept list.
        // Example: kept [a, b] with undone [c] becomes kept [a, b, c] with undone [].
        if (getMessageMap().containsKey("page"+page)){
            TuyaModel tuyaModel = getMessageMap().get("page"+page);
            savePath = tuyaModel.getPath();
            deletePath = tuyaModel.getDeletePath();
            int count = deletePath.size();
            if (count > 0){
                DrawPath drawPath = deletePath.get(count - 1);
                savePath.add(drawPath);
                if (count == 1){
                    deletePath = new ArrayList<>();
                }else{
                    deletePath.remove(count - 1);
                }
                tuyaModel.setPath(savePath);
                tuyaModel.setDeletePath(deletePath);
                addMessagePath(page, tuyaModel);
            }
        }
    }

    //删除当前页涂鸦
    public static void removeTuya(int page){
        // Drops the page's whole model, including its undo and redo history.
        getMessageMap().remove("page" + page);
    }

    //删除全部涂鸦
    public static void removeAllTuya(){
        getMessageMap().clear();
    }

    //清空cache缓存
    public static void clearCache(){
        // Empties both maps but keeps the map objects; the savePath and deletePath scratch fields
        // are not reset.
        getTuyaMap().clear();
        getMessageMap().clear();
    }

    public static TuyaModel getMessageByPage(int page){
        // Returns null when the page has never been drawn on or has been removed.
        if (getMessageMap().containsKey("page"+page)){
            return getMessageMap().get("page"+page);
        }else{
            return null;
        }
    }


    public static TuyaModel getTuyaByPage(int page){
        if (getTuyaMap().containsKey("page"+page)){
            return getTuyaMap().get("page"+page);
        }else{
            return null;
        }
    }



}
