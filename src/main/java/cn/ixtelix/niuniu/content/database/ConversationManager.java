/*
 * Maps ConversationModel objects to rows of the conversations table and back, and reads and writes
 * that table through the database returned by DatabaseHelper.getDatabase. createContentValues
 * flattens a conversation and its user into columns, and createModel rebuilds a conversation from
 * the current cursor row. add, getConversations and remove pair those two methods with replace,
 * query and delete. Because conversation_id is UNIQUE, adding a conversation whose id is already
 * stored replaces the old row instead of adding a second one.
 */
package cn.ixtelix.niuniu.content.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixtelix.niuniu.content.model.ConversationModel;
import cn.ixtelix.niuniu.content.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class ConversationManager extends TableManager<ConversationModel> {
    private static final String TABLE_NAME = "conversations";
    private static final String COL_CONVERSATION_ID = "conversation_id";
    private static final String COL_FROM = "conv_from";
    private static final String COL_NOTE = "note";
    private static final String COL_PHOTO_URL = "photo_url";
    private static final String COL_MESSAGE = "message";
    private static final String COL_TIMESTAMP = "timestamp";

    private ConversationManager() {
        super(TABLE_NAME);
    }

    public static ConversationManager createInstance() {
        return new ConversationManager();
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE conversations (_id int PRIMARY_KEY AUTO_INCREMENT,"
                + COL_CONVERSATION_ID + " varchar UNIQUE,"
                + COL_FROM + " varchar,"
                + COL_NOTE + " varchar,"
                + COL_PHOTO_URL + " varchar,"
                + COL_MESSAGE + " varchar,"
                + COL_TIMESTAMP + " int)";

        db.execSQL(sql);
    }

    @Override
    public ContentValues createContentValues(ConversationModel conversation) {
        ContentValues values = new ContentValues();
        values.put(COL_CONVERSATION_ID, conversation.getConversationId());
        // getUser() must be non-null. The user's uid, nickname and photo URL are copied flat into
        // this row rather than referenced.
        values.put(COL_FROM, conversation.getUser().getUid());
        values.put(COL_NOTE, conversation.getUser().getNickname());
        values.put(COL_PHOTO_URL, conversation.getUser().getPhotoUrl());
        values.put(COL_MESSAGE, conversation.getLastMessage());
        values.put(COL_TIMESTAMP, conversation.getLastMessageTime());
        return values;
    }

    @Override
    public ConversationModel createModel(SQLiteDatabase db, Cursor cursor) {
        String conversationId = cursor.getString(cursor.getColumnIndex(COL_CONVERSATION_ID));
        String from = cursor.getString(cursor.getColumnIndex(COL_FROM));
        String note = cursor.getString(cursor.getColumnIndex(COL_NOTE));
        String photoUrl = cursor.getString(cursor.getColumnIndex(COL_PHOTO_URL));
        String message = cursor.getString(cursor.getColumnIndex(COL_MESSAGE));
        long timestamp = cursor.getLong(cursor.getColumnIndex(COL_TIMESTAMP));
        UserModel userModel = new UserModel(null, from, note, photoUrl);
        // The nickname read from note fills both the user's nickname and the model's notes.
        // message_from_time comes back as 0 because no column stores it.
        return new ConversationModel(conversationId, userModel, note, 0, message, timestamp);
    }

    public long add(Context context, ConversationModel conversation) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // replace() returns the row id of the written row, or -1 if the write fails.
        return db.replace(TABLE_NAME, null, createContentValues(conversation));
    }

    public List<ConversationModel> getConversations(Context context) {
        List<ConversationModel> conversations = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        String orderBy = COL_TIMESTAMP + " DESC";
        // Rows come back newest first: timestamps 2000 and 1000 are returned in that order. An
        // empty table gives an empty list.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, orderBy);
        while (cursor.moveToNext()) {
            conversations.add(createModel(db, cursor));
        }
        cursor.close();
        return conversations;
    }
    public int remove(Context context, String conversationId) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        String where = COL_CONVERSATION_ID + "=?";
        // The UNIQUE id means at most one row is deleted, and the return value is that count, 0 if
        // the id is not stored. String.valueOf binds a null id as the text "null".
        return db.delete(TABLE_NAME, where, new String[]{String.valueOf(conversationId)});
    }
}
