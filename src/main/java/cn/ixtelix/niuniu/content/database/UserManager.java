/*
 * Keeps the latest copy of each user, keyed by uid, in the users table and converts between
 * UserModel and rows. Each save deletes the uid's rows and then inserts the new values, and
 * saveAll runs a batch of saves in one transaction. save and findById each come in a Context form
 * and a SQLiteDatabase form; the Context form fetches the database from DatabaseHelper and passes
 * it on.
 */
package cn.ixtelix.niuniu.content.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ixtelix.niuniu.content.model.UserModel;

import java.util.List;

public class UserManager extends TableManager<UserModel> {
    public static final String TABLE_NAME = "users";
    private static final String COL_USER_ID = "uid";
    private static final String COL_NAME = "nickname";
    private static final String COL_PHOTO_URL = "photo_url";

    private UserManager() {
        super(TABLE_NAME);
    }

    public static UserManager createInstance() {
        return new UserManager();
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // uid is not declared UNIQUE, so replace() in save() inserts a row every time; save()
        // first deletes the uid's earlier rows.
        String sql = "CREATE TABLE "+ TABLE_NAME +"(_id int PRIMARY_KEY AUTO_INCREMENT,"
                + COL_USER_ID + " varchar,"
                + COL_NAME + " varchar,"
                + COL_PHOTO_URL + " varchar)";

        db.execSQL(sql);
    }

    @Override
    public ContentValues createContentValues(UserModel user) {
        ContentValues values = new ContentValues();
        values.put(COL_USER_ID, user.getUid());
        values.put(COL_NAME, user.getNickname());
        values.put(COL_PHOTO_URL, user.getPhotoUrl());
        return values;
    }

    @Override
    public UserModel createModel(SQLiteDatabase db, Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(COL_USER_ID));
        String name = cursor.getString(cursor.getColumnIndex(COL_NAME));
        String photoUrl = cursor.getString(cursor.getColumnIndex(COL_PHOTO_URL));
        // Stored rows hold no value for the first constructor argument, so it comes back null.
        return new UserModel(null, id, name, photoUrl);
    }

    public long save(SQLiteDatabase db, UserModel user) {
        // Saving one uid twice, first with nickname A and then B, leaves a single row holding B.
        // user.getUid() must be non-null, since SQLiteDatabase rejects a null bind argument.
        db.delete(TABLE_NAME, COL_USER_ID + "=?", new String[]{user.getUid()});
        return db.replace(TABLE_NAME, null, createContentValues(user));
    }

    public long save(Context context, UserModel user) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        return save(db, user);
    }

    public void saveAll(Context context, List<UserModel> users) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        // All saves in the loop share one transaction. If any save throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every save in the
        // batch.
        db.beginTransaction();

        try {
            for (UserModel user : users) {
                save(db, user);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public UserModel findById(Context context, String userId) {
        return findById(DatabaseHelper.getDatabase(context), userId);
    }

    public UserModel findById(SQLiteDatabase db, String userId) {
        // A null id never matches a stored user
        if (userId == null) {
            return null;
        }
        String where = COL_USER_ID + "=?";
        Cursor cursor = db.query(TABLE_NAME, null, where, new String[]{userId}, null, null, null);
        UserModel result = null;

        // Only the first matching row is read. If nothing matches, the result stays null.
        if (cursor.moveToFirst()) {
            result = createModel(db, cursor);
        }

        cursor.close();

        return result;
    }
}
