package cn.ixtelix.niuniu.content.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the table managers: the table's name, how it is created, and how a model maps to a row
 * and back.
 */
public abstract class TableManager<T> {
    private String tableName;

    protected TableManager(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public abstract void createTable(SQLiteDatabase db);

    public abstract ContentValues createContentValues(T model);

    public abstract T createModel(SQLiteDatabase db, Cursor cursor);
}
