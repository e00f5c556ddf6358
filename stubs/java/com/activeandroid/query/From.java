// Stand-in for ActiveAndroid's From: runs a whole-table Select or Delete for one Model class.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = ActiveAndroid.ensureTable(type);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        List<T> rows = new ArrayList<T>();
        if (delete) {
            db.delete(table, null, null);
            return rows;
        }
        // This stub always reads the whole table, ordered by Id. ActiveAndroid's From also offers
        // where, orderBy and limit clauses.
        Cursor cursor = db.query(table, null, null, null, null, null, "Id");
        try {
            while (cursor.moveToNext()) {
                T row = (T) type.getConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
