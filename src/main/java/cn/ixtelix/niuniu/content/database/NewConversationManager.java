/*
 * Records which accounts belong to which conversation in the new_conversations table, one row per
 * member, and copies each added member into UserCache. createContentValues and createModel convert
 * between MemberModel and rows. add, getMembers and remove each fetch the database from
 * DatabaseHelper.getDatabase on every call. Rows are grouped only by conversation id, so
 * getMembers and remove act on all rows of one conversation.
 */
package cn.ixtelix.niuniu.content.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixtelix.niuniu.content.cache.UserCache;
import cn.ixtelix.niuniu.content.model.AccountModel;
import cn.ixtelix.niuniu.content.model.MemberModel;
import cn.ixtelix.niuniu.content.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class NewConversationManager extends TableManager<MemberModel> {
    private static final String TABLE_NAME = "new_conversations";
    private static final String COL_CONVERSATION_ID = "conversation_id";
    private static final String COL_USER_ID = "userId";
    private static final String COL_USER_NAME = "userName";
    private static final String COL_USER_PHOTOURL= "userPhoto";

    private NewConversationManager() {
        super(TABLE_NAME);
    }

    public static NewConversationManager createInstance() {
        return new NewConversationManager();
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // No column is UNIQUE, so replace() finds no conflict here. Each add() inserts a new row,
        // even for a member already stored.
        String sql = "CREATE TABLE new_conversations (_id int PRIMARY_KEY AUTO_INCREMENT,"
                + COL_CONVERSATION_ID + " varchar,"
                + COL_USER_ID + " varchar,"
                + COL_USER_NAME + " varchar,"
                + COL_USER_PHOTOURL + " varchar)";

        db.execSQL(sql);
    }

    @Override
    public ContentValues createContentValues(MemberModel memberModel) {
        ContentValues values = new ContentValues();
        values.put(COL_CONVERSATION_ID, memberModel.getConversationId());
        // getUserModel() returns an AccountModel, and it must be non-null because its uid,
        // nickname and photo URL are read directly.
        values.put(COL_USER_ID, memberModel.getUserModel().getUid());
        values.put(COL_USER_NAME, memberModel.getUserModel().getNickname());
        values.put(COL_USER_PHOTOURL, memberModel.getUserModel().getPhotoUrl());
        return values;
    }

    @Override
    public MemberModel createModel(SQLiteDatabase db, Cursor cursor) {
        String conversationId = cursor.getString(cursor.getColumnIndex(COL_CONVERSATION_ID));
        String userId = cursor.getString(cursor.getColumnIndex(COL_USER_ID));
        String userName = cursor.getString(cursor.getColumnIndex(COL_USER_NAME));
        String photoUrl = cursor.getString(cursor.getColumnIndex(COL_USER_PHOTOURL));
        AccountModel accountModel = new AccountModel(userId, userName, photoUrl);
        return new MemberModel(conversationId, accountModel);
    }

    public long add(Context context, MemberModel memberModel) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        AccountModel accountModel = memberModel.getUserModel();
        // The AccountModel is copied into a UserModel, with the first argument left null, so that
        // it can be put into UserCache.
        UserModel userModel = new UserModel(null, accountModel.getUid(), accountModel.getNickname(), accountModel.getPhotoUrl());
        // The user is cached only when the cache has no entry for that uid, so an existing cached
        // name or photo is not overwritten by this member's data.
        if (UserCache.findById(context, userModel.getUid()) == null) {
            UserCache.putUser(context, userModel);
        }
        return db.replace(TABLE_NAME, null, createContentValues(memberModel));
    }

    public List<MemberModel> getMembers(Context context, String conversationId) {
        List<MemberModel> members = new ArrayList<>();
        String where = COL_CONVERSATION_ID + "=?";
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // No ORDER BY is given, so members come back in whatever order SQLite returns. No match
        // gives an empty list.
        Cursor cursor = db.query(TABLE_NAME, null, where, new String[]{String.valueOf(conversationId)}, null, null, null);
        while (cursor.moveToNext()) {
            members.add(createModel(db, cursor));
        }
        cursor.close();
        return members;
    }

    public int remove(Context context, String conversationId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        String where = COL_CONVERSATION_ID + "=?";
        // Removes every member row of the conversation and returns how many rows were deleted.
        return db.delete(TABLE_NAME, where, new String[]{String.valueOf(conversationId)});
    }
}
