package app.catalog;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide holder. The context passed on the first getInstance call is the one kept for all
 * later calls.
 */
public class DatabaseHolder {

    private static DatabaseHolder instance;
    private static Context appContext;
    private RequestQueue database;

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
    public RequestQueue getDatabase() {
        if (database == null) {
            database = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return database;
    }
}
