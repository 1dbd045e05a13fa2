package app.catalog;

import android.content.Context;

import org.json.JSONObject;

import callback.DownloadCallback;

import x1.p_2;

/**
 * Hands each response to a new thread, as InstrumentListener does. Concurrent responses each get
 * their own thread.
 */
class RhythmListener implements p_2.b_2<JSONObject> {

    final CatalogLoader catalogLoader;
    final Context context;
    final DownloadCallback callback;

    RhythmListener(CatalogLoader catalogLoader, Context context, DownloadCallback downloadCallback) {
        this.catalogLoader = catalogLoader;
        this.context = context;
        this.callback = downloadCallback;
    }

    @Override
    public void a(JSONObject jsonObject) {
        new Thread(new RhythmTask(this, jsonObject)).start();
    }
}
