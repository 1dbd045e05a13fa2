package database;

import java.lang.reflect.Field;

/** What a new app process sees: no DatabaseHelper yet (its static instance survives between tests). */
public class FreshDatabase {
    public static void forgetHelper() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) field.get(null);
        if (helper != null) helper.close();
        field.set(null, null);
    }
}
