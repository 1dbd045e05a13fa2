/*
 * Receives a successful Volley response for the rhythm list and starts a new thread running
 * RhythmTask. Parsing and the database writes in CatalogLoader.loadRhythms therefore happen off
 * the thread that delivers the response.
 */
package app.catalog;

import android.content.Context;

import org.json.JSONObject;

import callback.DownloadCallback;

import com.android.volley.Response;

class RhythmListener implements Response.Listener<JSONObject> {

    final CatalogLoader catalogLoader;
    final Context context;
    final DownloadCallback callback;

    RhythmListener(CatalogLoader catalogLoader, Context context, DownloadCallback downloadCallback) {
        this.catalogLoader = catalogLoader;
        this.context = context;
        this.callback = downloadCallback;
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        new Thread(new RhythmTask(this, jsonObject)).start();
    }
}
