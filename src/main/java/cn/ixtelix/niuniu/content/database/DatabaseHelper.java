/*
 * A single lazily created SQLiteOpenHelper, whose getDatabase returns its writable database to
 * callers. Opening it for the first time on a device runs onCreate, which asks each manager from
 * getManagers to create its table. clear deletes the rows of those same tables inside one
 * transaction, so adding a manager to getManagers covers both creation and clearing.
 */
package cn.ixtelix.niuniu.content.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, shared by every thread. Creating it makes the tables of the three
 * managers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "niuniu.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // The application context is used because the helper lives in a static field and would
        // otherwise keep the first caller's screen alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static TableManager<?>[] getManagers() {
        return new TableManager<?>[]{
                UserManager.createInstance(),
                ConversationManager.createInstance(),
                NewConversationManager.createInstance()
        };
    }

    /**
     * Synchronized so that two threads calling first at the same moment cannot each build a
     * helper.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance.getWritableDatabase();
    }

    /**
     * Empties every table (at sign-out). The database stays open for the next sign-in.
     */
    public static void clear(Context context) {
        SQLiteDatabase db = getDatabase(context);
        // If a delete throws, endTransaction runs without setTransactionSuccessful and rolls back,
        // so either every table is emptied or none is.
        db.beginTransaction();
        try {
            for (TableManager<?> manager : getManagers()) {
                db.delete(manager.getTableName(), null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableManager<?> manager : getManagers()) {
            manager.createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
