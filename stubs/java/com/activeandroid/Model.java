// Stand-in for ActiveAndroid's Model: reflection over @Column fields, saved through SQLiteDatabase with ContentValues.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    private Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        String table = ActiveAndroid.ensureTable(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                Object value = field.get(this);
                String column = columnName(field);
                if (value == null) {
                    values.putNull(column);
                } else if (isInteger(field.getType())) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    // Every other type is saved as text. ActiveAndroid instead stores booleans as
                    // 0/1 integers and float or double fields as REAL.
                    values.put(column, String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (id == null) {
            id = ActiveAndroid.getDatabase().insertOrThrow(table, "Id", values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[] {String.valueOf(id)});
        }
        return id;
    }

    /** Fills the id and the @Column fields from the cursor's current row. */
    public final void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("Id"));
        try {
            for (Field field : columnFields(getClass())) {
                int index = cursor.getColumnIndex(columnName(field));
                if (cursor.isNull(index)) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type == long.class || type == Long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(this, cursor.getInt(index));
                } else {
                    // Every other field type is given the column's text. ActiveAndroid reads each
                    // field type through its own matching cursor getter.
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** The non-static @Column fields of the type and its Model superclasses, made accessible. */
    public static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    public static String sqlType(Class<?> type) {
        return isInteger(type) ? "INTEGER" : "TEXT";
    }

    private static boolean isInteger(Class<?> type) {
        return type == long.class || type == Long.class || type == int.class || type == Integer.class;
    }
}
