package app.catalog;

import android.content.Context;

import x1.o_2;

import y1.p_2;

/**
 * Process-wide holder. The context passed on the first getInstance call is the one kept for all
 * later calls.
 */
public class DatabaseHolder {

    private static DatabaseHolder instance;
    private static Context appContext;
    private o_2 database;

    private DatabaseHolder(Context context) {
        // Must be set before getDatabase runs, because getDatabase reads appContext.
        appContext = context;
        database = getDatabase();
    }

    public static synchronized DatabaseHolder getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHolder(context);
        }
        return instance;
    }

    /**
     * Created lazily on first use, then reused.
     */
    public o_2 getDatabase() {
        if (database == null) {
            database = p_2.a(appContext.getApplicationContext());
        }
        return database;
    }
}
