/*
 * Puts an in-memory map of users, keyed by uid, in front of the UserManager database. Lookups try
 * the map and then the database, and writes go to both.
 */
package cn.ixtelix.niuniu.content.cache;

import android.content.Context;

import cn.ixtelix.niuniu.content.database.UserManager;
import cn.ixtelix.niuniu.content.model.UserModel;

import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCache {

    public static Map<String , UserModel> userMap;

    private static Map<String, UserModel> getMap() {
        if(userMap == null) {
            userMap = new HashMap<>();
        }
        return userMap;
    }

    public static UserModel findById(Context context, String uid) {
        UserModel user = getMap().get(uid);
        if(user == null) {
            // Only a user actually found is cached; a miss is logged and hits the database again
            // on the next call.
            user = UserManager.createInstance().findById(context, uid);
            if(user != null) {
                getMap().put(uid, user);
            } else {
                Logger.e("unfound user", uid);
            }
        }
        return user;
    }

    public static void putUser(Context context, UserModel userModel) {
        // A null model is ignored, so nothing is written.
        if(userModel != null) {
            getMap().put(userModel.getUid(), userModel);
            UserManager.createInstance().save(context, userModel);
        }
    }

    public static void putUsers(Context context, List<UserModel> users) {
        // The list must not be null. The map is filled user by user, then the whole list is saved
        // to the database in one call.
        for(UserModel user : users) {
            getMap().put(user.getUid(), user);
        }
        UserManager.createInstance().saveAll(context, users);
    }
}
