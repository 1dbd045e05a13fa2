/*
 * Keeps one Volley request queue for the whole process: the first getInstance call creates the
 * holder and its queue from the given context, and later calls return that same holder and ignore
 * their context.
 */
package app.catalog;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {

    private static RequestQueueHolder instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private RequestQueueHolder(Context context) {
        // Must be set before getRequestQueue runs, because getRequestQueue reads appContext.
        appContext = context;
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueHolder getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueHolder(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the application context, so the queue does not keep the first caller's
            // Activity alive.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
