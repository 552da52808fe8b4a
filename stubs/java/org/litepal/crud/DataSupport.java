// Stand-in for the LitePal ORM: one SQLite table per model class, a TEXT column per String field.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DataSupport {

    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(getClass())) {
                values.put(f.getName(), (String) f.get(this));
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        // Each call inserts a new row in this stub. LitePal updates the row of a model that was
        // already saved.
        return db(getClass()).insert(table(getClass()), null, values) != -1;
    }

    public static <T> List<T> findAll(Class<T> cls) {
        List<T> list = new ArrayList<>();
        Cursor c = db(cls).query(table(cls), null, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                T t = cls.getDeclaredConstructor().newInstance();
                for (Field f : fields(cls)) {
                    f.set(t, c.getString(c.getColumnIndexOrThrow(f.getName())));
                }
                list.add(t);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            c.close();
        }
        return list;
    }

    public static int updateAll(Class<?> cls, ContentValues values, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return db(cls).update(table(cls), values, where, args);
    }

    private static String table(Class<?> cls) {
        return cls.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            // Only non-static String fields are stored in this stub, while LitePal also maps
            // numeric, boolean and date fields.
            if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static SQLiteDatabase db(Class<?> cls) {
        SQLiteDatabase db = Connector.getDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(cls) + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(cls)) {
            sql.append(", ").append(f.getName()).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
