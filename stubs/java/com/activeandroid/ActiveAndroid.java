// Stand-in for ActiveAndroid's entry point: one SQLiteDatabase handle plus lazy table creation.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteDatabase database;
    private static final Set<String> createdTables = new HashSet<String>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        createdTables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return database;
    }

    /** Creates the model's table if this handle has not done so yet; returns the table name. */
    public static synchronized String ensureTable(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        String name = table != null ? table.name() : type.getSimpleName();
        // ActiveAndroid creates every model table when its database is first created. This stub
        // creates each table lazily, on the first save or query that needs it.
        if (!createdTables.contains(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(name).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.columnFields(type)) {
                sql.append(", ").append(Model.columnName(field)).append(' ').append(Model.sqlType(field.getType()));
            }
            sql.append(')');
            getDatabase().execSQL(sql.toString());
            createdTables.add(name);
        }
        return name;
    }
}
