/*
 * Clears the in-memory conversation, message and whiteboard caches in one call, without touching
 * the database.
 */
package cn.ixtelix.niuniu.content;

import android.content.Context;

import cn.ixtelix.niuniu.content.cache.ConversationCache;
import cn.ixtelix.niuniu.content.cache.MessageCache;
import cn.ixtelix.niuniu.content.cache.WhiteBoardCache;

public class CacheManager {

    public static void clearCache(Context context) {
        ConversationCache.clear();
        MessageCache.clear();
        WhiteBoardCache.clearCache();
    }
}
